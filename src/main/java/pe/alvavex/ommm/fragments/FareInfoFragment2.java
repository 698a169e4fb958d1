/*
 * Shows approximate cab fares in a list whose header lets the user pick a country and a city and
 * switch between point-to-point fares and hourly packages, with a footer disclaimer. When the
 * activity is created and a network is connected, one loader fetches point-to-point fare data; its
 * callback picks the default country and then starts a second loader for hourly package data. Only
 * after the hourly data arrives does loadCityList pick the city and fill the adapter, so the
 * hourly checks can read that data. The fragment keeps the loaded data, the selected city, the tab
 * state and a visibility map for the hourly packages. The adapter reads this through swapData and
 * the click listeners.
 */
package pe.alvavex.ommm.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pe.alvavex.api.StandardActionsErrorHandler;
import pe.alvavex.cabs.CarIconsForTypeProvider;
import pe.alvavex.cabs.CarNamesForTypeProvider;
import pe.alvavex.cabs.CarTypeNamesForJsonTypeProvider;
import pe.alvavex.fare.ApproximatedFareForType;
import pe.alvavex.fare.CityCabs;
import pe.alvavex.fare.CityCabsApiConnector;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.BookingCabDetailsActivity;
import pe.alvavex.ommm.activities.PopupChooseCity;
import pe.alvavex.ommm.api.UserLocationAndHourlyPackages;
import pe.alvavex.utils.DecimalFormating;
import pe.alvavex.utils.ProgressDialogFactory;

import roboguice.content.RoboAsyncTaskLoader;

public class FareInfoFragment2 extends RoboSherlockListFragment
{
    /**
     * Filled through swapData from several paths; each call replaces all rows and passes the tab
     * state that decides what the third fare column shows.
     */
    @Inject private FareAdapter adapter;
    
    /**
     * Header and footer are inflated in onCreateView but only attached to the ListView in
     * onActivityCreated.
     */
    private View header;
    private View footer;
    
    private RelativeLayout btn_pointToPoint;
    private RelativeLayout btn_hourlyPackages;
    private TextView tv_btn_pointToPoint;
    private TextView tv_btn_hourlyPackages;
    
    private RelativeLayout selectCityOpen;
    private Button iv_open_driver_info;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the two picker results
     * apart by these values, since both open the same popup activity.
     */
    private int CHOOSE_CITY = 80;
    private int CHOOSE_COUNTRY = 81;
    private TextView tv_selectedCity;
    
    private RelativeLayout selectCountryOpen;
    private Button iv_open_country_list;
    private TextView tv_selectedCountry;
    
    private RelativeLayout cabTypeHeaderLayout;
    private RelativeLayout fareHoursLayout;
    
    private RelativeLayout fare2HoursLayout;
    private RelativeLayout fare4HoursLayout;
    private RelativeLayout fare8HoursLayout;
    private RelativeLayout fareFullDayLayout;
    private TextView tv_fare2Hours;
    private TextView tv_fare4Hours;
    private TextView tv_fare8Hours;
    private TextView tv_fareFullDay;

    /**
     * City names for the selected country, set by loadCityList and copied into the city picker's
     * intent.
     */
    List<String> cities;
    /**
     * Country names from the point-to-point data, set when the first loader finishes and copied
     * into the country picker's intent.
     */
    List<String> countries;
    
    /**
     * Set whenever a country is chosen or defaulted; onCitySelected unboxes it, so it must be
     * assigned before a city is selected.
     */
    private Boolean isShowCabTypeLayout;
    
    /**
     * Countries that offer hourly packages, replaced from UserLocationAndHourlyPackages when the
     * first loader finishes; matched by exact string equality.
     */
    private ArrayList<String> countriesWithHourlyPackages = new ArrayList<String>();
    /**
     * Hourly fare data keyed by package name ("2hrs", "4hrs", "8hrs", "full"), replaced only when
     * the hourly loader delivers non-null data. While empty, every package counts as unavailable.
     */
    private HashMap<String, CityCabs> cityCabsHourlyHashMap = new HashMap<String, CityCabs>();
    /**
     * Whether each package has cab types for selectedCity. Null means not yet computed for the
     * current city; makeHourlyMenuVisible rebuilds it on demand, and city changes clear it.
     */
    private HashMap<String, Boolean> cityCabsHourlyVisibilityHashMap;
    
    /**
     * Tab states passed to the adapter; any state other than POINT_TO_POINT makes rows show the
     * extra-hour fare.
     */
    private static final String POINT_TO_POINT = "point_to_point";
    private static final String HOURLY_PACKAGES = "hourly_packages";
    
    private String userCity = "";
    private String userCountry = "";
    private String selectedCity = "";
    /**
     * Packages found unavailable in the latest pass of the four visibility checks; 4 means none of
     * them has cab types. It must be reset to 0 before each pass.
     */
    private int countInvisibleHours = 0;
    
    /**
     * Point-to-point fare data from the first loader; null until that load succeeds, which keeps
     * onCitySelected from doing anything.
     */
    private CityCabs cityCabsList;
    
    private TextView fareInfoDisclaimer;
    /**
     * The hourly tab compares currentState with previousState to decide whether to pick a default
     * package. Each point-to-point reset sets both, so the next switch to hourly counts as a
     * change.
     */
    private String currentState = "";
    private String previousState = "";
    private Boolean isHourlyFirstVisible = false;
    
    /**
     * Resolved once the country list loads and then used by the hourly callback to load that
     * country's cities.
     */
    private String defaultCountryName = "";
    
