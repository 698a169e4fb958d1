/*
 * Decides whether a moment falls in night hours by its hour of day in the device's default time
 * zone; every day check is the negation of a night check.
 */
package pe.alvavex.fare;

import java.util.Calendar;
import java.util.Date;

public class IsItDayOrNight {
	public boolean isItDay(){
		return !isItNight();
	}
	
	
	public boolean isItNight(){
		return isItNight(new Date(System.currentTimeMillis()));
	}
	
	
	public boolean isItDay(Date date){
		
		return !isItNight(date);
	 }
	
	public boolean isItDay(Date date, int nightStartHr, int dayStartHr){
		 // No date given: assume a time 45 minutes from now
		 if(null == date)
			 date = new Date(System.currentTimeMillis() + 2700000L);
		 return !isItNight(date, nightStartHr, dayStartHr);
	 }
	
	
	
	public boolean isItNight(Date date){
		Calendar calendar = Calendar.getInstance();
    	calendar.setTime(date);
  	    int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
    	// The default night runs from 23:00 through 04:59, so hour 4 is night and hour 5 is day.
    	if((hourOfDay >= 23)||(hourOfDay <5)){
    		return true;
    	}else{
    		return false;
    	}
	 }
	
	public boolean isItNight(Date date, int nightStartHr, int dayStartHr){
		 Calendar calendar = Calendar.getInstance();
		 // No date given: assume a time 45 minutes from now
	 	 if(null == date)
		   date = new Date(System.currentTimeMillis() + 2700000L);
	 	 calendar.setTime(date);
	  	 int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
	  	 // The OR test treats the window as wrapping midnight, so nightStartHr should be greater
	  	 // than dayStartHr; with 22 and 6, hour 21 is day and hours 22 and 5 are night.
	  	 if((hourOfDay >= nightStartHr)||(hourOfDay <dayStartHr)){
	  		return true;
	  	 }else{
	  		 return false;
	  	 }
	}
	
	
	
	}
