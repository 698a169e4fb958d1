/*
 * Runs a dialog-style screen where the user picks a day on stacked month calendars and a time on a
 * NativeTimePicker, then returns that moment as epoch milliseconds. Tapping a day calls
 * setDateString, which stores the day in dateSelect and refreshes the two date labels. The same
 * tap switches the picker between same-day and other-day mode and updates isToday. On submit, the
 * year, month and day of dateSelect are merged with the picker's hour and minute. The result goes
 * back with result code 1 together with the isToday flag. Each calendar gets the previous one in
 * its constructor and is registered on it through regNextView, which links the two views.
 */
package pe.alvavex.ommm.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import pe.alvavex.ommm.R;

public class CalendarScreen extends Activity {

	/**
	 * Holds the calendar views in the order they are built: the current month first, then the next
	 * month.
	 */
	private ArrayList<CalendarPickerView> calendars;
	private NativeTimePicker timePicker;
	private TextView textDate;
	private TextView dateSummary;
	/**
	 * Intent extra keys. TAG_SELECTED_TIME is read on entry, with -1 meaning absent, and is also
	 * the key under which the chosen time is returned.
	 */
	public static final String TAG_TODAY = "today";
	public static final String TAG_SELECTED_TIME = "selectedTime";

	/**
	 * Last date passed to setDateString. Every pass of the calendar loop sets it, so it is never
	 * null when submit reads it.
	 */
	private Date dateSelect;
	private Date currDate;
	/**
	 * Sent back under TAG_TODAY; it follows the most recently tapped day.
	 */
	private boolean isToday = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_calendar);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		Log.i("CalendarScreen ", "OnCreate");
		
		textDate = (TextView) findViewById(R.id.textDate);
		dateSummary = (TextView) findViewById(R.id.dateSummary);
		
		// -1 is the default that getLongExtra returns when the caller passes no previous time.
		long alreadySelectedTime = getIntent().getLongExtra(TAG_SELECTED_TIME, -1);

		if(alreadySelectedTime != -1) {
			timePicker = new NativeTimePicker(this);
		} else {
			timePicker = new NativeTimePicker(this);
		}
		Date today = new Date();
		Date min = new Date();
		if (min.getDate() == today.getDate() && 
				min.getMonth() == today.getMonth() && 
				min.getYear() == today.getYear()) {
			timePicker.setThisDay(true);
			isToday = true;
		} else {
			timePicker.setThisDay(false);
			isToday = false;
		}
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		//This makes the dialog take up the full width
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		
		findViewById(R.id.closeLayout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CalendarScreen.this.finish();
				CalendarScreen.this.overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
			}
		});
		
		OnClickListener list = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate() decides whether the chosen time is allowed; when it fails, the toast
				// shown says the time cannot be in the past.
				boolean validate = timePicker.validate();
				
				if(validate) {
					Intent intent = new Intent();
					currDate = new Date();
					long time = currDate.getTime();
					long tmp = timePicker.timeMillis();
					Log.i("CalendarScreen selecttime ", "" + currDate);
					
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(dateSelect.getTime());
					System.out.println(cal.get(Calendar.YEAR) + " " + cal.get(Calendar.MONTH)+" " +cal.get(Calendar.DATE)+" "+timePicker.isAm()+" "+timePicker.getHour() +" "+timePicker.getMinute());
					
					// GregorianCalendar reads its fourth argument as hour of day, so getHour() is
					// taken on a 0-23 scale; seconds and milliseconds come out as zero. Example:
					// day 5 May plus hour 14 and minute 30 gives 5 May 14:30:00.000 in the default
					// time zone.
					Calendar c = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), timePicker.getHour(), timePicker.getMinute());
					Log.i("selecttime 0  ",c.get(Calendar.YEAR)+"/"+c.get(Calendar.MONTH)+"/"+c.get(Calendar.DATE)+"  "+c.get(Calendar.HOUR)+"  "+c.get(Calendar.MINUTE) +"  "+ c.get(Calendar.AM_PM));
					
					time = time + tmp;
					Calendar c1 =  Calendar.getInstance();
					c1.setTimeInMillis(time);
					Log.i("selecttime 1  ",c1.get(Calendar.YEAR)+"/"+c1.get(Calendar.MONTH)+"/"+c1.get(Calendar.DATE)+"  "+c1.get(Calendar.HOUR)+"  "+c1.get(Calendar.MINUTE) +"  "+ c1.get(Calendar.AM_PM));
					
					// Only c is returned; the time and c1 values above are used only for logging.
					intent.putExtra(TAG_SELECTED_TIME, c.getTimeInMillis());
					intent.putExtra(TAG_TODAY, isToday);
					// The result code is the literal 1, not RESULT_OK, so callers must test for 1.
					setResult(1, intent);
					
					CalendarScreen.this.finish();
					CalendarScreen.this.overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
				} else {
					Toast.makeText(CalendarScreen.this, R.string.time_cannot_be_in_past, Toast.LENGTH_LONG).show();
				}
			}
		};
		findViewById(R.id.btnSubmit).setOnClickListener(list);
		findViewById(R.id.btnSubmit2).setOnClickListener(list);

		calendars = new ArrayList<CalendarPickerView>();
		LinearLayout layout = (LinearLayout) findViewById(R.id.calendarsLayout);
		CalendarPickerView prevs = null;
		// Two passes build two calendars: the rest of the current month, then the whole next
		// month.
		for (int i = 0; i < 2; i++) {
			Calendar month1 = Calendar.getInstance();
			Calendar month2 = Calendar.getInstance();
			month1.add(Calendar.MONTH, i);
			month2.add(Calendar.MONTH, i);
			
			int actualDate = month2.getActualMaximum(Calendar.DATE);
			if(i != 0) {
				// On the second pass this moves month1 back to day 1. Example: on 20 March, month1
				// becomes 20 April, and adding -20+1 days gives 1 April.
				month1.add(Calendar.DATE, - month1.get(Calendar.DATE) + 1);
			}
			// Moves month2 to the first day of the following month, keeping the current time of
			// day. Example: on 20 March, a 31-day month, it adds 31-20+1=12 days to reach 1 April;
			// on the second pass, 20 April plus 30-20+1=11 days gives 1 May.
			month2.add(Calendar.DATE, actualDate - month2.get(Calendar.DATE) + 1);
			final CalendarPickerView calendar = new CalendarPickerView(this, null, prevs);
			calendars.add(calendar);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(dipToPixels(this, 30), 0, dipToPixels(this, 30), 0);
			calendar.setLayoutParams(params);
			
			calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

				@Override
				public void onDateSelected(Date date) {

					setDateString(date);

					Date today = new Date();
					Date selectedDate = new Date(date.getTime());
					currDate = new Date(date.getTime());
					
					if (selectedDate.getDate() == today.getDate() && 
							selectedDate.getMonth() == today.getMonth() && 
							selectedDate.getYear() == today.getYear()) {
						timePicker.setThisDay(true);
						isToday = true;
					} else {
						timePicker.setThisDay(false);
						isToday = false;
					}
					timePicker.setTimeSelected(date);
				}

			});

			if(prevs != null) {
				prevs.regNextView(calendar);
			}
			// Inserting at index 1 leaves the child at index 0 in place and pushes the earlier
			// calendar down, so the next-month view ends up above the current-month view.
			layout.addView(calendar, 1);
			Date selectedDate;
			if(alreadySelectedTime == -1) {
				selectedDate = new Date();
			} else {
				selectedDate = new Date();
			}
			CalendarPickerView.FluentInitializer init = calendar.init(month1.getTime(), month2.getTime());
			Log.i("CalendarScreen " , "" + selectedDate.getTime() + "  " + month1.getTime().getTime() + " " + month2.getTime().getTime() 
					+"   " + selectedDate.after(month1.getTime()) + "  " + (selectedDate.before(month2.getTime())));
			// Both bounds are strict. selectedDate is "now", which always falls before the first
			// day of next month, so the second calendar starts hidden.
			if(selectedDate.after(month1.getTime()) && selectedDate.before(month2.getTime())) {
				try {
					init.withSelectedDate(selectedDate);
					timePicker.setTimeSelected(calendar.getSelectedDate());
					currDate = new Date(calendar.getSelectedDate().getTime());
				} catch (Exception e) {
					currDate = new Date();
				}
			} else {
				calendar.setVisibility(View.GONE);
			}
			prevs = calendar;
			// Called on both passes, so the labels and dateSelect end up showing "now" until the
			// user taps a day.
			setDateString(selectedDate);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		View title = findViewById(R.id.title);
		int w = title.getMeasuredWidth();
		View underLine = findViewById(R.id.title_underline);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, underLine.getHeight());
		params.setMargins(dipToPixels(this, 10), 0, 0, 0);
		underLine.setLayoutParams(params);
	}

	/**
	 * Converts density-independent pixels to pixels, and the int cast drops the fraction. Example:
	 * 30dp at density 2.0 gives 60px; at density 1.5 it gives 45px.
	 */
	public int dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	@SuppressLint("NewApi")
	private void setDateString(Date date) {
		this.dateSelect = date;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String dateStr = getResources().getString(R.string.calendar_date) + " " + cal.get(Calendar.DATE)
				+"<sup><small>TH</small></sup> "
				+ cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) 
				+ " " + cal.get(Calendar.YEAR);
		String summary = cal.get(Calendar.DATE) + " " 
				+ cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) 
				+ " " + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR) + ":" 
				+ cal.get(Calendar.MINUTE);
		textDate.setText(Html.fromHtml(dateStr));
		dateSummary.setText(Html.fromHtml(summary));
	}

	@Override
	public void onBackPressed() {
		CalendarScreen.this.finish();
		CalendarScreen.this.overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
	}

	public Date getDateSelect() {
		return dateSelect;
	}

	/**
	 * Replaces the stored date only; the labels keep showing the previous value until
	 * setDateString runs again.
	 */
	public void setDateSelect(Date dateSelect) {
		this.dateSelect = dateSelect;
	}		
}
