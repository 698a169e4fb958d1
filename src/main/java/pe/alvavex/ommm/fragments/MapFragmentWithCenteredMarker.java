/*
 * Keeps pickup and destination address widgets in step with the map camera, so a point is picked
 * by panning the map under an overlay image. The active widget is shown by its overlay ImageView
 * with its Marker hidden, while an inactive widget that has a place gets a static marker there.
 * Camera changes reach onMapMoved through the camera listener and push the camera target into the
 * active widget. The exception is the 500 ms after moveMap, which suppresses them so the code's
 * own moves are not echoed back. Callers must add both widgets, initialise both markers and set
 * the OnCameraChangeListener before switching widgets or moving the map.
 */
package pe.alvavex.ommm.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pe.alvavex.map.ExtendedMapFragment;
import pe.alvavex.map.TouchableWrapper;
import pe.alvavex.map.UpdateMapAfterTouchEvent;
import pe.alvavex.navigation.CurrentLocationListener;
import pe.alvavex.ommm.widgets.MapContainer;
import pe.alvavex.widget.AddressWidget;

public class MapFragmentWithCenteredMarker extends ExtendedMapFragment implements AddressWidget.OnCurrentLocationClickedListener, CurrentLocationListener, MapContainer, UpdateMapAfterTouchEvent {

