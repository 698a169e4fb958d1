/*
 * Abstract base for map screens where the user picks a pickup address and then a destination.
 * Subclasses supply the map fragment, both address widgets and the step-forward view, and decide
 * what the duration and time widgets show in each mode. onPostCreate wires the widgets to the map
 * fragment and restores any saved places and the active mode. setWidgetsActive is the single point
 * that changes mode. The class also shows nearby cabs: it fetches them once in onCreate, and a
 * background thread started in each onResume fetches them again every 10 seconds until the
 * ondestroy flag is set by onPause, onBackPressed or onDestroy.
 */
package pe.alvavex.ommm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import pe.alvavex.cabs.CabOverlaysProvider;
import pe.alvavex.cabs.GetCabLocationsTask;
import pe.alvavex.entity.LoadProperties;
import pe.alvavex.entity.Payment;
import pe.alvavex.entity.Place;
import pe.alvavex.navigation.MyLocationProvider;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.fragments.MapFragmentWithCenteredMarker;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.widget.AddressWidget;
import pe.alvavex.widget.ToastFactory;

public abstract class PickingLocationActivity extends BaseCustomerMapActivity {

    /**
     * The two flags encode three modes: picking the pickup, picking the destination, or neither
     * (both addresses chosen). The pickup mode takes precedence if both flags are true.
     */
    protected boolean isPickUpWidgetActive = true;
    protected boolean isDestinationActive = false;
    /**
     * The request code that onActivityResult matches for a manually entered address.
     */
    public static final int MANUAL_ADDRESS_RC = 0;
    /**
     * These Bundle keys are shared by onSaveInstanceState and onPostCreate.
     */
    private static final String PICKUP_PLACE = "pickup_place";
    private static final String DESTINATION_PLACE = "destination_place";
    private static final String PICKUP_ACTIVE_WIDGET = "pickup_active_widget";
    private static final String DESTINATION_ACTIVE_WIDGET = "destination_active_widget";
    @Inject
    private ToastFactory toastFactory;
    @Inject
    protected MyLocationProvider myLocationProvider;
    @Inject
    private LoginPreferences loginPrefs;
    @Inject
    private PreferencesStorage preferencesStorage;
    @Inject
    private CabOverlaysProvider cabOverlaysProvider;
    @Inject
    private MyPreferences myPreferences;
    private MapFragmentWithCenteredMarker mapFragmentWithCenteredMarker;
    private MixpanelAPI mixpanel;
    /**
     * The UI thread writes this flag and the polling thread reads it. The loop tests it only
     * before each sleep, so a refresh that is already sleeping still runs once after the flag is
     * set.
     */
    private boolean ondestroy = false;
    /**
     * The cab type filter sent with every fetch. Within this class it is only ever "any".
     */
    private String cabTypeFromMap = "any";
    private Thread threadCabsOverlay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics client exists only for a logged-in user, which is why onDestroy checks it
        // for null.
        if (loginPrefs.isLoggedIn()) {
            String myEmail = preferencesStorage.getEmailID();
            mixpanel = MixpanelAPI.getInstance(PickingLocationActivity.this, MixPanel.getToken());
            mixpanel.identify(myEmail);
        }
        final LoadProperties loadProperties = myPreferences.getLoadProperties();
        if (loadProperties != null) {


            final Payment payment = loadProperties.getPaymentByDefault();
            if (payment.isCorporate()) {


            }
        }



        // The first fetch runs immediately, so cabs appear without waiting for the first 10-second
        // tick.
        new GetCabLocationsTask(PickingLocationActivity.this, cabOverlaysProvider, cabTypeFromMap)
                .execute();



