/*
 * Turns a BigDecimal or a double into display text: whole values print with no decimals, and any
 * other value prints with exactly two.
 */
package pe.alvavex.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Giving two decimals to the number.
 * Eliminates the decimals if the number doesn't have them.
 */
public class DecimalFormating {
	
	/**
	 * The pattern keeps at least one integer digit and exactly two fraction digits, rounding
	 * half-even. Its symbols come from the default locale, so the separator may be a comma.
	 */
	private static DecimalFormat df = new DecimalFormat("#0.00");

	
	public static String getStringFormatted(BigDecimal decimal) {
		
		String contents ="";
		
		// A null value yields an empty string.
		if (decimal == null) {
			return contents;
		} else {
			long l = decimal.longValue();
			double d = decimal.doubleValue();
			
			// The long is widened to double for the comparison. For example, 10 gives l=10 and
			// d=10.0, so the result is "10"; 8.298 gives l=8, which differs from d, so the result
			// is "8.30".
			if (l == d){
				contents = contents + l;
			} else {
				String content = df.format(d);
				contents = contents +  content;
			}
		}
		
		return contents;
	}
	
	public static String getStringFormatted(double dec) {
		
		String contents ="";
		double d = dec;
		// The cast truncates toward zero, so any fraction makes l differ from d.
		long l = (long)dec;
			
		if (l == d){
			contents = contents + l;
		} else {
			String content = df.format(d);
			contents = contents +  content;
		}
		
		return contents;
	}
	
	
	public static void main(String[] args) {

		System.out.println(getStringFormatted(new BigDecimal("10")));
		System.out.println(getStringFormatted(new BigDecimal("10.2")));
		System.out.println(getStringFormatted(new BigDecimal("8.29")));
		System.out.println(getStringFormatted(new BigDecimal("8.298")));
		System.out.println(getStringFormatted(new BigDecimal("0.298")));
		System.out.println(getStringFormatted(new BigDecimal("500.298")));
		System.out.println("Hello World!");
	}

}
