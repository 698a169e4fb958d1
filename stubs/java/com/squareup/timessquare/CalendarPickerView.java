// Small working replacement of com.squareup.timessquare.CalendarPickerView (the times-square
// library): the app calls members of a modified copy that no published version has (a constructor
// taking the previous calendar, regNextView, a one-method OnDateSelectedListener). One view shows
// the month of init's first date as a grid of days; days from init's first date (and from today)
// up to, not including, init's second date can be tapped. Calendars linked through the
// constructor and regNextView share one selection, and their arrows step from one calendar (month)
// to the linked one. Each day cell is a TextView tagged with its day (a Date at midnight).
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarPickerView extends LinearLayout {

    private static final int SELECTABLE_TEXT = Color.BLACK;
    private static final int UNSELECTABLE_TEXT = Color.rgb(0xAA, 0xAA, 0xAA);
    private static final int SELECTED_BACKGROUND = Color.rgb(0x1E, 0x6F, 0xC8);

    private final CalendarPickerView previous;
    private CalendarPickerView next;
    private OnDateSelectedListener listener;
    private final TextView title;
    private final TextView nextArrow;
    private final LinearLayout grid;
    private Date minDate;
    private Date maxDate;
    private Date selectedDate;

    /** previous: the calendar before this one (the arrow back steps to it), or null. */
    public CalendarPickerView(Context context, AttributeSet attrs, CalendarPickerView previous) {
        super(context, attrs);
        this.previous = previous;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView previousArrow = arrow("\u2039", false);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nextArrow = arrow("\u203A", true);
        header.addView(previousArrow);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(nextArrow);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
    }

    /** Links the calendar after this one: its arrow steps to it, and they share the selection. */
    public void regNextView(CalendarPickerView next) {
        this.next = next;
        nextArrow.setVisibility(VISIBLE);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** Shows the month of minDate; maxDate is the first day that can no longer be picked. */
    public FluentInitializer init(Date minDate, Date maxDate) {
        // Nothing checks that both dates are given and minDate comes before maxDate; the published
        // library rejects either with IllegalArgumentException.
        this.minDate = midnight(minDate);
        this.maxDate = midnight(maxDate);
        this.selectedDate = null;
        render();
        return new FluentInitializer();
    }

    /** The selected day (at midnight), or null when none is selected in this calendar. */
    public Date getSelectedDate() {
        return selectedDate == null ? null : new Date(selectedDate.getTime());
    }

    public class FluentInitializer {

        /** Selects the day of this date without telling the listener; it must be pickable. */
        public FluentInitializer withSelectedDate(Date selectedDate) {
            Date day = selectedDate == null ? null : midnight(selectedDate);
            if (day == null || !isSelectable(day)) {
                throw new IllegalArgumentException("SelectedDate must be a pickable day of this calendar: " + selectedDate);
            }
            select(day);
            return this;
        }
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);
    }

    private void select(Date day) {
        CalendarPickerView first = this;
        while (first.previous != null) {
            first = first.previous;
        }
        for (CalendarPickerView calendar = first; calendar != null; calendar = calendar.next) {
            if (calendar != this && calendar.selectedDate != null) {
                calendar.selectedDate = null;
                calendar.render();
            }
        }
        selectedDate = day;
        render();
    }

    private boolean isSelectable(Date day) {
        // Days before today are never pickable here, unlike the published library, where only
        // minDate and maxDate bound the choice.
        return !day.before(minDate) && !day.before(midnight(new Date())) && day.before(maxDate);
    }

    private void render() {
        grid.removeAllViews();
        if (minDate == null) {
            return;
        }
        Calendar month = Calendar.getInstance();
        // Only minDate's month is drawn; the published library lists every month from minDate to
        // maxDate.
        month.setTime(minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));

        int firstDayOfWeek = month.getFirstDayOfWeek();
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        LinearLayout row = new LinearLayout(getContext());
        for (int i = 0; i < 7; i++) {
            TextView weekday = cell(weekdays[(firstDayOfWeek - 1 + i) % 7 + 1]);
            weekday.setTextColor(Color.DKGRAY);
            row.addView(weekday);
        }
        grid.addView(row);

        int offset = (month.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int cells = (offset + days + 6) / 7 * 7;
        for (int i = 0; i < cells; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            int dayOfMonth = i - offset + 1;
            if (dayOfMonth < 1 || dayOfMonth > days) {
                row.addView(cell(""));
                continue;
            }
            month.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            final Date day = month.getTime();
            TextView cell = cell(String.valueOf(dayOfMonth));
            cell.setTag(day);
            if (day.equals(selectedDate)) {
                cell.setTextColor(Color.WHITE);
                cell.setBackgroundColor(SELECTED_BACKGROUND);
            } else {
                cell.setTextColor(isSelectable(day) ? SELECTABLE_TEXT : UNSELECTABLE_TEXT);
            }
            if (isSelectable(day)) {
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(day);
                        if (listener != null) {
                            listener.onDateSelected(new Date(day.getTime()));
                        }
                    }
                });
            }
            row.addView(cell);
        }
    }

    /** An arrow stepping to the next (forward) or previous calendar; shown only when linked. */
    private TextView arrow(String text, final boolean forward) {
        TextView arrow = cell(text);
        arrow.setTextColor(Color.BLACK);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        arrow.setVisibility(forward || previous == null ? INVISIBLE : VISIBLE);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarPickerView to = forward ? next : previous;
                if (to != null) {
                    setVisibility(GONE);
                    to.setVisibility(VISIBLE);
                }
            }
        });
        return arrow;
    }

    private TextView cell(String text) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cell.setLayoutParams(new LayoutParams(dp(40), dp(36)));
        return cell;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static Date midnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
