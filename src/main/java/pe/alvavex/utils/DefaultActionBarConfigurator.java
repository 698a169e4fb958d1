/*
 * Base for RoboGuice-injected helpers that find an ActionBarSherlock activity's action bar and
 * menu inflater, hide the bar at construction, and expose both to subclasses. Menu callbacks
 * arrive as event objects: the two static classes carry a Menu or a MenuItem. Subclasses must
 * implement onCreateOptionsMenu as an @Observes handler for the menu event, and may override the
 * empty onActivityCreate observer of the activity's create event.
 */
package pe.alvavex.utils;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;

import roboguice.activity.event.OnCreateEvent;
import roboguice.event.Observes;

/**
 * Activities that extends from any of the following activities:
 * <ul>
 * <li>{@link SherlockMapActivity}</li>
 * <li>{@link SherlockActivity}</li>
 * <li>{@link SherlockFragmentActivity}</li>
 * </ul>
 * may not want to have the action bar by default, so they use this
 * abstract class.
 * 
 */
public abstract class DefaultActionBarConfigurator {
	public static class OnCreateOptionsMenuEvent {
		private Menu menu;

		public OnCreateOptionsMenuEvent(Menu menu) {
			this.menu = menu;
		}

		public Menu getMenu() {
			return menu;
		}
	}

	public static class OnOptionsItemSelectedEvent {
		private MenuItem menuItem;

		public OnOptionsItemSelectedEvent(MenuItem menuItem) {
			this.menuItem = menuItem;
		}

		public MenuItem getMenuItem() {
			return menuItem;
		}
	}

	private ActionBar actionBar;
	private Activity activity;
	private MenuInflater menuInflater;

	/**
	 * For an activity that is none of the three Sherlock types, actionBar and menuInflater stay
	 * null, and only activity is set.
	 */
	@Inject
	public DefaultActionBarConfigurator(Activity activity) {
		if (activity instanceof SherlockMapActivity) {
			SherlockMapActivity sherlockActivity = (SherlockMapActivity) activity;
			actionBar = sherlockActivity.getSupportActionBar();
			menuInflater = sherlockActivity.getSupportMenuInflater();
			// getSupportActionBar must return a bar in this branch and the next, since hide is
			// called on it directly.
			actionBar.hide();
		} else if (activity instanceof SherlockActivity) {
			SherlockActivity welcomeActivity = (SherlockActivity) activity;
			actionBar = welcomeActivity.getSupportActionBar();
			actionBar.hide();
			menuInflater = welcomeActivity.getSupportMenuInflater();
		} else if (activity instanceof SherlockFragmentActivity) {
			SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) activity;
			actionBar = sherlockActivity.getSupportActionBar();
			// Here a null bar is tolerated, and the menu inflater is fetched either way.
			if (actionBar != null) {
				actionBar.hide();
			}
			menuInflater = sherlockActivity.getSupportMenuInflater();
		}

		this.activity = activity;
	}

	public void onActivityCreate(@Observes OnCreateEvent event) {
	}

	public abstract void onCreateOptionsMenu(@Observes OnCreateOptionsMenuEvent event);

	public Activity getActivity() {
		return activity;
	}

	public ActionBar getActionBar() {
		return actionBar;
	}

	public MenuInflater getMenuInflater() {
		return menuInflater;
	}

}
