/*
 * Looks up a dialing-code string for the SIM's country by matching its ISO code against the
 * CountryCodes string-array resource. It returns "" when there is no telephony service, no SIM
 * ISO, or no matching entry.
 */
package pe.alvavex.ommm.api;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import pe.alvavex.ommm.R;

public class CountryCodes {

	public static String getCountryZipCode(Context ctx) {
		String CountryZipCode = "";

		TelephonyManager manager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null && manager.getSimCountryIso() != null) {
			String CountryID = manager.getSimCountryIso().toUpperCase();

			Log.i(CountryCodes.class.getName(), "Country code: " + CountryID);
			String[] rl = ctx.getResources().getStringArray(
					R.array.CountryCodes);

			for (int i = 0; i < rl.length; i++) {
				String[] g = rl[i].split(",");

				// Each entry needs at least one comma. The second field, trimmed, is compared with
				// the uppercased ISO, and the first field is returned untrimmed, so SIM "ab"
				// matches "12,AB" and yields "12".
				if (g[1].trim().equals(CountryID.trim())) {
					CountryZipCode = g[0];
					break;
				}
			}
		}

		return CountryZipCode;
	}
}
