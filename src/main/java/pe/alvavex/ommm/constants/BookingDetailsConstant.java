/*
 * Collects the string keys that name booking detail fields as public constants, so code that reads
 * or writes these fields can share one spelling for each key.
 */
package pe.alvavex.ommm.constants;

public class BookingDetailsConstant {

	public static final String BOOKING_TYPE = "booking_type";
	public static final String TIME="time";
	public static final String START = "start_destination";
	public static final String FINAL = "final_destination";	
	public static final String DATE="date";
	public static final String DAYS="days";
	public static final String FARE = "fare";
	public static final String STATUS="status";
	public static final String CAB_TYPES = "cab_types";
	public static final String PACKAGE_TYPE = "package_type";
}
