package pe.alvavex.ommm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pe.alvavex.ommm.activities.DestinationActivity;
import pe.alvavex.ommm.activities.ValidateGSM;

import stubs.backend.Backend;

/**
 * The start (README): the replacement backend up, the launcher the manifest names run as a phone
 * would until the map screen settles, then a screenshot in target/screen.png and the texts on
 * screen. Not a test: surefire's default names leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Backend.start();
        ValidateGSM gate = Robolectric.buildActivity(ValidateGSM.class).setup().get();
        Activity screen = Screens.next(gate, DestinationActivity.class);
        // Gives background threads time to post their results before the main looper is drained.
        Thread.sleep(1500);
        // A condition that always holds drains the main looper exactly once.
        Screens.waitUntil(() -> true);

        View decor = screen.getWindow().getDecorView();
        // The measure, layout and bitmap sizes must all be 480x800, or the picture is cropped or
        // left partly blank.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.println(Screens.texts(decor));
    }
}
