/*
 * Keeps the user's country, city, hourly-package flag and hourly-package country list in the
 * "prefs_user_location" SharedPreferences file. All access is through static methods that take a
 * Context. Setters commit each change; getters default to "" or false when nothing is stored.
 * getUserLocationCity maps cities around Delhi to one region name through delhiNCR, while
 * getNonModifiedUserCity returns the stored name.
 */
package pe.alvavex.ommm.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class UserLocationAndHourlyPackages {
    
    
    /**
     * The initial capacity of 7 matches the seven entries below; the map is public and mutable, so
     * changes made elsewhere alter what getUserLocationCity returns.
     */
    public static HashMap<String, String> delhiNCR = new HashMap<String, String>(7);

    static {
        delhiNCR.put("New Delhi", "Delhi/NCR");
        delhiNCR.put("Noida", "Delhi/NCR");
        delhiNCR.put("Gurgaon", "Delhi/NCR");
        delhiNCR.put("Manesar", "Delhi/NCR");
        delhiNCR.put("Greater Noida", "Delhi/NCR");
        delhiNCR.put("Faridabad", "Delhi/NCR");
        delhiNCR.put("Ghaziabad", "Delhi/NCR");
    }


    public static void setUserLocationData(Context context, String country, String city){
        
        // Mode 0 is Context.MODE_PRIVATE; every method here opens the same file name.
        SharedPreferences sp = context.getSharedPreferences("prefs_user_location", 0);
    
        SharedPreferences.Editor editor = sp.edit();
    
        editor.putString("user_country", country);
        editor.putString("user_city", city);
        // commit writes synchronously before returning.
        editor.commit();
        
    }
    
    public static void setHourlyPackageAvailability(Context context, Boolean  isHourlyPackagesAvailable){
        
        SharedPreferences sp = context.getSharedPreferences("prefs_user_location", 0);
    
        SharedPreferences.Editor editor = sp.edit();
        
        // The Boolean argument is unboxed here, so passing null throws NullPointerException.
        editor.putBoolean("has_hourly_packages",isHourlyPackagesAvailable);
        editor.commit();
        
    }
    
    
    public static void setCountriesWithHourlyPackages(Context context, String countriesWithHourlyPackages){
        
        SharedPreferences sp = context.getSharedPreferences("prefs_user_location", 0);
        
        SharedPreferences.Editor editor = sp.edit();
        
        // Stored as one comma-separated string that getCountriesWithHourlyPackages splits; the key
        // must match the getter's key exactly.
        editor.putString("countrie_with_hourly_packages",countriesWithHourlyPackages);
        editor.commit();
        
    }

 
    public static ArrayList<String>  getCountriesWithHourlyPackages(Context context){
    
        SharedPreferences sp = context.getSharedPreferences("prefs_user_location", 0);
        String  countriesString = sp.getString("countrie_with_hourly_packages","");
        
        // With nothing stored, "" splits into one empty element, so the list is [""] rather than
        // empty; "A,B" gives [A, B], and no spaces are trimmed.
        String[] countriesArray = countriesString.split(",");
        
        // Arrays.asList returns a fixed-size view, so copying it into a new ArrayList lets callers
        // add and remove entries.
        ArrayList<String> countries = new ArrayList<String> (Arrays.asList(countriesArray));
        
        Log.d("FARE","countries "+countries.toString());
        
        return countries;
    
    }
    
    public static String getUserLocationCity(Context context){
        
        
        SharedPreferences sp = context.getSharedPreferences("prefs_user_location", 0);
        String city =  sp.getString("user_city","");
        
        // Cities of the Delhi region are reported under one name
        if (city != null & delhiNCR.get(city)!= null )
        {
            city = delhiNCR.get(city);
        }
    
        
        return city;
    }
    
    
    public static String getNonModifiedUserCity(Context context){
        
        
        SharedPreferences sp = context.getSharedPreferences("prefs_user_location", 0);
    
        
        return sp.getString("user_city","");
    }
    
    
    
    
    
    public static String getUserLocationCountry(Context context){
        SharedPreferences sp = context.getSharedPreferences("prefs_user_location", 0);
        
        String country =  sp.getString("user_country","");
    
    
        return country;
    }
    
    
    public static Boolean  getHourlyPackageAvailability(Context context){
        
        Boolean available = false;
        
        SharedPreferences sp = context.getSharedPreferences("prefs_user_location", 0);
        
        // Returns false when the flag was never stored.
        return  sp.getBoolean("has_hourly_packages",false);
    }
    
    

}
