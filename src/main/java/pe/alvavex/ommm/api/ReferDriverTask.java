/*
 * Submits one driver referral in the background through DialogApiAsyncTask. call() posts it via
 * ReferDriverManager and returns the new referral id, which is handed to onSuccess.
 */
package pe.alvavex.ommm.api;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;
import pe.alvavex.entity.ReferDriver;

public class ReferDriverTask extends DialogApiAsyncTask<Long> {
	
	@Inject
	private ReferDriverManager referDriverManager;

	private ReferDriver referDriver;
	
	public ReferDriverTask(Context ctx, ReferDriver referDriver) {
		super(ctx);
		this.referDriver = referDriver;
	}

	@Override
	public Long call() throws Exception {
		Log.d("Refer Driver Submission","Referral is being submitted");
		return referDriverManager.submitNewReferral(referDriver);
	}
	
	@Override
	protected void onSuccess(Long createdReferId) throws Exception {
	}

}
