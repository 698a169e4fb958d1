/*
 * Keeps the latest cab positions and the user's location, draws the cabs matching a chosen type as
 * map markers, and reports the nearest cab to a listener. Each new cab batch replaces the stored
 * list, sends a closest-cab update, then rebuilds every marker. Each new user location only sends
 * a closest-cab update. setMapFragment must be called before the first batch arrives, because
 * refilter draws through it.
 */
package pe.alvavex.cabs;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import pe.alvavex.entity.SingleCabLocation;
import pe.alvavex.map.ExtendedMapFragment;
import pe.alvavex.navigation.CurrentLocationListener;

import roboguice.activity.event.OnCreateEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.event.Observes;

public class CabOverlaysProvider implements CabLocationsListener, CurrentLocationListener {

    @Inject
    private CarIconsForTypeProvider newCarIconsForTypeProvider;

    @Inject
    private SmallCarIconsForTypeProvider oldCarIconsForTypeProvider;

    /**
     * Markers currently on the map, kept so that the next refilter can remove them before it draws
     * the new set.
     */
    private List<Marker> cabMarkers = new ArrayList<Marker>();
    private List<SingleCabLocation> cabLocations = new ArrayList<SingleCabLocation>();
    private LatLng currentLocation;
    private ClosestCabInfoProvider closestCabInfoProvider = new ClosestCabInfoProvider();


    private ClosestCabInfoListener closestCabInfoListener;
    private ExtendedMapFragment mapFragment;
    private String type;
    private Context mContext;

    @Inject
    public CabOverlaysProvider(Context context){
        mContext = context;
    }
    /**
     * Event observers that only log the create and resume events they receive.
     */
    public void onCreate(@Observes OnCreateEvent event){
        Log.i("oncreate "," observers " + event);
    }

    public void onResume(@Observes OnResumeEvent event){
        Log.i("onresume "," observers " + event);
    }

    public void setMapFragment(ExtendedMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    public void setClosestCabInfoListener(ClosestCabInfoListener closestCabInfoListener) {
        this.closestCabInfoListener = closestCabInfoListener;
    }

    public void removeClosestCabInfoListener() {
        this.closestCabInfoListener = null;
    }

    @Override
    public void onNewCabsPositions(List<SingleCabLocation> cabLocations, String type) {
        // Copies into the provider's own list, so later changes to the caller's list do not alter
        // what is stored here.
        this.cabLocations.clear();
        this.cabLocations.addAll(cabLocations);
        this.type = type;
        // The nearest cab is searched among all downloaded cabs, before the type filter in
        // refilter is applied.
        notifyClosestCabListeners();
        refilter();
    }

    private void notifyClosestCabListeners() {
        // Nothing is sent until both a location and a listener exist; if the cab list is empty the
        // info sent has no cab.
        if (currentLocation != null && closestCabInfoListener !=null) {
            ClosestCabInfo closestCabInfo = closestCabInfoProvider.getClosestTaxiInfo(currentLocation, this.cabLocations);
            closestCabInfoListener.onNewClosestCabInfo(closestCabInfo);
        }
    }
    private void refilter() {
        if (cabLocations != null) {
            // Old markers are removed first, so each batch replaces the markers on the map rather
            // than adding to them.
            for (Marker cabMarker : cabMarkers) {
                cabMarker.remove();
            }
            cabMarkers.clear();
            for (SingleCabLocation cabLocation : cabLocations) {
                int drawable;
                // An image id of 0 picks the icon by type name and status, otherwise by image id.
                // The lookup runs before the filter test, so every cab, shown or hidden, needs a
                // key known to the icon tables.
                if(cabLocation.getImage_id()==0){
                    drawable = newCarIconsForTypeProvider.getIconDrawableResIdForTypeWithStatus(cabLocation.getType(), cabLocation.getAvailabilityStatus());
                }else{
                    drawable = newCarIconsForTypeProvider.getSmallIconDrawableIdForType(cabLocation.getImage_id());
                }
                // A cab is drawn when its type equals the filter ignoring case, or the filter is
                // "any" in any case; e.g. the filter "ECONOMY" draws a cab of type "economy".
                if (cabLocation.getType().equalsIgnoreCase(type) || "any".equalsIgnoreCase(type)) {
                    MarkerOptions markerOption = new MarkerOptions();
                    markerOption.position(cabLocation.getLatLng());
                    markerOption.icon(BitmapDescriptorFactory.fromResource(drawable));
                    Marker marker = mapFragment.getMap().addMarker(markerOption);
                    cabMarkers.add(marker);
                }
                Log.d("CabOverlaysProvider:","Refiller: Adding markers "+cabLocation.getType());
            }
        }

    }



    @Override
    public void onNewCurrentLocation(LatLng geoPoint) {
        this.currentLocation = geoPoint;
        Log.i("CabOverlaysProvider","onNewCurrentLocation");
        notifyClosestCabListeners();
    }


}
