/*
 * Opens a themed DatePickerDialog preset to a given date and returns the dialog already shown, so
 * the caller can keep or dismiss it. The listener receives the date the user picks.
 */
package pe.alvavex.utils;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import pe.alvavex.R;

public class DatePickerDialogFactory {
    public static DatePickerDialog show(
            Context context, DatePickerDialog.OnDateSetListener onDateSetListener, Date date
    ) {
        Calendar calendar = Calendar.getInstance();

        // date must be non-null, because Calendar.setTime reads its time.
        calendar.setTime(date);

        // Calendar.MONTH is zero-based (March gives 2), which is also what DatePickerDialog
        // expects, so the month is passed unchanged.
        DatePickerDialog dateDialog = new DatePickerDialog(
                context,
                R.style.TaxiExchange_DialogActivity,
                onDateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        dateDialog.show();

        return dateDialog;
    }
}
