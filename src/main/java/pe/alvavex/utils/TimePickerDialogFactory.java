/*
 * Opens a time picker preset to the hour and minute of the given date, styled with the app's
 * dialog theme, and returns the shown dialog so the caller can dismiss it; the picked time goes to
 * the supplied listener.
 */
package pe.alvavex.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

import pe.alvavex.R;

public class TimePickerDialogFactory {
    public static TimePickerDialog show(Context context,
                                        TimePickerDialog.OnTimeSetListener onTimeSetListener,
                                        Date date){
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The picker follows the device's 12- or 24-hour display setting.
        final boolean is24Hours = DateFormat.is24HourFormat(context);
        TimePickerDialog timeDialog = new TimePickerDialog(context, R.style.TaxiExchange_DialogActivity, onTimeSetListener, hour, minute, is24Hours);
        timeDialog.show();
        return timeDialog;
    }
}
