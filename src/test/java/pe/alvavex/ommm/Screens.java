package pe.alvavex.ommm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * What the tests and the start do as the phone's user would: let the app's background work and
 * main thread run until something shows, follow the screen it starts, read the texts on screen.
 */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    public static void waitUntil(Callable<Boolean> condition) {
        // The condition gets 15 s in total. It is checked after every drain of the main looper and
        // polled every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Runs work posted to the main thread, including results from background threads,
                // before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the activity to start the given screen, and starts it as the phone would. */
    public static <T extends Activity> T next(final Activity from, final Class<T> screen) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the intent at the head of the queue is checked. If another screen's intent
                // is ahead of it, this waits out the 15 s and fails. peek leaves the intent queued
                // so getNextStartedActivity can take it below.
                Intent intent = shadowOf(from).peekNextStartedActivity();
                return intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(screen.getName());
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the work the new screen posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts of the visible text views under the view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Buttons and edit fields are TextViews, so their texts are
        // included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
