/*
 * Shows the refer-driver history as a list that is loaded in the background and reloaded when
 * booking status broadcasts arrive. onActivityCreated starts loader 0, whose DriversLoader fetches
 * the history from ReferDriverManager off the main thread. onLoadFinished fills the injected
 * adapter and dismisses the progress dialog that onCreateLoader showed. While the fragment is
 * resumed, a receiver for five booking actions restarts the same loader, which builds a fresh
 * loader and shows a fresh dialog.
 */
package pe.alvavex.ommm.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.inject.Inject;

import java.util.List;

import pe.alvavex.entity.ReferDriver;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.adapters.DriversAdapter;
import pe.alvavex.ommm.api.ReferDriverManager;
import pe.alvavex.utils.AdapterFiller;

import roboguice.content.RoboAsyncTaskLoader;
import roboguice.fragment.RoboListFragment;

public class DriversListFragment extends RoboListFragment implements
		LoaderManager.LoaderCallbacks<List<ReferDriver>> {

	@Inject
	private AdapterFiller<ReferDriver> driverAdapterFiller;
	@Inject
	private DriversAdapter driversAdapter;
	/**
	 * The empty-history view, looked up in the activity's layout in onActivityCreated.
	 * onLoadFinished shows it for a null or empty result.
	 */
	LinearLayout layout;
	/**
	 * Created by onCreateLoader for each load and dismissed in onLoadFinished.
	 */
	ProgressDialog progDialog;

	Button newBooking;

	private Receiver receiver = new Receiver();

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Restarting loader 0 discards the current load and calls onCreateLoader again, which
			// also shows a new progress dialog.
			getLoaderManager()
					.restartLoader(0, null, DriversListFragment.this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reload the list when a booking status broadcast arrives
		IntentFilter filter = new IntentFilter();
		filter.addAction("pe.alvavex.ommm.ACCEPTED");
		filter.addAction("pe.alvavex.ommm.END_JOURNEY");
		filter.addAction("pe.alvavex.ommm.START_JOURNEY");
		filter.addAction("pe.alvavex.ommm.ELAPSE");
		filter.addAction("pe.alvavex.ommm.NOSERVICE");
		// Registered only while the fragment is resumed and unregistered in onPause, so broadcasts
		// that arrive while it is paused cause no reload.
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
		setListAdapter(driversAdapter);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Id 0 is the id the receiver restarts. initLoader reuses an existing loader with that id
		// instead of creating a new one.
		getLoaderManager().initLoader(0, null, this);

		layout = (LinearLayout) getActivity().findViewById(R.id.no_driver_history);
	}

	@Override
	public Loader<List<ReferDriver>> onCreateLoader(int i, Bundle bundle) {
		progDialog = ProgressDialog.show(getActivity(), "",
				"Loading refer history");
		return new DriversLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<ReferDriver>> listLoader,
			List<ReferDriver> bookList) {
		// A null list means the load threw. A null list and an empty list both reveal the
		// empty-history layout, and only a non-null list refills the adapter.
		if (bookList != null) {
			driverAdapterFiller.fill(driversAdapter, bookList);
			if (bookList.size() == 0) {
				layout.setVisibility(View.VISIBLE);
			}
		} else {
			layout.setVisibility(View.VISIBLE);
		}
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<ReferDriver>> listLoader) {
	}

	public static class DriversLoader
			extends
			RoboAsyncTaskLoader<List<ReferDriver>> {

		@Inject
		private ReferDriverManager referDriverManager;

		public DriversLoader(Context context) {
			super(context);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// forceLoad makes every start run loadInBackground again, even after a result was
			// delivered.
			forceLoad();
		}

		@Override
		public List<ReferDriver> loadInBackground() {
			try {
				List<ReferDriver> history = referDriverManager
						.getHistory();
				return history;
			} catch (Exception e) {
				Log.e(getClass().getName(),
						"Something wrong during downloading the refer history",
						e);
			}
			return null;
		}

	}

}
