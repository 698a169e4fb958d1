/*
 * Shows one order and follows its cab while the cab is on the way. The order comes either inside
 * the intent, or by id through LoadOrderTask, or from push broadcasts through OrderReceiver, and
 * all of these lead to showOrder, which redraws the screen, resets the map route and decides
 * whether to poll the cab. While the screen is resumed and the cab is being tracked, cabRefresh
 * starts a CabLocationTask every 15 seconds; each result goes to onNewCurrentLocation, which
 * redraws the route from the cab, and the map controller then reports back through
 * onNewEtaDistance. Numbered requests, counted in cabRequests and lastCabPosition, drop positions
 * that come back late or belong to an earlier order.
 */
package pe.alvavex.ommm.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import pe.alvavex.api.DialogApiAsyncTask;
import pe.alvavex.api.StandardActionsErrorHandler;
import pe.alvavex.entity.Driver;
import pe.alvavex.entity.Order;
import pe.alvavex.entity.SingleCabLocation;
import pe.alvavex.map.ExtendedMapFragment;
import pe.alvavex.navigation.DriverLocationListener;
import pe.alvavex.navigation.GenerateStringDistanceFromMeters;
import pe.alvavex.navigation.GeoPointAndDrawable;
import pe.alvavex.navigation.MapNavigationController;
import pe.alvavex.navigation.NewEtaAndDestinationListener;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.ImageLoader;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.api.RatingManager;
import pe.alvavex.ommm.widgets.HeaderWidget;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.RoboAsyncTask;

/**
 * One booking: its status, addresses and time, the driver and cab once assigned, and the cab on the
 * map with its route and time to arrive. Pending or accepted bookings can be cancelled, finished
 * ones rated and their receipt opened. Push broadcasts for the same order refresh it.
 */
@ContentView(R.layout.activity_trip)
public class TripActivity extends BaseCustomerMapActivity implements DriverLocationListener, NewEtaAndDestinationListener {

	private static final String TAG = "TripActivity";
	public static final String EXTRA_ORDER_ID = "order_id";
	public static final String EXTRA_ORDER = "order";
	/**
	 * Registered in onResume; OrderReceiver redraws only when a broadcast carries the order shown
	 * here.
	 */
	private static final String[] ORDER_ACTIONS = { "pe.alvavex.ommm.ACCEPTED", "pe.alvavex.ommm.ARRIVED_JOURNEY",
			"pe.alvavex.ommm.START_JOURNEY", "pe.alvavex.ommm.END_JOURNEY" };
	/**
	 * 15000 ms, so a new cab request starts every 15 seconds while tracking.
	 */
	private static final long CAB_REFRESH_MS = 15000;

	@InjectView(R.id.header) private HeaderWidget headerWidget;
	@InjectView(R.id.trip_status) private TextView statusText;
	@InjectView(R.id.trip_pickup) private TextView pickupText;
	@InjectView(R.id.trip_destination) private TextView destinationText;
	@InjectView(R.id.trip_time) private TextView timeText;
	@InjectView(R.id.trip_eta) private TextView etaText;
	@InjectView(R.id.trip_driver_block) private View driverBlock;
	@InjectView(R.id.trip_driver_image) private ImageView driverImage;
	@InjectView(R.id.trip_driver_name) private TextView driverName;
	@InjectView(R.id.trip_driver_phone) private TextView driverPhone;
	@InjectView(R.id.trip_car) private TextView carText;
	@InjectView(R.id.trip_car_image) private ImageView carImage;
	@InjectView(R.id.trip_cancel) private Button cancelButton;
	@InjectView(R.id.trip_rating_block) private View ratingBlock;
	@InjectView(R.id.trip_rating_driver) private RatingBar driverRating;
	@InjectView(R.id.trip_rating_car) private RatingBar carRating;
	@InjectView(R.id.trip_rating_comment) private EditText ratingComment;
	@InjectView(R.id.trip_rate) private Button rateButton;
	@InjectView(R.id.trip_receipt) private Button receiptButton;

