/*
 * Shows approximate fares for a booking and lets the user pick cab types before handing an Order
 * back to the caller. On a fresh start it restarts a loader that asks OrderManager for fare data
 * off the main thread. The result arrives in onLoadFinished, which fills the adapter, sets the
 * country code and keeps the data so onSaveInstanceState can store it. On recreation the saved
 * data is replayed through onLoadFinished with a null loader, and the loader runs only when no
 * data was saved. onCreateLoader and createOrder apply the same booking-type rules (a destination
 * for p2p, a package and days for hourly), so the fare request and the returned Order describe the
 * same trip.
 */
package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.activities.OnSaveInstanceStateEvent;
import pe.alvavex.entity.Order;
import pe.alvavex.entity.Place;
import pe.alvavex.fare.ApproximatedFareForType;
import pe.alvavex.fare.ApproximatedFareInfo;
import pe.alvavex.navigation.GenerateStringDistanceFromMeters;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.adapters.CabTypesAdapter;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.api.PreOrder;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.utils.AdapterFiller;
import pe.alvavex.utils.IsNetworkConnected;
import pe.alvavex.widget.ToastFactory;

import roboguice.content.RoboAsyncTaskLoader;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_booking_summary)
public class BookingSummaryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<ApproximatedFareInfo>, TextWatcher {
	public static final String KEY_FARE_INFO = "fare_info";
	public static final String KEY_SELECTED_TYPES = "key_selected_types";
	private static final String KEY_PICKUP_TIME = "pickup_time";
	/**
	 * Value 1, which differs from Activity.RESULT_OK (-1), so the caller must compare against this
	 * constant when reading the result of okBtnClicked.
	 */
	public static final int RESULT_OK = 1;
	/**
	 * Request codes for child activities, plus the result code those children send back;
	 * onActivityResult matches on them.
	 */
	public static final int WAIT_FOR_SMS_ACTIVITY = 12;
	public static final int FROM_DETAILS_ACTIVITY = 9899;
	public static final int RESULT_ORDER_SENT = 919;

	/**
	 * RoboGuice fills these from the launching intent's extras during super.onCreate. order_type
	 * is compared with equals throughout, so it must be present.
	 */
	@InjectExtra("pickup_address")
	private Place pickup;
	@InjectExtra("order_type")
	private String bookingType;
	@InjectExtra(KEY_PICKUP_TIME)
	private long pickupTime;

	@Inject
	private GenerateStringDistanceFromMeters generateStringDistanceFromMeters;
	@Inject
	private AdapterFiller<ApproximatedFareForType> cabTypesFiller;
	/**
	 * The full type list from the last loaded result. It stays null until onLoadFinished receives
	 * data, and okBtnClicked, getCabTypesName and selectTypes all read it.
	 */
	private List<ApproximatedFareForType> allTypes;

	@InjectView(R.id.cab_types_list)
	ListView cabTypeListView;

	@Inject
	private CabTypesAdapter cabTypesAdapter;
	private Place destination;

	@InjectView(R.id.btnSubmitLayout)
	private RelativeLayout mOk2;

	@Inject
	private ToastFactory toastFactory;

	@SuppressWarnings("unused")
	private String ASAP;
	private String countryPhoneCode;

	private ApproximatedFareInfo approximatedFareInfo;

	private String packageType;
	/**
	 * Set only for hourly FULL DAY bookings and otherwise stays 0. For example, a DAYS_IN_FULL
	 * extra of "3" becomes 3.
	 */
	private int days_in_full_package;

	@InjectView(R.id.header)
	private HeaderWidget headerWidget;

	@Inject
	private PreferencesStorage preferencesStorage;

	/**
	 * Cab type ids chosen on a previous screen. When present, onLoadFinished preselects these
	 * instead of the fare result's own defaults.
	 */
	private List<String> selectedCabTypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cabTypeListView.setFocusable(false);
		cabTypeListView.setEmptyView(findViewById(R.id.cab_types_empty));
		cabTypeListView.setAdapter(cabTypesAdapter);
		cabTypeListView.setVisibility(View.GONE);   //Hidden until the fare info is loaded

		if (bookingType.equals("p2p")) {
			// Only p2p bookings carry a destination. For other types it stays null and is never
			// sent.
			destination = getIntent().getParcelableExtra("destination_address");
		}

		if (getIntent().getExtras().containsKey("selectedCabTypes")) {
			selectedCabTypes = getIntent().getStringArrayListExtra("selectedCabTypes");
		}
		if (bookingType.equals("hourly")) {
			packageType = getIntent().getStringExtra("package_type");
			if (packageType.equals("FULL DAY")) {
				String days = getIntent().getStringExtra("DAYS_IN_FULL");
				days_in_full_package = Integer.parseInt(days);
			}
		}

		cabTypesAdapter.setCurrentDate(pickupTime);