        // The thread is created but not started. onResume, which always follows onCreate, finds it
        // not alive, replaces it and starts the replacement.
        threadCabsOverlay=new Thread(null, mTask, "");

    }

    // Refreshes the cab locations every 10 seconds until the activity is paused
    Runnable mTask = new Runnable() {
        public void run() {

            try{
                while (!ondestroy) {

                    // Sleeping comes before fetching, so the thread's first refresh arrives 10
                    // seconds after resume.
                    Thread.sleep(1000 * 10);

                    Log.i(PickingLocationActivity.class.getName(), " " + cabTypeFromMap);
                    new GetCabLocationsTask(PickingLocationActivity.this, cabOverlaysProvider, cabTypeFromMap)
                            .execute();
                }
            }catch(InterruptedException e){
                // An interrupt during the sleep ends the loop here, which is how onResume stops an
                // older thread.
                e.printStackTrace();
            }




        }
    };

    protected void refreshCabOverlays() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        ondestroy = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ondestroy = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the whole of onCreate has finished, subclass code included, so
        // the fragment is fetched from the abstract getter only at this point.
        mapFragmentWithCenteredMarker = getMapFragmentWithCenteredMarker();
        // The listener is set on the widget and also on its child views, so a tap on any of them
        // switches to pickup mode even if a child consumes the click.
        getPickUpWidget().setOnClickListener(pickUpWidgetClickListener);
        getPickUpWidget().findViewById(R.id.address).setOnClickListener(pickUpWidgetClickListener);
        getPickUpWidget().findViewById(R.id.icon).setOnClickListener(pickUpWidgetClickListener);
        getPickUpWidget().findViewById(R.id.hintText).setOnClickListener(pickUpWidgetClickListener);
        getStepForwardView();

        getPickUpWidget().setCurrentLocationClickListener(mapFragmentWithCenteredMarker);
        mapFragmentWithCenteredMarker.addPickupWidget(getPickUpWidget());
        mapFragmentWithCenteredMarker.addDestinationWidget(getDestinationWidget());

        // The map starts at the last known device location until a place is restored or picked.
        mapFragmentWithCenteredMarker.setDefaultLocation(myLocationProvider.getLastLocation());
        // On recreation the pickup place moves the map only if pickup mode was active, but a
        // destination place always moves it. When both are saved, the map therefore ends up on the
        // destination.
        if (savedInstanceState != null) {
            isPickUpWidgetActive = savedInstanceState.getBoolean(PICKUP_ACTIVE_WIDGET);
            isDestinationActive = savedInstanceState.getBoolean(DESTINATION_ACTIVE_WIDGET);
            if (savedInstanceState.getParcelable(PICKUP_PLACE) != null) {
                Place place = savedInstanceState.getParcelable(PICKUP_PLACE);
                applyPickUpPlace(place, isPickUpWidgetActive);
            }
            if (savedInstanceState.getParcelable(DESTINATION_PLACE) != null) {
                Place place = savedInstanceState.getParcelable(DESTINATION_PLACE);
                applyDestinationPlace(place, true);
            }
        }

        // Applies either the restored flags or the initial values (pickup true, destination false)
        // to the step-forward label and the map fragment.
        setWidgetsActive(isPickUpWidgetActive, isDestinationActive);

        cabOverlaysProvider.setMapFragment(getMapFragmentWithCenteredMarker().getMapFragment());

        myLocationProvider.addLocationListener(getMapFragmentWithCenteredMarker());
        myLocationProvider.addLocationListener(cabOverlaysProvider);
        getMapFragmentWithCenteredMarker().getMap().setMyLocationEnabled(true);

    }

    /**
     * Stores the mode, lets the subclass show or hide its duration and time widgets, sets the
     * step-forward label for the mode, and then forwards the mode to the map fragment. For
     * example, (false, true) sets the calculate-fare label.
     */
    protected void setWidgetsActive(boolean isPickUpWidgetActive, boolean isDestinationActive) {
        this.isPickUpWidgetActive = isPickUpWidgetActive;
        this.isDestinationActive = isDestinationActive;

        showDurationWidget(isPickUpWidgetActive);
        showTimeWidget(isPickUpWidgetActive, isDestinationActive);

        if (isPickUpWidgetActive) {

            ((TextView) getStepForwardView().findViewById(R.id.tv_select)).setText(R.string.option_here_me);

        } else if (isDestinationActive) {

            ((TextView) getStepForwardView().findViewById(R.id.tv_select)).setText(R.string.option_calculate_fare);

        } else if (!isPickUpWidgetActive && !isDestinationActive) {

            ((TextView) getStepForwardView().findViewById(R.id.tv_select)).setText(R.string.option_get_now);
        }

        mapFragmentWithCenteredMarker.setWidgetsActive(isPickUpWidgetActive, isDestinationActive);
    }

    protected abstract void showTimeWidget(boolean isPickUpWidgetActive, boolean isDestinationActive);

    protected abstract void showDurationWidget(boolean isPickUpWidgetActive);

    protected abstract MapFragmentWithCenteredMarker getMapFragmentWithCenteredMarker();

    protected abstract AddressWidget getPickUpWidget();

    protected abstract AddressWidget getDestinationWidget();

    protected abstract View getStepForwardView();

    protected abstract void closeFareDetails();

    /**
     * A tap on the pickup widget switches to pickup mode with the destination inactive.
     */
    View.OnClickListener pickUpWidgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setWidgetsActive(true, false);
        }
    };

    /**
     * The mirror of pickUpWidgetClickListener for destination mode. Nothing in this class attaches
     * it.
     */
    View.OnClickListener destinationWidgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setWidgetsActive(false, true);
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // The flag must be cleared before the new thread starts, or the loop would exit at its
        // first check.
        ondestroy = false;

            try{
                // An older thread still alive is interrupted, so its loop ends at its sleep
                // instead of polling alongside the new one.
                if(threadCabsOverlay.isAlive()){
                    threadCabsOverlay.interrupt();
                }

                threadCabsOverlay=new Thread(null, mTask, "");
                threadCabsOverlay.start();
            }catch (Exception e){
                e.printStackTrace();
            }

    }



    /**
     * Moving forward needs at least a pickup place. Without one, the user only gets a toast.
     */
    private void forwardViewClicked() {
        if (getPickUpWidget().getPlace() == null) {
            toastFactory.generate(R.string.waiting_for_an_address_toast, Toast.LENGTH_SHORT).show();
        } else {
            startNextActivity();

        }
    }

    protected abstract void startNextActivity();


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either place may be null. onPostCreate checks each one before applying it.
        outState.putParcelable(PICKUP_PLACE, getPickUpWidget().getPlace());
        outState.putParcelable(DESTINATION_PLACE, getDestinationWidget().getPlace());
        outState.putBoolean(PICKUP_ACTIVE_WIDGET, isPickUpWidgetActive);
        outState.putBoolean(DESTINATION_ACTIVE_WIDGET, isDestinationActive);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A manually entered address goes to whichever widget is active. Any other request code or
        // result is passed to the superclass.
        if (requestCode == MANUAL_ADDRESS_RC && resultCode == RESULT_OK && data != null) {
            Place place = data.getParcelableExtra("extra_place");
            Log.i("Default: onActivityResult: ", place + " : " + isPickUpWidgetActive);
            if (isPickUpWidgetActive) {
                applyPickUpPlace(place, true);

            } else {
                applyDestinationPlace(place, true);

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The fragment is flagged as moved by the user before the widget takes the place. With
     * navigate true, the place must be non-null because its LatLng is read.
     */
    private void applyPickUpPlace(Place place, boolean navigate) {
        mapFragmentWithCenteredMarker.setUserMovedMapBool(true);
        getPickUpWidget().onNewPlace(place);
        if (navigate) {
            getMapFragmentWithCenteredMarker().navigateTo(place.getLatLng());
        }
    }

    private void applyDestinationPlace(Place place, boolean navigate) {
        mapFragmentWithCenteredMarker.setUserMovedMapBool(true);
        getDestinationWidget().onNewPlace(place);
        if (navigate) {
            getMapFragmentWithCenteredMarker().navigateTo(place.getLatLng());
        }
    }

    protected CabOverlaysProvider getCabOverlaysProvider() {
        return cabOverlaysProvider;
    }

    /**
     * Setting the flag here also covers a thread whose loop is still running, and flush sends any
     * analytics events still queued.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ondestroy = true;
        if (mixpanel != null) {
            mixpanel.flush();
        }
    }

}
