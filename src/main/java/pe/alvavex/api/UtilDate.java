package pe.alvavex.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates kept as millisecond strings (the notification table's TEXT column) and their display
 * forms.
 */
public class UtilDate {

	private static final String DATE_FORMAT = "dd/MMM/yyyy";
	/**
	 * hh is the 12-hour clock; aa adds the AM/PM marker.
	 */
	private static final String TIME_FORMAT = "hh:mm aa";

	public static String getTimeInMillisecondsFromDate(Date date) {
		return String.valueOf(date.getTime());
	}

	/**
	 * @param millisec milliseconds since the epoch, as a decimal string
	 */
	public static String getDateFromMillisec(String millisec) {
		// A new SimpleDateFormat per call, since one instance is not thread-safe. A non-numeric
		// string throws NumberFormatException.
		return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date(Long.parseLong(millisec)));
	}

	public static String getTimeFromMillisec(String millisec) {
		return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date(Long.parseLong(millisec)));
	}

}
