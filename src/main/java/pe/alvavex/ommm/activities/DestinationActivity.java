/*
 * Runs the booking map screen: the user places a pickup and, for point-to-point trips, a
 * destination, then picks payment, cab type and pickup time, or for hourly trips a duration
 * package, and is sent on to booking details or a booking summary. Three loaders feed it. One
 * fetches the cab-type catalogue with blank locations to fill the slider, one prices the chosen
 * route into approximatedFareInfo for updateFare, and one fetches the countries offering hourly
 * packages once the user's location is known. nextClicked drives the steps: it reads which panels
 * are visible and calls the matching caseX method, so view visibility doubles as the flow's state.
 * bookingType, mOrder's cab types, payment, selectedTime and isAsap are shared by these steps,
 * copied into a fresh Order by updateOrder, and updated by onActivityResult from the picker,
 * calendar, payment, login and summary screens.
 */
package pe.alvavex.ommm.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.CostCenter;
import pe.alvavex.entity.LoadProperties;
import pe.alvavex.entity.Order;
import pe.alvavex.entity.Payment;
import pe.alvavex.entity.Place;
import pe.alvavex.fare.ApproximatedFareForType;
import pe.alvavex.fare.ApproximatedFareInfo;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.ImageLoader;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.api.PlaceListFromServer;
import pe.alvavex.ommm.api.PreOrder;
import pe.alvavex.ommm.api.UserLocationAndHourlyPackages;
import pe.alvavex.ommm.fragments.MapFragmentWithCenteredMarker;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.ommm.widgets.ClosestCabInfoHintView;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.ommm.widgets.SlidingTabTypeCar;
import pe.alvavex.utils.Animator;
import pe.alvavex.utils.DecimalFormating;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.utils.ProgressDialogFactory;
import pe.alvavex.widget.AddressWidget;
import pe.alvavex.widget.WidgetListBox;

import roboguice.content.RoboAsyncTaskLoader;
import roboguice.inject.InjectView;
import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Receives four kinds of callbacks: the user-location and place-loaded callbacks from the address
 * widgets, UI changes from the days list box, and camera moves from the map fragment. The
 * superclass asks it for the pickup and destination widgets, the map fragment and the forward
 * button through the overrides further down.
 */
public class DestinationActivity extends PickingLocationActivity implements AddressWidget.OnUserLocationLoadedListener, AddressWidget.OnPlaceCompleteloadedListener, WidgetListBox.OnUIChangedListener, MapFragmentWithCenteredMarker.OnCameraChangeListener {

	private static final String TAG = "DestinationActivity";
	/**
	 * Result code meaning an order went out. onActivityResult closes this screen when it comes
	 * back for REQUEST_BOOKING_SUMMARY, and restarts the screen when it comes back for
	 * FROM_DETAILS_ACTIVITY.
	 */
	public static final int RESULT_ORDER_SENT = 919;
	/**
	 * Only onActivityResult checks this code. startBookingSummaryActivity launches with
	 * REQUEST_BOOKING_SUMMARY1, and a result of 1 under that code carries back the cab types
	 * chosen on the summary screen.
	 */
	public static final int REQUEST_BOOKING_SUMMARY = 12;
	public static final int REQUEST_BOOKING_SUMMARY1 = 13;
	/**
	 * Request code for BookingDetailsActivity, launched by caseOne, caseTwo and the ASAP button of
	 * caseThree's dialog.
	 */
	public static final int FROM_DETAILS_ACTIVITY = 1111;
	/**
	 * When a result under this code comes back cancelled, the summary screen is reopened with the
	 * same-address check skipped.
	 */
	private static final int REQUEST_CONFIRMATION = 7;
	/**
	 * Calendar request from chooseTimeBtn (choseTime(2)). Its result goes through setSelectedTime,
	 * which only rewrites timeDisplayTxt.
	 */
	private static final int TIME_EDIT = 14;
	/**
	 * Calendar request from lytTime (choseTime(1)). Its result goes through setSelectedTime1 with
	 * asap 0, which can change tv_date and isAsap.
	 */
	private static final int TIME_EDIT1 = 15;

	public static final String NEW_BOOKING = "new_booking";
	public static final String SHOW_TUTORIAL_DESTINATION = "show_tutorial_destination";
	
	public static final String FROM_DESTINATION_ACTIVITY = "from_destination_activity";
	/**
	 * Extra read from the address picker's result. If it is null or equals PICK_UP, the returned
	 * place goes to the pickup widget; any other value sends it to the destination.
	 */
	public static final String ADDRESS_TYPE = "requested_address_type";
	/**
	 * Source tag passed to the address picker. startManualAddressPicker treats every source other
	 * than PICK_UP as the destination, so this exact text is not compared anywhere.
	 */
	public static final String DESTINATION = "destination";
	/**
	 * Loader ids share one LoaderManager, so this must stay distinct from LOADER_FARES_CALCULATING
	 * (0) and LOADER_FARES (2). Otherwise one request would replace another.
	 */
	public static final int LOADER_COUNTRIES_HOURLY = 1;
	/**
	 * Extra name under which the pickup time in milliseconds is handed to BookingSummaryActivity.
	 */
	private static final String KEY_PICKUP_TIME = "pickup_time";
	/**
	 * Saved-state key that keeps askToEnableLocation across recreation, so a user who declined the
	 * location dialog is not asked again after rotation.
	 */
	private static final String STATE_ASK_LOCATION = "ask_location";
	/**
	 * Expected toast height in dp, converted to pixels by display density; at density 2.0 it
	 * becomes 96 px. It decides whether the hint toast goes above or below the view.
	 */
	private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;
	/**
	 * Source tag for the pickup end, compared case-insensitively both when opening the picker and
	 * when reading its result.
	 */
	private static final String PICK_UP = "pick_up";
	@Inject
	private Context context;
	@Inject
	private PreferencesStorage preferencesStorage;

	@InjectView(R.id.lyt_type_payment)
	private LinearLayout lytTypePayment;
	@InjectView(R.id.txt_type_payment)
	private TextView txtTypePayment;
	@InjectView(R.id.img_type_payment)
	private ImageView imgTypePayment;
	@InjectView(R.id.arrow)
	private ImageView arrow;
	@InjectView(R.id.lyt_time)
	private LinearLayout lytTime;
	@InjectView(R.id.lyt_type_car)
	private LinearLayout lytTypeCar;
	@InjectView(R.id.header)
	private HeaderWidget headerWidget;
	/**
	 * Compact fare bar. Its click listener is swapped between open and close, so each tap toggles
	 * the expanded panel lila_open.
	 */
	@InjectView(R.id.lila)
	private LinearLayout lila_mini;
	@InjectView(R.id.lila_open)
	private LinearLayout lila_open;
	@InjectView(R.id.tv_load_type_car)
	private TextView tv_load_type_car;
	/**
	 * Shows the cab-type label: set to the "all" string by setTypePayment, or to the text returned
	 * by the summary screen.
	 */
	@InjectView(R.id.tv_car_types)
	private TextView tv_cab_type;

	
	
	
	@InjectView(R.id.choseCabType)
	private Button choseCabType;
	
	/**
	 * Cab-type slider. It receives lstFares, including the synthetic "any" entry, and its click
	 * callback rewrites mOrder's cab types.
	 */
	@InjectView(R.id.tabs)
	private SlidingTabTypeCar tabs;

	/**
	 * Read in onCreate and again by ReloadPaymentTypeReceiver. setTypePayment and updateFare both
	 * read it, and a non-null payment reaches setTypePayment only when this was non-null.
	 */
	private LoadProperties loadProperties;

	@Inject
	private PushRegistrar pushRegistrar;


	@InjectView(R.id.destination_address)
	private AddressWidget destinationWidget;

	@InjectView(R.id.icon_my_location)
	private View myCurrentLocation;

	@InjectView(R.id.destination_marker)
	private ImageView destinationMarker;

	@InjectView(R.id.submitBtn)
	private RelativeLayout submitBtn;

	@InjectView(R.id.pickup_address)
	private AddressWidget pickupWidget;

	@InjectView(R.id.pickup_marker)
	private ImageView pickUpMarker;

	@InjectView(R.id.tv_select)
	private TextView nextTxt;

	@Inject
	private LoginPreferences loginPrefs;
	@Inject
	MyPreferences prefs;

	/**
	 * Filled from the fare calculation result; every user falls back to the country_code_prefix
	 * string resource while it is null.
	 */
	private String countryPhoneCode;
	// link to map fragment
	private MapFragmentWithCenteredMarker mapFragmentWithCenteredMarker;

	@InjectView(R.id.tv_fare)
	private TextView tv_fare;

	@InjectView(R.id.hint)
	private ClosestCabInfoHintView closestTaxiHintView;

	@InjectView(R.id.fare_progress_bar)
	private ProgressBar fareProgress;

	@InjectView(R.id.chooseTimeBtn)
	private LinearLayout chooseTimeBtn;
	@InjectView(R.id.timeDateText)
	private TextView timeDisplayTxt;

	
	@InjectView(R.id.tv_date)
	private TextView tv_date;
	/**
	 * Pickup time in epoch milliseconds, normally rounded up to the next quarter hour by
	 * getSelectedTime; resetBookings briefly sets -1 before recomputing it.
	 */
	private long selectedTime;
	private LinearLayout btn_selectDuration;
	private RelativeLayout durationBlocksLayout, layout_selectDuration,layout_days_widget;
	private View view_selectDuration;
	private TextView tv_selectedDuration;
	private WidgetListBox listbox;
	private RelativeLayout durationColor;
	private ListView durationList;
	/**
	 * True when the selected time falls on the current calendar day. setSelectedTime then appends
	 * " TODAY" instead of the full date.
	 */
	private boolean isToday;
	/**
	 * Cleared only by the location dialog's negative button and restored from saved state. onStart
	 * shows the dialog only while this is true.
	 */
	private boolean askToEnableLocation = true;
	/**
	 * Guards showLocationDialog so repeated onStart calls don't stack dialogs; the dialog's
	 * dismiss listener resets it.
	 */
	private boolean isDialogShown = false;
	private boolean isSearchFirst = false;
	/**
	 * Cab type picked in the slider, or "regular" forced by a corporate payment, or "any".
	 * setTypePayment compares it case-insensitively with each fare type.
	 */
	private String cabTypeSelected = "";
	