		//Config for the header element
		headerWidget.initialize(this, "single_mode", true, new ArrayList<String>(Arrays.asList(getResources().getString(R.string.title_booking_summary))), null,
				null);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_PICKUP_TIME)) {
				pickupTime = savedInstanceState.getLong(KEY_PICKUP_TIME);
			}
			ApproximatedFareInfo approximatedFareInfo = (ApproximatedFareInfo) savedInstanceState.getSerializable(KEY_FARE_INFO);
			// Set again because pickupTime may have just been replaced by the saved value.
			cabTypesAdapter.setCurrentDate(pickupTime);
			// The saved result is replayed with a null loader, so a missing saved result shows no
			// error toast and the loader below fetches it instead.
			this.onLoadFinished(null, approximatedFareInfo);
			if (approximatedFareInfo == null) {
				// initLoader reuses a loader that survived recreation rather than starting a new
				// request.
				getSupportLoaderManager().initLoader(0, null, this);
			}

			// User selected types
			if (approximatedFareInfo != null && approximatedFareInfo.getTypes().size() > 1) {
				cabTypesAdapter.setSelectedTypes((Collection<String>) savedInstanceState.getSerializable(KEY_SELECTED_TYPES));
			}
			if (savedInstanceState.getSerializable(KEY_SELECTED_TYPES) != null) {
				Log.d(BookingSummaryActivity.class.getSimpleName() + "; onCreate", savedInstanceState.getSerializable(KEY_SELECTED_TYPES).toString());
			}
		} else {
			// restartLoader discards any earlier loader, so a new launch always fetches fresh
			// fares.
			getSupportLoaderManager().restartLoader(0, null, this);
		}

	}

	public void nextClicked(View v) {
		okBtnClicked();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mOk2.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	private void okBtnClicked() {
		// With no cab type chosen, a toast explains why and the activity stays open.
		if (!cabTypesAdapter.isAnyTypeOfTaxiSelected()) {
			toastFactory.generate(getResources().getString(R.string.no_cabs_selected), Toast.LENGTH_SHORT).show();
			return;
		}

		if (cabTypesAdapter.askUsertoSelectMoreCabs()) {
		}
		// The intent names BookingDetailsActivity but is only returned through setResult, where
		// the caller reads its extras.
		Intent i = new Intent(this, BookingDetailsActivity.class);
		Order order = createOrder();
		i.putExtra("order", order);
		i.putExtra("country_code", countryPhoneCode);
		// allTypes comes from loaded fare data, so this path needs onLoadFinished to have run with
		// data first.
		i.putExtra("all_types_count", allTypes.size());
		i.putExtra("types", getCabTypesName());
		setResult(RESULT_OK, i);
		finish();

	}

	private String getCabTypesName() {
		// Names are collected in allTypes order, not in selection order. Arrays.toString gives
		// "[Mini, Sedan]", and the substring strips the brackets to "Mini, Sedan".
		String[] arr = new String[cabTypesAdapter.getSelectedCabTypes().size()];
		int i = 0;
		for (ApproximatedFareForType type : allTypes) {
			for (String t : cabTypesAdapter.getSelectedCabTypes()) {
				if (type.getType().equals(t)) {
					arr[i] = type.getDisplayCategoryName();
					i++;
					break;
				}
			}
		}
		String dt = Arrays.toString(arr);
		dt = dt.substring(1, dt.length() - 1);
		return dt;
	}

	private Order createOrder() {
		Order order = new Order();
		order.setBookingType(bookingType);
		order.setCabTypes(new ArrayList<String>(cabTypesAdapter.getSelectedCabTypes()));
		order.setStartLocation(pickup);
		if (bookingType.equals("p2p") && destination != null) {
			order.setEndLocation(destination);
		}
		if (bookingType.equals("hourly")) {
			order.setPackageType(packageType);

			if (packageType.equals("FULL DAY")) {
				order.setDays(days_in_full_package);
			}
		}
		// Zero means no pickup time was requested, so the field is left unset on the order.
		if (pickupTime != 0) {
			order.setPickupTimeRequested(pickupTime);
		}

		return order;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    outState.putLong(KEY_PICKUP_TIME, pickupTime);
	    outState.putSerializable(KEY_SELECTED_TYPES, (Serializable) cabTypesAdapter.getSelectedCabTypes());
	    outState.putSerializable(KEY_FARE_INFO, this.approximatedFareInfo);
	}

	/**
	 * Runs when an OnSaveInstanceStateEvent fires and writes the same key, with the same value, as
	 * onSaveInstanceState.
	 */
	public void onStoreCabTypes(@Observes OnSaveInstanceStateEvent onSaveInstanceStateEvent) {
		Bundle outState = onSaveInstanceStateEvent.getOutState();

		outState.putSerializable(KEY_SELECTED_TYPES, (Serializable) cabTypesAdapter.getSelectedCabTypes());
	}

	@Override
	public Loader<ApproximatedFareInfo> onCreateLoader(int id, Bundle args) {
		// Built with the same booking-type rules as createOrder, so the quoted fares match the
		// order that is returned.
		PreOrder preOrder = new PreOrder();
		preOrder.setBookingType(bookingType);
		preOrder.setOrigin(pickup);
		if (bookingType.equals("p2p") && destination != null) {
			preOrder.setDestination(destination);
		}
		if (bookingType.equals("hourly")) {

			preOrder.setPackageType(packageType);
			if (packageType.equals("FULL DAY")) {
				preOrder.setDays(days_in_full_package);
			}

		}
		return new FareInfoLoader(this, preOrder);
	}

	@Override
	public void onLoadFinished(Loader<ApproximatedFareInfo> loader, ApproximatedFareInfo data) {
		// A null result leaves the screen unchanged. A failed load also shows an error; a replay
		// with no saved data comes without a loader and shows none.
		if (data != null) {
				allTypes = data.getTypes();

			// User has selected types from previous screen
				if (selectedCabTypes != null) {
					cabTypeListView.setVisibility(View.VISIBLE);
					// selectTypes first marks each type as selected or not, and then the adapter
					// is filled.
					cabTypesFiller.fill(cabTypesAdapter, selectTypes());
					cabTypesAdapter.notifyDataSetChanged();
				} else {
					// If any type of cab is available then show the list for
					// selecting cabs, otherwise hide the list
					if (data.getTypes().size() > 0) {
						cabTypeListView.setVisibility(View.VISIBLE);
						cabTypesFiller.fill(cabTypesAdapter, data.getTypes());
						cabTypesAdapter.notifyDataSetChanged();
					} else {
						cabTypesFiller.fill(cabTypesAdapter, data.getTypes());
						cabTypeListView.setVisibility(View.GONE);            //GONE to remove gap between list options
						// setSingleCabFareDetails hides the list only when the adapter holds
						// exactly one item.
						setSingleCabFareDetails();
					}
				}
			if (data.getCountryCode() != null) {
				// Falls back to the app's country code prefix string when the response carries
				// none.
				countryPhoneCode = data.getCountryCode();
			} else {
				countryPhoneCode = getResources().getString(R.string.country_code_prefix);
			}

			// Kept so onSaveInstanceState can store it and a recreated activity can skip the
			// network call.
			approximatedFareInfo = data;

			if (this.hasWindowFocus()) {
			}
		} else if (loader != null) {
			int stringResId = R.string.unknown_api_error;
			// Without a connection the toast names a network error; otherwise it shows a generic
			// API error.
			if (!IsNetworkConnected.isConnectedToInternet(getBaseContext())) {
				stringResId = R.string.network_error;
			}
			toastFactory.generate(stringResId, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Sets defaultSelected on the objects held in allTypes themselves. With allTypes A, B, C and
	 * selected ["C"], A and B get 0 and C gets 1. The returned list keeps the order and size of
	 * allTypes.
	 */
	private List<ApproximatedFareForType> selectTypes() {
		List<ApproximatedFareForType> list = new ArrayList<ApproximatedFareForType>();
		for (ApproximatedFareForType type : allTypes) {
			boolean found = false;
			for (String t : selectedCabTypes) {
				if (type.getType().equals(t)) {
					type.setDefaultSelected(1);
					found = true;
					break;
				}
			}
			if (!found) {
				type.setDefaultSelected(0);
			}
			list.add(type);
		}

		return list;
	}

	private void setSingleCabFareDetails() {
		if (cabTypesAdapter.getCount() == 1) {
			cabTypeListView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<ApproximatedFareInfo> loader) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Static, so a loader that outlives a recreated activity holds no hidden reference to the
	 * enclosing instance.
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
			// No result is cached here, so every start forces the request to run again.
			forceLoad();
		}

		@Override
		public ApproximatedFareInfo loadInBackground() {
			ApproximatedFareInfo approximatedOrderData = null;
			// Any failure is logged and turns into a null result, which onLoadFinished reports.
			try {
				approximatedOrderData = orderManager.getApproximatedOrderData(preOrder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return approximatedOrderData;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	public boolean isFutureDate() {
		// Always false.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Either child request code with RESULT_ORDER_SENT passes that result on to this
		// activity's caller and closes. Any other result goes to the base class.
		if (requestCode == WAIT_FOR_SMS_ACTIVITY && resultCode == RESULT_ORDER_SENT) {
			setResult(RESULT_ORDER_SENT);
			finish();
		}else if (requestCode == FROM_DETAILS_ACTIVITY && resultCode == RESULT_ORDER_SENT) {
			setResult(RESULT_ORDER_SENT);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}
}
