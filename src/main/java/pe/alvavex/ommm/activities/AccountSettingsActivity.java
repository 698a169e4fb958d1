package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.fragments.OrdersListFragment;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.utils.NavigationRequest;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Booking history: hosts OrdersListFragment, whose header listener reloads the list. The layout
 * holds no_bookings, which the fragment shows when there are no orders.
 */
@ContentView(R.layout.activity_account_settings)
public class AccountSettingsActivity extends BaseActivity {

	@InjectView(R.id.header)
	private HeaderWidget headerWidget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looked up after super.onCreate, which sets the content view that holds this fragment.
		OrdersListFragment ordersListFragment = (OrdersListFragment) getSupportFragmentManager().findFragmentById(R.id.orders_list);
		// Passing the fragment's header listener routes header actions to the list.
		headerWidget.initialize(this, "single_mode", true, new ArrayList<String>(Arrays.asList(getResources()
				.getString(R.string.btn_booking_history))), null, ordersListFragment.headerListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the log-in that the list opened on an expired session.
		if (requestCode == NavigationRequest.REQUEST_LOGIN && resultCode == RESULT_OK) {
			((OrdersListFragment) getSupportFragmentManager().findFragmentById(R.id.orders_list)).refresh();
		}
	}

	public static void start(Context parentContext) {
		final Intent intent = new Intent(parentContext, AccountSettingsActivity.class);
		parentContext.startActivity(intent);
	}
}