	private MixpanelAPI mixpanel;
	private boolean showFirstTutorial;
	private boolean ready;
	/**
	 * Places the last fare request was made for. caseEight compares them by object identity with
	 * the widgets' places to decide whether to price again.
	 */
	private Place pick, dest;
	private LatLng pickupLatLng, destinationLatLng;
	private ImageLoader imageLoader;
	/**
	 * Either "p2p" or "hourly". It is switched by the header, saved in instance state, and tested
	 * by almost every step method.
	 */
	private String bookingType ="p2p";
	private Boolean isInDurationSelectionMode=false, isDurationActive=false;
	/**
	 * Hourly package labels. The text before "/" is the package name, and "OUTSTATION" is turned
	 * into "FULL DAY" by updateOrder and startBookingSummaryActivity.
	 */
	private ArrayList<String> durations = new ArrayList<String>(3);
	/**
	 * Position of the highlighted duration row; -1 means none, so the first click has no previous
	 * row to restyle.
	 */
	private int current = -1;
	private String userCountry = "", userCity = "";
	/**
	 * Loader id for pricing the chosen route; restarted by caseEight so a newer route discards the
	 * older request.
	 */
	private static final int LOADER_FARES_CALCULATING = 0;
	/**
	 * Loader id for the cab-type catalogue, restarted once from onCreate.
	 */
	private static final int LOADER_FARES = 2;
	/**
	 * Choices for the full-day package. The leading number is parsed as the day count, so "3 DAYS"
	 * becomes 3.
	 */
	private String[] daysDurationArray;
	/**
	 * 1 for an immediate pickup, 0 for a scheduled one; copied into the Order by updateOrder.
	 */
	private int isAsap = 1;
	private long mLastClickTime = 0;
	/**
	 * Holds only the cab types chosen so far. Every order sent out is a new Order built by
	 * updateOrder.
	 */
	private Order mOrder;
	/**
	 * Place references returned by the address picker for each end. onCameraChange clears the one
	 * for the end that moved.
	 */
	private String referenceOrigin, referenceDestin;
	/**
	 * Result of the last route pricing; updateFare does nothing while it is null.
	 */
	private ApproximatedFareInfo approximatedFareInfo;
	private Payment payment;
	/**
	 * Cab types from the catalogue loader plus the appended "any" entry; setTypePayment flips
	 * their visible and selected flags.
	 */
	private List<ApproximatedFareForType> lstFares = new ArrayList<>();



