/*
 * Holds what is chosen before an order is placed: origin and destination places, booking and
 * package type strings, and a day count. getStartLocation and getEndLocation return what setOrigin
 * and setDestination stored.
 */
package pe.alvavex.ommm.api;

import pe.alvavex.entity.Place;

public class PreOrder {

	private Place origin;
	private Place destination;
	private String bookingType;
	private String packageType;
	private int days;

	public Place getStartLocation() {
		return origin;
	}

	public void setOrigin(Place o) {
		this.origin = o;
	}

	public Place getEndLocation() {
		return destination;
	}

	public void setDestination(Place d) {
		this.destination = d;
	}

	public String getBookingType() {
		return bookingType;
	}

	public void setBookingType(String bookingType) {
		this.bookingType = bookingType;
	}

	public String getPackageType() {
		return packageType;
	}

	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}

	/**
	 * An unset or zero day count reads as 1, so setDays(0) gives 1 and setDays(3) gives 3;
	 * negative values pass through unchanged.
	 */
	public int getDays() {
		return days == 0 ? 1 : days;
	}

	public void setDays(int days) {
		this.days = days;
	}
}