	@Inject private OrderManager orderManager;
	@Inject private RatingManager ratingManager;
	@Inject private ApiConnector apiConnector;
	@Inject private MapNavigationController mapNavigationController;
	@Inject private StandardActionsErrorHandler errorHandler;

	private final Handler handler = new Handler();
	private final OrderReceiver orderReceiver = new OrderReceiver();
	private final GenerateStringDistanceFromMeters distanceStrings = new GenerateStringDistanceFromMeters();
	private ImageLoader imageLoader;
	private Order order;
	private String orderId;
	/**
	 * Set by readIntent and read by onBackPressed.
	 */
	private boolean fromPush;
	/**
	 * True only between onResume and onPause; polling is started only while it holds.
	 */
	private boolean resumed;
	/**
	 * True when the last route drawn starts at the cab; onNewEtaDistance shows the ETA only then.
	 */
	private boolean routeFromCab;
	/**
	 * Makes the map centre on the cab only for the first accepted position after each showOrder,
	 * so later updates do not move the map.
	 */
	private boolean centredOnCab;
	/**
	 * Number of cab requests issued so far; each CabLocationTask carries its own number.
	 */
	private long cabRequests;
	/**
	 * Highest request number whose position has been applied, or the value of cabRequests when the
	 * order was last shown.
	 */
	private long lastCabPosition;

