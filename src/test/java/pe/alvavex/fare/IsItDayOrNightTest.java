/*
 * Checks the night rule at its edges, both for the fixed window and for a city window that crosses
 * midnight.
 */
package pe.alvavex.fare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class IsItDayOrNightTest {

    private static Date at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // A fixed day with the seconds zeroed, so each time falls exactly on its minute.
        calendar.set(2026, Calendar.JANUARY, 10, hour, minute, 0);
        return calendar.getTime();
    }

    @Test
    public void fixedWindowRunsFromElevenToFive() {
        IsItDayOrNight rule = new IsItDayOrNight();
        assertTrue(rule.isItNight(at(23, 30)));
        assertTrue(rule.isItNight(at(4, 59)));
        assertTrue(rule.isItDay(at(5, 0)));
        assertTrue(rule.isItDay(at(22, 59)));
    }

    @Test
    public void cityWindowWrapsPastMidnight() {
        IsItDayOrNight rule = new IsItDayOrNight();
        // Start hour 22 counts as night and end hour 6 does not, so 5:59 is night and 6:00 is day.
        assertTrue(rule.isItNight(at(22, 0), 22, 6));
        assertTrue(rule.isItNight(at(5, 59), 22, 6));
        assertFalse(rule.isItNight(at(6, 0), 22, 6));
        assertTrue(rule.isItDay(at(21, 59), 22, 6));
    }
}
