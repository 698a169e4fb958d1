/*
 * Formats a whole number of meters for display: below 1000 as meters, and otherwise as kilometers
 * cut to one decimal place.
 */
package pe.alvavex.navigation;

public class GenerateStringDistanceFromMeters {

	public static final String UNITS_METERS = " m";
	public static final int ONE_KILOMETER = 1000;
	public static final String UNITS_KILOMETERS = " KM";

	public CharSequence generateFromMeters(int i) {
		if (i < ONE_KILOMETER) {
			return String.valueOf(i) + UNITS_METERS;
		}
		return generateKilometersFromMeters(i);
	}

	private CharSequence generateKilometersFromMeters(int i) {
		double kms = (double) i / (double) ONE_KILOMETER;
		String ret = String.valueOf(kms);
		int dot = ret.indexOf('.');
		// Truncates to one digit after the dot instead of rounding: 1999 gives "1.999", which is
		// cut to "1.9 KM".
		if (dot > 0 && dot < (ret.length() - 1)) {
			ret = ret.substring(0, dot + 2);
		}
		return ret + UNITS_KILOMETERS;

	}

}
