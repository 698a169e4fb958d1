package pe.alvavex.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import pe.alvavex.utils.ProgressDialogFactory;

import roboguice.util.RoboAsyncTask;

/**
 * Background call that shows a progress dialog from onPreExecute until onFinally. The context
 * must be an Activity, since the dialog is shown in it.
 */
public abstract class DialogApiAsyncTask<T> extends RoboAsyncTask<T> {

	private boolean cancelable;
	private ProgressDialog progressDialog;

	protected DialogApiAsyncTask(Context context) {
		this(context, true);
	}

	/**
	 * @param cancelable whether the user can dismiss the progress dialog with Back.
	 */
	protected DialogApiAsyncTask(Context context, boolean cancelable) {
		super(context);
		this.cancelable = cancelable;
	}

	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();
		progressDialog = ProgressDialogFactory.show(getContext(), null, null);
		// Replaces the dialog's content with a bare spinner, so the null title and message take no
		// room.
		progressDialog.setContentView(new ProgressBar(getContext()));
		// Set after show; Back then only dismisses the dialog and does not cancel the task.
		progressDialog.setCancelable(cancelable);
	}

	/**
	 * Dismisses the dialog; safe to call more than once.
	 */
	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// The activity's window is already gone.
				Log.w(getClass().getName(), "Progress dialog no longer attached", e);
			}
			// Cleared even when dismiss threw, so a later call finds nothing to do.
			progressDialog = null;
		}
	}

}
