/*
 * Opens CalendarScreen from the map's time row and checks that the hour-down arrow refuses a time
 * in the past, with a toast. It then picks tomorrow's cell and a later hour, submits, and compares
 * the map's date line with that time. dayCell searches the view tree depth-first for the cell
 * tagged with a given day.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import stubs.backend.Backend;

/** Pickup time: the calendar and time picker opened from the map's time line. */
@RunWith(RobolectricTestRunner.class)
public class CalendarScreenTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void pastHourIsRefusedAndTomorrowsHourComesBackAsPickupTime() {
        DestinationActivity map = MapScreen.open();
        // Lets main-looper work posted within the next second run before the time row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.findViewById(R.id.lyt_time).performClick();
        CalendarScreen screen = Screens.next(map, CalendarScreen.class);
        TextView hour = (TextView) screen.findViewById(R.id.hour);
        String shown = hour.getText().toString();

        // The hour shown is the earliest allowed, so stepping down would go into the past: the
        // hour stays as it was and a toast appears.
        screen.findViewById(R.id.hourDown).performClick();

        assertEquals(shown, hour.getText().toString());
        assertEquals(screen.getString(R.string.time_cannot_be_in_past), ShadowToast.getTextOfLatestToast());

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // Rebuilt from year, month and day, so hours, minutes, seconds and milliseconds are zero.
        // Date.equals compares milliseconds, and only a midnight value matches a cell's tag.
        Calendar tomorrow = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dayCell(screen.findViewById(R.id.calendarsLayout), tomorrow.getTime()).performClick();
        screen.findViewById(R.id.hourUp).performClick();
        // Converts the 12-hour display to 24-hour: "12" AM gives 0, "12" PM gives 12, and "3" PM
        // gives 15.
        int h = Integer.parseInt(hour.getText().toString()) % 12;
        if (((TextView) screen.findViewById(R.id.ampm)).getText().toString().equals("PM")) {
            h += 12;
        }
        tomorrow.set(Calendar.HOUR_OF_DAY, h);
        tomorrow.set(Calendar.MINUTE, Integer.parseInt(((TextView) screen.findViewById(R.id.minutes)).getText().toString()));
        screen.findViewById(R.id.btnSubmit).performClick();

        assertTrue(screen.isFinishing());
        MapScreen.giveBack(screen, map);
        // The map shows the chosen time with three spaces between date and time, formatted in the
        // US locale.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy   h:mm a", Locale.US).format(tomorrow.getTime()),
                ((TextView) map.findViewById(R.id.tv_date)).getText().toString());
    }

    /** The calendar's cell for a day (cells are tagged with their day at midnight). */
    private static View dayCell(View view, Date day) {
        if (day.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View cell = dayCell(((ViewGroup) view).getChildAt(i), day);
                if (cell != null) {
                    return cell;
                }
            }
        }
        // Null when neither this view nor any child carries the tag.
        return null;
    }
}
