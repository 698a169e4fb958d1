/*
 * Shows the details of one coupon that it fetches from a REST service by coupon code. The code
 * comes from the COUPON_CODE extra, which holds either a Coupon or a CouponResponse. onCreate
 * empties the fields, builds a Retrofit service whose interceptor adds JSON headers and, when the
 * user is logged in, an Authorization token, and then requests the coupon. The callback fills the
 * fields on success. On failure, a 401 broadcasts a logout and opens the login screen, a 404 shows
 * a "service unavailable" message, and any other non-2xx status shows the server's error message.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.api.ErrorCodeReturned;
import pe.alvavex.entity.Coupon;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.CouponResponse;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.service.CouponService;
import pe.alvavex.utils.NavigationRequest;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_coupon_detail)
public class CouponDetailActivity extends BaseActivity {

	public static final String EXTRA_IS_BACK = "is_back";
	public static final String COUPON_CODE = "coupon_code";
	@Inject
	private LoginPreferences pref;
	@Inject
	private MyPreferences myPreferences;

	@InjectView(R.id.header)
	private HeaderWidget headerWidget;

	@InjectView(R.id.txt_title)
	private TextView txtTitle;

	@InjectView(R.id.txt_code)
	private EditText txtCode;

	@InjectView(R.id.txt_description)
	private TextView txtDescription;

	@InjectView(R.id.txt_coupon_expire)
	private TextView txtCouponExpire;

	@Inject
	private LoginPreferences loginPrefs;

	@Inject
	private PushRegistrar pushRegistrar;
	private String couponCode;
	private CouponService couponService;
	/**
	 * The interceptor runs on every request, so login state and token are read when the call is
	 * made, not when the adapter is built.
	 */
	RequestInterceptor requestInterceptor = new RequestInterceptor() {
		@Override
		public void intercept(RequestFacade request) {
			request.addHeader("Accept", "application/json");
			request.addHeader("Content-Type", "application/json");
			if(loginPrefs.isLoggedIn()) {
				request.addHeader("Authorization", loginPrefs.getSsoToken());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		headerWidget.setPushRegister(pushRegistrar);
		headerWidget.setPreference(pref);
		headerWidget.setMyPreferences(myPreferences);
		// The title list holds a single entry, the coupon-detail string resource.
		headerWidget.initialize(
				this, 
				"single_mode", 
				true,
				new ArrayList<String>(Arrays.asList(new String[]{getResources().getString(R.string.coupon_detail)})), 
				null, null);

		// Clears the fields so they stay blank until the response arrives, or stay blank for good
		// if the request fails.
		txtTitle.setText("");
		txtCode.setText("");
		txtDescription.setText("");
		txtCouponExpire.setText("");
		Intent i = getIntent();
		// The COUPON_CODE extra is a Coupon (CouponActivity) or a CouponResponse (Options,
		// FreeTravel); refreshCoupon needs its code.
		Object extra = i.getSerializableExtra(COUPON_CODE);
		// The extra must be a Coupon or a CouponResponse. Any other type throws
		// ClassCastException, and a missing extra throws NullPointerException when getCoupon_code
		// is called on null.
		couponCode = extra instanceof CouponResponse ? ((CouponResponse) extra).getCouponCode() : ((Coupon) extra).getCoupon_code();

		// BASIC keeps the Authorization header out of the request log
		RestAdapter restAdapter = new RestAdapter.Builder()
		.setEndpoint("https://api.service.example/")
		.setRequestInterceptor(requestInterceptor)
		.setLogLevel(RestAdapter.LogLevel.BASIC).build();

		couponService = restAdapter.create(CouponService.class);
		// Only one request is made; nothing retries it.
		refreshCoupon();

	}

	private void refreshCoupon() {
		// Retrofit 1 delivers this callback on the Android main thread, so views can be updated
		// directly.
		couponService.getCoupon(couponCode, new Callback<Coupon>(){

			@Override
			public void success(Coupon res, Response response) {
				if(res != null) {
					txtTitle.setText(res.getTitle());
					// The code is shown upper-cased; a null code shows as an empty string.
					txtCode.setText(res.getCoupon_code() != null ? res.getCoupon_code().toUpperCase() : "");
					txtDescription.setText(res.getDescription());
					txtCouponExpire.setText(res.getEnd_on());
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// Errors with no HTTP response, such as network failures, match none of these
				// branches and show nothing.
				if(retrofitError != null && retrofitError.getResponse() != null) {
					Log.i(CouponActivity.class.getName(),retrofitError.getMessage() 
							+ " status " + retrofitError.getResponse().getStatus());
					if(retrofitError.getResponse().getStatus() == 401) {//UNAUTHORIZE
						Intent intent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
						getApplicationContext().sendBroadcast(intent);
						LoginActivity.navigateForResult(CouponDetailActivity.this, true, true);
					} else if(retrofitError.getResponse().getStatus() == 404) {//not found
						showMessage("¡Oops!", "Servicio no disponible");
					} else if(retrofitError.getResponse().getStatus() < 200 
							||retrofitError.getResponse().getStatus() >= 300) {
						try {
							// If the body cannot be parsed, or parses to null, the exception is
							// caught and a generic "please try again" message is shown instead.
							ErrorCodeReturned error = (ErrorCodeReturned) retrofitError.getBodyAs(ErrorCodeReturned.class);
							showMessage("", " " + error.getError_message());
						} catch(Exception e) {
							showMessage ("", " " +  "Por favor intente otra vez");
						} 
					}
				}
			}
		});
	}

	/**
	 * Both overloads put the back flag and the item under COUPON_CODE, and start this screen with
	 * REQUEST_COUPON_DETAIL so the caller's onActivityResult can recognise it.
	 */
	public static void navigateForResult(Activity activity, boolean isBack, CouponResponse response) {
		Intent intent = new Intent(activity, CouponDetailActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
		intent.putExtra(COUPON_CODE, response);
		activity.startActivityForResult(intent, NavigationRequest.REQUEST_COUPON_DETAIL);
	}

	public static void navigateForResult(Activity activity, boolean isBack, Coupon coupon) {
		Intent intent = new Intent(activity, CouponDetailActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
		intent.putExtra(COUPON_CODE, coupon);
		activity.startActivityForResult(intent, NavigationRequest.REQUEST_COUPON_DETAIL);
	}

	@Override
	public void onBackPressed() {
		// Finishes with a slide animation and sets no result, so the caller receives
		// RESULT_CANCELED.
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Builds a dialog from the alert_generic layout with a single OK button that cancels it. Any
	 * exception while building or showing it is printed rather than thrown, so a failed dialog
	 * cannot crash the callback that called it.
	 */
	private void showMessage (String title, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View dialogView = getLayoutInflater().inflate(R.layout.alert_generic, null);
			builder.setView(dialogView);
			builder.setCancelable(true);
			builder.setNeutralButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			TextView txtTitle = (TextView) dialogView.findViewById(R.id.txt_title);
			TextView txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
			txtTitle.setText(title);
			txtMessage.setText(message);
			alert.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
