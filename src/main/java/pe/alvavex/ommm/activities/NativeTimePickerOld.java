/*
 * Drives a 12-hour time picker made of views found in the hosting activity. Arrow views and AM/PM
 * buttons change the hour, minute and half-day. Each change ends in updateValues, which carries
 * minute overflow into the hour, folds the hour into 1..12, and redraws the digits and the
 * highlighted AM or PM button. timeOffset counts the minutes moved away from the time the picker
 * started at, and while isThisDay is true, each down step or switch back to AM that would take it
 * below zero shows a toast instead. timeMillis turns the shown time into milliseconds after
 * midnight.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import pe.alvavex.ommm.R;

public class NativeTimePickerOld {
    
    /**
     * When false, down steps ignore timeOffset, so times earlier than the starting time can be
     * picked.
     */
    private boolean isThisDay = true; //This value is the indicator that we want only future hours for today.Auto-set to true
    
	private Context mCtx;
    private Toast toast;
    /**
     * Minutes between the shown time and the time the picker was set to; it starts at 0 and
     * setThisDay(true) resets it to 0.
     */
    private long timeOffset;
    /**
     * Display strings for hour, minute and AM/PM, in that order. The one-argument constructor
     * allocates the array before its first updateValues call, and every later updateValues call
     * relies on that.
     */
    private String[] digitVal;
    private int minute = 0;
    private int hour = 0;
    private boolean isAm;
    private TextView minutes;
    private TextView hours;
    private TextView pmam;
    private Button AM;
    private Button PM;
    private View hourUp;
    private View hourDown;
    private View minUp;
    private View minDown;
    private View pmamUp;
    private View pmamDown;
    
    /**
     * Runs the view wiring first, then reads the clock again. Calendar.HOUR is 0 at noon and
     * midnight, so a morning hour of 0 becomes 12: for example 00:30 is stored as hour 12 AM,
     * which updateValues prints as 00.
     */
    public NativeTimePickerOld(Activity context,long initTime) {
        this(context);
        toast = Toast.makeText(mCtx, R.string.time_cannot_be_in_past, Toast.LENGTH_LONG);
        Calendar c = Calendar.getInstance();
        Log.i("NativeTimePicker", "Constructor called");
        minute = (c.get(Calendar.MINUTE));
        hour = (c.get(Calendar.HOUR));
        isAm = (c.get(Calendar.AM_PM) == 0) ? true : false;
        if (isAm && hour == 0) {
            hour = 12;
        }
        updateValues();
    }

    /**
     * Looks up every control by id in the activity's current layout, so the activity's content
     * view must already be set. It then hooks up the listeners and shows the current time.
     */
    public NativeTimePickerOld(final Activity context) {
        hourUp = context.findViewById(R.id.hourUp);
        hourDown = context.findViewById(R.id.hourDown);
        minUp = context.findViewById(R.id.minUp);
        minDown = context.findViewById(R.id.minDown);
        pmamUp = context.findViewById(R.id.pmUp);
        pmamDown = context.findViewById(R.id.pmDown);
        AM = (Button) context.findViewById(R.id.btnAM);
        PM = (Button) context.findViewById(R.id.btnPM);
        hours = (TextView) context.findViewById(R.id.hour);
        minutes = (TextView) context.findViewById(R.id.minutes);
        pmam = (TextView) context.findViewById(R.id.ampm);
        mCtx = context;
        toast = Toast.makeText(mCtx, R.string.time_cannot_be_in_past, Toast.LENGTH_LONG);

        hourUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hour++;
                // Going from 11 to 12 crosses the half-day, so 11 AM up becomes 12 PM. Going from
                // 12 up gives 13, which updateValues wraps to 1.
                if (hour == 12) {
                    isAm = !isAm;
                }
                timeOffset += 60; //BECAUSE HOUR INCREMENT BY 1 HOUR TIMEOFFSET MUST MOVE BY 60 MINUTES
                updateValues();
            }
        });
        hourDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With less than an hour of offset today, stepping back an hour would land before
                // the starting time, so only the toast shows.
                if (timeOffset < 60 && isThisDay) {
                    toast.show();
                } else {
                    hour--;
                    // Going from 12 to 11 crosses back over the half-day. Going from 1 down gives
                    // 0, which updateValues turns into 12.
                    if (hour == 11) {
                        isAm = !isAm;
                    }
                    timeOffset -= 60;
                }//BECAUSE HOUR DECREMENT BY 1 HOUR TIMEOFFSET MUST MOVE BY 60 MINUTES
                updateValues();
            }
        });
        minUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minute 60 is carried into the next hour by updateValues.
                minute++;
                timeOffset++;
                updateValues();
            }
        });
        minDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses to go below the starting minute while isThisDay is set.
                if (timeOffset < 1 && isThisDay) {
                    toast.show();
                } else {
                    minute--;
                    timeOffset--;
                }
                updateValues();
            }
        });
        pmamUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAm();
            }
        });
        AM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The AM and PM buttons act only when they would change the half-day; the arrow
                // views always toggle it.
                if (!isAm) changeAm();
            }
        });
        pmamDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAm();
            }
        });
        PM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAm) changeAm();
            }
        });
    
        // Reads the clock so the first draw shows the current time. Here an hour of 0 is left for
        // updateValues to turn into 12.
        digitVal = new String[3];
        Calendar c = Calendar.getInstance();
        this.minute = c.get(Calendar.MINUTE);
        this.hour = c.get(Calendar.HOUR);
        isAm = (c.get(Calendar.AM_PM) == 0) ? true : false;
        updateValues();
    }

    /**
     * Flips the half-day and moves timeOffset by 720 minutes in the matching direction. Going from
     * PM to AM today with less than 720 minutes of offset is refused: starting at 3 PM, switching
     * to AM would mean 3 AM, which is earlier.
     */
    private void changeAm() {
        if (isAm) {
            timeOffset += 12 * 60;
            isAm = isAm ? false : true;
        } else if (isThisDay && timeOffset < 12 * 60) {
            toast.show();
        } else {
            timeOffset -= 12 * 60;
            isAm = isAm ? false : true;
        }
        updateValues();
    }

    /**
     * Brings the minute into 0..59 by carrying or borrowing one hour, toggling AM/PM when that
     * carry reaches 12 or the borrow reaches 11. It then folds the hour into 1..12 and writes the
     * zero-padded text.
     */
    private void updateValues() {
        if (this.minute >= 60) {
            this.minute -= 60;
            this.hour += 1;
            if (this.hour == 12) {
                isAm = !isAm;
                ampmSwitch(isAm ? "AM" : "PM");
            }
        } else if (this.minute < 0) {
            this.minute = 59;
            this.hour -= 1;
            if (this.hour == 11) {
                isAm = !isAm;
                ampmSwitch(isAm ? "AM" : "PM");
            }
        }
        //Wrap hours above 12
        if (this.hour > 12) {
            // Today, with less than 12 hours of offset, the offset, which already holds the step,
            // stays as it is.
            this.hour = 1;
            if (!(timeOffset < 12 * 60 && isThisDay)) {
                timeOffset -= 12 * 60;
            }
        }
        //Wrap hours below 1
        else if (this.hour < 1) {
            // An hour of 0 from stepping down past 1 shows as 12; timeOffset is not changed on
            // this path.
            this.hour = 12;
        }
        digitVal[2] = (isAm) ? "AM" : "PM";
        digitVal[1] = this.minute + "";
        digitVal[0] = this.hour + "";
        if (Integer.parseInt(digitVal[1]) < 10) {
            digitVal[1] = "0" + digitVal[1];
        }
        // Midnight reads 00:MM because 12 AM prints as 00, while 12 PM stays 12.
        if (Integer.parseInt(digitVal[0]) == 12 && isAm) {
            digitVal[0] = "00";
        } else if (Integer.parseInt(digitVal[0]) < 10) {
            digitVal[0] = "0" + digitVal[0];
        }
        //Show the updated values
        hours.setText(digitVal[0]);
        minutes.setText(digitVal[1]);
        pmam.setText(digitVal[2]);
        // Keeps the AM/PM button colours in line with the half-day being shown.
        ampmSwitch(digitVal[2]);
    }

    /**
     * Turning the flag on snaps the picker back to now and clears timeOffset. Turning it off
     * leaves the values and offset as they are.
     */
    public void setThisDay(boolean isThisDay) {
        this.isThisDay = isThisDay;
        if (isThisDay) {  //Reset to the current time
            Calendar c = Calendar.getInstance();
            this.minute = c.get(Calendar.MINUTE);
            this.hour = c.get(Calendar.HOUR);
            isAm = (c.get(Calendar.AM_PM) == 0) ? true : false;
            timeOffset = 0;
            updateValues();
        }
    }

    /**
     * Hour 12 counts as 0 within its half, and PM adds 43,200,000 ms (12 hours). For example, 2:30
     * PM gives 43,200,000 + 30·60,000 + 2·3,600,000 = 52,200,000.
     */
    public long timeMillis() {
        // Let's consider the case the hour is 12.
        Log.i("MINUTOS ", minute + "  " + hour);
        int hr = hour;
        if (hour == 12) {
            hr = 0;
        }
        return (isAm ? 0 : 43200000) + minute * 60 * 1000
		+ hr * 60 * 60 * 1000;
    }
    
    /**
     * Any text other than AM, compared ignoring case, highlights PM.
     */
    public void ampmSwitch(String type){
    	if(type.equalsIgnoreCase("AM")){
        	AM.setTextColor(mCtx.getResources().getColor(R.color.white));
    		AM.setBackgroundColor(mCtx.getResources().getColor(R.color.orange));
    		PM.setTextColor(mCtx.getResources().getColor(R.color.black));
    		PM.setBackgroundColor(mCtx.getResources().getColor(R.color.white));
    	}else{
        	PM.setTextColor(mCtx.getResources().getColor(R.color.white));
    		PM.setBackgroundColor(mCtx.getResources().getColor(R.color.orange));
    		AM.setTextColor(mCtx.getResources().getColor(R.color.black));
    		AM.setBackgroundColor(mCtx.getResources().getColor(R.color.white));
    	}
    }

	public int getHour() {
		return hour;
	}

	/**
	 * Setters change the field only; nothing is redrawn and timeOffset is untouched until a later
	 * step calls updateValues.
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
