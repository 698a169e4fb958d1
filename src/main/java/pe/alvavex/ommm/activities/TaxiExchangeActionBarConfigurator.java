/*
 * Handles action-bar events for one activity context, injected with that activity. It adds no menu
 * items of its own. A selected menu item is mapped to an activity class, which is started with a
 * slide animation.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;

import pe.alvavex.ommm.R;
import pe.alvavex.utils.DefaultActionBarConfigurator;

import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;

@ContextSingleton
public class TaxiExchangeActionBarConfigurator extends DefaultActionBarConfigurator {

	@Inject
	public TaxiExchangeActionBarConfigurator(Activity activity) {
		super(activity);
	}

	@Override
	public void onCreateOptionsMenu(@Observes OnCreateOptionsMenuEvent event) {

	}

	/**
	 * Unmatched ids leave activityClass null, so nothing is started.
	 */
	public void onOptionsMenuItemSelected(@Observes OnOptionsItemSelectedEvent onOptionsItemSelectedEvent) {
		Class<? extends Activity> activityClass = null;

		MenuItem item = onOptionsItemSelectedEvent.getMenuItem();
		switch (item.getItemId()) {
			case R.id.menu_orders_list:
				activityClass = AccountSettingsActivity.class;
				break;
			case R.id.menu_info:
				activityClass = FareInfoActivity.class;
				break;
			default:
				break;
		}

		// Comparing classes skips the launch when the chosen screen is already the current
		// activity, so a second copy is not stacked.
		if (activityClass != null && !getActivity().getClass().equals(activityClass)) {
			Intent intent = new Intent(getActivity(), activityClass);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}


	}

}
