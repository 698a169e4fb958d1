/*
 * Lets the user pick an address and returns it to the calling activity with a free-text reference.
 * The address comes either from one of four server-backed place lists (recent, favourites, travel,
 * popular) or from typed text sent to Google Places autocomplete. Startup loads favourites first;
 * when that load succeeds, the recent list and the city list are loaded, and each list's per-row
 * favourite flags come from matching descriptions against the favourites. Travel and popular lists
 * depend on a city picked in a popup activity and saved in shared preferences. A pick arrives
 * through onPlaceSelected and fills the result intent; selected() then checks the address and
 * reference before finishing with RESULT_OK. Favourite broadcasts reload favourites while the
 * activity is resumed, and location updates are reverse-geocoded for use in autocomplete queries.
 */
package pe.alvavex.ommm.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.Place;
import pe.alvavex.navigation.CurrentLocationListener;
import pe.alvavex.navigation.MyLocationProvider;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.adapters.PlaceListAutocompleteAdapter;
import pe.alvavex.ommm.adapters.PlaceListFromJSONAdapter;
import pe.alvavex.ommm.api.AddToFavouriteTaskApi;
import pe.alvavex.ommm.api.CityListFromServer;
import pe.alvavex.ommm.api.PlaceListFromServer;
import pe.alvavex.ommm.api.RemoveFromFavouritesTaskApi;
import pe.alvavex.utils.GooglePlaces;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.utils.PlaceSelectedListener;

import roboguice.content.RoboAsyncTaskLoader;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.RoboAsyncTask;

/**
 * The activity is its own listener for the list adapters (add, delete and select places) and for
 * location updates, so each adapter is built with this activity passed in several roles.
 */