	public static void start(Context context, String orderId) {
		Intent intent = new Intent(context, TripActivity.class);
		intent.putExtra(EXTRA_ORDER_ID, orderId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		headerWidget.initialize(this, "single_mode", true,
				new ArrayList<String>(Arrays.asList(getString(R.string.map_popup_order_details))), null, null);
		headerWidget.setOnHeaderBackListener(new HeaderWidget.HeaderBackListener() {
			@Override
			public void onBack() {
				onBackPressed();
			}
		});
		imageLoader = new ImageLoader(this, 100);

		// The controller gets its map and this activity as its ETA listener before showOrder draws
		// any route.
		mapNavigationController.setMapFragment((ExtendedMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		mapNavigationController.setNewEtaListener(this);
		// The route starts at the cab, not at this phone.
		mapNavigationController.setDisplayRouteFromCurrentLocation(false);
		mapNavigationController.setFollowCurrentLocation(false);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancel();
			}
		});
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rate();
			}
		});
		receiptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrdersResumeActivity.start(TripActivity.this, order);
			}
		});
		// Called last because showOrder uses the views, the image loader and the controller set up
		// above.
		readIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the intent that readIntent handles.
		setIntent(intent);
		readIntent(intent);
	}

	private void readIntent(Intent intent) {
		// Only the presence of either extra counts, not its value.
		fromPush = intent.hasExtra("from_push") || intent.hasExtra("from_push_accepted");
		Order sent = intent.getParcelableExtra(EXTRA_ORDER);
		// An order in the intent is shown at once; otherwise it is loaded by id, and with neither
		// extra the screen stays unfilled.
		if (sent != null) {
			showOrder(sent);
		} else {
			orderId = intent.getStringExtra(EXTRA_ORDER_ID);
			if (orderId != null) {
				new LoadOrderTask(orderId).execute();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		IntentFilter filter = new IntentFilter();
		for (String action : ORDER_ACTIONS) {
			filter.addAction(action);
		}
		// Paired with unregisterReceiver in onPause, so pushes reach this screen only while it is
		// in the foreground.
		registerReceiver(orderReceiver, filter);
		// Restarts the polling that onPause stopped, provided an order is being tracked.
		refreshCabWhileTracking();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		unregisterReceiver(orderReceiver);
		// Stops future polling ticks; a request already running can still return.
		handler.removeCallbacks(cabRefresh);
	}

	@Override
	public void onBackPressed() {
		// Opened from a push in a task of its own: go back to the booking screen, not out of the app.
		if (fromPush && isTaskRoot()) {
			startActivity(new Intent(this, DestinationActivity.class));
		}
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	private void showOrder(Order newOrder) {
		order = newOrder;
		orderId = order.getOrderId();
		String status = order.getStatus();
		// If the status description lookup throws NullPointerException, the raw status code is
		// shown instead.
		try {
			statusText.setText(order.getStatusDescription(status));
		} catch (NullPointerException e) {
			statusText.setText(status);
		}
		pickupText.setText(getString(R.string.map_seatchbox_top) + ": " + order.getStartLocation().getDescription());
		destinationText.setText(getString(R.string.widget_destination) + ": "
				+ (order.getEndLocation() != null ? order.getEndLocation().getDescription() : getString(R.string.no_destination)));
		timeText.setText(getString(R.string.trip_time) + ": " + pickupTime());

		Driver driver = order.getDriver();
		driverBlock.setVisibility(driver != null ? View.VISIBLE : View.GONE);
		if (driver != null) {
			driverName.setText(driver.getName());
			driverPhone.setText(driver.getPhone());
			carText.setText(join(driver.getCar(), driver.getCarColor(), driver.getCarPlate()));
			imageLoader.displayImage(driver.getDriverImageLink(), driverImage, R.drawable.customer);
			imageLoader.displayImage(driver.getCarImageLink(), carImage, R.drawable.car_regular);
		}

		// Only pending or accepted orders can be cancelled; only finished ones show the receipt
		// and rating.
		cancelButton.setVisibility(is(Order.STATUS_PENDING) || is(Order.STATUS_ACCEPTED) ? View.VISIBLE : View.GONE);
		boolean finished = is(Order.STATUS_FINISHED);
		receiptButton.setVisibility(finished ? View.VISIBLE : View.GONE);
		ratingBlock.setVisibility(finished ? View.VISIBLE : View.GONE);
		// The order counts as rated when either score is above zero, e.g. driver 4 and car 0;
		// rated bars become read-only, the comment is locked and the rate button is hidden.
		boolean rated = order.getRatioDriver() > 0 || order.getRatioCar() > 0;
		driverRating.setRating(order.getRatioDriver());
		carRating.setRating(order.getRatioCar());
		driverRating.setIsIndicator(rated);
		carRating.setIsIndicator(rated);
		ratingComment.setText(rated ? order.getRatingComment() : "");
		ratingComment.setEnabled(!rated);
		rateButton.setVisibility(rated ? View.GONE : View.VISIBLE);

		// Cab positions asked for before this order arrived are dropped.
		lastCabPosition = cabRequests;
		// Reset so the first accepted cab position for this order centres the map.
		centredOnCab = false;
		etaText.setVisibility(View.GONE);
		// Until a cab position arrives, the booked route is drawn and no ETA is shown.
		showRoute(null);
		mapNavigationController.setMapCentre(order.getStartLocation().getLatLng());
		// Polls the cab or stops polling, depending on the new status.
		refreshCabWhileTracking();
	}

	private boolean is(String status) {
		// Case-insensitive comparison with the shown order's status; order must already be set.
		return status.equalsIgnoreCase(order.getStatus());
	}

	private boolean isTrackingCab() {
		// Tracking needs a driver with a cab id and a status of accepted, arrived or started, so
		// pending, finished and cancelled orders are not polled.
		return order != null && order.getDriver() != null && order.getDriver().getCabId() != null
				&& (is(Order.STATUS_ACCEPTED) || is(Order.STATUS_ARRIVED) || is(Order.STATUS_STARTED));
	}

	private void refreshCabWhileTracking() {
		// Removing the callback first leaves at most one pending tick, so repeated calls from
		// onResume and showOrder never speed up the polling.
		handler.removeCallbacks(cabRefresh);
		if (resumed && isTrackingCab()) {
			handler.post(cabRefresh);
		}
	}

	private final Runnable cabRefresh = new Runnable() {
		@Override
		public void run() {
			// Each tick gives its request the next number and schedules itself again; the loop
			// ends only through removeCallbacks.
			new CabLocationTask(order.getCabId(), ++cabRequests).execute();
			handler.postDelayed(this, CAB_REFRESH_MS);
		}
	};

	/**
	 * Without a cab position: the booked route. With one: the cab to the pickup, or to the
	 * destination once the trip has started.
	 */
	private void showRoute(LatLng cab) {
		GeoPointAndDrawable pickup = point(R.drawable.customer, order.getStartLocation().getLatLng());
		GeoPointAndDrawable destination = order.getEndLocation() == null ? null
				: point(R.drawable.flag, order.getEndLocation().getLatLng());
		// Read by onNewEtaDistance to tell a cab route from the booked route.
		routeFromCab = cab != null;
		if (cab == null) {
			if (destination == null) {
				mapNavigationController.resetPoints(pickup);
			} else {
				mapNavigationController.resetPoints(pickup, destination);
			}
		} else if (!is(Order.STATUS_STARTED)) {
			// Before the trip starts, the route runs from the cab to the pickup.
			mapNavigationController.resetPoints(point(R.drawable.map_cab_type_1, cab), pickup);
		} else if (destination != null) {
			// Once started, it runs from the cab to the destination, or shows the cab alone when
			// there is no destination.
			mapNavigationController.resetPoints(point(R.drawable.map_cab_type_1, cab), destination);
		} else {
			mapNavigationController.resetPoints(point(R.drawable.map_cab_type_1, cab));
		}
	}

	private GeoPointAndDrawable point(int drawableId, LatLng latLng) {
		return new GeoPointAndDrawable(getResources().getDrawable(drawableId), drawableId, latLng);
	}

	@Override
	public void onNewCurrentLocation(LatLng geoPoint, long position) {
		// Drops a reply whose number is not newer than the last one applied, such as request 7
		// coming back after request 8 was shown, and any reply that arrives after the order
		// stopped being tracked.
		if (position <= lastCabPosition || !isTrackingCab()) {
			return;
		}
		lastCabPosition = position;
		if (!centredOnCab) {
			mapNavigationController.setMapCentre(geoPoint);
			centredOnCab = true;
		}
		showRoute(geoPoint);
	}

	@Override
	public void onNewEtaDistance(long eta, int distance) {
		// The ETA is hidden for the booked route, for untracked orders and when the distance is
		// zero or less.
		if (!routeFromCab || !isTrackingCab() || distance <= 0) {
			etaText.setVisibility(View.GONE);
			return;
		}
		int header = is(Order.STATUS_STARTED) ? R.string.single_cab_distance_header_from_destination
				: R.string.single_cab_distance_header;
		etaText.setText(getString(header) + ": " + distanceStrings.generateFromMeters(distance) + " · "
				+ getString(R.string.trip_eta_minutes, Math.max(1, (eta + 59) / 60)));
		etaText.setVisibility(View.VISIBLE);
	}

	private String pickupTime() {
		// Pickup times come in seconds; the creation date stands in when there is none.
		Long seconds = order.getRequestedPickupTime();
		// The pickup time in seconds becomes milliseconds, e.g. 1000 becomes 1000000.
		Date date = seconds != null ? new Date(seconds * 1000L) : order.getDate();
		// With neither time nor date, an empty string is shown.
		return date == null ? "" : new SimpleDateFormat("dd/MMM/yyyy hh:mm aa").format(date);
	}

	private static String join(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			// Skips null and empty parts and adds the separator only between kept parts: ("Sedan",
			// null, "ABC") gives "Sedan · ABC".
			if (part != null && part.length() > 0) {
				text.append(text.length() > 0 ? " · " : "").append(part);
			}
		}
		return text.toString();
	}

	private void confirmCancel() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.trip_cancel_confirm)
				.setPositiveButton(R.string.popup_dialog_btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelOrder();
					}
				})
				.setNegativeButton(R.string.trip_no, null)
				.show();
	}

	private void cancelOrder() {
		// Captures the order shown at click time; if another order is shown when the call
		// succeeds, only the captured object is marked cancelled and the screen is left as is.
		final Order cancelled = order;
		new DialogApiAsyncTask<Void>(this) {
			@Override
			public Void call() throws Exception {
				orderManager.cancelOrder(cancelled.getOrderId());
				return null;
			}

			@Override
			protected void onSuccess(Void result) throws Exception {
				// The status is changed locally, without reloading the order.
				cancelled.setStatus(Order.STATUS_CANCELED);
				if (cancelled == order) {
					showOrder(cancelled);
				}
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				errorHandler.handleException(e);
			}
		}.execute();
	}

	private void rate() {
		final float driver = driverRating.getRating();
		final float car = carRating.getRating();
		// Both bars must be above zero before anything is sent.
		if (driver == 0 || car == 0) {
			Toast.makeText(this, R.string.please_rate_us, Toast.LENGTH_SHORT).show();
			return;
		}
		final String comment = ratingComment.getText().toString().trim();
		new DialogApiAsyncTask<Void>(this) {
			@Override
			public Void call() throws Exception {
				// A comment that is empty after trimming is sent as null.
				ratingManager.save(order.getOrderId(), driver, car, comment.length() > 0 ? comment : null);
				return null;
			}

			@Override
			protected void onSuccess(Void result) throws Exception {
				order.setRatioDriver(driver);
				order.setRatioCar(car);
				order.setRatingComment(comment);
				// Redrawing with the new scores makes the bars read-only and hides the rate
				// button.
				showOrder(order);
				Toast.makeText(TripActivity.this, R.string.notif_list_item_rate_order_result, Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				errorHandler.handleException(e);
			}
		}.execute();
	}

	private class LoadOrderTask extends DialogApiAsyncTask<Order> {
		private final String id;

		LoadOrderTask(String id) {
			super(TripActivity.this);
			this.id = id;
		}

		@Override
		public Order call() throws Exception {
			return orderManager.getOrderById(id);
		}

		@Override
		protected void onSuccess(Order loaded) throws Exception {
			// A null result is ignored, as is one for an id that is no longer the shown order.
			if (loaded != null && id.equals(orderId)) {
				showOrder(loaded);
			}
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			Log.e(TAG, "Order " + id + " not loaded", e);
			// On failure the screen keeps its current contents and only a toast appears.
			Toast.makeText(TripActivity.this, R.string.loading_retry, Toast.LENGTH_LONG).show();
		}
	}

	private class CabLocationTask extends RoboAsyncTask<SingleCabLocation> {
		private final String cabId;
		private final long position;

		CabLocationTask(String cabId, long position) {
			super(TripActivity.this);
			this.cabId = cabId;
			this.position = position;
		}

		@Override
		public SingleCabLocation call() throws Exception {
			return apiConnector.getSingleCabLocation(cabId);
		}

		@Override
		protected void onSuccess(SingleCabLocation cab) throws Exception {
			// Passes the request's number along, so onNewCurrentLocation can drop stale replies.
			onNewCurrentLocation(cab.getLatLng(), position);
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			// Failures are only logged; the next tick tries again.
			Log.w(TAG, "Cab " + cabId + " position not loaded", e);
		}
	}

	private class OrderReceiver extends RoboBroadcastReceiver {
		@Override
		protected void handleReceive(Context context, Intent intent) {
			Order pushed = intent.getParcelableExtra(EXTRA_ORDER);
			// Broadcasts for other orders are ignored.
			if (pushed != null && pushed.getOrderId().equals(orderId)) {
				showOrder(pushed);
			}
		}
	}
}