	private static final String PICK_UP = "pick_up";
	public View mOriginalContentView;
	public TouchableWrapper mTouchView;
	/**
	 * Marks which widget the camera currently edits. If both flags are true, onMapMoved feeds
	 * pickup.
	 */
	private boolean isPickupWidgetActive = true;
	private boolean isDestinationActive = false;
	private AddressWidget pickUpWidgetListner;
	private AddressWidget destinationWidgetListner;
	private Marker pickupMarker;
	private Marker destinationMarker;
	private ImageView pickupImage;
	private ImageView destinationImage;
	private GoogleMap map;
	private ExtendedMapFragment mapFragment;
	/**
	 * The last point pushed into a widget. geoPointChanged compares against it so the same target
	 * is not sent twice in a row.
	 */
	private LatLng currentGeoPoint;
	/**
	 * The latest location fix, or the default location. onCurrentLocationClicked recentres on it.
	 */
	private LatLng currentUserLocation;
	/**
	 * Set only by setDefaultLocation. onMapMoved substitutes it for a target whose latitude or
	 * longitude is zero.
	 */
	private LatLng defaultLocation;
	/**
	 * True between onPause and onResume, or as set through setPaused. While it is true, widgets
	 * are not updated and location fixes do not move the map.
	 */
	private boolean paused = false;
	private OnCameraChangeListener onCameraChangeListener;
	/**
	 * Cleared by moveMap and set again 500 ms later on a worker thread. While it is false, camera
	 * changes are ignored.
	 */
	private boolean cameraChangeRequired = true;
	/**
	 * Set by touches and by navigateTo, and never cleared here. Once set, location fixes stop
	 * recentring the map as long as pickup has a place.
	 */
	private boolean userAlreadyMovedMap = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		mOriginalContentView =  super.onCreateView(inflater, parent, savedInstanceState);
		// The wrapper is given this fragment, which implements the touch callbacks onActionDown
		// and onActionUp.
		mTouchView = new TouchableWrapper(getActivity().getBaseContext(), this);
		mTouchView.addView(mOriginalContentView);
		return mTouchView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Converts 150 dp to pixels. The result is only logged.
		float paddingInDPX        = convertDpToPixel(150, getActivity());
		Log.i("Mapa cambiando "," cambiando padding de mapa "+paddingInDPX);

	}

	@Override
	public View getView() {
		// Returns the unwrapped map view, not the TouchableWrapper that onCreateView hands to the
		// framework.
		return mOriginalContentView;
	}

	private void init()
	{
		mapFragment = this;
		map = mapFragment.getMap();
	}

	public void initializePickUpMarkers(ImageView imageView, int pickupImgResource)
	{
		this.pickupImage = imageView;
		pickupImage.setVisibility(View.VISIBLE);


		MarkerOptions markerOption = new MarkerOptions();

		//These coordinate is just to initailze the position it will removed afterwards
		markerOption.position(new LatLng(-12.0553442, -77.0451853));
		markerOption.icon(BitmapDescriptorFactory.fromResource(pickupImgResource));
		pickupMarker = mapFragment.getMap().addMarker(markerOption);
		// Stays hidden until makeMarkersActive places it at the pickup widget's place.
		pickupMarker.setVisible(false);
		// Only this method registers the camera listener, so camera moves update no widget until
		// it has been called.
		mapFragment.getMap().setOnCameraChangeListener(onCameraChangeListner);
	}

	public void initializeDestinationMarkers(ImageView imageView, int destinationImgResource)
	{
		this.destinationImage = imageView;

		MarkerOptions markerOption = new MarkerOptions();

		//These coordinate is just to initailze the position it will removed afterwards
		markerOption.position(new LatLng(-12.0553442, -77.0451853));
		markerOption.icon(BitmapDescriptorFactory.fromResource(destinationImgResource));
		destinationMarker = mapFragment.getMap().addMarker(markerOption);
		destinationMarker.setVisible(false);
	}

	public void addPickupWidget(AddressWidget pickupWidget)
	{
		this.pickUpWidgetListner = pickupWidget;
	}

	public void addDestinationWidget(AddressWidget destinationWidget)
	{
		this.destinationWidgetListner = destinationWidget;
	}

	public void setWidgetsActive(boolean pickUpWidgetActive, boolean destinationActive)
	{
		setAddressWidget(pickUpWidgetActive,destinationActive);
	}


	public void setAddressWidget(boolean pickUpWidgetActive, boolean destinationActive)
	{
		Log.i("Default: PickingLocationActivity: setAddressWidget:",pickUpWidgetActive+"  "+destinationActive);
		if(pickUpWidgetActive)
		{
			this.isPickupWidgetActive = true;
			pickUpWidgetListner.setAddressBackgroundResource(true);
		}
		else
		{
			this.isPickupWidgetActive = false;
			pickUpWidgetListner.setAddressBackgroundResource(false);
		}

		if(destinationActive)
		{
			this.isDestinationActive = destinationActive;
			destinationWidgetListner.setAddressBackgroundResource(true);
		}
		else
		{
			this.isDestinationActive = false;
			destinationWidgetListner.setAddressBackgroundResource(false);
		}
		makeMarkersActive(pickUpWidgetActive,destinationActive);
	}

	private void makeMarkersActive(boolean pickUpWidgetActive, boolean destinationActive)
	{
		Log.i("makeMarkersActive:",pickUpWidgetActive+"  "+destinationActive);
		Log.i("makeMarkersActive:",pickUpWidgetListner.getPlace()+"  "+pickupMarker.isVisible());
		Log.i("makeMarkersActive:",destinationWidgetListner.getPlace()+"  "+destinationMarker.isVisible());
		if(!pickUpWidgetActive)
		{
			// An inactive pickup widget with a place gets its static marker. A marker that is
			// already visible is not moved, so a changed place shows only after the marker was
			// hidden by activating the widget again.
			if(pickUpWidgetListner.getPlace()!=null)
			{
				Log.i("makeMarkersActive:",""+currentGeoPoint);
				Log.i("makeMarkersActive:",pickUpWidgetListner.getPlace().getLatLng()+"  ");
				if(pickupMarker.isVisible()==false)
				{
					pickupMarker.setPosition(pickUpWidgetListner.getPlace().getLatLng());


					pickupMarker.setVisible(true);
				}
			}
		}

		else
		{
			// The active widget's point is the camera target under its overlay image, so its
			// marker is hidden.
			if(pickupMarker.isVisible())
			{
				pickupMarker.setVisible(false);
			}
		}

		if(!destinationActive)
		{
			// Unlike pickup, the destination marker is also hidden when its widget has no place or
			// is GONE.
			if(destinationWidgetListner.getPlace()!=null && destinationWidgetListner.getVisibility()!=View.GONE)
			{
				if(destinationMarker.isVisible()==false)
				{
					destinationMarker.setPosition(destinationWidgetListner.getPlace().getLatLng());
					destinationMarker.setVisible(true);
				}
			}

			else
			{
				destinationMarker.setVisible(false);
			}
		}

		else
		{
			if(destinationMarker.isVisible())
			{
				destinationMarker.setVisible(false);
			}
		}

		// Holds the active widget's place, if it has one. The camera is then centred on it.
		LatLng latLng = null;

		if(pickUpWidgetActive) { 
			pickupImage.setVisibility(View.VISIBLE);
			destinationImage.setVisibility(View.GONE);

			if(pickUpWidgetListner.getPlace()!=null)
				latLng = pickUpWidgetListner.getPlace().getLatLng();
		} else if(destinationActive) {
			pickupImage.setVisibility(View.GONE);
			destinationImage.setVisibility(View.VISIBLE);

			if(destinationWidgetListner.getPlace()!=null)
				latLng = destinationWidgetListner.getPlace().getLatLng();
		} else {
			destinationImage.setVisibility(View.GONE);
			pickupImage.setVisibility(View.GONE);
		}

		Log.i(MapFragmentWithCenteredMarker.class.getName(), "makeMarkersActive " + destinationActive +  "  " + paused + "  " + latLng + "   " + currentGeoPoint);

		if(latLng!=null){
			Log.i("AddressException", "makeMarkersActive: " + pickUpWidgetActive + ": " + destinationActive);
			CameraUpdate center =
					CameraUpdateFactory.newLatLng(latLng);
			moveMap(center);
		} else if(latLng ==  null && destinationActive && !paused){
			Log.i("AddressException", "makeMarkersActive: " + pickUpWidgetActive + ": " + destinationActive + "   " + mapFragment.getMap().getCameraPosition().target);
			destinationWidgetListner.onNewCurrentLocation(mapFragment.getMap().getCameraPosition().target);
		}
	}

	public ExtendedMapFragment getMapFragment()
	{
		return mapFragment;
	}

	public void setUserMovedMapBool(boolean bool)
	{
		userAlreadyMovedMap =true;
	}

	@Override
	public void onPause(){
		super.onPause(); 
		paused = true;
	}

	@Override
	public void onResume(){
		super.onResume();   
		paused = false;
	}

	private GoogleMap.OnCameraChangeListener onCameraChangeListner = new GoogleMap.OnCameraChangeListener(){

		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			Log.i(MapFragmentWithCenteredMarker.class.getName(), "onCameraChange " + cameraPosition);
			onChangeCamera(cameraPosition);
		}};

		private void onChangeCamera(CameraPosition cameraPosition) {
			LatLng latLng;
			// Skipped during a moveMap window, so only the other camera changes reach the widgets.
			if(cameraChangeRequired) {
				latLng = cameraPosition.target;
				onMapMoved(latLng, true);
			}
		}

		@Override
		public void onNewCurrentLocation(LatLng geoPoint) {

			if(pickUpWidgetListner.getPlace()==null)
				Log.d("AddressException","MapFragment: onNewCurrentLocation: userAlreadyMovedMap "+userAlreadyMovedMap+" :wiget location: "+pickUpWidgetListner.getPlace());
			else
				Log.d("AddressException","MapFragment: onNewCurrentLocation: userAlreadyMovedMap "+userAlreadyMovedMap+" :wiget location: "+pickUpWidgetListner.getPlace().getDescription());

			currentUserLocation = geoPoint;
			// Recentres on the fix only when a widget is active and the fragment is not paused,
			// and then only if the user has not moved the map or pickup still has no place.
			if(!paused && (isDestinationActive || isPickupWidgetActive)){

				if(userAlreadyMovedMap==false || pickUpWidgetListner.getPlace()==null){
					goToMapPoint(geoPoint, true, true);
				}

			}
		}

		public void goToMapPoint(LatLng geoPoint, boolean animate, boolean updateWidget){
			float zoom = mapFragment.getMap().getCameraPosition().zoom;
			CameraPosition.Builder builder = new CameraPosition.Builder().target(geoPoint);
			// animate only chooses the zoom: true gives 16, false keeps the current zoom. The move
			// itself is always the instant moveCamera inside moveMap.
			if(animate) {
				builder.zoom(16.0f);
			} else {
				builder.zoom(zoom);
			}

			CameraPosition currentLocation = builder.build();
			CameraUpdate camera = CameraUpdateFactory.newCameraPosition(currentLocation);
			moveMap(camera);
			// Called directly because moveMap suppresses the camera listener for this move.
			onMapMoved(geoPoint, updateWidget);
		}

		private void onMapMoved(LatLng geoPoint, boolean updateWidgets) {
			Log.i("onMapMoved ", isPickupWidgetActive + " " + updateWidgets +  "  " + paused);
			if((isPickupWidgetActive || isDestinationActive) && geoPointChanged(geoPoint)) {
				// For example, with a default set, a target of (0.0, -77.0) stores the default
				// instead. geoPointChanged still compares the raw target, so sending that target
				// again counts as a change.
				if(defaultLocation != null && (geoPoint.longitude == 0 || geoPoint.latitude == 0)) {
					this.currentGeoPoint = defaultLocation;
				}else {
					this.currentGeoPoint = geoPoint;
				}
				// Pickup takes priority when both flags are true. The listener is told which
				// widget received the point.
				if(isPickupWidgetActive && updateWidgets && !paused) {
					pickUpWidgetListner.onNewCurrentLocation(this.currentGeoPoint);
					onCameraChangeListener.onCameraChange(true);
				}
				else if(isDestinationActive && updateWidgets && !paused) {
					destinationWidgetListner.onNewCurrentLocation(this.currentGeoPoint);
					onCameraChangeListener.onCameraChange(false);
				}
			}
		}

		private boolean geoPointChanged(LatLng geoPoint) {
			boolean changed = !geoPoint.equals(currentGeoPoint);
			Log.i(MapFragmentWithCenteredMarker.class.getName(), changed + " " + geoPoint + " - " + currentGeoPoint);
			return changed;
		}

		public void setDefaultLocation(LatLng geoPoint) {
			int zoomRate = 16;
			// A null location falls back to fixed coordinates at zoom 10. A known location gets
			// zoom 16.
			if(geoPoint == null) {
				this.defaultLocation = new LatLng(-12.0553442, -77.0451853);
				geoPoint = this.defaultLocation;
				zoomRate = 10;
			}else {
				this.defaultLocation = geoPoint;
			}
			this.currentUserLocation = geoPoint;
			CameraPosition.Builder builder = new CameraPosition.Builder().target(geoPoint);
			builder.zoom(zoomRate);

			CameraPosition currentLocation = builder.build();
			CameraUpdate camera = CameraUpdateFactory.newCameraPosition(currentLocation);
			// Moves the camera without moveMap, so no suppression window is opened and the camera
			// listener can pass this point on to onMapMoved.
			mapFragment.getMap().moveCamera(camera);
		}

		@Override
		public void onCurrentLocationClicked() {
			Log.d("onCurrentLocationClicked ", currentUserLocation+"");
			// Goes to the latest fix or the default location at zoom 16 and updates the active
			// widget.
			if(currentUserLocation != null){
				goToMapPoint(currentUserLocation, true, true);
			}
			else {
				Activity activity = getActivity(); 
				if(activity.hasWindowFocus()){
				}
			}
		}

		@Override
		public void navigateTo(LatLng location) {
			navigateTo(location, false);
		}

		public void navigateTo(LatLng location, boolean autocomplete) {
			// Marks the map as moved by the user, so later location fixes do not pull it back
			// while pickup has a place.
			userAlreadyMovedMap =true;
			CameraUpdate center =
					CameraUpdateFactory.newLatLng(location);
			moveMap(center);
		}
		
		private void moveMap(CameraUpdate camera) {
			// Each call clears the flag before moving and schedules its own reset on a new
			// single-thread executor. For example, a move at t=0 ignores camera changes until the
			// reset at about t=500 ms.
			cameraChangeRequired = false;
			mapFragment.getMap().moveCamera(camera);
			ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
			Runnable task = new Runnable() {

				@Override
				public void run() {
					cameraChangeRequired = true;
				}
			};
			worker.schedule(task, 500, TimeUnit.MILLISECONDS);
			// the scheduled task still runs; the thread ends afterwards
			worker.shutdown();
		}

		//this is called when we touch the map 

		@Override
		public void onActionUp() {
			// Any touch on the wrapped map counts as the user moving it.
			userAlreadyMovedMap =true;
		}


		@Override
		public void onActionDown() {
			userAlreadyMovedMap =true;
		}

		public void setPaused(boolean paused) {
			this.paused = paused;
		}

		public void setOnCameraChangeListener(
				OnCameraChangeListener onCameraChangeListener) {
			this.onCameraChangeListener = onCameraChangeListener;
		}

		public interface OnCameraChangeListener{
			/**
			 * pickupActive is true when onMapMoved updated the pickup widget and false when it
			 * updated the destination.
			 */
			public void onCameraChange(boolean pickupActive);
		}

		public static float convertDpToPixel(float dp, Context context){
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			// densityDpi / 160 scales against the 160 dpi baseline, so 150 dp at 320 dpi gives 300
			// px.
			float px = dp * (metrics.densityDpi / 160f);
			return px;
		}
}
