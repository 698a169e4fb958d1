package pe.alvavex.activities;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;

import pe.alvavex.utils.DefaultActionBarConfigurator;
import pe.alvavex.utils.DefaultActionBarConfigurator.OnCreateOptionsMenuEvent;
import pe.alvavex.utils.DefaultActionBarConfigurator.OnOptionsItemSelectedEvent;

/**
 * Base screen with support loaders and the action bar configurator bound in the module; menu
 * creation, menu clicks and state saving reach observers as RoboGuice events.
 */
public class BaseActivity extends RoboSherlockFragmentActivity {

	@Inject
	protected DefaultActionBarConfigurator actionBarConfigurator;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Fired before super, so observers see the menu and can add their items before the
		// activity's own handling returns.
		eventManager.fire(new OnCreateOptionsMenuEvent(menu));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every click reaches the observers, whether or not super then handles it.
		eventManager.fire(new OnOptionsItemSelectedEvent(item));
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super runs first, so observers add to the bundle after the framework has written the
		// views' state.
		super.onSaveInstanceState(outState);
		eventManager.fire(new OnSaveInstanceStateEvent(outState));
	}
}
