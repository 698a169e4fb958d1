/*
 * Drives a time chooser built from views in the host activity's layout, holding an hour from 0 to
 * 23, a minute and an AM/PM flag. Each arrow and AM/PM press first tests the candidate time with a
 * validate variant. That variant adds the candidate as hours and minutes to date plus 59 seconds,
 * and rejects it with a toast if the result is before now. Accepted changes go through
 * updateValues, which wraps the values, rewrites the three labels and recolors the AM/PM buttons.
 * timeMillis turns the state into milliseconds from midnight.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import pe.alvavex.ommm.R;

public class NativeTimePicker{

	private int hour;
	private int minute;
	private boolean isAm;
	/**
	 * Minutes added by hourUp (60) and minUp (1); reset to 0 by setThisDay(true).
	 */
	private long timeOffset;
	
	private View hourUp;
	private View hourDown;
	private View minUp;
	private View minDown;
	
	private Button am;
	private Button pm;
	
	private TextView txtHour;
	private TextView txtMin;
	private TextView txtPmam;
	/**
	 * Display strings: [0] hour, [1] zero-padded minute, [2] "AM" or "PM".
	 */
	private String[] digitVal;
	private Context mCtx;
	private Toast toast;

	private boolean isThisDay=true;
	
	/**
	 * Base instant for validation; starts as the construction time and is replaced by
	 * setTimeSelected.
	 */
	Date date=new Date();

    /**
     * The host must already have set a layout holding all these ids, or findViewById returns null
     * and the listener setup throws.
     */
    public NativeTimePicker(final Activity context){
    	hourUp = context.findViewById(R.id.hourUp);
    	hourDown = context.findViewById(R.id.hourDown);
    	minUp = context.findViewById(R.id.minUp);
    	minDown = context.findViewById(R.id.minDown);
    	am = (Button) context.findViewById(R.id.btnAM);
    	pm = (Button) context.findViewById(R.id.btnPM);
    	txtHour = (TextView) context.findViewById(R.id.hour);
    	txtMin = (TextView) context.findViewById(R.id.minutes);
    	txtPmam = (TextView) context.findViewById(R.id.ampm);
    	
    	mCtx = context;
    	
        // One toast is built once and shown again for each rejected change.
        toast = Toast.makeText(mCtx, R.string.time_cannot_be_in_past, Toast.LENGTH_LONG);
    
    	hourUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The candidate wraps 23 to 0 for validation; the stored hour goes to 24 and
				// updateValues wraps it to 0.
				boolean validate = validate((hour + 1 >= 24 ? 0 : hour + 1), minute);
				if (validate) {
					hour += 1;
					timeOffset += 60;
					updateValues();
				} else {
					toast.show();
				}
			}
		});
		
		hourDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The candidate wraps 0 to 23; the stored hour becomes -1 and updateValues turns
				// it into 23.
				boolean validate = validate((hour - 1 < 0 ? 23 : hour - 1),
						minute);
				if (validate) {
					hour -= 1;
					updateValues();
				} else {
					toast.show();
				}
			}
		});
		
		minUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// From 59 the candidate is 0 in the same hour; the hour does not carry, so 10:59
				// becomes 10:00.
				boolean validate = validate(hour, (minute + 1 >= 60 ? 0
						: minute + 1));
				if (validate) {
					minute += 1;
					timeOffset += 1;
					updateValues();
				} else {
					toast.show();
				}
			}
		});
		
		minDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// At minute 0 this validates with -1, which Calendar.add applies as one minute
				// back; updateValues then wraps the stored -1 to 59.
				boolean validate = validate(hour, minute - 1);
				if (validate) {
					minute -= 1;
					updateValues();
				} else {
					toast.show();
				}
			}
		});
		
		am.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				boolean validate = validateAm();
				if (validate) {
					// Moves an afternoon hour into the morning half, for example 15 to 3.
					if (hour >= 12) {
						hour = hour - 12;
					}
					isAm = true;
					updateValues();
				} else {
					toast.show();
				}
			}
		});
		
		pm.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				boolean validate = validatePm();
				if (validate) {
					// Moves a morning hour into the afternoon half, for example 9 to 21.
					if (hour < 12) {
						hour = hour + 12;
					}
					isAm = false;
					updateValues();
				} else {
					toast.show();
				}
			}
		});
		
		// Must be allocated before updateValues, which writes into it.
		digitVal = new String[3];
		Calendar c = Calendar.getInstance();
		minute = c.get(Calendar.MINUTE);
		hour = c.get(Calendar.HOUR_OF_DAY);
		isAm = c.get(Calendar.AM_PM) == Calendar.AM;
		Log.i("", hour + "  " + minute);
		updateValues();
		
    }
    
    /**
     * Overrides the base constructor's state with Calendar.HOUR_OF_DAY, so hour stays in the
     * 0-23 range.
     */
    public NativeTimePicker(Activity context, long initTime ){
    	this(context);

		// Replaces the long toast built by the chained constructor with a short one.
		toast = Toast.makeText(mCtx, R.string.time_cannot_be_in_past,
				Toast.LENGTH_SHORT);

		Calendar c = Calendar.getInstance();
		Log.i("NativeTimePicker", "Constructor called");
		minute = c.get(Calendar.MINUTE);
		hour = c.get(Calendar.HOUR_OF_DAY);

		isAm = c.get(Calendar.AM_PM) == Calendar.AM;
		
		//TODO: reset the offset and set the initTime 
		updateValues();
    	
    }


	
    /**
     * Treats the current hour and minute as offsets from date. For example, with date at 00:00
     * today, 14:05 gives 14:05:59 today, which passes while now is not later; the 59 seconds keep
     * the current minute valid.
     */
    public boolean validate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// adding selected offsets
		calendar.add(Calendar.HOUR_OF_DAY, hour);
		calendar.add(Calendar.MINUTE, minute);
		calendar.add(Calendar.SECOND, 59);
		Log.i("validate ", calendar.toString());
		Calendar otherDate = Calendar.getInstance();
		return calendar.compareTo(otherDate) == 0 || calendar.after(otherDate)  ;
	}
	
	private boolean validate(int hour, int minute) {
		
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// adding selected offsets
		calendar.add(Calendar.HOUR_OF_DAY, hour);
		calendar.add(Calendar.MINUTE, minute);
		calendar.add(Calendar.SECOND, 59);
		Log.i("validate ", calendar.toString());
		Calendar otherDate = Calendar.getInstance();
		return calendar.compareTo(otherDate) == 0 || calendar.after(otherDate)  ;
	}
	
	private boolean validateAm() {

		int hourAux = hour;
		if (hourAux >= 12) {
			hourAux -= 12;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime( date);
		calendar.add(Calendar.HOUR_OF_DAY, hourAux);
		calendar.add(Calendar.MINUTE, minute);
		calendar.add(Calendar.SECOND, 59);
		Log.i("validate ", calendar.toString());
		Calendar otherDate = Calendar.getInstance();
		return calendar.compareTo(otherDate) == 0 || calendar.after(otherDate)  ;
	}
	
	private boolean validatePm() {

		int hourAux = hour;
		if (hourAux < 12) {
			hourAux += 12;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime( date);
		// adding selected offsets
		calendar.add(Calendar.HOUR_OF_DAY, hourAux);
		calendar.add(Calendar.MINUTE, minute);
		calendar.add(Calendar.SECOND, 59);
		Log.i("validate ", calendar.toString());
		Calendar otherDate = Calendar.getInstance();
		return calendar.compareTo(otherDate) == 0 || calendar.after(otherDate)  ;
	}
	
	private void updateValues() {

		Log.i("", hour + "  " + minute);

		// Wraps only one step past either end, which is all the arrow buttons produce.
		if (minute >= 60) {
			minute = 0;
		} else if (minute < 0) {
			minute = 59;
		}

		if (hour >= 24) {
			hour = 0;
		} else if (hour < 0) {
			hour = 23;
		}

		// isAm is derived from hour here, so any flag set earlier is overwritten.
		if (hour >= 12) {
			isAm = false;
		} else {
			isAm = true;
		}

		digitVal[2] = (isAm ? "AM" : "PM");
		digitVal[1] = minute + "";
		digitVal[0] = hour + "";

		if (Integer.parseInt(digitVal[1]) < 10) {
			digitVal[1] = "0" + digitVal[1];
		}

		// Hour 0 shows 00, 1 to 12 show as is, and 13 to 23 show less 12, all as two digits; for
		// example 15 shows 03 PM.
		if (hour == 0) {
			digitVal[0] = "00";
		} else {
			int hourFormat = hour;

			if (hour > 12) {
				hourFormat = hour - 12;
			}

			if (hourFormat < 10) {
				digitVal[0] = "0" + hourFormat;
			} else {
				digitVal[0] = hourFormat + "";
			}
		}

		txtHour.setText(digitVal[0]);
		txtMin.setText(digitVal[1]);
		txtPmam.setText(digitVal[2]);
		ampmSwitch(digitVal[2]);
	}

	public void setThisDay(boolean isThisDay) {
		
		this.isThisDay = isThisDay;
		// True resets to the current time and clears timeOffset; false only records the flag.
		if(isThisDay){
			Calendar c = Calendar.getInstance();
			minute = c.get(Calendar.MINUTE);
			hour = c.get(Calendar.HOUR_OF_DAY);
			isAm = c.get(Calendar.AM_PM) == Calendar.AM;
			timeOffset = 0;
			updateValues();
		}

	}

	public void setTimeSelected(Date date) {
		Log.i("setTimeSelected ", " date " + date);
		// Stores the reference only; the current hour and minute are not rechecked or redisplayed.
		this.date = date;

	}
	
	/**
	 * Milliseconds from midnight, with 43200000 being 12 hours for PM. For example, 15:30 gives
	 * 43200000 + 1800000 + 10800000. An hour of 12 counts as 0 before the PM offset is added.
	 */
	public long timeMillis() {
		
		Log.i("MINUTOS ", minute+"  "+hour);
		
		// When isAm matches hour, the result tops out at 86340000 for 23:59 (43200000 + 3540000 +
		// 39600000).
		int hr = hour % 12;
		
		return (isAm ? 0 : 43200000) + ((long) minute * 60 * 1000) + ((long) hr * 60 * 60 * 1000);
	}

	public void ampmSwitch(String type){
		
		// Any text other than AM, in any case, highlights PM; the selected button gets white text
		// on orange and the other black on white.
		if (type.equalsIgnoreCase("AM")) {
			am.setTextColor(this.mCtx.getResources().getColor(R.color.white));
			am.setBackgroundColor(this.mCtx.getResources().getColor(R.color.orange));
			pm.setTextColor(this.mCtx.getResources().getColor(R.color.black));
			pm.setBackgroundColor(this.mCtx.getResources().getColor(R.color.white));
		} else {
			pm.setTextColor(this.mCtx.getResources().getColor(R.color.white));
			pm.setBackgroundColor(this.mCtx.getResources().getColor(R.color.orange));
			am.setTextColor(this.mCtx.getResources().getColor(R.color.black));
			am.setBackgroundColor(this.mCtx.getResources().getColor(R.color.white));
		}
		
	}
	
	/************* GETTERS AND SETTERS *************/

	public int getHour() {
		return hour;
	}

	/**
	 * Setters store the value without wrapping or refreshing the labels; isAm and the display
	 * change on the next updateValues call.
	 */
	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public boolean isAm() {
		return isAm;
	}

	public void setAm(boolean isAm) {
		this.isAm = isAm;
	}

}