public class ManualSelectAddressActivity extends BaseCustomerRoboFragmentActivity implements PlaceListFromJSONAdapter.OnAddToFavouritesListener,
                                                                                             PlaceListFromServer.OnFavouritesStateChangedListener,
                                                                                             PlaceListFromJSONAdapter.OnFavouriteDeleteListener,
                                                                                             PlaceListAutocompleteAdapter.OnGoogleAddToFavouritesListener,
                                                                                             PlaceSelectedListener, CurrentLocationListener {

    /**
     * Key under which the chosen Place is put into the result intent.
     */
    public static final String EXTRA_PLACE = "extra_place";

    /**
     * Boolean intent extra; when true, the "image" extra is taken as address_type and echoed back
     * under ADDRESS_TYPE in the result.
     */
    final static String FROM_DESTINATION_ACTIVITY = "from_destination_activity";
    public static final String ADDRESS_TYPE = "requested_address_type";
    public String address_type;
    public boolean fromDestinationActivity;


    private static final int MIN_CHARACTER_LENGTH = 3; // minimal text length that triggers a search

    /**
     * Values of currentMode: MODE_LISTS while the tab lists are shown, MODE_TYPE once an edit
     * after clickSearch has switched to the search results list.
     */
    private final String MODE_LISTS = "lists";
    private final String MODE_TYPE = "type";

    private String currentMode;
    /**
     * Active tab, one of RECENT, FAV, TRAVEL or POPULAR; starts as RECENT in onCreate and is read
     * when search is cleared, to restore the matching list, and when a city is chosen.
     */
    private String currentState;

    /**
     * Receiver and filter for the favourite_added and favourite_removed actions; the filter is
     * built in onCreate, and the receiver is registered in onResume and unregistered in onPause.
     */
    private FavouriteChangedReceiver favouriteChangedReceiver;
    private IntentFilter intentFilter;

    private TextView tv_btn_recent;
    private TextView tv_btn_fav;
    private TextView tv_btn_travel;
    private TextView tv_btn_popular;

    private RelativeLayout btnRecent;
    private RelativeLayout btnFav;
    private RelativeLayout btnTravel;
    private RelativeLayout btnPopular;
    private RelativeLayout btnSelectCity;
    private RelativeLayout searchPlacesLayout;
    private RelativeLayout lytLogin;
    private RelativeLayout btn_login;
    private TextView tv_selectedCity;
    private LinearLayout buttonsLayout;

    private Button btn_clear;
    private Button btn_clear_reference;
    private TextView hint_pickup_search;
    private EditText et_search;
    private View divider;
    private ListView placeListViewSearch;
    private ListView placeListViewRecent;
    private ListView placeListViewFavourite;
    private ListView placeListViewTravel;
    private ListView placeListViewPopular;
    private RelativeLayout lytLoading;

    // places adapters
    private PlaceListFromJSONAdapter placeListAdapterRecent;
    private PlaceListFromJSONAdapter placeListAdapterFavourite;
    private PlaceListFromJSONAdapter placeListAdapterTravel;
    private PlaceListFromJSONAdapter placeListAdapterPopular;
    private PlaceListAutocompleteAdapter placeListAutocompleteAdapter;
    private RelativeLayout lytReference;
    private EditText txtReference;

    /**
     * Tab identifiers, stored in currentState and passed to each PlaceListFromJSONAdapter as the
     * kind of list it shows.
     */
    public static final String RECENT = "recent_locations";
    public static final String FAV = "favourites";
    public static final String TRAVEL = "travel";
    public static final String POPULAR = "popular";
    public static final String SEARCH = "search";

    /**
     * Loader ids within this activity's support LoaderManager; LOADER_PLACES_ID drives the recent
     * list.
     */
    public static final int LOADER_TRAVEL_ID = 0;
    public static final int LOADER_FAV_ID = 1;
    public static final int LOADER_PLACES_ID = 2;
    public static final int LOADER_POPULAR_ID = 3;
    public static final int LOADER_CITY_ID = 4;


    private SharedPreferences prefs;


    /**
     * Injected location source; onCreate registers this activity with it to receive
     * current-location updates.
     */
    @Inject
    private MyLocationProvider myLocationProvider;
    // places
    List<Place> recent_places;
    /**
     * Cached lists, null until first requested; onStateChanged treats null as "never loaded" and
     * non-null as something it can rebind without a server call.
     */
    List<Place> fav_places;
    List<Place> travel_places;
    List<Place> popular_places;

    // favourite flags for each place of the lists above
    List<Boolean> recent_places_bool = new ArrayList<Boolean>();
    /**
     * Each flags list is built index by index alongside its places list, so position i says
     * whether place i is a favourite.
     */
    List<Boolean> popular_places_bool = new ArrayList<Boolean>();
    List<Boolean> travel_places_bool = new ArrayList<Boolean>();
    List<Boolean> fav_places_bool = new ArrayList<Boolean>();

    /**
     * SharedPreferences file name and key that hold the last chosen city between launches.
     */
    public static final String SET_PLACE_CITY = "TaxiPixiPlaceCity";
    public static final String PLACE_CITY = "placeCity";

    /**
     * Selected city, or the manual_select_city placeholder text while none has been chosen; travel
     * and popular loads are skipped while it equals that placeholder.
     */
    private String city = "";
    private ArrayList<String> cities = new ArrayList<String>();
    /**
     * Request code for the city popup, matched in onActivityResult.
     */
    private int CHOOSE_CITY = 0;

    /**
     * Set when the city changes while the matching tab is not shown, so that tab reloads on its
     * next opening instead of showing the old city's cached list.
     */
    private Boolean isCityChangedTravel = false;
    private Boolean isCityChangedPopular = false;
    private String currentLoadingState = "";

    /**
     * Last reverse-geocoded address, null until a location fix has been resolved; passed with
     * every autocomplete request.
     */
    private Address mLocation;

    /**
     * isFirstLoading lets the favourites callback start the recent and city loaders once, until
     * the receiver sets it again; isFirstLoadingSearching makes the first focus gain of the search
     * field do nothing; isSearchingText, set by clickSearch, lets the next edit switch the screen
     * into search mode.
     */
    private boolean isFirstLoading = true;
    private boolean isFirstLoadingSearching = false;
    private boolean isSearchingText = false;
    /**
     * True while the search text came from a list selection; cleared when a query from user typing
     * runs, and checked by showAlertReference before a result is returned.
     */
    boolean isSelectedAddresList = true;

    /**
     * False after a favourites load comes back null, which the code takes as not logged in and
     * answers by showing the login panel.
     */
    private boolean isLogin = true;

    /**
     * Places key read from resources in onCreate and handed to each GooglePlaces client.
     */
    private String googlePlacesKey;

    /**
     * Callbacks for the recent list. Each recent place is flagged favourite when some favourite
     * has an equal description; for example recent [Home, Office] with favourites [Office] gives
     * flags [false, true]. A null result keeps the shown list, but the loading overlay is hidden
     * either way.
     */
    LoaderManager.LoaderCallbacks<List<Place>> callbackPlacesRecent = new LoaderManager.LoaderCallbacks<List<Place>>() {
        @Override public Loader<List<Place>> onCreateLoader(int id, Bundle args) {
            return new GetPlacesRecentList(ManualSelectAddressActivity.this);
        }

        @Override public void onLoadFinished(Loader<List<Place>> loader, List<Place> data) {
            if (data != null) {
                ArrayList<Boolean> places_bool = new ArrayList<Boolean>();
                for (int i = 0; i < data.size(); i++) {
                    Boolean isFavourite = false;
                    if (fav_places != null) {
                        for (int j = 0; j < fav_places.size(); j++) {
                            if (data.get(i).getDescription().equals(fav_places.get(j).getDescription())) {
                                isFavourite = true;
                                break;
                            }
                        }
                    }
                    places_bool.add(isFavourite);
                }
                recent_places = data;
                recent_places_bool = places_bool;
                // Updates the adapter created in onCreate through refresh, whereas the other
                // callbacks build a new adapter each time.
                placeListAdapterRecent.refresh(data, places_bool);
            }
            lytLoading.setVisibility(View.GONE);
        }

        @Override public void onLoaderReset(Loader<List<Place>> loader) {

        }
    };

    /**
     * Callbacks for the favourites list, which also gates the rest of startup. A non-null list,
     * even an empty one, marks the user logged in and flags every entry true; a null result, which
     * the loader returns after an HTTP 401, hides the overlay and shows the login panel instead.
     */
    LoaderManager.LoaderCallbacks<List<Place>> callbackPlacesFavourite = new LoaderManager.LoaderCallbacks<List<Place>>() {
        @Override public Loader<List<Place>> onCreateLoader(int id, Bundle args) {
            return new GetPlacesFavouriteList(ManualSelectAddressActivity.this);
        }

        @Override public void onLoadFinished(Loader<List<Place>> loader, List<Place> data) {
            if (data != null) {
                isLogin = true;
                ArrayList<Boolean> places_bool = new ArrayList<Boolean>();
                for (int i = 0; i < data.size(); i++) {
                    places_bool.add(true);
                }
                fav_places = data;
                fav_places_bool = places_bool;

                placeListAdapterFavourite = new PlaceListFromJSONAdapter(ManualSelectAddressActivity.this, data, ManualSelectAddressActivity.this, FAV, ManualSelectAddressActivity.this, places_bool, ManualSelectAddressActivity.this);
                placeListViewFavourite.setAdapter(placeListAdapterFavourite);

                // Only a load that finds isFirstLoading set starts the recent and city loaders, so
                // those lists wait for favourites and can compute their flags against them.
                // initLoader reuses an existing loader with the same id rather than creating a new
                // one.
                if (isFirstLoading) {
                    isFirstLoading = false;
                    // A non-null empty list lets onStateChanged rebind from the cache instead of
                    // treating recent as never loaded.
                    recent_places = new ArrayList<Place>();
                    getSupportLoaderManager().initLoader(LOADER_PLACES_ID, null, callbackPlacesRecent);
                    getSupportLoaderManager().initLoader(LOADER_CITY_ID, null, callbackCities);


               }
                lytLogin.setVisibility(View.GONE);

            } else {
                // no favourites list means the user is not logged in
                isLogin = false;
                lytLoading.setVisibility(View.GONE);
                lytLogin.setVisibility(View.VISIBLE);
            }

        }

        @Override public void onLoaderReset(Loader<List<Place>> loader) {

        }
    };


    /**
     * Callbacks for the travel list of the current city. onCreateLoader runs on every
     * restartLoader, reads the city field at that moment and empties the list view, so the
     * previous city's entries are not shown during the load. Flags are computed against favourites
     * as in the recent callback, and the overlay is hidden only when a list arrives.
     */
    LoaderManager.LoaderCallbacks<List<Place>> callbackTravel = new LoaderManager.LoaderCallbacks<List<Place>>() {
        @Override public Loader<List<Place>> onCreateLoader(int id, Bundle args) {
            placeListViewTravel.setAdapter(null);
            return new GetPlacesTravelList(ManualSelectAddressActivity.this, city);
        }

        @Override public void onLoadFinished(Loader<List<Place>> loader, List<Place> data) {
            if (data != null) {
                ArrayList<Boolean> places_bool = new ArrayList<Boolean>();
                for (int i = 0; i < data.size(); i++) {
                    Boolean isFavourite = false;
                    if (fav_places != null) {
                        for (int j = 0; j < fav_places.size(); j++) {
                            if (data.get(i).getDescription().equals(fav_places.get(j).getDescription())) {
                                isFavourite = true;
                                break;
                            }
                        }
                    }
                    places_bool.add(isFavourite);
                }
                travel_places = data;
                travel_places_bool = places_bool;
                placeListAdapterTravel = new PlaceListFromJSONAdapter(ManualSelectAddressActivity.this, data, ManualSelectAddressActivity.this, TRAVEL, ManualSelectAddressActivity.this, places_bool, ManualSelectAddressActivity.this);
                placeListViewTravel.setAdapter(placeListAdapterTravel);
                lytLoading.setVisibility(View.GONE);
            }
        }

        @Override public void onLoaderReset(Loader<List<Place>> loader) {

        }
    };

    /**
     * Same flow as the travel callbacks, for the popular list of the current city.
     */
    LoaderManager.LoaderCallbacks<List<Place>> callbackPopular = new LoaderManager.LoaderCallbacks<List<Place>>() {
        @Override public Loader<List<Place>> onCreateLoader(int id, Bundle args) {
            placeListViewPopular.setAdapter(null);
            return new GetPlacesPopularList(ManualSelectAddressActivity.this, city);
        }

        @Override public void onLoadFinished(Loader<List<Place>> loader, List<Place> data) {
            if (data != null) {
                ArrayList<Boolean> places_bool = new ArrayList<Boolean>();
                for (int i = 0; i < data.size(); i++) {
                    Boolean isFavourite = false;
                    if (fav_places != null) {
                        for (int j = 0; j < fav_places.size(); j++) {
                            if (data.get(i).getDescription().equals(fav_places.get(j).getDescription())) {
                                isFavourite = true;
                                break;
                            }
                        }
                    }
                    places_bool.add(isFavourite);
                }

                popular_places = data;
                popular_places_bool = places_bool;

                placeListAdapterPopular = new PlaceListFromJSONAdapter(ManualSelectAddressActivity.this, data, ManualSelectAddressActivity.this, POPULAR, ManualSelectAddressActivity.this, places_bool, ManualSelectAddressActivity.this);
                placeListViewPopular.setAdapter(placeListAdapterPopular);
                lytLoading.setVisibility(View.GONE);
            }
        }

        @Override public void onLoaderReset(Loader<List<Place>> loader) {

        }
    };

    /**
     * Callbacks for the city names offered in the chooser. The city button gets its click listener
     * only when a non-null list arrives, so before that a tap on it does nothing.
     */
    LoaderManager.LoaderCallbacks<List<String>> callbackCities = new LoaderManager.LoaderCallbacks<List<String>>() {
        @Override public Loader<List<String>> onCreateLoader(int id, Bundle args) {
            return new GetCityList(ManualSelectAddressActivity.this);
        }

        @Override public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
            if (data != null) {
                cities = new ArrayList<String>();
                cities.clear();
                cities.addAll(data);
                btnSelectCity.setOnClickListener(selectCityClick);
            }
        }

        @Override public void onLoaderReset(Loader<List<String>> loader) {

        }
    };


    /**
     * Watches the search field: the first edit after clickSearch switches the screen into search
     * mode, and autocomplete queries are delayed through one Handler on the main thread.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        Handler handler = new Handler();
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Only edits that follow a click or focus on the search field change the layout; text
            // set by code while isSearchingText is false leaves the tab lists in place.
            if (isSearchingText) {
                currentMode = MODE_TYPE;
                buttonsLayout.setVisibility(View.INVISIBLE);

                placeListViewRecent.setVisibility(View.INVISIBLE);
                placeListViewFavourite.setVisibility(View.INVISIBLE);
                placeListViewTravel.setVisibility(View.INVISIBLE);
                placeListViewPopular.setVisibility(View.INVISIBLE);

                divider.setVisibility(View.INVISIBLE);
                btnSelectCity.setVisibility(View.GONE);

                placeListViewSearch.setVisibility(View.VISIBLE);

                lytLogin.setVisibility(View.GONE);
            }

            Log.i("beforeTextChanged ", "beforeTextChanged");
        }

        @Override public void onTextChanged(final CharSequence s, final int start, int before, final int count) {
            Log.i("onTextChanged ", s.length() + "");
            // Cancels any query still waiting, so a burst of typing yields one request for the
            // final text; for example, typing "abcd" quickly queues a query at "abc" and cancels
            // it when "d" arrives, and text under three characters only cancels.
            handler.removeCallbacksAndMessages(null);


            // search only once the user has stopped typing for a second
            if (s.length() >= MIN_CHARACTER_LENGTH) {
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        Log.i("Seraching... ", s.toString());
                        // Skips the request when the text equals the description of the place last
                        // picked from a list (case ignored), so filling the field after a pick
                        // starts no search. The query reads the field's text when the delay ends,
                        // not the captured sequence.
                        if (!s.toString().equalsIgnoreCase(placeCurrent.getDescription())){
                            PlacesGetTask placesGetTask = new PlacesGetTask();
                            placesGetTask.execute(et_search.getText().toString());


                            Log.i("showAlertReference ","postDelayed "+isSelectedAddresList+" isSearchingText "+ isSearchingText);
                            // A query that follows user typing marks the address as no longer
                            // picked from a list, which makes showAlertReference warn when the
                            // user confirms.
                            if (isSearchingText ) {
                                isSearchingText = false;
                                isSelectedAddresList=false;
                            }

                        }

                    }
                }, 1000);
            }

        }

        @Override public void afterTextChanged(Editable editable) {
            Log.i("afterTextChanged ", "afterTextChanged");

            // The hint label is shown only while the field holds text.
            hint_pickup_search.setVisibility(editable.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * Tapping the search field or its surrounding layout both enter search-input mode through
     * clickSearch.
     */
    private View.OnClickListener searchClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Log.i("click search ", "onclick");
            clickSearch();
        }
    };


    private View.OnClickListener searchClickReference = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Log.i("click reference ", "onclick");
            clickReference();
        }
    };

    /**
     * Leaves search mode: empties the search text and the reference, hides the keyboard, and shows
     * again the tab list named by currentState, the city button for travel and popular, and the
     * login panel when not logged in.
     */
    private View.OnClickListener searchClearClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            isSearchingText = false;
            currentMode = MODE_LISTS;
            // isSearchingText is cleared before this setText, so the watcher does not switch the
            // layout back into search mode.
            et_search.setText("");
            txtReference.setText("");
            hint_pickup_search.setVisibility(View.INVISIBLE);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

            buttonsLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            placeListViewRecent.setVisibility(View.GONE);
            placeListViewFavourite.setVisibility(View.GONE);
            placeListViewTravel.setVisibility(View.GONE);
            placeListViewPopular.setVisibility(View.GONE);
            if (currentState.equals(RECENT)) {
                placeListViewRecent.setVisibility(View.VISIBLE);
            } else if (currentState.equals(FAV)) {
                placeListViewFavourite.setVisibility(View.VISIBLE);
            } else if (currentState.equals(TRAVEL)) {
                btnSelectCity.setVisibility(View.VISIBLE);
                placeListViewTravel.setVisibility(View.VISIBLE);
            } else if (currentState.equals(POPULAR)) {
                btnSelectCity.setVisibility(View.VISIBLE);
                placeListViewPopular.setVisibility(View.VISIBLE);
            }
            btn_clear.setVisibility(View.INVISIBLE);
            placeListViewSearch.setVisibility(View.GONE);

            if(!isLogin)
                lytLogin.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Clears only the reference field and hides its clear button; the keyboard is hidden with the
     * search field's window token, which belongs to the same window.
     */
    private View.OnClickListener searchClearClickReference = new View.OnClickListener() {
        @Override public void onClick(View v) {
            txtReference.setText("");

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
            btn_clear_reference.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Opens the city chooser with the loaded city names under "items"; the chosen name comes back
     * under "item" in onActivityResult.
     */
    private View.OnClickListener selectCityClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            Intent i = new Intent(ManualSelectAddressActivity.this, PopupChooseActivity.class);
            i.putExtra("items", cities);
            startActivityForResult(i, CHOOSE_CITY);
        }
    };

    /**
     * Each tab click stores the new state before calling onStateChanged, because onStateChanged,
     * the clear button and onActivityResult read currentState.
     */
    private View.OnClickListener recentClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            currentState = RECENT;
            onStateChanged(currentState);
        }
    };

    private View.OnClickListener favClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            currentState = FAV;
            onStateChanged(currentState);
        }
    };

    private View.OnClickListener travelClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            currentState = TRAVEL;
            onStateChanged(currentState);
        }
    };

    private View.OnClickListener popularClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            currentState = POPULAR;
            onStateChanged(currentState);
        }
    };

    private View.OnClickListener loginClick = new View.OnClickListener() {
        @Override public void onClick(View view) {
            Log.i("onclick ", "onclick");
            // The login result comes back as REQUEST_LOGIN in onActivityResult.
            LoginActivity.navigateForResult(ManualSelectAddressActivity.this, true);
        }
    };


    /**
     * Result intent, created on a list pick with the chosen place; selected() creates an empty one
     * if nothing was picked.
     */
    Intent answer = null;
    /**
     * Last place picked from a list; starts as an empty Place so the text watcher has something to
     * compare against before any pick.
     */
    Place placeCurrent = new Place();


    /**
     * Sets up a full-width, content-height window with a transparent background, binds views and
     * listeners, restores the saved city, shows the recent tab and starts the favourites loader,
     * which starts the others. The search watcher is attached only after the incoming
     * PLACE_CURRENT text is put into the field, so that text starts no query and no mode switch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manual_entry);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lp);


        // The "image" extra matters only when FROM_DESTINATION_ACTIVITY is set; it then becomes
        // address_type, and the value "destination" changes the search hint.
        String image = getIntent().getStringExtra("image");
        fromDestinationActivity = getIntent().getBooleanExtra(FROM_DESTINATION_ACTIVITY, false);
        if (fromDestinationActivity) address_type = image;

        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        googlePlacesKey = getResources().getString(R.string.google_places_api_key);

        currentMode = MODE_LISTS;

        // Makes the focus listener ignore the first focus gain of the search field.
        isFirstLoadingSearching = true;


        placeListViewSearch = (ListView) findViewById(R.id.placesListSearch);

        placeListViewRecent = (ListView) findViewById(R.id.placesListRecent);
        placeListViewFavourite = (ListView) findViewById(R.id.placesListFavourite);
        placeListViewTravel = (ListView) findViewById(R.id.placesListTravel);
        placeListViewPopular = (ListView) findViewById(R.id.placesListPopular);

        btnRecent = (RelativeLayout) findViewById(R.id.layout_recent);
        btnFav = (RelativeLayout) findViewById(R.id.layout_fav);
        btnTravel = (RelativeLayout) findViewById(R.id.layout_travel);
        btnPopular = (RelativeLayout) findViewById(R.id.layout_popular);


        lytLoading = (RelativeLayout) findViewById(R.id.lyt_loading);
        lytLogin = (RelativeLayout) findViewById(R.id.lyt_login);
        btn_login = (RelativeLayout) findViewById(R.id.btn_login);

        btnSelectCity = (RelativeLayout) findViewById(R.id.selectCityLayout);
        tv_selectedCity = (TextView) findViewById(R.id.tv_select_city);
        buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
        divider = findViewById(R.id.divider_view);

        searchPlacesLayout = (RelativeLayout) findViewById(R.id.searchPlacesLayout);
        btn_clear = (Button) findViewById(R.id.btn_clear);
        btn_clear.setVisibility(View.INVISIBLE);
        btn_clear_reference = (Button) findViewById(R.id.btn_clear_reference);
        btn_clear_reference.setVisibility(View.INVISIBLE);
        tv_btn_recent = (TextView) findViewById(R.id.tv_recent);
        tv_btn_fav = (TextView) findViewById(R.id.tv_fav);
        tv_btn_travel = (TextView) findViewById(R.id.tv_travel);
        tv_btn_popular = (TextView) findViewById(R.id.tv_popular);

        hint_pickup_search = (TextView) findViewById(R.id.hint_pickup_search);
        et_search = (EditText) findViewById(R.id.et_pickup_search);


        if (address_type != null)
            if (address_type.equals("destination")) {
                et_search.setHint(R.string.manual_type_destination);
            }

        lytReference = (RelativeLayout) findViewById(R.id.lytReference);
        txtReference = (EditText) findViewById(R.id.txtReference);


        prefs = getSharedPreferences(SET_PLACE_CITY, MODE_PRIVATE);

        // With no saved city, the placeholder string is used as the city and shown grey; a real
        // city is shown black.
        city = prefs.getString(PLACE_CITY, getResources().getString(R.string.manual_select_city));
        tv_selectedCity.setText(city);
        if (city.equals(getResources().getString(R.string.manual_select_city))) {
            tv_selectedCity.setTextColor(getResources().getColor(R.color.manual_tv_light_gray));
        } else {
            tv_selectedCity.setTextColor(getResources().getColor(R.color.manual_tv_black));
        }

        btnRecent.setOnClickListener(recentClick);
        btnFav.setOnClickListener(favClick);
        btnTravel.setOnClickListener(travelClick);
        btnPopular.setOnClickListener(popularClick);
        btn_login.setOnClickListener(loginClick);


        searchPlacesLayout.setOnClickListener(searchClick);
        btn_clear.setOnClickListener(searchClearClick);

        lytReference.setOnClickListener(searchClickReference);
        txtReference.setOnClickListener(searchClickReference);
        txtReference.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                Log.i("onfocus reference", hasFocus + "");
                if (hasFocus)
                    clickReference();
            }
        });
        btn_clear_reference.setOnClickListener(searchClearClickReference);



        // The recent tab starts selected with an empty adapter, which callbackPlacesRecent later
        // fills through refresh.
        currentState = RECENT;
        placeListAdapterRecent = new PlaceListFromJSONAdapter(this, new ArrayList<Place>(), this, RECENT, this, new ArrayList<Boolean>(), this);
        placeListViewRecent.setAdapter(placeListAdapterRecent);
        tv_btn_recent.setTextColor(getResources().getColor(R.color.manual_tv_orange));
        btnRecent.setBackgroundResource(R.drawable.icon_recent_selected);

        // The overlay stays up until a load callback hides it.
        lytLoading.setVisibility(View.VISIBLE);

        lytLogin.setVisibility(View.GONE);
        // Only the favourites loader starts here; its callback starts the recent and city loaders
        // when favourites arrive.
        getSupportLoaderManager().initLoader(LOADER_FAV_ID, null, callbackPlacesFavourite);

        intentFilter = new IntentFilter();

        favouriteChangedReceiver = new FavouriteChangedReceiver();


        // Actions the receiver reacts to; registration waits for onResume.
        intentFilter.addAction("favourite_added");
        intentFilter.addAction("favourite_removed");


        // Location updates go to onNewCurrentLocation, whose geocoded address is sent with later
        // autocomplete queries.
        myLocationProvider.addLocationListener(this);



        // A reference and place passed by the caller are shown for editing; the place text is
        // trimmed and the cursor moved to its end.
        String reference = getIntent().getStringExtra("REFERENCE");
        Place placeCurrent = getIntent().getParcelableExtra("PLACE_CURRENT");
        txtReference.setText(reference);

        if (placeCurrent != null) {
            et_search.setText(placeCurrent.getDescription() != null ? placeCurrent.getDescription().trim() : "");
            int selection = placeCurrent.getDescription() != null ? placeCurrent.getDescription().trim().length() : 0;
            et_search.setSelection(selection);
        }


        hint_pickup_search.setVisibility((et_search.getText().toString().length() > 0 ) ? View.VISIBLE : View.INVISIBLE);
        et_search.addTextChangedListener(textWatcher);
        et_search.setOnClickListener(searchClick);
        // The first focus gain only clears isFirstLoadingSearching; later ones enter search-input
        // mode as a click would.
        et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                Log.i("onfocus serach", hasFocus+"  " +isFirstLoadingSearching);
                if (hasFocus) {
                    if (!isFirstLoadingSearching)
                        clickSearch();
                    isFirstLoadingSearching = false;
                }
            }
        });



    }

    @Override
    public void onResume() {
        super.onResume();


        // Paired with onPause, so favourite broadcasts are handled only while the activity is
        // resumed.
        registerReceiver(favouriteChangedReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();


        // Unregistering a receiver that is not registered throws, so this must stay paired with
        // the registration in onResume.
        unregisterReceiver(favouriteChangedReceiver);
    }


    @Override
    public void onNewCurrentLocation(LatLng latLng) {
        // Reverse geocoding can block on network, so it runs in a background task that later calls
        // setLocation.
        new GetLocationTask(this, latLng).execute();
    }

    public void setLocation(Address location) {
        this.mLocation = location;
    }


    @Override
    public void onFavouriteAdded(Place place) {

    }

    @Override
    public void onFavouriteDeleted(Place place) {

    }


    /**
     * Stores the reference field's text on the place before sending it to the favourites API.
     */
    @Override
    public void onAddToFavourites(Place place) {
        place.setReference(txtReference.getText().toString());
        new AddToFavouriteTaskApi(this, place).execute();
    }


    @Override
    public void onGoogleAddToFavourites(GooglePlaces.Suggestion googlePlace) {
        new GetPlaceFromGooglePlacesTask().execute(new GooglePlaces.Suggestion[]{googlePlace});
    }

    @Override
    public void onFavouriteDelete(Place place) {
        // Sends the delete and, without waiting for it, recomputes the favourite flags of the
        // recent, travel and popular caches as if the place were gone; fav_places itself is not
        // changed here.
        new RemoveFromFavouritesTaskApi(this, place).execute();
        removeFromFav(recent_places,recent_places_bool,place);
        removeFromFav(travel_places, travel_places_bool, place);
        removeFromFav(popular_places, popular_places_bool, place);

    }

    /**
     * Rebuilds places_bool for one list, ignoring favourites whose description equals the deleted
     * place's. Example: list [Home, Office] with favourites [Home, Office], deleting Office, gives
     * [true, false]. A null list is skipped, and the flags list object is cleared and refilled
     * rather than replaced.
     */
    private void removeFromFav(List<Place> places, List<Boolean> places_bool, Place place) {
        if (places != null) {
            places_bool.clear();
            for (int i = 0; i < places.size(); i++) {
                Boolean isFavourite = false;
                for (int j = 0; j < fav_places.size(); j++) {
                    if (!fav_places.get(j).getDescription().equals(place.getDescription())) {
                        if (places.get(i).getDescription().equals(fav_places.get(j).getDescription())) {
                            isFavourite = true;
                            break;
                        }

                    }
                }
                places_bool.add(isFavourite);
            }
        }
    }


    /**
     * Enters search-input mode: the next edit switches the layout through the watcher, the clear
     * button appears and the keyboard is requested for the search field.
     */
    private void clickSearch() {
        isSearchingText = true;
        btn_clear.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Shows the reference clear button and requests the keyboard for the reference field.
     */
    private void clickReference() {

        btn_clear_reference.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtReference, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Handles results from the city chooser and from the login screen; other request codes and
     * non-OK results change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CHOOSE_CITY) {
            if (resultCode == RESULT_OK) {

                // Saves the chosen city with commit, which writes synchronously, so onCreate
                // restores it on the next launch.
                city = data.getExtras().getString("item");
                tv_selectedCity.setText(city);
                tv_selectedCity.setTextColor(getResources().getColor(R.color.manual_tv_black));

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PLACE_CITY, city);
                editor.commit();


                // The tab not currently shown sees its change flag when the user next opens it, and
                // reloads then.
                isCityChangedTravel = !currentState.equals(TRAVEL);
                isCityChangedPopular = !currentState.equals(POPULAR);
                lytLoading.setVisibility(View.VISIBLE);
                // The visible tab reloads at once; restartLoader builds a new loader, so
                // onCreateLoader reads the new city. For example, choosing a city on the travel
                // tab clears isCityChangedTravel, sets isCityChangedPopular and reloads travel
                // now.
                if (currentState.equals(TRAVEL)) {
                    getSupportLoaderManager().restartLoader(LOADER_TRAVEL_ID, null, callbackTravel);
                } else if (currentState.equals(POPULAR)) {
                    getSupportLoaderManager().restartLoader(LOADER_POPULAR_ID, null, callbackPopular);
                }
            }
        } else if (requestCode == NavigationRequest.REQUEST_LOGIN) {

            if (resultCode == RESULT_OK) {
                // After a successful login, favourites reload; a non-null result hides the login
                // panel and, while isFirstLoading is still set, starts the other loaders.
                getSupportLoaderManager().restartLoader(LOADER_FAV_ID, null, callbackPlacesFavourite);
            }
        }

    }

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
    public void close(View v) {
        finish();
    }

    /**
     * Switches tabs: resets all four tab labels and icons to unselected, hides every list, the
     * city button and the keyboard, then shows the chosen tab. A cached list is rebound through a
     * new adapter; a list still null gets an empty placeholder and, except for recent, a loader
     * restart. The overlay is shown first and is hidden either in a branch that needs no load or
     * by the load callback.
     */
    private void onStateChanged(String state) {
        lytLoading.setVisibility(View.VISIBLE);
        tv_btn_recent.setTextColor(getResources().getColor(R.color.manual_tv_gray));
        tv_btn_fav.setTextColor(getResources().getColor(R.color.manual_tv_gray));
        tv_btn_travel.setTextColor(getResources().getColor(R.color.manual_tv_gray));
        tv_btn_popular.setTextColor(getResources().getColor(R.color.manual_tv_gray));

        btnRecent.setBackgroundResource(R.drawable.icon_recent_not_selected);
        btnFav.setBackgroundResource(R.drawable.icon_fav_not_selected);
        btnTravel.setBackgroundResource(R.drawable.icon_travel_not_selected);
        btnPopular.setBackgroundResource(R.drawable.icon_popular_not_selected);

        btnSelectCity.setVisibility(View.GONE);

        placeListViewRecent.setVisibility(View.GONE);
        placeListViewFavourite.setVisibility(View.GONE);
        placeListViewTravel.setVisibility(View.GONE);
        placeListViewPopular.setVisibility(View.GONE);
        placeListViewSearch.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

        if (state.equals(RECENT)) {
            placeListViewRecent.setVisibility(View.VISIBLE);
            tv_btn_recent.setTextColor(getResources().getColor(R.color.manual_tv_orange));
            btnRecent.setBackgroundResource(R.drawable.icon_recent_selected);
            // Recent is loaded from the favourites callback, so a null cache here only clears the
            // view.
            if (recent_places == null) {
                Log.d("PLACES", "recent places are loaded for the first time");
                placeListViewRecent.setAdapter(null);
            } else {
                Log.d("PLACES", "recent places have been already loaded");
                placeListAdapterRecent = new PlaceListFromJSONAdapter(this, recent_places, this, RECENT, this, recent_places_bool, this);
                placeListViewRecent.setAdapter(placeListAdapterRecent);
            }

            lytLoading.setVisibility(View.GONE);
        } else if (state.equals(FAV)) {
            placeListViewFavourite.setVisibility(View.VISIBLE);
            tv_btn_fav.setTextColor(getResources().getColor(R.color.manual_tv_orange));
            btnFav.setBackgroundResource(R.drawable.icon_fav_selected);
            if (fav_places == null) {
                Log.d("PLACES", "fav places are loaded for the first time");
                fav_places = new ArrayList<Place>();
                placeListViewFavourite.setAdapter(null);
                getSupportLoaderManager().restartLoader(LOADER_PLACES_ID, null, callbackPlacesRecent);
            } else {
                Log.d("PLACES", "fav places have been already loaded");
                placeListAdapterFavourite = new PlaceListFromJSONAdapter(this, fav_places, this, FAV, this, fav_places_bool, this);
                placeListViewFavourite.setAdapter(placeListAdapterFavourite);
                lytLoading.setVisibility(View.GONE);
            }


        } else if (state.equals(TRAVEL)) {
            tv_btn_travel.setTextColor(getResources().getColor(R.color.manual_tv_orange));
            btnTravel.setBackgroundResource(R.drawable.icon_travel_selected);
            placeListViewTravel.setVisibility(View.VISIBLE);
            btnSelectCity.setVisibility(View.VISIBLE);
            // Travel and popular need a real city; with the placeholder the list stays empty and
            // only the city button is offered.
            if (!city.equals(getResources().getString(R.string.manual_select_city))) {
                if (travel_places == null) {
                    Log.d("PLACES", "travel places are loaded for the first time");
                    // An empty list is stored before the load starts, so a second visit during the
                    // load finds a non-null cache and rebinds it instead of starting another first
                    // load.
                    travel_places = new ArrayList<Place>();
                    placeListViewTravel.setAdapter(null);
                    getSupportLoaderManager().restartLoader(LOADER_TRAVEL_ID, null, callbackTravel);
                } else if(isCityChangedTravel){
                    isCityChangedTravel = false;
                    placeListViewTravel.setAdapter(null);
                    Log.d("PLACES", "travel places have been changed because of CITY change - reload data");
                    getSupportLoaderManager().restartLoader(LOADER_TRAVEL_ID, null, callbackTravel);
                }else {
                    Log.d("PLACES", "travel places have been already loaded");
                    placeListAdapterTravel = new PlaceListFromJSONAdapter(this, travel_places, this, currentState, this, travel_places_bool, this);
                    placeListViewTravel.setAdapter(placeListAdapterTravel);
                    lytLoading.setVisibility(View.GONE);
                }
            } else {
                lytLoading.setVisibility(View.GONE);
            }

        } else if (state.equals(POPULAR)) {
            tv_btn_popular.setTextColor(getResources().getColor(R.color.manual_tv_orange));
            btnPopular.setBackgroundResource(R.drawable.icon_popular_selected);
            placeListViewPopular.setVisibility(View.VISIBLE);
            btnSelectCity.setVisibility(View.VISIBLE);
            if (!city.equals(getResources().getString(R.string.manual_select_city))) {
                if (popular_places == null) {
                    Log.d("PLACES", "popular places are loaded for the first time");
                    popular_places = new ArrayList<Place>();
                    placeListViewPopular.setAdapter(null);
                    getSupportLoaderManager().restartLoader(LOADER_POPULAR_ID, null, callbackPopular);
                } else if(isCityChangedPopular){
                    isCityChangedPopular = false;
                    placeListViewPopular.setAdapter(null);
                    Log.d("PLACES", "popular places have been changed because of CITY change - reload data");
                    getSupportLoaderManager().restartLoader(LOADER_POPULAR_ID, null, callbackPopular);
                }else {
                    Log.d("PLACES", "popular places have been already loaded");
                    placeListAdapterPopular = new PlaceListFromJSONAdapter(this, popular_places, this, currentState, this, popular_places_bool, this);
                    placeListViewPopular.setAdapter(placeListAdapterPopular);
                    lytLoading.setVisibility(View.GONE);
                }
            } else {
                lytLoading.setVisibility(View.GONE);
            }

        }

    }


    /**
     * Fills the search field with the picked place, builds the result intent with the place (plus
     * the address type in the destination flow) and copies the place's reference into the
     * reference field. isSearchingText is cleared and placeCurrent set before setText, so the
     * watcher neither switches the layout nor queries that text. Any exception is reported to
     * Crashlytics and the pick is dropped.
     */
    @Override
    public void onPlaceSelected(Place place) {
        try {
            isSearchingText = false;
            placeCurrent = place;

            et_search.setText(place.getDescription() != null ? place.getDescription().trim() : "");
            int position = placeCurrent.getDescription() != null ? placeCurrent.getDescription().trim().length() : 0;
            et_search.setSelection(position);

            answer = new Intent();
            answer.putExtra(EXTRA_PLACE, place);
            if (fromDestinationActivity) {
                answer.putExtra(ADDRESS_TYPE, address_type);
            }

            txtReference.setText(place.getReference());
        }catch (Exception ex){
            Crashlytics.logException(ex);
        }

    }

    @Override
    public void setIsSelectedFromList(boolean value) {
        Log.i("setIsSelectedFromList ", "value "  + value);
        isSelectedAddresList = true;
    }

    /**
     * Confirms the choice: makes sure a result intent exists, adds the address type when needed,
     * then lets showAlertReference decide whether to return the result or ask first.
     */
    public void selected(View v) {
        System.out.println("SELECTED PLACE");
        answer = answer == null ? new Intent() : answer;
        referenceNoExist();
        showAlertReference(txtReference.getText().toString());
    }

    /**
     * Adds the address type in the destination flow; onPlaceSelected may already have put the same
     * value under the same key.
     */
    public void referenceNoExist() {
        if (fromDestinationActivity) {
            answer.putExtra(ADDRESS_TYPE, address_type);
        }
    }


    /**
     * Returns the result at once only when the address came from a list and the reference is
     * filled. A typed-but-unpicked or empty address gets a dialog whose positive button just
     * dismisses and whose negative button returns anyway; a picked address with an empty reference
     * gets one that moves focus and keyboard to the reference field, or returns anyway. Every
     * return path puts the reference text under REFERENCE and finishes with RESULT_OK.
     */
    public void showAlertReference(String reference) {
        Log.i("showAlertReference ", "isSelectedAddresList " + (isSelectedAddresList));
        if(isSelectedAddresList==false||
                et_search.getText().toString()==null
                ||et_search.getText().toString().trim().length()<=0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_alert_reference_no_select).setMessage(R.string.message_alert_reference_no_select).setPositiveButton(R.string.option_cancel_alert_reference_no_select, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
            }).setNegativeButton(R.string.option_0_alert_reference_no_select, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    answer.putExtra("REFERENCE", txtReference.getText().toString());
                    setResult(RESULT_OK, answer);
                    finish();
                }
            }).setIcon(android.R.drawable.ic_dialog_alert);

            AlertDialog dialog = builder.show();
            // The title view may be absent from the dialog layout, so it is null-checked before
            // centring.
            TextView titleText = (TextView) dialog.findViewById(android.R.id.title);
            if(titleText != null) {
                titleText.setGravity(Gravity.CENTER);
            }
            TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            return;
        }

        if (reference.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_alert_reference_no_write).setMessage(R.string.message_reference_no_write).setPositiveButton(R.string.option_cancel_alert_reference_no_write, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    et_search.clearFocus();
                    txtReference.requestFocus();
                    txtReference.requestFocusFromTouch();
                    txtReference.setSelection(0);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtReference, InputMethodManager.SHOW_IMPLICIT);
                }
            }).setNegativeButton(R.string.option_0_alert_reference_no_write, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    answer.putExtra("REFERENCE", txtReference.getText().toString());
                    setResult(RESULT_OK, answer);
                    finish();
                }
            }).setIcon(android.R.drawable.ic_dialog_alert);

           AlertDialog dialog = builder.show();
            TextView titleText = (TextView) dialog.findViewById(android.R.id.title);
            if(titleText != null) {
                titleText.setGravity(Gravity.CENTER);
            }
            TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);

            return;
        } else {
            answer.putExtra("REFERENCE", txtReference.getText().toString());
            System.out.println("MANUAL SELECT REFERENCE " + txtReference.getText().toString());
            setResult(RESULT_OK, answer);
            finish();
        }
    }


    /**
     * Runs the autocomplete request off the main thread with the given text and the last geocoded
     * address; a non-null result replaces the search list's adapter, and null leaves the old
     * suggestions shown.
     */
    private class PlacesGetTask extends AsyncTask<String, Void, ArrayList<GooglePlaces.Suggestion>> {

        @Override protected ArrayList<GooglePlaces.Suggestion> doInBackground(String... text) {
            GooglePlaces googlePlaces = new GooglePlaces(googlePlacesKey);
            return googlePlaces.autocomplete(text[0], mLocation);
        }

        @Override protected void onPostExecute(ArrayList<GooglePlaces.Suggestion> result) {
            super.onPostExecute(result);
            if (result != null) {
                placeListAutocompleteAdapter = new PlaceListAutocompleteAdapter(ManualSelectAddressActivity.this, result, et_search, ManualSelectAddressActivity.this, ManualSelectAddressActivity.this);
                placeListViewSearch.setAdapter(placeListAutocompleteAdapter);
            }
        }
    }


    /**
     * Loader for the city names; a load error is logged and yields an empty list, so the city
     * button still gets its listener with no cities to offer.
     */
    public static class GetCityList extends RoboAsyncTaskLoader<List<String>> {

        @Inject
        private CityListFromServer cityListFromServer;

        public GetCityList(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // forceLoad on each start makes the loader fetch again whenever it is started, since
            // it keeps no cached result to deliver.
            forceLoad();
        }

        @Override
        public List<String> loadInBackground() {
            List<String> lista = new ArrayList<String>();

            try {
                lista = cityListFromServer.getCityList();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Problem during downloading city list", e);
            }
            return lista;
        }
    }

    /**
     * Loader for the popular places of the city captured at construction; a load error returns
     * null, which the callback ignores.
     */
    public static class GetPlacesPopularList extends RoboAsyncTaskLoader<List<Place>> {

        @Inject
        private PlaceListFromServer placeListFromServer;

        String cityFromPopular;

        public GetPlacesPopularList(Context context, String city) {
            super(context);
            this.cityFromPopular = city;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public List<Place> loadInBackground() {
            List<Place> lista = null;

            try {
                lista = placeListFromServer.getPlacesPopularList(cityFromPopular);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Problem during downloading places", e);
            }
            return lista;
        }
    }

    /**
     * Loader for the travel places of the city captured at construction; a load error returns
     * null, which the callback ignores.
     */
    private static class GetPlacesTravelList extends RoboAsyncTaskLoader<List<Place>> {

        @Inject
        private PlaceListFromServer placeListFromServer;
        String cityFromTravel;

        public GetPlacesTravelList(Context context, String city) {
            super(context);
            this.cityFromTravel = city;

        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public List<Place> loadInBackground() {
            List<Place> lista = null;

            try {
                lista = placeListFromServer.getPlacesTravelList(cityFromTravel);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Problem during downloading places", e);
            }
            return lista;
        }
    }

    /**
     * Loader for the user's favourites, whose result doubles as the login check. An HTTP 401
     * broadcasts a logout request and returns null; any other failure returns the empty list
     * created up front, which the callback treats as logged in with no favourites.
     */
    private static class GetPlacesFavouriteList extends RoboAsyncTaskLoader<List<Place>> {

        @Inject
        private PlaceListFromServer placeListFromServer;
        /**
         * Held to send the logout broadcast from loadInBackground.
         */
        private Context context;

        public GetPlacesFavouriteList(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override

        public List<Place> loadInBackground() {
            List<Place> lista = new ArrayList<Place>();

            try {
                lista = placeListFromServer.getPlacesFavouriteList();
                // A null from the server becomes an empty list, so only the 401 path delivers null
                // to the callback.
                if(lista == null) {
                    lista = new ArrayList<Place>();
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), "Problem during downloading places", e);
                if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                    if (ex.getHttpStatusCode() == 401) {
                        // unauthorized: ask the app to log out and report "not logged in" with a null list
                        Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                        context.sendBroadcast(broadcastIntent);
                        Log.i(getClass().getName(), "Generar token");
                        lista =null;

                    }
                }

            }
            return lista;
        }
    }


    /**
     * Loader for recently used places; an error yields null, which leaves the shown recent list
     * unchanged.
     */
    public static class GetPlacesRecentList extends RoboAsyncTaskLoader<List<Place>> {

        @Inject
        private PlaceListFromServer placeListFromServer;

        public GetPlacesRecentList(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public List<Place> loadInBackground() {
            List<Place> lista = null;

            try {
                lista = placeListFromServer.getPlacesRecentList();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Problem during downloading places", e);
            }
            return lista;
        }
    }


    /**
     * AsyncTask which loads the details of a selected Google suggestion and adds it to favourites.
     */
    private class GetPlaceFromGooglePlacesTask extends AsyncTask<GooglePlaces.Suggestion, Void, Place> {
        /**
         * Resolves the suggestion's reference and description into a full Place in the background.
         */
        @Override
        protected Place doInBackground(GooglePlaces.Suggestion... googlePlace) {
            GooglePlaces googlePlaces = new GooglePlaces(googlePlacesKey);
            return googlePlaces.location(googlePlace[0].reference, googlePlace[0].description);
        }

        @Override
        protected void onPostExecute(Place result) {
            super.onPostExecute(result);
            if (result != null) {
                // As in onAddToFavourites, the reference field's text is attached before adding; a
                // null result adds nothing.
                result.setReference(txtReference.getText().toString());
                new AddToFavouriteTaskApi(ManualSelectAddressActivity.this, result).execute();
            }
        }
    }


    /**
     * Reloads favourites on either action. Setting isFirstLoading makes the favourites callback
     * call initLoader for the recent and city loaders again once the reload succeeds.
     */
    public class FavouriteChangedReceiver extends RoboBroadcastReceiver {

        public FavouriteChangedReceiver() {
            super();
        }

        @Override
        protected void handleReceive(Context context, Intent intent) {


            isFirstLoading = true;
            getSupportLoaderManager().restartLoader(LOADER_FAV_ID, null, callbackPlacesFavourite);


        }
    }



    /**
     * Reverse-geocodes one coordinate in the background; call returns the first match, or null
     * when there is none or an IOException occurs, and onSuccess passes the result to setLocation.
     */
    private class GetLocationTask extends RoboAsyncTask<Address> {
        private double latitude;
        private double longitude;

        protected GetLocationTask(Context context, com.google.android.gms.maps.model.LatLng geoPoint) {
            super(context);
            // Only the two coordinates are kept from the LatLng.
            this.latitude = geoPoint.latitude;
            this.longitude = geoPoint.longitude;
        }

        @Override
        public Address call() {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
                return addresses != null && addresses.size() > 0 ? addresses.get(0) : null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onSuccess(Address address) {
            setLocation(address);
        }
    }


}