	/**
	 * Wires views, listeners, receivers and loaders. mOrder and the default payment are set up
	 * before the catalogue loader starts, because its callback and setTypePayment write into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_destination);

		// Created first so setTypePayment, the slider callback and the loader callbacks always
		// find an Order to store cab types in.
		mOrder = new Order();
		// Analytics are identified only for logged-in users. Otherwise mixpanel stays null, and
		// each later track call checks for that.
		if(loginPrefs.isLoggedIn()){
			String trackingDistinctId = preferencesStorage.getEmailID();
			mixpanel = MixpanelAPI.getInstance(this, MixPanel.getToken());
			mixpanel.identify(trackingDistinctId);
		}
		

		loadProperties = prefs.getLoadProperties();

		// Corporate payments start on "regular", others on "any". lstFares is still empty here, so
		// setTypePayment's loops change nothing yet.
		if (loadProperties != null) {
			payment = loadProperties.getPaymentByDefault();

			if (payment.isCorporate()) {
				cabTypeSelected = "regular";
			} else {
				cabTypeSelected = "any";
			}
			setTypePayment(payment);
		}

		mapFragmentWithCenteredMarker = (MapFragmentWithCenteredMarker) getSupportFragmentManager()
				.findFragmentById(R.id.mapfragment);
		mapFragmentWithCenteredMarker.initializePickUpMarkers(pickUpMarker, R.drawable.customer);
		mapFragmentWithCenteredMarker.initializeDestinationMarkers(destinationMarker, R.drawable.flag);

		pickupWidget.setParentActivity(this);
		destinationWidget.setParentActivity(this);

		destinationWidget.setAddressText(getString(R.string.destination_text));
		destinationWidget.setClearButton(true);
		// Clearing the destination blanks the fare and reopens the fare panel. If the bar is
		// hidden it slides in and shows lila_open only when the animation ends; otherwise the
		// panel shows at once.
		destinationWidget.setClearButtonOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				destinationWidget.setPlace(null);
				destinationWidget.setAddressText(getString(R.string.destination_text));
				destinationWidget.setAddressGray();
				tv_fare.setText(R.string.fare_none);
				setWidgetsActive(false, false);
				arrow.setImageResource(R.drawable.time_picker_arrow_up);
				lila_mini.setOnClickListener(close);
				findViewById(R.id.left_frame_cabtype).setBackgroundResource(R.drawable.searchbox_ld);
				choseCabType.setBackgroundResource(R.drawable.searchbox_rd);
				Animation last1 = Animator.getSingleInstance().getSlideRightIn(context);
				last1.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
							lila_open.setVisibility(View.VISIBLE);
							lila_open.findViewById(R.id.lyt_time).setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
				});
				if (lila_mini.getVisibility() != View.VISIBLE) {
					lila_mini.startAnimation(last1);
					lila_mini.setVisibility(View.VISIBLE);
				} else {
					lila_open.setVisibility(View.VISIBLE);
					lila_open.findViewById(R.id.lyt_time).setVisibility(View.VISIBLE);
				}
			}
		});

		// Labels for the days list box; updateOrder and startBookingSummaryActivity parse the
		// first word of the chosen one as an integer.
		daysDurationArray = new String[] { "1 DAY", "2 DAYS", "3 DAYS", "4 DAYS", "5 DAYS", "6 DAYS", "7 DAYS", "8 DAYS" };
		// Order matters: durationListListener maps the clicked row position straight to this
		// list's index.
		durations.add("4 HOURS/40 KMS");
		durations.add("8 HOURS/80 KMS");
		durations.add("OUTSTATION/250 KMS PER DAY");

		btn_selectDuration = (LinearLayout)findViewById(R.id.btn_select_duration);
		layout_selectDuration = (RelativeLayout)findViewById(R.id.durationSelectBlockLayout);
		view_selectDuration = findViewById(R.id.view_select_duration);
		durationList = (ListView)findViewById(R.id.durationList);
		tv_selectedDuration = (TextView)findViewById(R.id.tv_select_duration);
		durationBlocksLayout = (RelativeLayout)findViewById(R.id.durationBlocksLayout);
		durationColor = (RelativeLayout)findViewById(R.id.iv_duration_color);
		layout_days_widget = (RelativeLayout)findViewById(R.id.daysChooseLayout);
		listbox = (WidgetListBox)findViewById(R.id.days_widget_listbox);
		listbox.setListenerToUIChanges(this);


		// Raw ArrayAdapter over the duration labels, showing each one in the tv_name_selection
		// text view of the row layout.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayAdapter<String> adapterCity = new ArrayAdapter(this,R.layout.duration_list_item, R.id.tv_name_selection, durations);
		durationList.setAdapter(adapterCity);
		durationList.setOnItemClickListener(durationListListener);
		btn_selectDuration.setOnClickListener(selectDurationClick);

		
		// Taps within 1000 ms of the last accepted one are dropped: a second tap 600 ms later
		// returns early, one at 1200 ms opens the calendar again. elapsedRealtime is unaffected by
		// wall-clock changes.
		lytTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("cliclable " , lytTime.isClickable()+"   "+lytTime.isEnabled());
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				choseTime(1);
				
			}
		});


		// Opens the payment picker with the current payment; onActivityResult reads a chosen
		// Payment back under NavigationRequest.REQUEST_TYPE_PAYMENT.
		lytTypePayment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TypePaymentActivity.start(DestinationActivity.this, payment);
			}
		});
		
		headerWidget.setPreference(loginPrefs);
		headerWidget.setPushRegister(pushRegistrar);
		headerWidget.setPreferencesStorage(preferencesStorage);
		headerWidget.setMyPreferences(prefs);
		// Header in double mode with point-to-point and hourly titles; clickListener maps index 0
		// to p2p, 3 to the tutorial, and anything else to hourly.
		headerWidget.initialize(this, "double_mode",
				false, new ArrayList<String>(Arrays.asList(getResources()
						.getString(R.string.title_point_to_point), getResources()
						.getString(R.string.title_hourly))), new int[] {
					R.drawable.fare_menu_point_selected,
					R.drawable.fare_menu_hour_selected }, clickListener, 0, true, false);
		// Default mode; a restored instance state replaces it a few steps later.
		bookingType = "p2p";

		pickupWidget.getSearchAddress().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Marking the pickup widget active before opening the picker lets the superclass
				// track which end is being edited.
				setWidgetsActive(true, false);
				startManualAddressPicker(PICK_UP);

			}
		});

		// The widget and each of its inner views get the same listener, so a tap anywhere on the
		// destination box opens the picker.
		getDestinationWidget().setOnClickListener(destinationWidgetClickListener);
		getDestinationWidget().findViewById(R.id.address).setOnClickListener(destinationWidgetClickListener);
		getDestinationWidget().findViewById(R.id.icon).setOnClickListener(destinationWidgetClickListener);
		getDestinationWidget().findViewById(R.id.hintText).setOnClickListener(destinationWidgetClickListener);
		destinationWidget.getSearchAddress().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setWidgetsActive(false, true);
				startManualAddressPicker(DESTINATION);

			}
		});

		myCurrentLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapFragmentWithCenteredMarker.onCurrentLocationClicked();
			}
		});

		// Both calls store the same rounded time. The first writes the clock text, and the second,
		// with asap 1, sets tv_date to "now" and isAsap to 1.
		setSelectedTime(getSelectedTime());
		setSelectedTime1(getSelectedTime(), 1);

		// The hint view receives closest-cab updates from the cab overlay provider.
		getCabOverlaysProvider().setClosestCabInfoListener(closestTaxiHintView);

		chooseTimeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				choseTime(2);

			}
		});
		
		// Opens the summary with validation off, so only the pickup check in validateLocation
		// applies.
		lytTypeCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBookingSummaryActivity(false);
			}
		});


		// A saved state overrides the location-dialog flag and the booking mode set above.
		if (savedInstanceState != null) {
			askToEnableLocation = savedInstanceState.getBoolean(STATE_ASK_LOCATION, true);
			bookingType = savedInstanceState.getString("order_type");
		}

		pickupWidget.setTitleText(getResources().getString(R.string.map_seatchbox_top));
		destinationWidget.setTitleText(getResources().getString(R.string.widget_destination));
		setZoomButtonPosition();
		getPickUpWidget().setUserLocationLoadedListener(DestinationActivity.this);
		destinationWidget.setPlaceCompleteLoadedListener(DestinationActivity.this);
		// Both stay hidden until caseThree reveals them after the first "next" in p2p mode.
		destinationWidget.setVisibility(View.GONE);
		lila_mini.setVisibility(View.GONE);
		mapFragmentWithCenteredMarker.setOnCameraChangeListener(this);
		mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltip);
		mToolTipFrameLayout.setVisibility(View.VISIBLE);
		// Registered here and unregistered in onDestroy; each registration needs that matching
		// unregister.
		exitReceiver = new ExitReceiver();
		registerReceiver(exitReceiver, new IntentFilter("pe.alvavex.ommm.EXIT_APP"));
		reloadPaymentReceiver = new ReloadPaymentTypeReceiver();
		registerReceiver(reloadPaymentReceiver, new IntentFilter("pe.alvavex.ommm.RELOAD_PAYMENT_TYPE"));
		// Starts with the panel collapsed and the bar's listener set to open.
		closeFareDetails();
		
		lytInfoFare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupInfoFare.setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupInfoFare.setVisibility(View.GONE);
			}
		});
		
		
		// The client keeps link navigation inside this web view instead of handing it to another
		// app.
		webInfoFare.setWebViewClient(new MyWebViewClient());
		webInfoFare.loadUrl("http://taxi-fares.example/condiciones_de_tarifa");
		webInfoFare.requestFocus();

		Log.i(DestinationActivity.class.getName(), " init callbackfares");

		// Loads the cab-type catalogue; callbackFares fills the slider and lstFares when it
		// finishes.
		getSupportLoaderManager().restartLoader(LOADER_FARES, null, callbackFares);
		
		// Picking "any" expands to every other type in lstFares: with regular, economy and any,
		// the order gets [regular, economy]. Any other pick stores just that type. Fares are
		// repriced only when both places are set with differing descriptions.
		tabs.setOnClickSliderListener(new SlidingTabTypeCar.OnClickSliderListener() {
			@Override
			public void onClick(ApproximatedFareForType fare) {
				Log.i("tarifa seleccionada " , " "+fare.getDisplayCategoryName()+ " "+fare.getType());
				cabTypeSelected = fare.getType();
				ArrayList<String>  cabTypes  = new ArrayList<String>();
				
				if("any".equalsIgnoreCase(fare.getType())){
					for (ApproximatedFareForType cab : lstFares) {
						if(!"any".equalsIgnoreCase(cab.getType())){
							cabTypes.add(cab.getType());
						}
					}
				}else{
					cabTypes.add(fare.getType());
				}
				
				mOrder.setCabTypes(cabTypes);
				if(pickupWidget.getPlace() != null && destinationWidget.getPlace()!=null){
					String pickup = pickupWidget.getPlace().getDescription();
					String destination = destinationWidget.getPlace().getDescription();
					if(pickup != null && destination!= null && !pickup.equalsIgnoreCase(destination)){
						updateFare();
					}
				}
				refreshCabOverlays();
			}
		});

	}

	/**
	 * The tutorial flag defaults to true and is written false with commit before stepOne. So the
	 * tooltips appear on the first launch only, even if the user leaves mid-tutorial.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		SharedPreferences prefsKeys = context.getSharedPreferences("MyPreferences", 0);
		showFirstTutorial = prefsKeys.getBoolean("show_tutorial_destination", true);
		if(showFirstTutorial){
			prefsKeys.edit().putBoolean("show_tutorial_destination",false).commit();
			stepOne();
		}
	}


	/**
	 * First of four tooltips. Each tap on the tooltip layer removes the current tip and shows the
	 * next: pickup box, pickup marker, pickup search, then the select button.
	 */
	private void stepOne(){

		ToolTip toolTip = new ToolTip()
		.whitTitle(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_title_0))
		.withText(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_0))
		.withTextTitleColor(getResources().getColor(R.color.white))
		.withTextColor(getResources().getColor(R.color.white))
		.withColor(getResources().getColor(R.color.abs__background_holo_dark))
		.withAnimationType(ToolTip.AnimationType.NONE).withShadow()
		
		;
		// The layer's click listener is replaced at every step, so one tap always advances exactly
		// one step.
		mRedToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, findViewById(R.id.pickup_address));
		mToolTipFrameLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mRedToolTipView.remove();
				stepTwo();
			}
		});
	}
	
	private void stepTwo(){

		ToolTip toolTip = new ToolTip()
		.whitTitle(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_title_1))
		.withText(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_1))
		.withTextTitleColor(getResources().getColor(R.color.white))
		.withTextColor(getResources().getColor(R.color.white))
		.withColor(getResources().getColor(R.color.abs__background_holo_dark))
		.withAnimationType(ToolTip.AnimationType.NONE).withShadow()
		
		;
		mRedToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, findViewById(R.id.pickup_marker));
		mToolTipFrameLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mRedToolTipView.remove();
				stepThree();
			}
		});
	}
	
	private void stepThree(){
		ToolTip toolTip = new ToolTip()
		.whitTitle(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_title_2))
		.withText(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_2))
		.withTextTitleColor(getResources().getColor(R.color.white))
		.withTextColor(getResources().getColor(R.color.white))
		.withColor(getResources().getColor(R.color.abs__background_holo_dark))
		.withAnimationType(ToolTip.AnimationType.NONE).withShadow()
		
		;
		mRedToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, pickupWidget.getSearchAddress());
		mToolTipFrameLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mRedToolTipView.remove();
				stepFour();
			}
		});
	}
	
	/**
	 * Last step of the pickup tutorial. Its listener clears itself and makes the layer
	 * non-clickable so it stops catching taps meant for the map.
	 */
	private void stepFour(){
		ToolTip toolTip = new ToolTip()
		.whitTitle(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_title_3))
		.withText(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_3))
		.withTextTitleColor(getResources().getColor(R.color.white))
		.withTextColor(getResources().getColor(R.color.white))
		.withColor(getResources().getColor(R.color.abs__background_holo_dark))
		.withAnimationType(ToolTip.AnimationType.NONE).withShadow()
		
		;
		mRedToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, findViewById(R.id.btn_select_pickup));
		mToolTipFrameLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mRedToolTipView.remove();
				mToolTipFrameLayout.setOnClickListener(null);
				mToolTipFrameLayout.setClickable(false);

			}
		});
	}

	/**
	 * Single tooltip for the destination search box, shown from the header's index 3 when the
	 * destination widget is visible. It ends the same way as stepFour.
	 */
	private void stepFive(){
		ToolTip toolTip = new ToolTip()
		.whitTitle(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_title_7))
		.withText(context.getString(R.string.pop_tip_drp_ickup_map_view_controller_7))
		.withTextTitleColor(getResources().getColor(R.color.white))
		.withTextColor(getResources().getColor(R.color.white))
		.withColor(getResources().getColor(R.color.abs__background_holo_dark))
		.withAnimationType(ToolTip.AnimationType.NONE).withShadow()
		;
		mRedToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, destinationWidget.getSearchAddress());
		mToolTipFrameLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mRedToolTipView.remove();
				mToolTipFrameLayout.setOnClickListener(null);
				mToolTipFrameLayout.setClickable(false);

			}
		});
	}



	/**
	 * Show a toast from the specified view with a message
	 * @param view The view to show the toast from.
	 * @param message The message to display.
	 * @return Whether the toast was shown.
	 */
	private static boolean showCheatSheet(View view, CharSequence message) {
		// An empty or null message returns false without creating a toast.
		boolean result = false;

		if (TextUtils.isEmpty(message)) {
			return result;
		}

		final int[] screenPos = new int[2]; // origin is device display
		final Rect displayFrame = new Rect(); // includes decorations (e.g.
		// statusbar)
		view.getLocationOnScreen(screenPos);
		view.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = view.getContext();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();
		// Gravity is CENTER_HORIZONTAL, so the x offset is measured from the screen centre: a view
		// centred at 600 px on a 1080 px screen gives +60.
		final int viewCenterX = screenPos[0] + viewWidth / 2;
		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// At density 2.0 this is 96 px. A view whose top is above that line has no room for the
		// toast, so it goes below.
		final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

		final Toast cheatSheet = Toast.makeText(context, message, Toast.LENGTH_LONG);
		// For example, a view at y=30 with 96 px estimated height shows below at 30 -
		// displayFrame.top + viewHeight. A view at y=500 shows above at 500 - displayFrame.top -
		// 96.
		final boolean showBelow = screenPos[1] < estimatedToastHeight;
		if (showBelow) {
			// Show below
			// Offsets are after decorations (e.g. statusbar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					screenPos[1] - displayFrame.top + viewHeight);
		} else {
			// Show above
			// Offsets are after decorations (e.g. statusbar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					screenPos[1] - displayFrame.top - estimatedToastHeight);
		}
		cheatSheet.show();
		result = true;

		return result;
	}

	/**
	 * Places the toast exactly like showCheatSheet but returns it unshown and skips the
	 * empty-message check, so the caller decides when to show it.
	 */
	private static Toast getToast(View view, CharSequence message) {

		final int[] screenPos = new int[2]; // origin is device display
		final Rect displayFrame = new Rect(); // includes decorations (e.g.
		// statusbar)
		view.getLocationOnScreen(screenPos);
		view.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = view.getContext();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();
		final int viewCenterX = screenPos[0] + viewWidth / 2;
		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

		final Toast cheatSheet = Toast.makeText(context, message, Toast.LENGTH_LONG);
		final boolean showBelow = screenPos[1] < estimatedToastHeight;
		if (showBelow) {
			// Show below
			// Offsets are after decorations (e.g. statusbar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					screenPos[1] - displayFrame.top + viewHeight);
		} else {
			// Show above
			// Offsets are after decorations (e.g. statusbar) are factored in
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
					viewCenterX - screenWidth / 2,
					screenPos[1] - displayFrame.top - estimatedToastHeight);
		}
		return cheatSheet;
	}


	/**
	 * The flow number picks the request code: 1 gives TIME_EDIT1 and 2 gives TIME_EDIT. Any other
	 * value launches nothing but still applies the transition. The current selectedTime is passed
	 * so the calendar can start from it.
	 */
	private void choseTime(int booking_flow){
		Intent i = new Intent(this, CalendarScreen.class);
		i.putExtra("selectedTime", selectedTime);
		if(booking_flow==1)startActivityForResult(i, TIME_EDIT1);
		else if(booking_flow==2)startActivityForResult(i, TIME_EDIT);
		
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}

	/**
	 * Country and city stay unchanged when place is null. The hourly-countries loader uses
	 * initLoader, so a later callback with an existing loader reuses its result instead of
	 * fetching again.
	 */
	@Override
	public void onUserLocationLoaded(Place place) {
		if(place != null){
			userCountry = place.getUserCurrentCountry();
			userCity = place.getUserCurrentCity();
		}
		System.out.println("DIRECCION "+userCountry+"  CITY "+userCity);
		boolean isInternetConnected = isConnectingToInternet(this);
		System.out.println("isInternetConnected "+isInternetConnected);
		if(isInternetConnected)getSupportLoaderManager().initLoader(LOADER_COUNTRIES_HOURLY, null, callbackHourlyCountries);
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; false when the service or the list is
	 * missing.
	 */
	public boolean isConnectingToInternet(Context ctx) {
		ConnectivityManager connectivity = null;
		connectivity = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null){
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null){
				for(int i=0; i<info.length; i++){
					if (info[i].getState() == NetworkInfo.State.CONNECTED){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The argument is not read; every call hides the header's second section.
	 */
	private void setHourlyPackageVisibility(boolean isVisible){
		headerWidget.makeSecondInvisibleInDoubleMode();


	}
	/**
	 * Stores the user's country and city plus the comma-joined country list through
	 * UserLocationAndHourlyPackages.
	 */
	private void saveUserLocationData(String countriesWithHourlyPacakages){
		UserLocationAndHourlyPackages.setUserLocationData(this, userCountry, userCity);
		UserLocationAndHourlyPackages.setCountriesWithHourlyPackages(this, countriesWithHourlyPacakages);
	}

	@Override
	public void onPlaceCompleteloaded() {
		Log.i("onPlaceCompleteloaded ","onPlaceCompleteloaded");
	}

	/**
	 * Dragging the map moves that end away from the place the picker returned, so its stored
	 * reference no longer applies and is dropped.
	 */
	@Override
	public void onCameraChange(boolean isPickup) {
		if(isPickup){
			Log.i("oncamerachange ","origin ");
			referenceOrigin = null;
		}else{
			Log.i("oncamerachange ","destin ");
			referenceDestin = null;
		}
	}



	/**
	 * Runs when the header switches between p2p and hourly. It clears both places and references,
	 * returns the time to "now" with isAsap 1, slides out every step panel, then recentres the map
	 * on the pickup.
	 */
	private void resetBookings() {
		referenceOrigin = null;
		referenceDestin = null;
		pickupWidget.setPlace(null);
		destinationWidget.setPlace(null);
		timeDisplayTxt.setText(R.string.now);
		// The -1 is replaced a few lines below by setSelectedTime(getSelectedTime()), so the
		// rounded current time is what remains.
		selectedTime = -1;
		isAsap = 1;
		if(lila_mini.getVisibility()==View.VISIBLE){lila_open.setVisibility(View.GONE);lila_mini.setVisibility(View.GONE);}
		if(chooseTimeBtn.getVisibility()==View.VISIBLE){
			chooseTimeBtn.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
			destinationWidget.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
			chooseTimeBtn.setVisibility(View.GONE);
			destinationWidget.setVisibility(View.GONE);
		} 
		if(durationBlocksLayout.getVisibility()==View.VISIBLE){
			durationBlocksLayout.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
			durationBlocksLayout.setVisibility(View.GONE);
		}
		if(destinationWidget.getVisibility()==View.VISIBLE){
			destinationWidget.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
			destinationWidget.setVisibility(View.GONE);
		}
		if(layout_days_widget.getVisibility()==View.VISIBLE){
			layout_days_widget.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
			makeDaysInFullPackageInvisible();
		}

		setSelectedTime(getSelectedTime());
		setSelectedTime1(getSelectedTime(), 1);
		setZoomButtonPosition();
		setWidgetsActive(true, false);
		mapFragmentWithCenteredMarker.setPaused(false);
		pickupWidget.getAddressText().requestFocusFromTouch();
		mapFragmentWithCenteredMarker.onCurrentLocationClicked();
	}

	/**
	 * Only applies when the found view's params are RelativeLayout params. It sets 10 dp margins
	 * on three sides and 70 dp at the bottom; at density 2.0 that is 20 px and 140 px.
	 */
	private void setZoomButtonPosition() {
		View zoomControls = mapFragmentWithCenteredMarker.getView().findViewById(1);

		if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)zoomControls.getLayoutParams();

			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());

			params.setMargins(margin, margin, margin, marginBottom);

			zoomControls.setLayoutParams(params);
		}
	}

	/**
	 * Called by the days list box when its UI changes; hides the time button so the user must
	 * press next again to reach it.
	 */
	@Override
	public void onUIChanged() {
		if(chooseTimeBtn.getVisibility()==View.VISIBLE){
			chooseTimeBtn.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
			chooseTimeBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Besides hiding the days panel, this reactivates the list box and closes its drop-down so it
	 * starts fresh next time.
	 */
	private void makeDaysInFullPackageInvisible(){
		layout_days_widget.setVisibility(View.GONE);
		listbox.setActiveState(true);
		listbox.closeListBox();
	}
	
	/**
	 * The first matching branch wins, so the order is the flow's step order. Branches that return
	 * skip the fare check at the end. The others fall through and, once both places are set, let
	 * caseEight reprice a changed route.
	 */
	public void nextClicked(View w){
		// For "OUTSTATION/250 KMS PER DAY" this yields "OUTSTATION"; for the prompt text with no
		// "/" it is the whole label.
		String packageStr = tv_selectedDuration.getText().toString().split("/")[0];
		if(!isPickUpWidgetActive && !isDestinationActive && bookingType.equals("p2p")){ // start p2p, pick me up here pressed
			caseOne();
		}else if(bookingType.equals("hourly") && lila_open.getVisibility()==View.VISIBLE){ // start hourly , next
			caseTwo();
		}else if(bookingType.equals("p2p") && destinationWidget.getVisibility()!=View.VISIBLE){ // start p2p ,  next
			caseThree();
		}else if(!validateLocation(true)){ // pick me here or next
			return;
		}else if(bookingType.equals("hourly") && durationBlocksLayout.getVisibility()!=View.VISIBLE){ // start hourly , duration
			caseFive();
		}else if(bookingType.equals("hourly") && !(durations.contains(tv_selectedDuration.getText())) ){ // continue
			Toast.makeText(this, R.string.no_duration_message, Toast.LENGTH_LONG).show();
			return;
		}else if(bookingType.equals("hourly") && durationBlocksLayout.getVisibility()==View.VISIBLE && layout_days_widget.getVisibility()!=View.VISIBLE && packageStr.equals("OUTSTATION")){ // outstation
			caseSix();
		}else if(bookingType.equals("hourly") && layout_days_widget.getVisibility()==View.VISIBLE && listbox.getTextCenter().equals(getString(R.string.full_package_days_in_package_select))){ // days select
			Toast.makeText(this, R.string.no_days_in_package_message, Toast.LENGTH_LONG).show();
			return;
		}else if(chooseTimeBtn.getVisibility()!=View.VISIBLE){ // choose time
			caseSeven();
		}else{ // continue
			startBookingSummaryActivity(true);
		}
		
		Log.i("pickup ", ""+pickupWidget.getPlace());
		Log.i("destinationWidget ", ""+destinationWidget.getPlace());
		if(pickupWidget.getPlace()!=null && destinationWidget.getPlace()!=null ){
			caseEight();
		}
	}
	
	/**
	 * Logs the press to analytics when possible, then sends a logged-in user for whom
	 * preferencesStorage.validate() is false to booking details. Everyone else goes to login, and
	 * a successful login result calls this method again.
	 */
	private void caseOne(){
		
		Log.i("caseOne ","caseOne");
		JSONObject props = new JSONObject();
		try {
			props.put("created_at", Calendar.getInstance().getTime().toString());
		} catch (JSONException e) {
			Log.e("ApiConnecter: JSON Exception",e.getMessage());
		}
		if(loginPrefs.isLoggedIn() && mixpanel != null){
			mixpanel.track("Book Now Pressed", props);
		}
		if(loginPrefs.isLoggedIn() && !preferencesStorage.validate()){
			Intent i1 = new Intent(this, BookingDetailsActivity.class);
			Order  order = updateOrder();

			i1.putExtra("order", order);

			if(countryPhoneCode == null) {
				countryPhoneCode = getResources().getString(R.string.country_code_prefix);
			}
			i1.putExtra("country_code", countryPhoneCode);
			startActivityForResult(i1, FROM_DETAILS_ACTIVITY);
			overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
		}else{
			LoginActivity.navigateForResult(this, true);
		}
	}
	
	/**
	 * Hourly bookings with the fare panel open skip the login check and go straight to booking
	 * details.
	 */
	private void caseTwo(){
		Log.i("caseTwo ", "caseTwo");
		Intent i1 = new Intent(this, BookingDetailsActivity.class);
		Order	order = updateOrder();

		i1.putExtra("order", order);

		if(countryPhoneCode == null) {
			countryPhoneCode = getResources().getString(R.string.country_code_prefix);
		}
		i1.putExtra("country_code", countryPhoneCode);
		startActivityForResult(i1, FROM_DETAILS_ACTIVITY);
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}
	
	/**
	 * First "next" in p2p mode. When one-step booking is allowed, a dialog offers a customised
	 * trip, which reveals the destination with the panel collapsed, or an immediate one, which
	 * books the pickup alone. Otherwise the destination is revealed and the panel expands after
	 * the slide-in.
	 */
	private void caseThree(){
		Log.i("caseThree ","caseThree" );	
		JSONObject props = new JSONObject();
		try {
			props.put("created_at", Calendar.getInstance().getTime().toString());
		} catch (JSONException e) {
			Log.e("ApiConnecter: JSON Exception",e.getMessage());
		}
		if(loginPrefs.isLoggedIn() && mixpanel != null){
			mixpanel.track("Pick Me Up Here Pressed", props);
		}
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					destinationWidget.startAnimation(Animator.getSingleInstance().getSlideRightIn(context));
					destinationWidget.setVisibility(View.VISIBLE);
					isSearchFirst = true;
					arrow.setImageResource(R.drawable.time_picker_arrow);
					lila_mini.setOnClickListener(open);

					lila_open.setVisibility(View.GONE);
					lila_open.findViewById(R.id.lyt_time).setVisibility(View.VISIBLE);

					findViewById(R.id.left_frame_cabtype).setBackgroundResource(R.drawable.searchbox_ld);
					choseCabType.setBackgroundResource(R.drawable.searchbox_rd);
					Animation last = Animator.getSingleInstance().getSlideRightIn(context);
					lila_mini.startAnimation(last);
					lila_mini.setVisibility(View.VISIBLE);
					
					ready = true;
					setWidgetsActive(false, false);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					Intent i1 = new Intent(DestinationActivity.this, BookingDetailsActivity.class);
					Order  order = updateOrder();

					i1.putExtra("order", order);

					if(countryPhoneCode == null) {
						countryPhoneCode = getResources().getString(R.string.country_code_prefix);
					}
					i1.putExtra("country_code", countryPhoneCode);
					startActivityForResult(i1, FROM_DETAILS_ACTIVITY);
					overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
					break;
				}
			}
		};
		LoadProperties loadProperties = prefs.getLoadProperties();
		// Read fresh from preferences here, not from the field, so it follows whatever
		// loadProperties currently holds.
		int allow_one_step_booking = loadProperties.getAllowOneStepBooking();
		if(1==allow_one_step_booking){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			builder.setView(inflater.inflate(R.layout.alert_booking_now,null));
			builder.setPositiveButton(R.string.button_cutomized, dialogClickListener).setNegativeButton(R.string.button_asap, dialogClickListener).show();
		}else{
			destinationWidget.startAnimation(Animator.getSingleInstance().getSlideRightIn(context));
			destinationWidget.setVisibility(View.VISIBLE);
			isSearchFirst = true;
			arrow.setImageResource(R.drawable.time_picker_arrow_up);
			lila_mini.setOnClickListener(close);

			findViewById(R.id.left_frame_cabtype).setBackgroundResource(R.drawable.searchbox_ld);
			choseCabType.setBackgroundResource(R.drawable.searchbox_rd);
			Animation last = Animator.getSingleInstance().getSlideRightIn(context);

			// lila_open is shown only after lila_mini's slide-in finishes, so the expanded panel
			// doesn't appear ahead of its bar.
			last.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
						lila_open.setVisibility(View.VISIBLE);
						lila_open.findViewById(R.id.lyt_time).setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
			});

			lila_mini.startAnimation(last);
			lila_mini.setVisibility(View.VISIBLE);
			
			ready = true;
			setWidgetsActive(false, false);
		}
		
	}
	
	private void caseFour(){
		Log.i("caseFour ","caseFour" );
		chooseTimeBtn.startAnimation(Animator.getSingleInstance().getSlideRightIn(context));
		chooseTimeBtn.setVisibility(View.VISIBLE);
		setWidgetsActive(false, false);
	}
	/**
	 * Shows the duration blocks and marks duration active, which turns its colour patch orange
	 * through showDurationWidget.
	 */
	private void caseFive(){
		Log.i("caseFive ", "caseFive");
		durationBlocksLayout.startAnimation(Animator.getSingleInstance().getSlideRightIn(context));
		durationBlocksLayout.setVisibility(View.VISIBLE);
		isDurationActive=true;
		setWidgetsActive(false, false);
	}
	/**
	 * Opens the days selector for the outstation package, dims the duration block and loads the
	 * day choices with the prompt label.
	 */
	private void caseSix(){
		Log.i("caseSix ", "caseSix");
		layout_days_widget.startAnimation(Animator.getSingleInstance().getSlideRightIn(context));
		layout_days_widget.setVisibility(View.VISIBLE);
		isDurationActive=false;
		showDurationWidget(false);
		listbox.setTextView(getString(R.string.full_package_days_in_package_select), getString(R.string.full_package_days_in_package), R.drawable.clock_gray);
		listbox.setListItems(daysDurationArray);
	}
	/**
	 * Final step before the summary. It locks the days list box if shown, leaves duration mode and
	 * shows the time button; hourly trips also get the fare panel, with its time row hidden and
	 * square-cornered backgrounds.
	 */
	private void caseSeven(){
		Log.i("caseSeven ", "caseSeven");
		if(layout_days_widget.getVisibility() == View.VISIBLE ){
			listbox.setActiveState(false);
		}
		isDurationActive=false;					
		layout_selectDuration.setVisibility(View.GONE);
		view_selectDuration.setVisibility(View.GONE);
		isInDurationSelectionMode=false;
		chooseTimeBtn.startAnimation(Animator.getSingleInstance().getSlideRightIn(context));
		chooseTimeBtn.setVisibility(View.VISIBLE);

		if (bookingType.equals("hourly")) {
			lila_open.findViewById(R.id.lyt_time).setVisibility(View.GONE);
			findViewById(R.id.left_frame_cabtype).setBackgroundResource(R.drawable.searchbox_left);
			choseCabType.setBackgroundResource(R.drawable.searchbox_right_white);
			lila_open.startAnimation(Animator.getSingleInstance().getSlideRightIn(context));
			lila_open.setVisibility(View.VISIBLE);
		}

		setWidgetsActive(false, false);
	}

	/**
	 * Identity comparison: a new Place object from the picker triggers repricing even when the
	 * address is the same. restartLoader drops any pricing still running for an older route.
	 */
	private void caseEight(){
		Log.i("caseEight ","caseEight " +(pickupWidget.getPlace() != pick) +"   "+ (destinationWidget.getPlace() != dest) );

		Log.i("pickup ", pickupWidget.getPlace().getDescription() +"  "+ (pick!=null? pick.getDescription():"") );
		Log.i("destination ", destinationWidget.getPlace().getDescription()+"  "+ (dest!=null? dest.getDescription():"") );
		if(pickupWidget.getPlace() != pick || destinationWidget.getPlace() != dest){
			pick = pickupWidget.getPlace();
			dest = destinationWidget.getPlace();

			 getSupportLoaderManager().restartLoader(LOADER_FARES_CALCULATING, null, callbackFaresCalculating);
			


			arrow.setImageResource(R.drawable.time_picker_arrow_up);
			lila_mini.setOnClickListener(close);

			findViewById(R.id.left_frame_cabtype).setBackgroundResource(R.drawable.searchbox_ld);
			choseCabType.setBackgroundResource(R.drawable.searchbox_rd);
			Animation last = Animator.getSingleInstance().getSlideRightIn(context);
			last.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					
					lila_open.setVisibility(View.VISIBLE);
					lila_open.findViewById(R.id.lyt_time).setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			// If the bar is already visible, the panel opens at once; otherwise it waits for the
			// bar's slide-in to end.
			if (lila_mini.getVisibility() != View.VISIBLE) {
				lila_mini.startAnimation(last);
				lila_mini.setVisibility(View.VISIBLE);
			} else {
							
				lila_open.setVisibility(View.VISIBLE);
				lila_open.findViewById(R.id.lyt_time).setVisibility(View.VISIBLE);
			}

		}
		
	}
	


	/**
	 * Shows a fare range over the cab types in mOrder, using day or night prices depending on the
	 * hour of selectedTime. Day and night start hours come from the first type in the list.
	 */
	private void updateFare() {

		if (approximatedFareInfo != null) {
			List<ApproximatedFareForType> lista = null;
			boolean isCorporate = false;
			if (payment != null) {
				isCorporate = payment.isCorporate();
			}

			// Corporate payments use corporate prices. When only the regular type is allowed for
			// corporate, the list is just that fare, or stays null if it is absent.
			if (isCorporate) {
				int allowOneStepBooking = loadProperties.getAllowCorporateOnlyRegularCabType();
				if (allowOneStepBooking == 1) {
					ApproximatedFareForType fare = approximatedFareInfo.getFareInfoForTypeCorporate("regular");
					if (fare != null) {
						lista = new ArrayList<ApproximatedFareForType>();
						lista.add(fare);
					}


				} else {
					lista = approximatedFareInfo.getTypesCorporate();

				}


			} else {

				lista = approximatedFareInfo.getTypes();

			}

			Log.i("Lista de pagos " , " "+(lista != null ? lista.size() : 0));

			if (lista != null && lista.size() != 0) {
				int startDay = lista.get(0).getDayStartHr();
				int startNight = lista.get(0).getNightStartHr();
				// -1 marks "not seen yet", so the first type that passes the filter seeds all four
				// bounds.
				double minD = -1, maxD = -1, minN = -1, maxN = -1;
				String curr = lista.get(0).getCurrency();

				for (ApproximatedFareForType type : lista) {

					Log.i(" tipo de pago " , " "+type.getType());

					// only cab types chosen for the order take part in the range
					if(mOrder != null && mOrder.getCabTypes() != null ){
						boolean exist = false;

						Log.i(" tipo de pago order " , " "+mOrder.getCabTypes());

						for (String typeName : mOrder.getCabTypes()) {
							if(type.getType().equals(typeName)){
								exist = true;
								break;
							}
						}
						if(!exist)
							continue;
					}

					// Worked example: regular day 10/night 12 and economy day 8/night 9 give day
					// 8-10 and night 9-12.
					if (minD == -1) {
						minD = Double.parseDouble(type.getApproxCostDay() + "");
					}
					if (maxD == -1) {
						maxD = Double.parseDouble(type.getApproxCostDay() + "");
					}

					if (minN == -1) {
						minN = Double.parseDouble(type.getApproxCostNight() + "");
					}
					if (maxN == -1) {
						maxN = Double.parseDouble(type.getApproxCostNight() + "");
					}

					if(Double.parseDouble(type.getApproxCostDay() + "") > maxD){
						maxD = type.getApproxCostDay().doubleValue();
					}
					if(Double.parseDouble(type.getApproxCostDay() + "") < minD){
						minD = type.getApproxCostDay().doubleValue();
					}

					if(Double.parseDouble(type.getApproxCostNight() + "") > maxN){
						maxN = type.getApproxCostNight().doubleValue();
					}
					if(Double.parseDouble(type.getApproxCostNight() + "") < minN){
						minN = type.getApproxCostNight().doubleValue();
					}	
				}

				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(selectedTime);
				int h = c.get(Calendar.HOUR_OF_DAY);
				String min, max;
				// With day starting at 6 and night at 22, a 14:00 pickup reads day prices ("8 -
				// 10" above), while 23:00 or 05:00 reads night prices ("9 - 12").
				if (h >= startDay && h < startNight) {
					min = DecimalFormating.getStringFormatted(minD);
					max = DecimalFormating.getStringFormatted(maxD);
				} else {
					min = DecimalFormating.getStringFormatted(minN);
					max = DecimalFormating.getStringFormatted(maxN);
				}

				// Equal bounds, such as when only one type is selected, show a single amount
				// instead of a range.
				if (!min.equals(max))
					tv_fare.setText(getString(R.string.fare) + " " +curr+" "+ min + " - " + max);
				else
					tv_fare.setText(getString(R.string.fare) + " " + curr+" "+ min);

				JSONObject props = new JSONObject();
				try {
					props.put("created_at", Calendar.getInstance().getTime().toString());
					if (!min.equals(max))
						props.put("fare", min + " - " + max);
					else
						props.put("fare", min);
				} catch (JSONException e) {
					Log.e("ApiConnecter: JSON Exception", e.getMessage());
				}
				if(loginPrefs.isLoggedIn() && mixpanel != null){
					mixpanel.track("Calculating Fare", props);
				}


			}
			
		}
	}

	/**
	 * Hides the time button when the pickup is active, when an hourly duration is active, or in
	 * p2p mode at all. So it only shows for hourly bookings with neither pickup nor duration
	 * active.
	 */
	@Override
	public void showTimeWidget(boolean pickupWidgetActive, boolean destinationActive) {
		if (pickupWidgetActive || (bookingType.equals("hourly") && isDurationActive) || bookingType.equals("p2p")) {
			chooseTimeBtn.setVisibility(View.GONE);
		} else {
			if(bookingType.equals("p2p")){

			}

			chooseTimeBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With the pickup active the duration blocks slide out; otherwise only the colour patch
	 * changes, orange while duration is active.
	 */
	@Override
	public void showDurationWidget(boolean pickupWidgetActive) {
		if(pickupWidgetActive){
			if(durationBlocksLayout.getVisibility() == View.VISIBLE){
				durationBlocksLayout.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
				durationBlocksLayout.setVisibility(View.GONE);
			}					
		}else{
			if(isDurationActive) durationColor.setBackgroundResource(R.drawable.orange_btn);
			else if(!isDurationActive) durationColor.setBackgroundResource(R.drawable.searchbox_right);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-identifies the logged-in user on each resume, so a login made on another screen is
		// picked up here.
		if(loginPrefs.isLoggedIn()){
			String trackingDistinctId = preferencesStorage.getEmailID();
			mixpanel = MixpanelAPI.getInstance(this, MixPanel.getToken());
			mixpanel.identify(trackingDistinctId);
		}
		// A pickup time already in the past is replaced by the next quarter hour.
		if(selectedTime < System.currentTimeMillis())selectedTime = getSelectedTime();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_ASK_LOCATION, askToEnableLocation);
		outState.putString("order_type", bookingType);
	}

	/**
	 * Request code 12345 is handled in onActivityResult. The current place and reference for the
	 * chosen end go along so the picker can start from them.
	 */
	private void startManualAddressPicker(String source){
		Intent intent = new Intent(this, ManualSelectAddressActivity.class);
		intent.putExtra("image", source);
		intent.putExtra(FROM_DESTINATION_ACTIVITY, true);
		if(PICK_UP.equalsIgnoreCase(source)){
			intent.putExtra("PLACE_CURRENT", pickupWidget.getPlace());
			intent.putExtra("REFERENCE", referenceOrigin);
		}else{
			intent.putExtra("PLACE_CURRENT", destinationWidget.getPlace());
			intent.putExtra("REFERENCE", referenceDestin);
		}
		startActivityForResult(intent, 12345);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Writes the 12-hour clock text: hour 0 shows as 12, so 00:07 reads "12:07 AM", and minutes
	 * under 10 get a leading zero. " TODAY" or ", " plus the dd/MMM/yyyy date follows, depending
	 * on isToday.
	 */
	private void setSelectedTime(long time){
		selectedTime = time;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(selectedTime);
		SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy");
		int hr = c.get(Calendar.HOUR);
		String am_pm = c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
		if (hr == 0) hr = 12;
		int min=c.get(Calendar.MINUTE);
		String minDisplay = min<10 ? "0"+min: ""+min;
		String timeDisplay = hr + ":" + minDisplay + " " + am_pm;
		if(!isToday)
			timeDisplay += ", "+format.format(time);
		else
			timeDisplay += " TODAY";
		timeDisplayTxt.setText(timeDisplay);
	}
	
	/**
	 * asap 1 always shows "now". Otherwise a pickup at most 15 whole minutes ahead also counts as
	 * now: 10 minutes ahead sets isAsap 1, while 40 minutes shows the dd/MM/yyyy date and time
	 * with isAsap 0.
	 */
	private void setSelectedTime1(long time, int asap){
		Log.i("selecttime " , ""+time);
		selectedTime = time;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(selectedTime);
		Log.i("selecttime 1" , c.get(Calendar.HOUR)+"  "+c.get(Calendar.MINUTE)+"  "+ c.get(Calendar.AM_PM));
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		Log.i("selecttime 2" , c.get(Calendar.HOUR)+"  "+c.get(Calendar.MINUTE)+"  "+ c.get(Calendar.AM_PM));
		int hr = c.get(Calendar.HOUR);
		String am_pm = c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
		if (hr == 0) hr = 12;
		int min=c.get(Calendar.MINUTE);
		String minDisplay = min<10 ? "0"+min: ""+min;
		String timeDisplay = format.format(time).toString().toUpperCase() +"   "+ hr + ":" + minDisplay + " " + am_pm;
		if(asap==1){
			tv_date.setText(R.string.now);
			isAsap = 1;
		}else{
			// a pickup within 15 minutes counts as "now"
			long minutesDiff = minutesDiff(new Date(), c.getTime());
			System.out.println("DIFERENCIA " + minutesDiff);
			if(minutesDiff<=15){
				tv_date.setText(R.string.now);
				isAsap = 1;
			}else{
				tv_date.setText(timeDisplay);
				isAsap = 0;
			}
			
		}
		
	}
	
	/**
	 * Each time is cut to whole minutes before subtracting, so 10:00:59 and 10:01:00 differ by 1
	 * though one second apart. Either date being null gives 0.
	 */
	public static long minutesDiff(Date earlierDate, Date laterDate)
	{
		if( earlierDate == null || laterDate == null ) return 0;

		return (laterDate.getTime()/60000) - (earlierDate.getTime()/60000);
	}

	/**
	 * A missing pickup always fails. For p2p with validation on, identical pickup and destination
	 * descriptions open a warning popup and fail; a missing destination passes.
	 */
	private boolean validateLocation(boolean withValidation){
		// Need pickup address
		if(pickupWidget.getPlace() == null){
			Toast.makeText(this,R.string.no_pickup_message, Toast.LENGTH_LONG).show();
			return false;
		}
		// From address should not be the same as a To address
		if(bookingType.equals("p2p") && withValidation && destinationWidget.getPlace() != null && pickupWidget.getPlace().getDescription().equals(destinationWidget.getPlace().getDescription())){
			Intent i = new Intent(context, GenericPopup.class);
			i.putExtra("btn_yes", true);
			i.putExtra("yes_btn_txt", "OK");
			i.putExtra("btn_no", false);
			i.putExtra("title", getString(R.string.warning));
			i.putExtra("mess", getString(R.string.warning_message));
			i.putExtra("is_cancel", false);
			startActivity(i);
			overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
			return false;
		}
		return true;
	}

	/**
	 * Builds a new Order from the current screen state. The cab-type list is copied, so later
	 * edits to mOrder don't reach an order already handed to another screen.
	 */
	private Order updateOrder (){
		Order order = new Order();
		order.setBookingType(bookingType);
		if(payment!=null){
			order.setPayment(payment.getType());
			if(payment.isCorporate() && payment.getCostCenterSelected()!=null){
				order.setCostCenterId(payment.getCostCenterSelected().getId());
				order.setCostCenterComment(payment.getCostCenterSelected().getComment());
			}
		}
		if(mOrder!=null)
			order.setCabTypes(new ArrayList<String>(mOrder.getCabTypes()));


		order.setStartLocation(pickupWidget.getPlace());

		order.getStartLocation().setReference(referenceOrigin);
		if (bookingType.equals("p2p") && destinationWidget.getPlace() != null) {
			order.setEndLocation(destinationWidget.getPlace());
			order.getEndLocation().setReference(referenceDestin);
		}
		// Package name is the label text before "/", with OUTSTATION renamed FULL DAY. For that
		// package the day count is the first word of the list box text: "3 DAYS" gives 3.
		if (bookingType.equals("hourly")) {
			String[] arr = tv_selectedDuration.getText().toString().split("/");
			String packageType = arr[0];
			if(packageType.equals("OUTSTATION")) packageType = "FULL DAY";
			order.setPackageType(packageType);
			if(packageType.equals("FULL DAY")){
				String[] arr2 = listbox.getTextCenter().toString().split(" ");
				String daysStr = arr2[0];
				order.setDays(Integer.parseInt(daysStr));
			}
		}
		order.setIsAsap(isAsap);
		// A zero time is left out of the order; any other value, including a past one, is copied.
		if (selectedTime != 0)
			order.setPickupTimeRequested(selectedTime);
		return order;



	}

	/**
	 * Passes mode, places, time and, for hourly trips, package and days as separate extras instead
	 * of an Order. Cab types are attached only when at least one is selected.
	 */
	private void startBookingSummaryActivity(boolean withValidation){
		if (validateLocation(withValidation)) {
			Intent intent = new Intent(this, BookingSummaryActivity.class);
			intent.putExtra("order_type", bookingType);
			intent.putExtra("pickup_address", pickupWidget.getPlace());
			if (bookingType.equals("p2p")) {
				intent.putExtra("destination_address", destinationWidget.getPlace());
			}
			intent.putExtra(KEY_PICKUP_TIME, selectedTime);
			if (bookingType.equals("hourly")) {
				String[] arr = tv_selectedDuration.getText().toString().split("/");
				String packageType = arr[0];
				if(packageType.equals("OUTSTATION")) packageType = "FULL DAY";
				intent.putExtra("package_type", packageType);
				if(packageType.equals("FULL DAY")){
					String[] arr2 = listbox.getTextCenter().toString().split(" ");
					String daysStr = arr2[0];
					intent.putExtra("DAYS_IN_FULL", daysStr);
					Log.d("DestinationActivity:", "days in package passed to start booking " + daysStr);
				}
			}
			// The summary replies under REQUEST_BOOKING_SUMMARY1; a result of 1 with an "order"
			// extra replaces mOrder's cab types.
			if(mOrder != null && mOrder.getCabTypes().size() != 0)
				intent.putStringArrayListExtra("selectedCabTypes", mOrder.getCabTypes());
			
			startActivityForResult(intent, REQUEST_BOOKING_SUMMARY1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	@Override
	protected View getStepForwardView() {
		return submitBtn;
	}

	/**
	 * Collapses the fare panel and points the bar's click at open, so the next tap expands it.
	 */
	@Override
	protected void closeFareDetails() {
		arrow.setImageResource(R.drawable.time_picker_arrow);
		lila_open.setVisibility(View.GONE);
		lila_mini.setOnClickListener(open);
	}

	@Override
	protected AddressWidget getPickUpWidget() {
		return pickupWidget;
	}

	@Override
	protected AddressWidget getDestinationWidget() {
		return destinationWidget;
	}

	@Override
	protected MapFragmentWithCenteredMarker getMapFragmentWithCenteredMarker() {
		return mapFragmentWithCenteredMarker;
	}






	/**
	 * Branches are checked in order and the first match wins. Unmatched results clear
	 * isSearchFirst and go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("resquest code " + requestCode, " result code " + resultCode);
		if (requestCode == REQUEST_CONFIRMATION) {
			if (resultCode == RESULT_CANCELED) {
				startBookingSummaryActivity(false);
			}
		} else if(requestCode==DestinationActivity.REQUEST_BOOKING_SUMMARY && resultCode == DestinationActivity.RESULT_ORDER_SENT){
			finish();
		} else if(requestCode==DestinationActivity.REQUEST_BOOKING_SUMMARY1 && resultCode==1){
			if(data.hasExtra("order")){
				mOrder.setCabTypes(((Order) data.getParcelableExtra("order")).getCabTypes());
				tv_cab_type.setText(data.getStringExtra("types"));
			}
		} else if(resultCode == RESULT_OK && requestCode == 12345){
			String reference = "";
			String address_type = data.getStringExtra(ADDRESS_TYPE);
			if(data.hasExtra("extra_place")){
				Place place = data.getParcelableExtra("extra_place");
				if(address_type == null || address_type.equalsIgnoreCase(PICK_UP)){
					pickupWidget.onNewPlace(place);
				}else{
					destinationWidget.onNewPlace(place);
				}

				getMapFragmentWithCenteredMarker().navigateTo(place.getLatLng());
			}
			if(data.hasExtra("REFERENCE")){
				reference = data.getStringExtra("REFERENCE");
			}

			if(address_type == null || address_type.equalsIgnoreCase(PICK_UP)){
				referenceOrigin = reference;
			}else{
				referenceDestin = reference;
			}


			System.out.println("DESTINATION ACTIVITY REFERENCE " + referenceOrigin);
			// Repricing happens only once both widgets are on screen with places, i.e. after
			// caseThree has revealed the destination.
			if(destinationWidget.getVisibility() == View.VISIBLE && pickupWidget.getVisibility() == View.VISIBLE &&
					destinationWidget.getPlace()!=null && pickupWidget.getPlace()!= null){
				caseEight();
			}
		} else if(requestCode == 23){
			startManualAddressPicker(PICK_UP);
		} else if(requestCode == 24){
			startManualAddressPicker(DESTINATION);
		}else if(requestCode == TIME_EDIT && resultCode == 1){
			long time = data.getLongExtra("selectedTime", 0);
			isToday = data.getBooleanExtra("today", true);
			setSelectedTime(time);
		}
		else if(requestCode == TIME_EDIT1 && resultCode == 1){
			long time = data.getLongExtra("selectedTime", 0);
			isToday = data.getBooleanExtra("today", true);
			setSelectedTime1(time, 0);
		}else if(requestCode == FROM_DETAILS_ACTIVITY && resultCode == RESULT_ORDER_SENT){
			// restart this screen without animation for a new booking
			Intent intent = getIntent();
			overridePendingTransition(0, 0);

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();

			overridePendingTransition(0, 0);
			startActivity(intent);
		}else if(requestCode == NavigationRequest.REQUEST_LOGIN && resultCode == RESULT_OK){
			caseOne();
		}else if(requestCode == NavigationRequest.REQUEST_TYPE_PAYMENT && resultCode == RESULT_OK){
			Payment payment = data.getParcelableExtra("extra_type_payment");
			this.payment = payment;
			if(payment.isCorporate()){
				cabTypeSelected = "regular";
			}
			setTypePayment(this.payment);
			
		} else {
			isSearchFirst = false;
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Called by the superclass for its forward action; goes to the summary with full validation.
	 */
	@Override
	protected void startNextActivity() {
		startBookingSummaryActivity(true);
	}

	



	private AdapterView.OnItemClickListener durationListListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
			// current is the row highlighted last time, and its style is reset before the new row
			// is highlighted. getChildAt counts only the visible rows, so the position is offset by
			// the first visible one; a row that is off screen gives null and is skipped.
			if (current != -1) {
				View last = durationList.getChildAt(current - durationList.getFirstVisiblePosition());
				if (last != null) {
					last.findViewById(R.id.topSelectLayout).setBackgroundResource(R.drawable.car_bg_not_selected);
					((TextView)last.findViewById(R.id.tv_name_selection)).setTextColor(last.getContext().getResources().getColor(R.color.color_tv_city_not_selected));
				}
			}
			v.findViewById(R.id.topSelectLayout).setBackgroundResource(R.drawable.car_bg_selected);
			((TextView)v.findViewById(R.id.tv_name_selection)).setTextColor(v.getContext().getResources().getColor(R.color.color_tv_city_selected));
			// The remembered position lets the next click restore this row's style; the label
			// takes the matching durations entry and the list closes.
			current = position;
			tv_selectedDuration.setText(durations.get(position));
			layout_selectDuration.setVisibility(View.GONE);
			view_selectDuration.setVisibility(View.GONE);
		}
	};


	/**
	 * Toggles the duration list open or closed and always marks duration active, which also hides
	 * the time button and closes the days selector if it is open.
	 */
	private View.OnClickListener selectDurationClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isInDurationSelectionMode = !isInDurationSelectionMode;
			if (isInDurationSelectionMode) {
				layout_selectDuration.setVisibility(View.VISIBLE);
				view_selectDuration.setVisibility(View.VISIBLE);
			} else {
				layout_selectDuration.setVisibility(View.GONE);
				view_selectDuration.setVisibility(View.GONE);
			}
			isDurationActive=true;
			showDurationWidget(false);
			showTimeWidget(false, false);
			if(layout_days_widget.getVisibility() == View.VISIBLE ) {					
				makeDaysInFullPackageInvisible();
			}
		}
	};

	/**
	 * Steps back one stage instead of leaving. Hourly goes from time to duration or days, from
	 * days to duration, then from duration to pickup. P2p hides the destination and fare bar and
	 * resets the time to now. Only the first stage leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if(bookingType.equalsIgnoreCase("p2p")){
		}
		if(bookingType.equalsIgnoreCase("hourly")){
			if(chooseTimeBtn.getVisibility() == View.VISIBLE){
				chooseTimeBtn.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
				chooseTimeBtn.setVisibility(View.GONE);
				if(layout_days_widget.getVisibility() != View.VISIBLE ){
					isDurationActive=true;
					setWidgetsActive(false, false);
				}else{
					listbox.setActiveState(true);
				}
			}else{
				if(layout_days_widget.getVisibility() == View.VISIBLE ){					
					makeDaysInFullPackageInvisible();
					isDurationActive=true;
					showDurationWidget(false);
				}else if(durationBlocksLayout.getVisibility() == View.VISIBLE) {
					isDurationActive=false;
					layout_selectDuration.setVisibility(View.GONE);
					view_selectDuration.setVisibility(View.GONE);
					isInDurationSelectionMode=false;
					setWidgetsActive(true, false);
				}else{
					super.onBackPressed();
					finish();
				}
			}
		}else if(bookingType.equalsIgnoreCase("p2p")){
			if(destinationWidget.getVisibility() == View.VISIBLE){
				
				tv_date.setText(R.string.now);
				isAsap = 1;
				destinationWidget.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
				destinationWidget.setVisibility(View.GONE);
				lila_open.setVisibility(View.GONE);
				lila_mini.startAnimation(Animator.getSingleInstance().getSlideRightOut(context));
				lila_mini.setVisibility(View.GONE);
				setWidgetsActive(true, false);

			}else{
				super.onBackPressed();
				finish();
			}
		}
	}

	/**
	 * Rounds up to the next quarter hour and drops the seconds. At 10:07:30 it adds 8 minutes and
	 * takes 30 seconds off, giving 10:15:00; at 10:15:40 it gives 10:15:00. Milliseconds are kept.
	 */
	public long getSelectedTime() {
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		int additionalMinutes = 0;

		// round up to the next quarter of an hour
		if (min <= 15) {
			additionalMinutes = additionalMinutes + (15 - min);
		} else if (min <= 30) {
			additionalMinutes = additionalMinutes + (30 - min);
		} else if (min <= 45) {
			additionalMinutes = additionalMinutes + (45 - min);
		} else if (min <= 60) {
			additionalMinutes = additionalMinutes + (60 - min);
		}

		time = time + (additionalMinutes * 60 * 1000) - (sec * 1000);
		Date today = new Date();
		Date date = new Date(time);
		// Rounding can cross midnight: at 23:50 the result is 00:00 the next day, so isToday
		// becomes false and the date is shown.
		if(date.getDate() == today.getDate() && date.getMonth() == today.getMonth() && date.getYear() == today.getYear())
			isToday = true;
		else
			isToday = false;
		return time;
	}
	
	/**
	 * Same rounding and isToday update as getSelectedTime.
	 */
	public long getSelectedTime2() {
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		int additionalMinutes = 0;

		if (min <= 15) {
			additionalMinutes = additionalMinutes + (15 - min);
		} else if (min <= 30) {
			additionalMinutes = additionalMinutes + (30 - min);
		} else if (min <= 45) {
			additionalMinutes = additionalMinutes + (45 - min);
		} else if (min <= 60) {
			additionalMinutes = additionalMinutes + (60 - min);
		}

		time = time + (additionalMinutes * 60 * 1000) - (sec * 1000);
		Date today = new Date();
		Date date = new Date(time);
		if(date.getDate() == today.getDate() && date.getMonth() == today.getMonth() && date.getYear() == today.getYear())
			isToday = true;
		else
			isToday = false;
		return time;
	}





	/**
	 * Switching between p2p and hourly resets the booking only when the mode really changes; index
	 * 3 replays the tutorial for whichever end is on screen.
	 */
	private HeaderWidget.HeaderTextClickedListener clickListener = new HeaderWidget.HeaderTextClickedListener() {

		@Override
		public void onClicked(int index) {
			if (index == 0) {
				if(!bookingType.equals("p2p")) resetBookings();
				bookingType = "p2p";
				Log.i(TAG, "header section one clicked");
			} else if (index == 3) {
				Log.i(TAG, "header section one clicked index " + index);

				if(destinationWidget.getVisibility() == View.VISIBLE) stepFive();
				else stepOne();

			} else {
				if(!bookingType.equals("hourly")) resetBookings();
				bookingType = "hourly";
				Log.i(TAG, "header section two clicked");
			}
		}

	};

	/**
	 * Offline shows a toast and skips the location check. Otherwise the dialog appears while the
	 * user hasn't declined it and either provider is off.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(!isOnline()) {Toast.makeText(this, R.string.toast_no_network_connection, Toast.LENGTH_LONG).show(); }
		else {
			boolean networkEnabled = myLocationProvider.isNetworkEnabled();
			boolean gpsEnabled = myLocationProvider.isGpsEnabled();

			boolean noneEnabled = (!networkEnabled) && (!gpsEnabled);
			boolean networkAndGpsEnabled = networkEnabled && gpsEnabled;

			if (askToEnableLocation && !networkAndGpsEnabled) {
				int title = noneEnabled ? R.string.dialog_location_disabled_title
						: R.string.dialog_location_not_all_enabled_title;
				int message = noneEnabled ? R.string.dialog_location_disabled_message
						: R.string.dialog_location_not_all_enabled_message;
				// No provider on asks to enable location; GPS alone on asks for the network
				// provider; the network provider alone on asks for GPS.
				int positive = noneEnabled ? R.string.dialog_location_disabled_positive
						: (gpsEnabled ? R.string.dialog_network_disabled_positive : R.string.dialog_gps_disabled_positive);
				int negative = R.string.dialog_location_disabled_negative;
				showLocationDialog(title, message, positive, negative);
			}
		}
	}

	/**
	 * isDialogShown is set after show and cleared on dismiss, so at most one dialog is up at a
	 * time. Declining sets askToEnableLocation false; accepting opens the location settings.
	 */
	private void showLocationDialog(int title, int message, int positive, int negative) {
		if (!isDialogShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					askToEnableLocation = false;
				}
			});
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					myLocationProvider.enableLocationSettings(DestinationActivity.this);
				}
			});
			AlertDialog dialog = builder.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isDialogShown = false;
				}
			});
			isDialogShown = true;
		}
	}
	
	/**
	 * True when an active network exists and is connected or connecting.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null && 
	       cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	/**
	 * Compares a server "x.y.z" with the fixed app version part by part and returns true only when
	 * the server is newer. "1.8.0" is true because 8 > 7; "1.7.3" is false. Fewer than three
	 * numeric parts throws.
	 */
	public boolean loadVersion(String version){
		boolean versionDesfasada = false;
		String[] arrayVersion = version.split("\\.");
		int versionServerX  = Integer.parseInt(arrayVersion[0]);
		int versionServerY  = Integer.parseInt(arrayVersion[1]);
		int versionServerZ  = Integer.parseInt(arrayVersion[2]);
		String versionApp = "1.7.4";
		String[] array = versionApp.split("\\.");
		int appVersionX  = Integer.parseInt(array[0]);
		int appVersionY  = Integer.parseInt(array[1]);
		int appVersionZ  = Integer.parseInt(array[2]);
		
		if(versionServerX > appVersionX){
			versionDesfasada = true;
		}else if(versionServerX == appVersionX){
			 if(versionServerY > appVersionY){
				versionDesfasada = true;
			}else if(versionServerY == appVersionY){
				 if(versionServerZ > appVersionZ){
					versionDesfasada = true;
				}
			}
		}
		
		return versionDesfasada;
	}
	
	
	/**
	 * Shows the payment's icon and name, with the cost centre for corporate payments. When only
	 * regular cabs are allowed for corporate, it rewrites mOrder's cab types and lstFares' flags
	 * to match, then reprices if both places differ.
	 */
	private void setTypePayment(Payment payment) {

		imageLoader = new ImageLoader(this,300);

		if (payment != null) {
			int imgDefault = payment.isCorporate()? R.drawable.icon_corporate: R.drawable.icon_cash;

			imageLoader.displayImage(payment.getImg(), imgTypePayment, imgDefault);

			if(payment.isCorporate()){
				CostCenter costCenter = payment.getCostCenterSelected();
				if(costCenter!=null){
					txtTypePayment.setText(payment.getName()+" - "+costCenter.getDescription());
				}else{
					txtTypePayment.setText(payment.getName());
				}
			}else{
				txtTypePayment.setText(payment.getName());
			}

			// Holds the corporate-only-regular flag despite its name; with any value but 1 the cab
			// types and slider are left unchanged.
			int allowOneStepBooking = loadProperties.getAllowCorporateOnlyRegularCabType();
			if (allowOneStepBooking == 1) {
				// Corporate keeps only cabTypeSelected visible and selected, and hides the
				// cab-type row.
				if(payment.isCorporate()){
					if(mOrder != null){
						ArrayList<String> lista  = new ArrayList<String>();
						lista.add("regular");
						mOrder.setCabTypes(lista);
					}
					lytTypeCar.setVisibility(View.GONE);
					for (ApproximatedFareForType cab : lstFares) {
						if(cabTypeSelected.equalsIgnoreCase(cab.getType())){
							cab.setVisible(true);
							cab.setSelected(true);
						}else{
							cab.setVisible(false);
							cab.setSelected(false);
						}
					}
				}else{
					// Non-corporate with "any" maps to regular plus economy, otherwise to the
					// single selected type; every slider entry stays visible.
					if("any".equalsIgnoreCase(cabTypeSelected)){
						ArrayList<String> lista  = new ArrayList<String>();
						lista.add("regular");
						lista.add("economy");
						mOrder.setCabTypes(lista);
					}else{
						ArrayList<String> lista  = new ArrayList<String>();
						lista.add(cabTypeSelected);
						mOrder.setCabTypes(lista);
					}
					for (ApproximatedFareForType cab : lstFares) {
						cab.setVisible(true);
						if(cabTypeSelected.equalsIgnoreCase(cab.getType())){
							cab.setSelected(true);
						}else{
							cab.setSelected(false);
						}
					}
					tv_cab_type.setText(R.string.all);
					lytTypeCar.setVisibility(View.GONE);
				}
				refreshCabOverlays();
				tabs.setData(lstFares);
			}
			if(pickupWidget.getPlace() != null && destinationWidget.getPlace()!=null){
				String pickup = pickupWidget.getPlace().getDescription();
				String destination = destinationWidget.getPlace().getDescription();
				if(pickup != null && destination!= null && !pickup.equalsIgnoreCase(destination)){
					updateFare();
				}
			}
		}
	}

	/**
	 * Created and registered in onCreate, unregistered in onDestroy.
	 */
	private ExitReceiver exitReceiver;
	private ToolTipRelativeLayout mToolTipFrameLayout;
	private ToolTipView mRedToolTipView;
	@InjectView(R.id.popup_info_fare)
	private RelativeLayout popupInfoFare;
	@InjectView(R.id.lyt_info_fare)
	private RelativeLayout lytInfoFare;
	@InjectView(R.id.web_info_fare)
	private WebView webInfoFare;
	private ReloadPaymentTypeReceiver reloadPaymentReceiver;

	/**
	 * Flushing sends any analytics events still queued before the screen goes away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(exitReceiver);
		unregisterReceiver(reloadPaymentReceiver);
		if(mixpanel != null)
			mixpanel.flush();
	}


	/**
	 * Any broadcast on the exit action closes this screen.
	 */
	private class ExitReceiver extends RoboBroadcastReceiver {

		@Override
		protected void handleReceive(Context context, Intent intent) {
			Log.i(ExitReceiver.class.getName(), " handleReceiver");
			finish();
		}
	}

	/**
	 * Re-reads the default payment when told to reload. A corporate default forces "regular";
	 * unlike onCreate, a non-corporate default keeps the current cabTypeSelected.
	 */
	private class ReloadPaymentTypeReceiver extends RoboBroadcastReceiver {

		@Override
		protected void handleReceive(Context context, Intent intent) {
			Log.i(ReloadPaymentTypeReceiver.class.getName(), " handleReceiver");
			loadProperties = prefs.getLoadProperties();

			if (loadProperties != null) {
				payment = loadProperties.getPaymentByDefault();

				if (payment.isCorporate()) {
					cabTypeSelected = "regular";
				}

				setTypePayment(payment);

			}
		}
	}
	
	/**
	 * Fetches fare info for a PreOrder in the background. onStartLoading always forces a load, so
	 * each start asks the server again, and any exception yields null for the callbacks to handle.
	 */
	public static class FareInfoLoader extends RoboAsyncTaskLoader<ApproximatedFareInfo> {

		@Inject
		private OrderManager orderManager;

		private PreOrder preOrder;

		public FareInfoLoader(Context context, PreOrder preOrder) {
			super(context);
			this.preOrder = preOrder;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		@Override
		public ApproximatedFareInfo loadInBackground() {
			try {
				return orderManager.getAllFares(preOrder);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Marks the destination end active after launching the picker for it.
	 */
	View.OnClickListener destinationWidgetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startManualAddressPicker(DESTINATION);
			setWidgetsActive(false, true);
		}
	};

	/**
	 * Returning true after loading the URL keeps every link inside this web view.
	 */
	private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
    		return true;
        }
    }
	
	/**
	 * Expands the panel and re-points the bar's click at close; close does the reverse, so the two
	 * alternate.
	 */
	View.OnClickListener open = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			arrow.setImageResource(R.drawable.time_picker_arrow_up);
			lila_open.setVisibility(View.VISIBLE);
			lila_mini.setOnClickListener(close);
		}
	};
	
	View.OnClickListener close = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		
			arrow.setImageResource(R.drawable.time_picker_arrow);
			lila_open.setVisibility(View.GONE);
			lila_mini.setOnClickListener(open);
		}
	};
	
	/**
	 * Loads the cab-type catalogue by pricing a blank place at 0,0 for both ends. The text
	 * "loading" shows until the slider can be filled.
	 */
	LoaderManager.LoaderCallbacks<ApproximatedFareInfo> callbackFares = new LoaderManager.LoaderCallbacks<ApproximatedFareInfo>() {

		@Override
		public Loader<ApproximatedFareInfo> onCreateLoader(int id, Bundle args) {
			Log.i(DestinationActivity.class.getName(), " oncreateloader");
			Place p = new Place("", 0.0, 0.0);
			p.setDescription("");
			p.setReference("");
			PreOrder preOrder = new PreOrder();
			preOrder.setBookingType(bookingType);
			preOrder.setOrigin(p);
			preOrder.setDestination(p);

			tv_load_type_car.setVisibility(View.VISIBLE);
			tabs.setVisibility(View.GONE);

			return new FareInfoLoader(DestinationActivity.this, preOrder);
		}

		@Override
		public void onLoadFinished(Loader<ApproximatedFareInfo> loader, ApproximatedFareInfo data) {
			// Without server data the cab types come from the stored load properties, so the
			// slider still has entries offline.
			if (data != null) {
				Log.i(DestinationActivity.class.getName(), " data " +data.getTypes().size());
				tv_load_type_car.setVisibility(View.GONE);
				tabs.setVisibility(View.VISIBLE);
				lstFares = data.getTypes();
			}else{
				tv_load_type_car.setVisibility(View.GONE);
				tabs.setVisibility(View.VISIBLE);
				LoadProperties loadProperties = prefs.getLoadProperties();
				lstFares = loadProperties.getLstCabTypes();
			}

			


				// Every type is made visible and its name collected before "any" is appended, so
				// mOrder starts with all real types and no "any".
				ArrayList<String> lstCabTypes = new ArrayList<String>();
				for (ApproximatedFareForType type : lstFares) {
					type.setVisible(true);
					lstCabTypes.add(type.getType());
				}

				ApproximatedFareForType typeAny = new ApproximatedFareForType();
				typeAny.setDisplayCategoryName(getString(R.string.any));
				typeAny.setCabModel("");
				typeAny.setType("any");
				typeAny.setSelected(true);
				typeAny.setVisible(true);
				typeAny.setImageID(0);

				lstFares.add(typeAny);
				if(mOrder == null)
					mOrder = new Order();

				mOrder.setCabTypes(lstCabTypes);
				tabs.setData(lstFares);
				
			
			// Runs after lstFares is filled so the payment's cab-type rules can now set flags on
			// real entries.
			setTypePayment(payment);
		}

		@Override
		public void onLoaderReset(Loader<ApproximatedFareInfo> loader) {

		}
	};
	
	/**
	 * Prices the chosen route. onCreateLoader reads the widgets at restart time, shows the
	 * progress bar and "calculating" label, and the result feeds updateFare.
	 */
	LoaderManager.LoaderCallbacks<ApproximatedFareInfo> callbackFaresCalculating = new LoaderManager.LoaderCallbacks<ApproximatedFareInfo>() {

		@Override
		public Loader<ApproximatedFareInfo> onCreateLoader(int id, Bundle args) {
			Log.i(DestinationActivity.class.getName(), " fare callback onCreate");
			PreOrder preOrder = new PreOrder();
			preOrder.setBookingType(bookingType);
			preOrder.setOrigin(pickupWidget.getPlace());
			if (bookingType.equals("p2p") && destinationWidget.getPlace() != null) {
				preOrder.setDestination(destinationWidget.getPlace());
			}
			if (bookingType.equals("hourly")) {
				preOrder.setPackageType(bookingType);
				if (bookingType.equals("FULL DAY")) {
					String[] arr2 = listbox.getTextCenter().toString().split(" ");
					String daysStr = arr2[0];
					preOrder.setDays(Integer.parseInt(daysStr));
				}

			}

			fareProgress.setVisibility(View.VISIBLE);
			nextTxt.setText(R.string.calculating);
			Log.i(DestinationActivity.class.getName(), " fare callback calculating");
			return new FareInfoLoader(DestinationActivity.this, preOrder);
		}

		@Override
		public void onLoadFinished(Loader<ApproximatedFareInfo> loader, ApproximatedFareInfo data) {
			fareProgress.setVisibility(View.GONE);
			// A failed load leaves approximatedFareInfo and the fare text as they were, but still
			// hides the progress bar and deactivates both widgets.
			if (data != null) {
				if(data.getCountryCode()!= null)
					countryPhoneCode = data.getCountryCode();
				else
					countryPhoneCode = getResources().getString(R.string.country_code_prefix);
				approximatedFareInfo = data;
				if(pickupWidget.getPlace() != null && destinationWidget.getPlace()!=null){
					String pickup = pickupWidget.getPlace().getDescription();
					String destination = destinationWidget.getPlace().getDescription();
					if(pickup != null && destination!= null && !pickup.equalsIgnoreCase(destination)){
				updateFare();
					}
			}
			}
			setWidgetsActive(false, false);
		}

		@Override
		public void onLoaderReset(Loader<ApproximatedFareInfo> loader) {
			
		}
	};

	
	/**
	 * Downloads the list of countries offering hourly packages; any exception is logged and gives
	 * null.
	 */
	public static class GetHourlyCountryList extends RoboAsyncTaskLoader<ArrayList<String>> {

		@Inject
		private PlaceListFromServer placeListFromServer;

		private ArrayList<String> countries;

		public GetHourlyCountryList(Context context) {
			super(context);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		@Override
		public ArrayList<String> loadInBackground() {
			try {
				System.out.println("LOAD IN BACKGROUND");
				countries = placeListFromServer.getHourlyCountries();

				return countries;

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(getClass().getName(), "Problem during downloading coutries for hourly packages", e);
			}

			return null;
		}
	}



	
	
	 /**
	  * Shows a progress dialog while loading and dismisses it on finish or reset. A country list
	  * is joined with a trailing comma, e.g. A and B give "A,B,", and saved.
	  */
	 LoaderManager.LoaderCallbacks<ArrayList<String>> callbackHourlyCountries = new LoaderManager.LoaderCallbacks<ArrayList<String>>() {

			private ProgressDialog progressDialog;
			// Once a matching country is seen this stays true for the callback's lifetime; it is
			// never set back to false.
			private boolean isHourlyPackageVisible = false;

			@Override
			public Loader<ArrayList<String>> onCreateLoader(int id, Bundle args) {
				System.out.println("ONCREATE LOADER");
				progressDialog = ProgressDialogFactory.show(DestinationActivity.this, null, null);
				progressDialog.setContentView(new ProgressBar(DestinationActivity.this));
				return new GetHourlyCountryList(DestinationActivity.this);
			}

			@Override
			public void onLoadFinished(Loader<ArrayList<String>> loader, ArrayList<String> data) {
				System.out.println("ONLOAD FINISHED " + data);
				if (data != null) {
					ArrayList<String> countries = new ArrayList<String>();
					countries.addAll(data);
					String countriesWithHourlyPackages = "";
					for (String country : countries) {
						if(country.equals(userCountry)){
							isHourlyPackageVisible = true;
						}
						countriesWithHourlyPackages+=country+",";
					}
					// The header is changed only when the user's country is known.
					if(userCountry!= null && !userCountry.equals("")){
						setHourlyPackageVisibility(isHourlyPackageVisible);
					}
					saveUserLocationData(countriesWithHourlyPackages);
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onLoaderReset(Loader<ArrayList<String>> loader) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};

}