    /**
     * Loader ids for the two chained loads.
     */
    public static final int LOADER_COUNTRIES = 1;
    public static final int LOADER_CITYCANS_HOURLY = 2;
    
    
    /**
     * Builds the header controls, wires their listeners and starts in point-to-point mode with the
     * hourly row and disclaimer hidden. Header and footer are returned detached; only the fragment
     * layout is returned to the framework.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        header = inflater.inflate(R.layout.item_fare_info_header_new, null);
        
        selectCityOpen = (RelativeLayout) header.findViewById(R.id.selectCityBlockLayout);
        tv_selectedCity = (TextView) header.findViewById(R.id.tv_city_selected_value);
        iv_open_driver_info = (Button) header.findViewById(R.id.iv_open_driver_info);
        
        selectCountryOpen = (RelativeLayout) header.findViewById(R.id.selectCountryBlockLayout);
        tv_selectedCountry = (TextView) header.findViewById(R.id.tv_country_selected_value);
        iv_open_country_list = (Button) header.findViewById(R.id.iv_open_country_list);
        
        cabTypeHeaderLayout =  (RelativeLayout) header.findViewById(R.id.cabTabHeaderLayout);
        
        fareHoursLayout =  (RelativeLayout) header.findViewById(R.id.fareHoursLayout);
        // The hourly package row stays hidden until the hourly tab is chosen and at least one
        // package is available.
        fareHoursLayout.setVisibility(View.GONE);
        
        fare2HoursLayout =  (RelativeLayout) header.findViewById(R.id.hours_2_layout);
        fare4HoursLayout =  (RelativeLayout) header.findViewById(R.id.hours_4_layout);
        fare8HoursLayout =  (RelativeLayout) header.findViewById(R.id.hours_8_layout);
        fareFullDayLayout =  (RelativeLayout) header.findViewById(R.id.hours_full_layout);
        
        tv_fare2Hours =  (TextView) header.findViewById(R.id.tv_fare_hours_2);
        tv_fare4Hours =  (TextView) header.findViewById(R.id.tv_fare_hours_4);
        tv_fare8Hours =  (TextView) header.findViewById(R.id.tv_fare_hours_8);
        tv_fareFullDay =  (TextView) header.findViewById(R.id.tv_fare_hours_full);
        
        // All four package rows share one listener, which tells them apart by view id.
        fare2HoursLayout.setOnClickListener(clickHourlyPackageType);
        fare4HoursLayout.setOnClickListener(clickHourlyPackageType);
        fare8HoursLayout.setOnClickListener(clickHourlyPackageType);
        fareFullDayLayout.setOnClickListener(clickHourlyPackageType);
        
        btn_pointToPoint = (RelativeLayout) header.findViewById(R.id.btn_point);        
        btn_hourlyPackages = (RelativeLayout) header.findViewById(R.id.btn_hour);
        tv_btn_pointToPoint = (TextView) header.findViewById(R.id.tv_btn_point);
        tv_btn_hourlyPackages = (TextView) header.findViewById(R.id.tv_btn_hour);
        
        // The tab look matches the POINT_TO_POINT state assigned at the end of this method.
        setPointButtonSelected(true);
        setHourlyButtonSelected(false);
        
        btn_pointToPoint.setOnClickListener(clickFareType);
        btn_hourlyPackages.setOnClickListener(clickFareType);
        
        
        footer = inflater.inflate(R.layout.item_fare_info_footer, null);
        
        fareInfoDisclaimer = (TextView) footer.findViewById(R.id.tv_info_fare_line1);
        // Hidden until swapData finds cab types and writes the disclaimer text.
        fareInfoDisclaimer.setVisibility(View.GONE);
        View fragmentView = inflater.inflate(R.layout.fragment_fare_info, container, false);
        currentState = POINT_TO_POINT;
        previousState = currentState;
        return fragmentView;
    }
    
    /**
     * Swaps background, text colour and left icon between the selected and unselected look. Every
     * call here is paired with the hourly counterpart using the opposite value, so exactly one tab
     * looks selected.
     */
    private void setPointButtonSelected(boolean isSelected)
    {
        if (isSelected)
        {
            btn_pointToPoint.setBackgroundResource(R.drawable.btn_bg_orange);
            tv_btn_pointToPoint.setTextColor(getResources().getColor(R.color.fare_menu_white));
            tv_btn_pointToPoint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fare_menu_point_selected, 0, 0, 0);            
        } else
        {
            btn_pointToPoint.setBackgroundResource(R.drawable.fare_btn_bg_not_selcted);
            tv_btn_pointToPoint.setTextColor(getResources().getColor(R.color.fare_menu_gray));
            tv_btn_pointToPoint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fare_menu_point, 0, 0, 0);
        }
    }
    
    private void setHourlyButtonSelected(boolean isSelected)
    {
        if (isSelected)
        {
            btn_hourlyPackages.setBackgroundResource(R.drawable.btn_bg_orange);
            tv_btn_hourlyPackages.setTextColor(getResources().getColor(R.color.fare_menu_white));
            tv_btn_hourlyPackages.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fare_menu_hour_selected, 0, 0, 0);
        } else
        {
            btn_hourlyPackages.setBackgroundResource(R.drawable.fare_btn_bg_not_selcted);
            tv_btn_hourlyPackages.setTextColor(getResources().getColor(R.color.fare_menu_gray));
            tv_btn_hourlyPackages.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fare_menu_hour, 0, 0, 0);
        }
    }

    /**
     * When shown, this fills the visibility map if it is null, hides the row if all four packages
     * are unavailable, and otherwise shows only the available ones. With isShowDefaultValue it
     * greys every label, then highlights the first available package in the order 2hrs, 4hrs,
     * 8hrs, full and loads its fares. Example: if "2hrs" has no cab types for the city but "4hrs"
     * does, 4hrs turns orange and fills the list.
     */
    private void makeHourlyMenuVisible(Boolean isVisible, Boolean isShowDefaultValue) {
        if (isVisible) {
            fareHoursLayout.setVisibility(View.VISIBLE);
            // A null map means the city changed since the last computation, so visibility is
            // worked out again for selectedCity.
            if(cityCabsHourlyVisibilityHashMap == null) {
                cityCabsHourlyVisibilityHashMap = new HashMap<String, Boolean>();
                countInvisibleHours = 0;
                defineCabCityHourlyPackageVisibility("2hrs");
                defineCabCityHourlyPackageVisibility("4hrs");
                defineCabCityHourlyPackageVisibility("8hrs");
                defineCabCityHourlyPackageVisibility("full");
            }
            
            // 4 is the number of packages checked, so the whole row is hidden when none is
            // available.
            if(countInvisibleHours == 4) {
                fareHoursLayout.setVisibility(View.GONE); 
            } else {    
                showCabCityHourlyPackage("2hrs", fare2HoursLayout);
                showCabCityHourlyPackage("4hrs", fare4HoursLayout);
                showCabCityHourlyPackage("8hrs", fare8HoursLayout);
                showCabCityHourlyPackage("full", fareFullDayLayout);
                
                if (isShowDefaultValue) {
                    tv_fare2Hours.setTextColor(getResources().getColor(R.color.fare_menu_gray));
                    tv_fare4Hours.setTextColor(getResources().getColor(R.color.fare_menu_gray));
                    tv_fare8Hours.setTextColor(getResources().getColor(R.color.fare_menu_gray));
                    tv_fareFullDay.setTextColor(getResources().getColor(R.color.fare_menu_gray));
                    // The final else picks "full" without checking it; this branch runs only when
                    // fewer than four packages are unavailable, so if the first three are off,
                    // "full" is available.
                    if(cityCabsHourlyVisibilityHashMap.get("2hrs"))
                        setDefaultHourlyPackageValue("2hrs", tv_fare2Hours );
                    else if(cityCabsHourlyVisibilityHashMap.get("4hrs"))
                        setDefaultHourlyPackageValue("4hrs", tv_fare4Hours );
                    else if(cityCabsHourlyVisibilityHashMap.get("8hrs"))
                        setDefaultHourlyPackageValue("8hrs", tv_fare8Hours );
                    else
                        setDefaultHourlyPackageValue("full", tv_fareFullDay );           
                } 
            }
            
        }
        else {
            fareHoursLayout.setVisibility(View.GONE);   
        }        
    }
    
    /**
     * Marks the package label as the active one and shows that package's fares.
     */
    private void setDefaultHourlyPackageValue(String nameHourlyPackage, TextView tv_hourly) {
        tv_hourly.setTextColor(getResources().getColor(R.color.fare_menu_orange));
        renewAdapterWithHourlyData(nameHourlyPackage);
    }
       
    /**
     * A package counts as available only when the hourly data has an entry for it and that entry
     * has cab types for selectedCity. Otherwise it is stored as false and the counter goes up,
     * e.g. a missing "8hrs" key adds 1. selectedCity must be set before calling.
     */
    private void defineCabCityHourlyPackageVisibility(String nameHourlyPackage) {
        if(cityCabsHourlyHashMap.get(nameHourlyPackage) != null) {
            if(cityCabsHourlyHashMap.get(nameHourlyPackage).getCabTypes(selectedCity) != null) {
                cityCabsHourlyVisibilityHashMap.put(nameHourlyPackage, true);
            } else {
                cityCabsHourlyVisibilityHashMap.put(nameHourlyPackage, false);
                countInvisibleHours++;
            }            
        } else {
            cityCabsHourlyVisibilityHashMap.put(nameHourlyPackage, false);
            countInvisibleHours++;
        }
    }

    /**
     * Expects the map to already hold this package's entry, because the Boolean is unboxed for the
     * test.
     */
    private void showCabCityHourlyPackage(String nameHourlyPackage, RelativeLayout layoutHourlyPackage) {
        if(cityCabsHourlyVisibilityHashMap.get(nameHourlyPackage)) {
            layoutHourlyPackage.setVisibility(View.VISIBLE);
        } else {
            layoutHourlyPackage.setVisibility(View.GONE);
        }
    }
      
    /**
     * Passes HOURLY_PACKAGES so rows show the extra-hour fare. If the map has no entry for the
     * package, the adapter gets null data and is left cleared.
     */
    private void renewAdapterWithHourlyData(String nameHourlyPackage) {
        adapter.swapData(cityCabsHourlyHashMap.get(nameHourlyPackage), selectedCity, HOURLY_PACKAGES, fareInfoDisclaimer);
    }
    
    /**
     * Returns the first city; the list must be non-empty, because get(0) is read.
     */
    private String setDefaultCity(List<String> cityNames) {
        String defCity = cityNames.get(0);
        return defCity;        
    }
    
    /**
     * Returns the first country; the list must be non-empty.
     */
    private String setDefaultCountry(List<String> countriesNames) {
        String defCountry = countriesNames.get(0);
        return defCountry;        
    }
    
    /**
     * Does nothing until point-to-point data is loaded. It resets to the point tab, shows the
     * city's point-to-point fares and, for countries with hourly packages, hides the tab header
     * when no package has cab types for this city. The map is cleared before the check so the
     * check runs for the new city.
     */
    private void onCitySelected(String city) {
        if (cityCabsList != null) {
            currentState =  POINT_TO_POINT;
            previousState = currentState;
            adapter.swapData(cityCabsList, city, currentState, fareInfoDisclaimer);
            setPointButtonSelected(true);
            setHourlyButtonSelected(false);
            makeHourlyMenuVisible(false, false);
            
            // Must come before the visibility checks, which read selectedCity rather than the
            // argument.
            selectedCity = city;
            cityCabsHourlyVisibilityHashMap = null;
            
            if (isShowCabTypeLayout) {
                cityCabsHourlyVisibilityHashMap = new HashMap<String, Boolean>();
                countInvisibleHours = 0;
                defineCabCityHourlyPackageVisibility("2hrs");
                defineCabCityHourlyPackageVisibility("4hrs");
                defineCabCityHourlyPackageVisibility("8hrs");
                defineCabCityHourlyPackageVisibility("full");

                if(countInvisibleHours == 4) {
                    cabTypeHeaderLayout.setVisibility(View.GONE);
                } else {
                    cabTypeHeaderLayout.setVisibility(View.VISIBLE);
                    // Cleared when some package is available, so opening the hourly tab rebuilds
                    // the map and recounts; when none is available, the map and the count of 4 are
                    // kept.
                    cityCabsHourlyVisibilityHashMap = null;
                }
            }
        }
    }
    
