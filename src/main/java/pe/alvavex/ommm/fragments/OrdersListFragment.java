/*
 * Shows the user's order history in a list backed by an injected adapter and fed by a single
 * loader with id 0. onActivityCreated starts the loader. A header tap, refresh(), any of the six
 * broadcast actions received while resumed, and a successful RegistrationTask all restart it,
 * which runs onCreateLoader again and shows a new progress dialog. OrdersLoader fetches orders off
 * the main thread. It returns an empty list on most failures but null on an HTTP 401, and
 * onLoadFinished takes that null as an invalid session: it broadcasts a logout action and opens
 * the login screen. Tapping an order opens its trip screen unless the order is canceled or not
 * accepted.
 */
package pe.alvavex.ommm.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.Order;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.LoginActivity;
import pe.alvavex.ommm.activities.TripActivity;
import pe.alvavex.ommm.adapters.OrdersAdapter;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.api.RegistrationResponse;
import pe.alvavex.ommm.api.RegistrationResponseJsonParser;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.utils.AdapterFiller;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.content.RoboAsyncTaskLoader;
import roboguice.event.Observes;
import roboguice.fragment.RoboListFragment;
import roboguice.util.RoboAsyncTask;

public class OrdersListFragment extends RoboListFragment {

    @Inject
    private AdapterFiller<Order> orderAdapterFiller; // CUSTOMER ADAPTER INIT

    @Inject
    private OrdersAdapter ordersAdapter; // CUSTOMER ADAPTER INIT

    ProgressDialog progDialog;
    /**
     * One receiver per fragment instance. onResume registers it and onPause unregisters it, so the
     * two calls must stay paired: unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private Receiver receiver = new Receiver();
    /**
     * Empty-state view, looked up in onActivityCreated from the activity's view hierarchy rather
     * than the fragment's. onLoadFinished toggles it on every result.
     */
    LinearLayout layout;

    Button newBooking;

    @Override
    public void onResume() {
        super.onResume();

        // NoServiceHandler and OrderAcceptedHandler send the NOSERVICE and ACCEPTED actions. The
        // receiver ignores which action arrived and reloads the list for any of them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("pe.alvavex.ommm.ACCEPTED");
        filter.addAction("pe.alvavex.ommm.ARRIVED_JOURNEY");
        filter.addAction("pe.alvavex.ommm.START_JOURNEY");
        filter.addAction("pe.alvavex.ommm.END_JOURNEY");
        filter.addAction("pe.alvavex.ommm.ELAPSE");
        filter.addAction("pe.alvavex.ommm.NOSERVICE");

        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(ordersAdapter); // CUSTOMER ADAPTER INJECTING TO LIST

    }


