/*
 * Maps an account JSON object onto AccountResponse. Every key is optional, and a JSON null becomes
 * an empty string for every key except the id, which is copied as is.
 */
package pe.alvavex.ommm.api;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountResponseJsonParser {

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String CURRENT_BALANCE = "current_balance";

	public AccountResponse parse(JSONObject json) throws JSONException {
		AccountResponse account = new AccountResponse();

		if (json.has(ID)) {
			account.setId(json.getString(ID));
		}

		if (json.has(EMAIL)) {
			account.setEmail(json.isNull(EMAIL) ? "" : json.getString(EMAIL));
		}

		if (json.has(NAME)) {
			account.setName(json.isNull(NAME) ? "" : json.getString(NAME));
		}

		if (json.has(PHONE)) {
			if (json.isNull(PHONE))
				account.setPhone("");
			else {
				String phone = json.getString(PHONE);
				// replace removes every occurrence of the literal text, not only a leading one, so
				// "+51123" becomes "123".
				phone = phone.replace("+51", "");
				account.setPhone(phone);
			}
		}

		if (json.has(CURRENT_BALANCE)) {
			// The balance stays a String, not a BigDecimal, and a null balance becomes "".
			account.setCurrentBalance(json.isNull(CURRENT_BALANCE) ? "" : json
					.getString(CURRENT_BALANCE));
		}

		return account;

	}

}
