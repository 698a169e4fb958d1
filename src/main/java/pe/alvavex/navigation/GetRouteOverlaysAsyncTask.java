/*
 * Builds map polylines for a route through an ordered list of points, off the main thread. call
 * requests a route for each consecutive pair of points, styles it by leg index and copies its
 * points into a polyline. onSuccess then hands the lines to one listener and the distance and time
 * estimate to another. The Runner starts a new task for each request.
 */
package pe.alvavex.navigation;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import pe.alvavex.entity.MapCoordinates;
import pe.alvavex.entity.Route;
import pe.alvavex.navigation.OverlaysForRouteGenerator.DirectionsOverlayProperties;

import roboguice.util.RoboAsyncTask;

public class GetRouteOverlaysAsyncTask extends RoboAsyncTask<List<PolylineOptions>> {

	@Inject
	private OverlaysForRouteGenerator overlaysForRouteGenerator;

	@Inject
	private GetOverlayPropertiesForPosition getOverlayPropertiesForPosition;

	private List<GeoPointAndDrawable> geoPoints;

	private NewOverlaysListener newOverlaysListener;
	private NewEtaAndDestinationListener newEtaListener;	
	/**
	 * Distance and time estimate are those of the last leg fetched, not totals over all legs; both
	 * stay 0 if fewer than two points are given.
	 */
	int distance;
	long eta;
	@Inject
	private RouteProvider routeProvider;

	public GetRouteOverlaysAsyncTask(Context context, List<GeoPointAndDrawable> geoPoints, NewOverlaysListener newOverlaysListener, NewEtaAndDestinationListener newEtaListener) {
		super(context);
		this.geoPoints = geoPoints;
		this.newOverlaysListener = newOverlaysListener;
		this.newEtaListener = newEtaListener;
	}

	@Override
	public List<PolylineOptions> call() throws IOException, JSONException {
		int currPos = 0;
		LatLng lastPoint = null;
		List<PolylineOptions> polylineOptions = new ArrayList<PolylineOptions>();
		for (GeoPointAndDrawable currPoint : geoPoints) {
			// The first point only seeds lastPoint. With n points there are n-1 legs, and currPos
			// numbers them from 0 to choose each leg's style.
			if (lastPoint != null) {
				Route partOfroute = routeProvider.getRouteBetweenPoints(lastPoint, currPoint.getLatLng());				
				distance = partOfroute.getDistance();		
				eta = partOfroute.getEstimatedArrivalTime();
				
				DirectionsOverlayProperties overlayProperties = getOverlayPropertiesForPosition.getPropertiesForPosition(currPos);
				PolylineOptions rectLine = new PolylineOptions().width(overlayProperties.getStrokeWidth()).color(overlayProperties.getColor());
				for(int i = 0; i < partOfroute.getPointsList().size(); i++) {
					// Each route point is cast to MapCoordinates, so the route's point list must
					// hold that type.
					rectLine.add(((MapCoordinates) partOfroute.getPointsList().get(i)).getLatLng());
				}
				polylineOptions.add(rectLine);
				currPos++;
			}
			lastPoint = currPoint.getLatLng();
		}		
		return polylineOptions;

	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		Log.e(GetRouteOverlaysAsyncTask.class.getName(), "Error", e);
	}

	@Override
	public void onSuccess(final List<PolylineOptions> newOverlays) {
		newOverlaysListener.onNewOverlays(newOverlays);
		newEtaListener.onNewEtaDistance(eta, distance);
	}

	public static class Runner {
		@Inject
		private Context context;

		public void startTask(List<GeoPointAndDrawable> geoPoints, NewOverlaysListener newOverlaysListener, NewEtaAndDestinationListener newEtaListener) {
			// No earlier task is cancelled; callers that want only the latest answer must filter
			// results themselves, as the controller does.
			new GetRouteOverlaysAsyncTask(context, geoPoints, newOverlaysListener, newEtaListener).execute();
		}
	}
}
