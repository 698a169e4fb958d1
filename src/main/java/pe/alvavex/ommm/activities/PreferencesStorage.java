/*
 * Wraps the injected SharedPreferences with typed getters and setters for the customer's phone,
 * email, name and country code, plus two boolean flags. Every setter commits synchronously. String
 * getters return "" when a key is unset; the menu-refresh flag defaults to false and the
 * first-login flag to true. validate combines the stored email with the first-login flag.
 */
package pe.alvavex.ommm.activities;

import android.content.SharedPreferences;

import com.google.inject.Inject;

public class PreferencesStorage {
    public static final String PREF_PHONE = "phone";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_NAME = "name";
    public static final String PREF_MENU_REFRESH = "menu_refresh";
    public static final String PREF_COUNTRYCODE = "country_code";
    public static final String FIRST_LOGIN_IN_APP = "FirstLoginInApp";
    @Inject private SharedPreferences sharedPreferences;

    public void storePhoneNumber(String phoneNumber){
        // commit writes to storage before returning; its boolean result is not used.
        sharedPreferences.edit().putString(PREF_PHONE, phoneNumber).commit();
    }

    public String getPhoneNumber(){
        return sharedPreferences.getString(PREF_PHONE, "");
    }

    public void storeCountryCode(String countryCodeString){
        sharedPreferences.edit().putString(PREF_COUNTRYCODE, countryCodeString).commit();
    }

    public String getCountryCode(){
        return sharedPreferences.getString(PREF_COUNTRYCODE, "");
    }

    public void storeEmailID(String emailID){
        sharedPreferences.edit().putString(PREF_EMAIL, emailID).commit();
    }

    public String getEmailID(){
        return sharedPreferences.getString(PREF_EMAIL, "");
    }

    public String getName(){
        return sharedPreferences.getString(PREF_NAME, "");
    }

    public void storeName(String customerName){
        sharedPreferences.edit().putString(PREF_NAME, customerName).commit();
    }

    public void setMenuRefresh(boolean refresh){
        sharedPreferences.edit().putBoolean(PREF_MENU_REFRESH, refresh).commit();
    }

    public boolean isMenuRefresh(){
        return sharedPreferences.getBoolean(PREF_MENU_REFRESH, false);
    }
    public void setFirstLoginInApp(boolean isFirst){
        sharedPreferences.edit().putBoolean(FIRST_LOGIN_IN_APP, isFirst).commit();
    }
    public boolean isFirstLoginInApp(){
        // Defaults to true, so a fresh install counts as a first login until
        // setFirstLoginInApp(false) is called.
        return sharedPreferences.getBoolean(FIRST_LOGIN_IN_APP, true);
    }
    /**
     * Returns true only when the stored email has non-blank content and the first-login flag is
     * true. For example, an email of "  " gives false whatever the flag holds.
     */
    public boolean validate() {
        boolean isValid = true;
        String email = getEmailID();
        //check email
        boolean isEmailValid;
        if (email == null || email.trim().length() <= 0){
            isEmailValid = false;
        } else {
            isEmailValid = true;
        }
        //check first sign-in
        boolean isFirst = isFirstLoginInApp();
        //return true if all true
        isValid = isEmailValid && isFirst;
        return isValid;
    }
}