//  on select point or hourly tab  
    private View.OnClickListener clickFareType = new View.OnClickListener() {
        // The point tab reloads point-to-point fares for selectedCity. The hourly tab shows the
        // package row and picks and loads a default package only when arriving from
        // point-to-point. Tapping hourly again while already on it leaves the highlighted package
        // and list unchanged. Example: previousState point_to_point and currentState
        // hourly_packages differ, so a default is chosen.
        @Override
        public void onClick(View v) {          
            if(v.getId() == R.id.btn_point) {
                setPointButtonSelected(true);
                setHourlyButtonSelected(false);
                makeHourlyMenuVisible(false, false);
                currentState =  POINT_TO_POINT;
                previousState = currentState;
                adapter.swapData(cityCabsList, selectedCity, currentState, fareInfoDisclaimer);   
            } else {
                setPointButtonSelected(false);
                setHourlyButtonSelected(true);
                currentState =  HOURLY_PACKAGES;
                if(!currentState.equals(previousState)) {
                    makeHourlyMenuVisible(true, true);
                } else {
                    makeHourlyMenuVisible(true, false);
                }
                previousState = currentState;   
            } 
        }        
    };
    
    // on hourly package type select
    private View.OnClickListener clickHourlyPackageType = new View.OnClickListener() {
        // Greys all four labels first so only the tapped one ends up orange. Any id other than the
        // first three rows is handled as the full-day package.
        @Override
        public void onClick(View view)
        {            
            tv_fare2Hours.setTextColor(getResources().getColor(R.color.fare_menu_gray));
            tv_fare4Hours.setTextColor(getResources().getColor(R.color.fare_menu_gray));
            tv_fare8Hours.setTextColor(getResources().getColor(R.color.fare_menu_gray));
            tv_fareFullDay.setTextColor(getResources().getColor(R.color.fare_menu_gray));
            if(view.getId() == R.id.hours_2_layout) { 
                tv_fare2Hours.setTextColor(getResources().getColor(R.color.fare_menu_orange));
                renewAdapterWithHourlyData("2hrs");
            } else if(view.getId() == R.id.hours_4_layout) {
                tv_fare4Hours.setTextColor(getResources().getColor(R.color.fare_menu_orange));
                renewAdapterWithHourlyData("4hrs");
            } else if(view.getId() == R.id.hours_8_layout) {
                tv_fare8Hours.setTextColor(getResources().getColor(R.color.fare_menu_orange));
                renewAdapterWithHourlyData("8hrs");
            } else {
                tv_fareFullDay.setTextColor(getResources().getColor(R.color.fare_menu_orange));
                renewAdapterWithHourlyData("full");
            }
        }       
    };
    
    /**
     * Per-row holder stored as the row view's tag so getView can skip findViewById on recycled
     * rows. isDaySelected lives here, so the day or night choice belongs to the row view, not to
     * the fare item.
     */
    static class ViewCache
    {
        Boolean isDaySelected = true;
        ImageView carIcon;
        TextView carType;
        TextView carNames;
        TextView waiting15Fees;
        TextView waiting15Min;
        TextView fareFirstValue;
        TextView fareFirstKm;
        RelativeLayout plus_initial_fee;
        TextView fareKmAfter;
        TextView fare_after_min_hr;
        TextView tv_fare_min_hour_unit;
        TextView tv_cab_fare_extra;
        RelativeLayout plus_extra_kms;
        ToggleButton dayNightToggle;
        public RelativeLayout moreDetails;
    }
    
    /**
     * Opens the booking details screen for one fare item, passed under the "cab_details" extra.
     */
    private static class MoreClickListener implements View.OnClickListener
    {
        private ApproximatedFareForType item;
        private Context context;
        
        public MoreClickListener(Context context, ApproximatedFareForType item)
        {
            this.item = item;
            this.context = context;
        }

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(context, BookingCabDetailsActivity.class);
            intent.putExtra("cab_details", item);
            context.startActivity(intent);
        }
        
    }
    
    /**
     * Builds one row per cab type for the selected city and tab state. The state arrives through
     * swapData and decides whether the third column is the extra-hour fare or the minimum fare.
     */
    public static class FareAdapter extends ArrayAdapter<ApproximatedFareForType>
    {
        @Inject private CarTypeNamesForJsonTypeProvider types;
        @Inject private CarIconsForTypeProvider icons;
        @Inject private CarNamesForTypeProvider names;
        @Inject private LayoutInflater inflater;
        private String currentState;
        
        @Inject
        public FareAdapter(Context context)
        {
            super(context, 0);
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Every row reports itself disabled, so whole-row taps and selection do not happen;
            // interaction goes through the details layout and the day/night toggle only.
            return false;
        }

        // views of each row are cached in a ViewCache kept as the row's tag
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                view = inflater.inflate(R.layout.fare_cab_list_item2, parent, false);
                ViewCache cache = new ViewCache();
                cache.carIcon = (ImageView) view.findViewById(R.id.car_icon);
                cache.carType = (TextView) view.findViewById(R.id.cab_type_name);
                cache.carNames = (TextView) view.findViewById(R.id.cab_name);
                
                cache.fareFirstValue = (TextView) view.findViewById(R.id.fare_10_frst_value);
                cache.fareFirstKm = (TextView) view.findViewById(R.id.min_km_value);
                cache.plus_initial_fee = (RelativeLayout) view.findViewById(R.id.plus_initial_fee);
                
                cache.fareKmAfter = (TextView) view.findViewById(R.id.fare_after_min_km);
                cache.tv_cab_fare_extra =  (TextView) view.findViewById(R.id.tv_cab_fare_extra);
                cache.plus_extra_kms = (RelativeLayout) view.findViewById(R.id.plus_extra_kms);
                
                cache.fare_after_min_hr = (TextView) view.findViewById(R.id.fare_after_min_hr);
                cache.tv_fare_min_hour_unit = (TextView) view.findViewById(R.id.tv_fare_min_hour_unit);
                
                cache.dayNightToggle = (ToggleButton) view.findViewById(R.id.togglebuttonFare);
                cache.moreDetails = (RelativeLayout) view.findViewById(R.id.detailsLayout);
                view.setTag(cache);
            }

            final ApproximatedFareForType info = getItem(position);
            final ViewCache cache = (ViewCache) view.getTag();
            
            // A new listener is set on every bind so a recycled row opens its current item, not
            // the one it showed before.
            cache.moreDetails.setOnClickListener(new MoreClickListener(getContext(), info));
            
            if(icons.getIconDrawableResIdForType(info.getType()) != 0) {
                cache.carIcon.setImageResource(icons.getBigCarImagesResIdForType(info.getType()));
            }
                    
            // A non-zero image id takes precedence over the cab type when choosing the big car
            // image.
            if(info.getImageID() != 0) {
                cache.carIcon.setImageResource(icons.getBigCarImagesResIdForType(Integer.valueOf(info.getImageID())));
            }
            else {          
                cache.carIcon.setImageResource(icons.getBigCarImagesResIdForType(info.getType()));
            }
            
            cache.carType.setText(info.getDisplayCategoryName());
            // The model name is preferred; otherwise the name resource for the type is used when
            // the provider returns non-zero. If neither applies, this bind does not set the text.
            if(info.getCabModel() != null) {
                cache.carNames.setText(info.getCabModel()); 
            }
            else if(names.get(info.getType()) != 0) {
                cache.carNames.setText(names.get(info.getType()));
            } 
            
            Log.d("FARE", info.getType());
            
            // check if fare fields exist
            if(info.getInitialFeeDay().intValue() > 0) {
                // The initial fee is shown only when the day fee is positive, using the day or
                // night value according to the row's flag. The label reads "FIRST n unit" when the
                // minimum distance is positive, e.g. minimum 2 and unit "KM" give "FIRST 2 KM";
                // otherwise it shows the flag-down string.
                cache.fareFirstValue.setVisibility(View.VISIBLE);
                cache.fareFirstKm.setVisibility(View.VISIBLE);
                cache.plus_initial_fee.setVisibility(View.VISIBLE);
                cache.fareFirstValue.setText(info.getCurrency() + " " + (cache.isDaySelected ? 
                                                                              DecimalFormating.getStringFormatted(info.getInitialFeeDay()) : 
                                                                                  DecimalFormating.getStringFormatted(info.getInitialFeeNight())));
                if(info.getMinimum() > 0) {
                    cache.fareFirstKm.setText("FIRST " + info.getMinimum() + " " + info.getDistanceUnit()); 
                }
                else {
                    cache.fareFirstKm.setText(R.string.flag_down);
                }
            }
            else {
                // INVISIBLE keeps the space these views occupy in the row.
                cache.fareFirstValue.setVisibility(View.INVISIBLE);
                cache.fareFirstKm.setVisibility(View.INVISIBLE);
                cache.plus_initial_fee.setVisibility(View.INVISIBLE);
            }
            // The per-distance cost is always shown, day or night according to the row's flag,
            // prefixed by the currency.
            cache.fareKmAfter.setText(String.valueOf(info.getCurrency() + " " + (cache.isDaySelected ? 
                                                            DecimalFormating.getStringFormatted(info.getPerKmCostDay()) :
                                                                DecimalFormating.getStringFormatted(info.getPerKmCostNight()))));
            cache.tv_cab_fare_extra.setText("PER " + info.getSubsequentDistUnit());
            
            // check for hourly packages
            if(currentState != null && !currentState.equals(POINT_TO_POINT)) {
                // Any non-null state other than point-to-point shows the wait-time fare labelled
                // "EXTRA HOUR", with no day or night variant. A null state takes the
                // point-to-point branch.
                cache.plus_extra_kms.setVisibility(View.VISIBLE);
                cache.fare_after_min_hr.setVisibility(View.VISIBLE);
                cache.tv_fare_min_hour_unit.setVisibility(View.VISIBLE);
                
                cache.fare_after_min_hr.setText(info.getCurrency() + " "  
                                                                            + DecimalFormating.getStringFormatted(info.getWaitTimeFare()));
                cache.tv_fare_min_hour_unit.setText("EXTRA HOUR");                
                
            } 
            else {
                // Only the day minimum decides whether the minimum-fare column appears; the night
                // value is shown when the toggle selects night. GONE removes the column's space
                // entirely.
                if (info.getMinFareDay() != null && info.getMinFareDay().intValue() != 0) {
                    cache.plus_extra_kms.setVisibility(View.VISIBLE);
                    cache.fare_after_min_hr.setVisibility(View.VISIBLE);
                    cache.tv_fare_min_hour_unit.setVisibility(View.VISIBLE);
                    
                    cache.fare_after_min_hr.setText(info.getCurrency() + " " + (cache.isDaySelected ? 
                            DecimalFormating.getStringFormatted(info.getMinFareDay()) :
                                DecimalFormating.getStringFormatted(info.getMinFareNight())));
                    cache.tv_fare_min_hour_unit.setText("MIN. FARE");
                } else {
                    cache.plus_extra_kms.setVisibility(View.GONE);
                    cache.fare_after_min_hr.setVisibility(View.GONE);
                    cache.tv_fare_min_hour_unit.setVisibility(View.GONE);
                }
            }            
            
            // Replaces the previous listener on every bind. A toggle stores the choice in this
            // row's holder, and notifyDataSetChanged rebinds the visible rows so the fares switch
            // between day and night values.
            cache.dayNightToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                    {
                        cache.isDaySelected = true;
                    }
                    else {
                        cache.isDaySelected = false;
                    }
                    notifyDataSetChanged();
                    
                }
            });
            
            Log.d("FARE", info.getMinimum() + "");
            return view;
        }

        /**
         * Clears all rows and records the state even when data is null, which leaves the list
         * empty and the disclaimer as it was. Otherwise it adds the city's cab types and builds
         * the disclaimer from the first one: "$$" becomes "12AM" when the night start hour is 24,
         * else "11PM", and "##" becomes the day start hour. Example: 24 and 6 give "12AM" and "6".
         * A non-null cab type list must be non-empty, because its first entry is read.
         */
        public void swapData(CityCabs data, String city, String currentState, TextView fareDisclaimer)
        {
            this.clear();
            this.currentState = currentState;
            if (data != null)
            {                
                List<ApproximatedFareForType> cabTypes = data.getCabTypes(city);
                if(cabTypes != null) {
                    for (ApproximatedFareForType cabType : cabTypes)
                    {
                        this.add(cabType);
                    }
                                        
                    ApproximatedFareForType cabType = cabTypes.get(0);
                    String disclaimer = getContext().getString(R.string.fare_info_footer_disclaimer);
                    String nightHr = "11PM";
                    if(cabType.getNightStartHr() == 24) {
                        nightHr = "12AM";
                    }
                    String dayHr = cabType.getDayStartHr() + "";
                    disclaimer = disclaimer.replace("$$", nightHr).replace("##", dayHr);
                    fareDisclaimer.setText(disclaimer);
                    fareDisclaimer.setVisibility(View.VISIBLE);
                    
                }
                
                
                // The explicit notify runs only when data was given.
                this.notifyDataSetChanged();
            }
        }
        
    }
    
    /**
     * Header and footer are added before setListAdapter, which older ListView versions require.
     * The stored user country and city then serve as preferred defaults. With no connected network
     * no loader starts, and the header stays without data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().addHeaderView(header);
        getListView().addFooterView(footer);
        setListAdapter(adapter);
        
        userCountry = UserLocationAndHourlyPackages.getUserLocationCountry(getActivity());
        userCity = UserLocationAndHourlyPackages.getUserLocationCity(getActivity());
        Log.d("FARE", "Country - " + userCountry + " , City - " + userCity);
        
        // check internet
        boolean isInternetConnected = isConnectingToInternet(getActivity());
        if(isInternetConnected) {
            getLoaderManager().initLoader(LOADER_COUNTRIES, null, callbackCountries);
        } else {
            Log.d("ORDER", "No internet is available");
        }
    }
    
    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED. It returns
     * false when there is no connectivity service or no network list.
     */
    public boolean isConnectingToInternet(Context ctx){
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) 
        {
              NetworkInfo[] info = connectivity.getAllNetworkInfo();
              if (info != null) 
                  for (int i = 0; i < info.length; i++) 
                      if (info[i].getState() == NetworkInfo.State.CONNECTED)
                      {
                          return true;
                      }
        }
        return false;
    }

    /**
     * Showing the tab header resets its look to point-to-point with the hourly row hidden; neither
     * case touches the adapter or currentState.
     */
    private void showCabTypeLayout(Boolean isShow) {
        if(isShow) {
            cabTypeHeaderLayout.setVisibility(View.VISIBLE);
            setPointButtonSelected(true);
            setHourlyButtonSelected(false);
            makeHourlyMenuVisible(false, false);
        }
        else
        {
            cabTypeHeaderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search by exact string equality; the local variable shadows the field of the same
     * name, and callers assign the result to the field. Example: list ["A", "B"] with "B" gives
     * true.
     */
    private Boolean isCountryHasHourlyPackages(String country) {
        Boolean isShowCabTypeLayout = false;
        for (int i = 0; i < countriesWithHourlyPackages.size(); i++)
        {
            if(countriesWithHourlyPackages.get(i).equals(country)) {
                isShowCabTypeLayout = true;
                break;
            }
        }
        return isShowCabTypeLayout;
    }
    
    private View.OnClickListener openCitySelectClick = new View.OnClickListener() {
        // Passes the current city names to the popup under the "cities" extra; the choice comes
        // back in onActivityResult under CHOOSE_CITY. The listener is attached only in
        // loadCityList, after cities is filled.
        @Override
        public void onClick(View v)
        {            
            Intent i = new Intent(getActivity(), PopupChooseCity.class);
            String[] stockArr = new String[cities.size()];
            stockArr = cities.toArray(stockArr);
            i.putExtra("cities", stockArr);
            startActivityForResult(i, CHOOSE_CITY);
        }       
    };
    
    private View.OnClickListener openCountrySelectClick = new View.OnClickListener() {
        // Reuses the city popup and its "cities" extra for country names. The listener is attached
        // only after the country list has loaded.
        @Override
        public void onClick(View v)
        {            
            Intent i = new Intent(getActivity(), PopupChooseCity.class);
            String[] stockArr = new String[countries.size()];
            stockArr = countries.toArray(stockArr);
            i.putExtra("cities", stockArr);
            startActivityForResult(i, CHOOSE_COUNTRY);
        }       
    };
    
    /**
     * Only result code 1 is treated as a choice, and both requests read it from the "city" extra.
     * A new country recomputes whether it has hourly packages, shows or hides the tab header, then
     * loads that country's cities from the point-to-point data and selects the default city.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == CHOOSE_CITY){
            if(resultCode == 1){                
                String city = data.getExtras().getString("city");              
                tv_selectedCity.setText(city);                
                onCitySelected(city);                
            }
         }else if(requestCode == CHOOSE_COUNTRY){
             if(resultCode == 1) {
                 String country = data.getExtras().getString("city");
                 Log.d("FARE", "Selected country: " + country);
                 tv_selectedCountry.setText(country);
                 isShowCabTypeLayout = isCountryHasHourlyPackages(country);
                 showCabTypeLayout(isShowCabTypeLayout);
                 loadCityList(cityCabsList, country);
            }
         }
    }
    
    /**
     * Prefers the user's stored city when the country's list contains it, otherwise takes the
     * first. Example: cities ["X", "Y"] with user city "Y" selects Y. It resets to the point tab,
     * fills the adapter, then runs onCitySelected to work out tab visibility, and only then wires
     * the city picker. The country must have at least one city.
     */
    private void loadCityList(CityCabs cityCabs, String country) {
        cities = cityCabs.getCityList(country);               
        String defaulfCityName = "";
        
        for (int j = 0; j < cities.size(); j++)
        {
            Log.d("FARE", "City " + j + cities.get(j).toString());
            if (cities.get(j).equals(userCity)) {
                defaulfCityName = userCity;
                Log.d("FARE", "Have default user's city");
                break;
            }
        }
        
        if(defaulfCityName.equals("")) {
            defaulfCityName = setDefaultCity(cities);
            Log.d("FARE", "Don't have default user's city - because user's city is " + userCity );
        }
        selectedCity = defaulfCityName;
        // Cleared so hourly package visibility is computed again for the new city.
        cityCabsHourlyVisibilityHashMap = null;
        // default - point to point tariff
        currentState =  POINT_TO_POINT;
        previousState = currentState;
        
        adapter.swapData(cityCabs, defaulfCityName, currentState, fareInfoDisclaimer);
        tv_selectedCity.setText(defaulfCityName);
        onCitySelected(defaulfCityName);
        selectCityOpen.setOnClickListener(openCitySelectClick);
        iv_open_driver_info.setOnClickListener(openCitySelectClick);
    }
    
    /**
     * Error handler injected into both loaders; it currently keeps the superclass messages.
     */
    public static class FareInfoErrorHandler extends StandardActionsErrorHandler
    {
        @Override
        protected int getStringResForErrorCode(int errorCode)
        {
            // we can override error messages here
            return super.getStringResForErrorCode(errorCode);
        }
    }
    
    /**
     * Loads point-to-point fare data. A successful result is cached in the loader, so
     * onStartLoading hands the cached data straight back on a later start and forces a network
     * load only while nothing is cached.
     */
    public static class GetCountryList extends RoboAsyncTaskLoader<CityCabs>
     {
         @Inject private CityCabsApiConnector apiConnector;
         @Inject private FareInfoErrorHandler fareInfoErrorHandler;
         private CityCabs citycabs;
         
         public GetCountryList(Context context)
         {
             super(context);
         }
         
         @Override
         protected void onStartLoading()
         {
             super.onStartLoading();
             if (this.citycabs == null)
             {
                 this.forceLoad();
             }
             else
             {
                 deliverResult(this.citycabs);    
             }
         }
         
         @Override
         public CityCabs loadInBackground()
         {
             // Any exception goes to the error handler and the method returns null, which the
             // callback treats as no data.
             try
             {
                 citycabs = apiConnector.getCabFares();
                 return citycabs;
             }
             catch (Exception e)
             {
                 fareInfoErrorHandler.handleException(e);
                 return null;
             }
         }
         
         
     }
    
    /**
     * Loads the hourly package data keyed by package name, with the same caching on start and the
     * same null-on-failure behaviour as the point-to-point loader.
     */
    public static class GetCountryListHourly extends RoboAsyncTaskLoader<HashMap<String, CityCabs>>
    {
        @Inject private CityCabsApiConnector apiConnector;
        @Inject private FareInfoErrorHandler fareInfoErrorHandler;
        private HashMap<String, CityCabs> citycabs;
        
        public GetCountryListHourly(Context context)
        {
            super(context);
        }
        
        @Override
        protected void onStartLoading()
        {
            super.onStartLoading();
            if (this.citycabs == null)
            {
                this.forceLoad();
            }
            else
            {
                deliverResult(this.citycabs);    
            }
        }
        
        @Override
        public HashMap<String, CityCabs> loadInBackground()
        {
            try
            {
                citycabs = apiConnector.getCabFaresHourly();
                return citycabs;
            }
            catch (Exception e)
            {
                fareInfoErrorHandler.handleException(e);
                return null;
            }
        }
        
        
    }
    
    /**
     * Callbacks for the point-to-point loader. Its completion always starts the hourly loader, so
     * the two loads run one after the other.
     */
    LoaderManager.LoaderCallbacks<CityCabs> callbackCountries = new LoaderManager.LoaderCallbacks<CityCabs>()
    {
        private ProgressDialog progressDialog;

        @Override
        public Loader<CityCabs> onCreateLoader(int id, Bundle bundle) {
            // The dialog's content is replaced by a bare ProgressBar; this dialog is dismissed
            // when loading finishes or the loader is reset.
            progressDialog = ProgressDialogFactory.show(getActivity(), null, null);
            progressDialog.setContentView(new ProgressBar(getActivity()));
            return new GetCountryList(getActivity().getApplicationContext());
        }

        // With data, it stores the fare data and country lists, picks the user's country if
        // listed, otherwise the first, shows or hides the tab header and wires the country picker.
        // The city list is not loaded here, because the hourly visibility checks need the hourly
        // data, which the next loader provides.
        @Override
        public void onLoadFinished(Loader<CityCabs> loader, CityCabs data)
        {

            if (data != null)
            {               
                cityCabsList = data;
                countries = data.getCountries();
                countriesWithHourlyPackages = UserLocationAndHourlyPackages.getCountriesWithHourlyPackages(getActivity());
                
                if (countries != null) {
                    for (int j = 0; j < countries.size(); j++)
                    {
                        Log.d("FARE", "Country " + j + countries.get(j).toString());
                        if (countries.get(j).equals(userCountry)) {
                            defaultCountryName = userCountry;
                            Log.d("FARE", "Have default user's country");
                            break;
                        }
                    }
                    
                    // defaultCountryName starts empty, so the first country is used only when the
                    // user's country was not found in the list.
                    if (defaultCountryName.equals("")) {
                        defaultCountryName = setDefaultCountry(countries);
                        Log.d("FARE", "Don't have default user's country - because user's country is " + userCountry );
                    }
                    
                    isShowCabTypeLayout = isCountryHasHourlyPackages(defaultCountryName);
                    showCabTypeLayout(isShowCabTypeLayout);
                    tv_selectedCountry.setText(defaultCountryName);
                    
                    selectCountryOpen.setOnClickListener(openCountrySelectClick);
                    iv_open_country_list.setOnClickListener(openCountrySelectClick);
                }
               
            }
            
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            
            // Runs even when data is null; the hourly callback then skips loading cities because
            // no point-to-point data is stored.
            getLoaderManager().initLoader(LOADER_CITYCANS_HOURLY, null, callbackHourly);
            
        }

        // A reset only dismisses the dialog; stored fare data is kept.
        @Override
        public void onLoaderReset(Loader<CityCabs> loader)
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    };
    
    LoaderManager.LoaderCallbacks<HashMap<String, CityCabs>> callbackHourly = new LoaderManager.LoaderCallbacks<HashMap<String, CityCabs>>()
    {
        private ProgressDialog progressDialog;

        @Override
        public Loader<HashMap<String, CityCabs>> onCreateLoader(int id, Bundle bundle) {
            progressDialog = ProgressDialogFactory.show(getActivity(), null, null);
            progressDialog.setContentView(new ProgressBar(getActivity()));
            return new GetCountryListHourly(getActivity().getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<HashMap<String, CityCabs>> loader, HashMap<String, CityCabs> data)
        {
            // A failed hourly load keeps the previous map, which starts empty, so packages then
            // count as unavailable.
            if (data != null) {
                cityCabsHourlyHashMap = data;
            }
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            
            // the country list may have failed to load
            if (cityCabsList != null) {
                loadCityList(cityCabsList, defaultCountryName);
            }
        }

        // A reset only dismisses the dialog; the stored hourly map is kept.
        @Override
        public void onLoaderReset(Loader<HashMap<String, CityCabs>> loader)
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    };
}
