// Stand-in for ActionBarSherlock's maps plugin class SherlockMapActivity
// (com.actionbarsherlock.app), a Maps v1 host that no registry serves: a plain Activity whose
// action bar and menu inflater come from ActionBarSherlock.wrap(this), as SherlockActivity's do.
package com.actionbarsherlock.app;

import android.app.Activity;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.MenuInflater;

/**
 * The public class extends MapActivity; this one extends a plain Activity.
 */
public class SherlockMapActivity extends Activity {

	private ActionBarSherlock mSherlock;

	protected final ActionBarSherlock getSherlock() {
		if (mSherlock == null) {
			mSherlock = ActionBarSherlock.wrap(this);
		}
		return mSherlock;
	}

	public ActionBar getSupportActionBar() {
		return getSherlock().getActionBar();
	}

	public MenuInflater getSupportMenuInflater() {
		return getSherlock().getMenuInflater();
	}
}
