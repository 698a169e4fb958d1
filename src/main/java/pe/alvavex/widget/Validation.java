/*
 * The values are distinct powers of two, so they can be OR-ed together.
 */
package pe.alvavex.widget;

public class Validation {

	public static final int NO_VALIDATION = 0;
	public static final int NOT_EMPTY = 1;
	public static final int EMAIL = 2;
	public static final int PHONE = 4;

}
