/*
 * Keeps the route and markers on a map in step with a set of destination points and, optionally,
 * the device's position. Points given to resetPoints are routed either on their own or after the
 * latest known location, which arrives from the location provider once route-from-location is
 * switched on. Each route request runs asynchronously; its polylines replace the previous ones,
 * and the markers are redrawn from the current points. setMapFragment must be called before any
 * location update or route result arrives, since the map is reached through it.
 */
package pe.alvavex.navigation;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pe.alvavex.map.ExtendedMapFragment;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class MapNavigationController implements NewOverlaysListener, CurrentLocationListener {

	private Context mContext;

	private List<GeoPointAndDrawable> geoPoints = new ArrayList<GeoPointAndDrawable>();
	private List<Marker> markers = new ArrayList<Marker>();
	/**
	 * When true, every route starts at the device's position and waits for a location; when false,
	 * routes join only the given points.
	 */
	private boolean mDisplayRouteFromCurrentLocation = false;
	private List<Polyline> lastOverlays = new ArrayList<Polyline>();
	private LatLng lastLocation;
	private boolean followCurrentLocation = true;

	private ExtendedMapFragment mapFragment;

	private GetRouteOverlaysAsyncTask.Runner getOverlaysTaskRunner;
	private MyLocationProvider myLocationProvider;
	private MyLocationDrawableProvider myLocationDrawableProvider;
	private NewEtaAndDestinationListener etaListener;
	private int routeRequests;

	@Inject
	public void setGetOverlaysTaskRunner(GetRouteOverlaysAsyncTask.Runner getOverlaysTaskRunner) {
		this.getOverlaysTaskRunner = getOverlaysTaskRunner;
	}

	@Inject
	public MapNavigationController(Context context, MyLocationProvider myLocationProvider, MyLocationDrawableProvider myLocationDrawableProvider) {
		this.mContext = context;
		this.myLocationProvider = myLocationProvider;
		this.myLocationDrawableProvider = myLocationDrawableProvider;
	}

	public void setFollowCurrentLocation(boolean follow) {
		this.followCurrentLocation = follow;
	}

	public void resetPoints(GeoPointAndDrawable... newPoints) {
		geoPoints.clear();
		geoPoints.addAll(Arrays.asList(newPoints));
		// If route-from-location is on but no position is known yet, nothing is requested; the
		// route is drawn on the next location update.
		if(lastLocation != null && mDisplayRouteFromCurrentLocation){
			onNewCurrentLocation(lastLocation);
		} else 
		if (!mDisplayRouteFromCurrentLocation) {
			// Passes a copy, so later resets that clear and refill geoPoints cannot change the
			// list the running task reads.
			startRoute(new ArrayList<GeoPointAndDrawable>(geoPoints));
		}
	}

	public void setMapFragment(ExtendedMapFragment mapFragment) {
		this.mapFragment = mapFragment;
	}

	public void setMapCentre(LatLng centre) {
		CameraPosition cameraPosition = new CameraPosition.Builder().target(centre).zoom(16f)
				.build();
		mapFragment.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	public void setDisplayRouteFromCurrentLocation(boolean displayRouteFromCurrentLocation) {
		// Registers or unregisters only on a real change, so repeating the same value never adds
		// the listener twice.
		if (displayRouteFromCurrentLocation && !mDisplayRouteFromCurrentLocation) {
			myLocationProvider.addLocationListener(this);
		} else {
			if (!displayRouteFromCurrentLocation && mDisplayRouteFromCurrentLocation) {
				Log.i("Map Navigation Controller", "Removing Listener");
				myLocationProvider.removeLocationListener(this);
			}
		}
		mDisplayRouteFromCurrentLocation = displayRouteFromCurrentLocation;
	}

	public void setNewEtaListener(NewEtaAndDestinationListener newEtaListener) {
		etaListener = newEtaListener;

	}

	@Override
	public void onNewOverlays(List<PolylineOptions> lineOptions) {
		// Old lines are removed before the new set is drawn, so only the newest route stays
		// visible.
		for (Polyline line : lastOverlays) {
			line.remove();
		}
		lastOverlays.clear();
		for (PolylineOptions line : lineOptions) {
			Polyline polyline = mapFragment.getMap().addPolyline(line);
			lastOverlays.add(polyline);
		}
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
		// Markers come from the destination points, not from the routed list, so the
		// current-location point gets no marker.
		for (GeoPointAndDrawable geoPoint : geoPoints) {
			MarkerOptions markerOptions = new MarkerOptions().position(geoPoint.getLatLng()).icon(BitmapDescriptorFactory.fromResource(geoPoint.getDrawableID()));
			Marker marker = mapFragment.getMap().addMarker(markerOptions);
			markers.add(marker);
		}
	}

	@Override
	public void onNewCurrentLocation(LatLng location) {
		lastLocation = location;
		// The camera moves only while following is on; the route is refreshed on every update
		// either way.
		if (followCurrentLocation) {
			CameraPosition cameraPosition = new CameraPosition.Builder().target(location).bearing(90) // Sets the orientation of the camera to east
					.tilt(30) // Sets the tilt of the camera to 30 degrees
					.zoom(12) // Sets the zoom
					.build();
			mapFragment.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}

		List<GeoPointAndDrawable> geoPointsToDisplay = new ArrayList<GeoPointAndDrawable>();
		// The current position goes first, so the first leg runs from the device to the first
		// destination.
		geoPointsToDisplay.add(new GeoPointAndDrawable(myLocationDrawableProvider.getMyLocationDrawable(), myLocationDrawableProvider.getMyLocationDrawableID(), location));
		geoPointsToDisplay.addAll(geoPoints);
		startRoute(geoPointsToDisplay);
	}

	/** Only the answer for the route asked for last is drawn and passed on; older ones are dropped. */
	private void startRoute(List<GeoPointAndDrawable> points) {
		// Each callback captures its own request number and ignores results once routeRequests has
		// moved on. For example, with requests 1 and 2 in flight, if request 1 finishes after
		// request 2, its lines and estimate are dropped.
		final int request = ++routeRequests;
		getOverlaysTaskRunner.startTask(points, new NewOverlaysListener() {
			@Override
			public void onNewOverlays(List<PolylineOptions> lineOptions) {
				if (request == routeRequests) {
					MapNavigationController.this.onNewOverlays(lineOptions);
				}
			}
		}, new NewEtaAndDestinationListener() {
			@Override
			public void onNewEtaDistance(long eta, int distance) {
				if (request == routeRequests) {
					// setNewEtaListener must have been called before the result of the current
					// request arrives.
					etaListener.onNewEtaDistance(eta, distance);
				}
			}
		});
	}
}