    /**
     * The clicked index is ignored, so any header tap reloads the whole list.
     */
    public HeaderWidget.HeaderTextClickedListener headerListener = new HeaderWidget.HeaderTextClickedListener() {
        @Override
        public void onClicked(int index) {
            getLoaderManager().restartLoader(0, null, callbacks);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every restart in this class uses the same id 0, so there is only ever one orders loader.
        // restartLoader drops the current one and calls onCreateLoader again.
        getLoaderManager().initLoader(0, null, callbacks);

        layout = (LinearLayout) getActivity().findViewById(R.id.no_bookings);
    }


    LoaderManager.LoaderCallbacks<List<Order>> callbacks = new LoaderManager.LoaderCallbacks<List<Order>>() {
        @Override
        public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
            Log.i(OrdersListFragment.class.getName(), "onCreateLoader");

            // A new dialog replaces progDialog on each loader creation, and only onLoadFinished
            // dismisses it. Setting it cancelable lets the user close it with Back while a slow
            // load runs.
            progDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.loading_hitory_orders));
            progDialog.setCancelable(true);
            return new OrdersLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Order>> loader, List<Order> data) {
            Log.i(OrdersListFragment.class.getName(), "onLoadFinished " + data);
            if (data != null) {
                if (data.size() == 0) {
                    layout.setVisibility(View.VISIBLE);

                } else {

                    layout.setVisibility(View.GONE);
                    ordersAdapter.setData(data);
                    ordersAdapter.notifyDataSetChanged();
                }

                progDialog.dismiss();

            } else {

                progDialog.dismiss();
                layout.setVisibility(View.VISIBLE);

                // The logout broadcast goes out before the login screen opens, so listeners can
                // reset their menus first.
                Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");

                getActivity().sendBroadcast(broadcastIntent);

                LoginActivity.navigateForResult(getActivity(), true, true); // SI EL TOKEN ES INVALIDO, DIRECCIONAMOS AL LOGIN


            }
        }

        @Override
        public void onLoaderReset(Loader<List<Order>> loader) {
            Log.i(OrdersListFragment.class.getName(), "onLoaderReset");

        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        try {


            if (ordersAdapter != null) {

                Order item = ordersAdapter.getItem(position);

                if ((item != null)
                        && !item.getStatus().equals("canceled"))
                    if (!item.getStatus().equals("Not Accepted"))
                        if (!item.getStatus().equals("Not Accepted")) {

                            // VALIDO SI YA ACEPTO UN UBER
                            TripActivity.start(getActivity(), item.getOrderId());
                            // Called right after starting the activity so the slide-in animation
                            // applies to that transition.
                            getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out); // ANIMACION A PANTALLA


                        }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }


    /**
     * Static, so the loader holds no reference to the fragment while it outlives a configuration
     * change. It gets its orders from the injected OrderManager.
     */
    public static class OrdersLoader extends RoboAsyncTaskLoader<List<Order>> {

        @Inject
        private OrderManager ordersManager;
        private Context context;

        public OrdersLoader(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // forceLoad runs on every start and no earlier result is cached, so each time the
            // loader is started it fetches the orders again, without the progress dialog that
            // onCreateLoader shows.
            forceLoad();
        }

        @Override
        public List<Order> loadInBackground() {
            Log.i(OrdersListFragment.class.getName(), " loadInBackground "
                    + new Date().toString());

            // This default stays in place when any exception other than a 401 occurs. A network
            // error therefore shows the empty-state view rather than the login screen.
            List<Order> lista = new ArrayList<Order>();

            try {

                lista = ordersManager.getOrders();

                // A null from the manager becomes an empty list, so only the 401 branch below can
                // return null.
                if (lista == null)
                    lista = new ArrayList<Order>();

                Log.i("OrdersLoader", "lista size " + lista.size());

                Log.i(OrdersListFragment.class.getName(), " loadInBackground "
                        + new Date().toString());
            } catch (Exception e) {

                Log.i(getClass().getName(),
                        "Something wrong during downloading the orders", e);
                // Other HTTP status codes from ErrorCodeReturnedException fall through and return
                // the empty list.
                if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;

                    // null tells the callbacks that the session token is no longer valid
                    if (ex.getHttpStatusCode() == 401) {
                        Log.i(getClass().getName(), "Generar token");

                        lista = null;
                    }

                }


            }

            return lista;
        }
    }


    /**
     * Non-static, so it can reach the fragment's LoaderManager. Its body ignores the intent's
     * content.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getLoaderManager().restartLoader(0, null, callbacks);

        }
    }

    /**
     * Same effect as a header tap: discards the current load and fetches the orders again.
     */
    public void refresh() {
        getLoaderManager().restartLoader(0, null, callbacks);
    }

    /**
     * Registers this device with the backend, saves the returned token and id, then reloads the
     * orders. It is cancelled when the activity is destroyed.
     */
    private class RegistrationTask extends RoboAsyncTask<JSONObject> {

        @Inject
        private ApiConnector.CustomerRegistrar registrar;

        @Inject
        private LoginPreferences prefs;
        @Inject
        private PushRegistrar push;

        AlertDialog alertDialog;

        JSONObject store_Obj;

        public RegistrationTask(Context context) {
            super(context);


        }

        @Override
        public JSONObject call() throws Exception {

            System.out.println("CALL +++++++++++++++++++ ");

            // These values are gathered inside call(), off the main thread, and are passed
            // straight to the registrar.
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            String myVersion = android.os.Build.VERSION.RELEASE;

            String language = context.getResources().getConfiguration().locale.getLanguage();


            String locale = context.getResources().getConfiguration().locale.getCountry();

            String deviceName = android.os.Build.MANUFACTURER
                    + " " + android.os.Build.MODEL;

            System.out.println("DEVICE ID ****************** " + android_id);
            System.out.println("VERSION ID ****************** " + myVersion);
            System.out.println("LANGUAGE ****************** " + language);
            System.out.println("COUNTRY ****************** " + locale);
            System.out.println("DEVICE NAME ****************** " + deviceName);


            return registrar.register(android_id, myVersion, language, locale, deviceName);


        }

        @Override
        protected void onSuccess(JSONObject response) throws Exception {

            RegistrationResponseJsonParser parserObj = new RegistrationResponseJsonParser();
            // The JSON from call() is parsed here on the UI thread.
            RegistrationResponse resgister = parserObj.parse(response);

            // The account is saved before the loader restarts, so the reload starts only after the
            // new token and id are stored.
            prefs.setAccount(resgister.getToken(), resgister.getId());
            getLoaderManager().restartLoader(0, null, callbacks);


        }

        /**
         * Runs on RoboGuice's OnDestroyEvent; cancel(true) lets the task be interrupted so a
         * finished registration does not touch a destroyed fragment.
         */
        protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
            cancel(true);

        }

    }


}
