/*
 * Shows the signed-in user's own shareable coupon and lets them pass it on through Android share
 * targets or a Facebook photo post. onCreate wires the header, builds a Retrofit CouponService
 * whose interceptor adds JSON and auth headers, then calls refreshCoupon, which stores the fetched
 * coupon in myCoupon and fills the code and description views. The share listener and publish both
 * read myCoupon, so they send empty values until that first request succeeds. Facebook publishing
 * depends on lifecycle calls being forwarded to UiLifecycleHelper and on onActivityResult calling
 * publish again once authorization returns.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.api.ErrorCodeReturned;
import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.MyCoupon;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.AccountCouponResponse;
import pe.alvavex.ommm.api.CouponManager;
import pe.alvavex.ommm.api.CouponResponse;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.service.CouponService;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.utils.ProgressDialogFactory;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.content.RoboAsyncTaskLoader;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_free_travel)
public class FreeTravelActivity extends BaseActivity {

	@InjectView(R.id.header)
	private HeaderWidget headerWidget;

	@InjectView(R.id.btn_share_right)
	private RelativeLayout btnRight;

	@InjectView(R.id.et_coupon_code)
	private EditText et_coupon_code;

	@InjectView(R.id.pgb_load)
	private ProgressBar pgb_load;

	@InjectView(R.id.tv_description)
	private TextView tv_description;

	private static final int LOADER_COUPONS = 1;

	private static final int LOADER_COUPON_DETAIL = 2;

	/**
	 * Intent extra key that both navigateForResult overloads set.
	 */
	public final static String EXTRA_IS_BACK = "is_back";

	@Inject
	private LoginPreferences loginPrefs;

	@Inject
	private MyPreferences myPreferences;

    @Inject
    private PushRegistrar pushRegistrar;

    @Inject
    private PreferencesStorage preferencesStorage;

	private MixpanelAPI mixpanel;

	private UiLifecycleHelper uiHelper;

	private CouponService couponService;

	/**
	 * Last coupon returned by getMyCoupon; stays null until the first successful response and is
	 * replaced on each later refresh.
	 */
	private MyCoupon myCoupon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The helper must be created and given the saved state before anything touches the
		// Facebook session; the onResume, onPause, onDestroy and onActivityResult overrides keep
		// forwarding to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		headerWidget.setPushRegister(pushRegistrar);
		headerWidget.setPreference(loginPrefs);
		headerWidget.setMyPreferences(myPreferences);
		// Header runs in "single_mode" with a single title taken from the free-travel menu string.
		headerWidget.initialize(this, "single_mode", true, new ArrayList<String>(Arrays.asList(getResources().getString(R.string.menu_free_travel))), null, null);

		btnRight.setOnClickListener(shareListener);
        // Both fields start empty so nothing is shown until refreshCoupon's callback fills them.
        et_coupon_code.setText("");
        tv_description.setText("");


		// Every call made through couponService passes through requestInterceptor, so the auth
		// header is decided per request at send time.
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint( "https://api-dev.example/" ).setRequestInterceptor(requestInterceptor)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
				.build() ;

		couponService = restAdapter.create(CouponService.class) ;
		refreshCoupon();

	}

	/**
	 * Shows the spinner, then fetches the coupon asynchronously; success and failure both hide it
	 * again, and Retrofit runs these callbacks on the main thread, so the views can be touched
	 * directly.
	 */
	private void refreshCoupon(){

        pgb_load.setVisibility(View.VISIBLE);
		couponService.getMyCoupon(new retrofit.Callback<MyCoupon>() {
			@Override
			public void success(MyCoupon coupon, Response response) {
				// Stored even when null, so a refresh that returns no coupon clears what the share
				// actions will use.
				myCoupon = coupon;
				if(coupon != null){
					// Coupon codes are always shown upper-cased, for example "abc12" appears as
					// "ABC12".
					if(coupon.getCoupon_code() != null)
						et_coupon_code.setText(coupon.getCoupon_code().toUpperCase());
					tv_description.setText(coupon.getDescription());
				}
				pgb_load.setVisibility(View.GONE);
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// An error with no HTTP response, such as a network failure, skips every branch
				// and only hides the spinner.
				if(retrofitError != null && retrofitError.getResponse() != null) {
					Log.i(CouponActivity.class.getName(), retrofitError.getMessage() + " status " + retrofitError.getResponse().getStatus());
					// 401 means the token was rejected: a logout broadcast goes out and the login
					// screen opens for a result, which onActivityResult handles.
					if(retrofitError.getResponse().getStatus() == 401){

						Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
						getApplicationContext().sendBroadcast(broadcastIntent);

						LoginActivity.navigateForResult(FreeTravelActivity.this, true,true);

					}else if(retrofitError.getResponse().getStatus() == 404){
						showMessage("¡Oops!", "Servicio no disponible");
					}else if(retrofitError.getResponse().getStatus() < 200 || retrofitError.getResponse().getStatus() >= 300){
						try {
							ErrorCodeReturned body = (ErrorCodeReturned)retrofitError.getBodyAs(ErrorCodeReturned.class);
							showMessage("", " " + body.getError_message());
						} catch (Exception e) {
							showMessage("", " Por favor intente otra vez");
						}
					}
				}

				pgb_load.setVisibility(View.GONE);
			}
		});
	}

    /**
     * Same as the overload below with a fixed request code of 100.
     */
    public static void navigateForResult(Activity activity, boolean isBack) {
        Intent intent = new Intent(activity, FreeTravelActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
        activity.startActivityForResult(intent, 100);
    }

	public static void navigateForResult(Activity activity, boolean isBack, int requestCode) {
		Intent intent = new Intent(activity, FreeTravelActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();

		// The Mixpanel instance is fetched and identified only when both conditions hold, using
		// the stored email as the distinct id.
		if (loginPrefs.isLoggedIn() && mixpanel != null) {

            String trackingDistinctId = preferencesStorage.getEmailID();

			mixpanel = MixpanelAPI.getInstance(this, MixPanel.getToken());
			// Identify now as well to tie your future events.
			mixpanel.identify(trackingDistinctId);

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The transition is set right after finish so it applies to this screen closing.
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// A coupon-add result only reads and upper-cases the returned "coupon" extra; nothing else
		// is done with it here.
		if(requestCode == NavigationRequest.REQUEST_COUPON_ADD){

			if(resultCode == RESULT_OK) {
				String code = data.getStringExtra("coupon");
				if (code != null) {
					code = code.toUpperCase();
				}
			}

		}else if(requestCode == NavigationRequest.REQUEST_LOGIN){
			// REQUEST_LOGIN is the code navigateForResult uses; any result other than
			// RESULT_OK closes this screen as well.
			if(resultCode != RESULT_OK){
				finish();
			}
		}

		// Every result, whatever its request code, is also passed to the helper and the active
		// Facebook session so login and permission flows can finish.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

		Log.i(FreeTravelActivity.class.getName(), " "+requestCode + "  " + resultCode);

		// 64206 is the Facebook SDK's authorization request code
		if (requestCode == 64206
				&& resultCode == Activity.RESULT_OK) {

			// After authorization succeeds, publish runs again and now finds the permission
			// granted.
			publish();
		}

	}

	/**
	 * Adds JSON Accept and Content-Type headers to every request, and the stored SSO token as
	 * Authorization only while logged in, so signed-out calls go without credentials.
	 */
	RequestInterceptor requestInterceptor = new RequestInterceptor() {

		@Override
		public void intercept(RequestFacade request) {

			request.addHeader("Accept", "application/json");
			request.addHeader("Content-Type", "application/json");

			if(loginPrefs.isLoggedIn()){
				request.addHeader("Authorization", loginPrefs.getSsoToken());
			}

		}
	};

	/**
	 * Builds its own chooser instead of a plain ACTION_SEND chooser so that the packages in
	 * packageName can be left out.
	 */
	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			List<String> packageName = new ArrayList<String>();
			packageName.add("com.facebook.katana");

			try {
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
				// One targeted intent is made for each activity that handles text/plain sends,
				// pinned to that activity's package.
				if (!resInfo.isEmpty()){
					for (ResolveInfo info : resInfo) {
						Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
						targetedShare.setType("text/plain");
						if (!packageName.contains(info.activityInfo.packageName.toLowerCase())) {

							// Without a coupon or its generic block the intent carries no title or
							// text, but it is still added to the list.
							if(myCoupon != null && myCoupon.getGeneric() != null) {

								String sTitle = myCoupon.getGeneric().getTitle();
								String sMessage = myCoupon.getGeneric().getMessage();
								String sCouponCode = myCoupon.getCoupon_code();

								sTitle = sTitle == null ? "" : sTitle;
								sMessage = sMessage == null ? "" : sMessage;
								sCouponCode = sCouponCode == null ? "" : sCouponCode;

								targetedShare.putExtra(Intent.EXTRA_TITLE, sTitle);
								// The placeholder is replaced with the upper-cased code: message
								// "Use {coupon_code} now" with code "abc12" becomes "Use ABC12
								// now".
								if (sMessage.contains("{coupon_code}")) {
									String messageCode = sMessage.replace("{coupon_code}", sCouponCode.toUpperCase());
									targetedShare.putExtra(Intent.EXTRA_TEXT, messageCode);
								} else {
									targetedShare.putExtra(Intent.EXTRA_TEXT, sMessage);
								}
							}
							targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
							targetedShareIntents.add(targetedShare);
						}
					}
					// The first targeted intent becomes the chooser's base and the rest are
					// offered as initial intents; if every target was excluded, remove(0) throws
					// and the catch below only prints it, so no chooser appears.
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.coupon_code_share_title));
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
					startActivity(chooserIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Opens the coupon-entry popup configured through extras; its answer returns to
	 * onActivityResult under REQUEST_COUPON_ADD.
	 */
	View.OnClickListener couponAddListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			Intent i = new Intent(getApplicationContext(), CouponAddPopup.class);
			i.putExtra("btn_yes", true);
			i.putExtra("yes_btn_txt", getString(R.string.popup_dialog_btn_yes));
			i.putExtra("btn_no", true);
			i.putExtra("title", getString(R.string.coupon_add));
			i.putExtra("is_cancel", false);
			i.putExtra("mess", getString(R.string.coupon_input_code));
			startActivityForResult(i, NavigationRequest.REQUEST_COUPON_ADD);

		}
	};

	/**
	 * Sets a ListView's height to the sum of all its rows so it can sit inside a scrolling parent
	 * without scrolling itself.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// The list's current width is used with UNSPECIFIED mode, so rows measure at their natural
		// size.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		View listItem = null;

		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The same row view is passed back as convertView so an adapter that recycles need not
			// inflate one per row.
			listItem = listAdapter.getView(i, listItem, listView);

			if( i == 0){
				listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}


			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: three rows of 50px with a 2px divider give 150 + 2 × 2 =
		// 154px.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * With an open session it publishes at once; otherwise it opens a new session asking for
	 * publish_actions, and the result comes back through onActivityResult.
	 */
	public void publishWithFacebook(View rootView){

		Session session = Session.getActiveSession();
		Log.i("Session ","  " + session);
		if (session != null && session.isOpened()) {
			Log.i("Session ","  " + session.getState() + "   " + session.isOpened());
			publish();
		} else {
			Session tempSession = new Session.Builder(this).build();
			Session.setActiveSession(tempSession);
			tempSession.openForPublish(new Session.OpenRequest(this).setPermissions(Arrays.asList("publish_actions")));
		}

	}

	/**
	 * Does nothing when there is no active session.
	 */
	public void publish(){
		Session session = Session.getActiveSession();
		if (session != null) {

			List<String> permissions = session.getPermissions();
			List<String> newPermissions = Arrays.asList("publish_actions");
			// Without the publish permission it only asks for it; the upload happens on a later
			// call once the permission has been granted.
			if (!verifyPermissions(permissions, newPermissions)) {

				Session.NewPermissionsRequest permissionRequest = new Session.NewPermissionsRequest(this, newPermissions);
				session.requestNewPublishPermissions(permissionRequest);

			}else {

				// The dialog cannot be cancelled, so it stays up until the request callback
				// dismisses it.
				final ProgressDialog progressDialog = ProgressDialogFactory.show(this, null, null);
				progressDialog.setContentView(new ProgressBar(this));
				progressDialog.setCancelable(false);

				Request.Callback callback = new Request.Callback() {
					public void onCompleted(com.facebook.Response response) {

						Log.i("Publish " , ""+response);
						if (response.getError() == null)
							Toast.makeText(FreeTravelActivity.this, "PUBLICADO", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(FreeTravelActivity.this, "ERROR", Toast.LENGTH_LONG).show();

						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();

					}
				};

				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.publish);

				// Uploads the bundled publish drawable as a photo; its caption is the share
				// message string formatted with the coupon code, or with "" when there is no
				// coupon yet.
				Request requestPhoto = Request.newUploadPhotoRequest(session, bm, callback);
				Bundle params = requestPhoto.getParameters();
				String couponCode = "";
                if(myCoupon != null && myCoupon.getCoupon_code() != null) {
                    couponCode = myCoupon.getCoupon_code();
                }
				String[] couponArgs = {couponCode};
				params.putString("name", getString(R.string.share_facebook_message, couponArgs));
				requestPhoto.setParameters(params);
				requestPhoto.executeAsync();
			}

		}
	}

	/**
	 * Returns true as soon as any already-granted permission appears in newPermissions, and false
	 * when none does or the granted list is empty.
	 */
	private boolean verifyPermissions(List<String> permissions, List<String> newPermissions){

		Boolean result = false;
		for (String permission : permissions) {
			Log.i("permission ", " " + permission);
			if(newPermissions.contains(permission)){
				result = true;
				break;
			}

		}

		return result;
	}

	private List<String> getShareApplication(){
		List<String> mList = new ArrayList<String>();

		mList.add("com.facebook.katana");
		mList.add("com.twitter.android");
		mList.add("com.google.android.gm");

		return mList;
	}

	/**
	 * Same chooser technique as shareListener, but leaves out the single given package and sends
	 * the given text to every other text/plain target.
	 */
	private void share(String packageName, String Text){
		try {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()){
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("text/plain");
					// The comparison ignores case, so a package name given in any case still
					// matches.
					if (!packageName.equalsIgnoreCase(info.activityInfo.packageName.toLowerCase())) {
						targetedShare.putExtra(Intent.EXTRA_TEXT, Text);
						targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
						targetedShareIntents.add(targetedShare);
					}
				}
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				startActivity(chooserIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the custom alert layout's title and message views; any exception raised while building
	 * or showing the dialog is printed and no dialog appears.
	 */
	private void showMessage(String title, String message){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View dialogView = getLayoutInflater().inflate(R.layout.alert_generic, null);
			builder.setView(dialogView);
			builder.setCancelable(true);
			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Adapter over a fixed list of CouponResponse rows, showing each coupon's code and amount.
	 */
	class CouponAdapter extends BaseAdapter{

		private Context context;
		private List<CouponResponse> coupons;

		public CouponAdapter(Context context, List<CouponResponse> coupons){
			this.context = context;
			this.coupons = coupons;
		}
		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public CouponResponse getItem(int i) {
			return coupons.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every item reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			// A fresh row view is inflated on every call and the recycled view argument is
			// ignored.
			View item = LayoutInflater.from(context).inflate(R.layout.coupon_item, null);
			CouponResponse coupon = coupons.get(i);

			TextView itemName = (TextView) item.findViewById(R.id.tv_name);
			itemName.setText(coupon.getCouponCode());
			TextView itemAmount = (TextView) item.findViewById(R.id.tv_amount);
			itemAmount.setText(coupon.getAmount() + "");

			return item;
		}
	}

	/**
	 * Session state changes are received but not acted on; the flows here react through
	 * onActivityResult instead.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {

		}
	};

	/**
	 * Loader callbacks that fetch one coupon by the code in the "coupon_code" argument and open
	 * its detail screen, showing a progress dialog while loading.
	 */
	LoaderManager.LoaderCallbacks<CouponResponse> callbackCouponsDetail = new LoaderManager.LoaderCallbacks<CouponResponse>() {

		private ProgressDialog progressDialog;
		@Override
		public Loader<CouponResponse> onCreateLoader(int id, Bundle args) {
			progressDialog = ProgressDialogFactory.show(FreeTravelActivity.this, null, null);
			progressDialog.setContentView(new ProgressBar(FreeTravelActivity.this));
			// args must hold "coupon_code"; the loader reads no other key.
			String coupon = args.getString("coupon_code");
			Log.i("coupon code ", coupon);
			return new GetCoupon(FreeTravelActivity.this, coupon);
		}

		@Override
		public void onLoadFinished(Loader<CouponResponse> loader, CouponResponse data) {
			// A non-null response opens the detail screen only when it has a code, while a null
			// response, which GetCoupon returns only for 401, sends the user to log in.
			if(data != null) {
				if (data.getCouponCode() != null) {
					CouponDetailActivity.navigateForResult(FreeTravelActivity.this, true, data);
				}
			}else{
				LoginActivity.navigateForResult(FreeTravelActivity.this, true,true);
			}
			if (progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			// The loader is destroyed after each result so that the next request under the same id
			// builds a new loader with fresh arguments.
			getSupportLoaderManager().destroyLoader(LOADER_COUPON_DETAIL);
		}

		@Override
		public void onLoaderReset(Loader<CouponResponse> loader) {

		}
	};

	/**
	 * Static so the loader holds no reference to the activity; couponManager is filled by
	 * RoboGuice injection.
	 */
	private static class GetCoupon extends RoboAsyncTaskLoader<CouponResponse> {

		@Inject
		private CouponManager couponManager;

		private String coupon;

		private Context context;

		public GetCoupon(Context context, String coupon) {
			super(context);
			this.context = context;
			this.coupon = coupon;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// AsyncTaskLoader does not load on its own when started, so forceLoad starts the
			// background work each time loading starts.
			forceLoad();
		}

		@Override
		public CouponResponse loadInBackground() {

			// On a failure other than 401 a default-constructed response is returned instead of
			// null, so onLoadFinished does not send the user to log in.
			CouponResponse response = new CouponResponse();

			try {
				response = couponManager.getCoupon(coupon);
			} catch (Exception e) {
				Log.e(getClass().getName(), "Problem during downloading places", e);
				if(e instanceof ErrorCodeReturnedException){
					ErrorCodeReturnedException ex = (ErrorCodeReturnedException)e;
					if(ex.getHttpStatusCode() == 401){

						// Same logout broadcast as the activity's 401 path; the null return is
						// what onLoadFinished reads as "log in again".
						Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
						context.sendBroadcast(broadcastIntent);

						// retorno nullo para la generacion del token
						Log.i(getClass().getName(), "Generar token");
						response = null;
					}
				}
			}

			return response;
		}
	}

	/**
	 * Same pattern as GetCoupon but loads every account coupon; a non-401 failure again yields a
	 * default-constructed response and a 401 yields null after the logout broadcast.
	 */
	private static class GetAllCoupons extends RoboAsyncTaskLoader<AccountCouponResponse> {

		@Inject
		private CouponManager couponManager;

		private Context context;

		public GetAllCoupons(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		@Override
		public AccountCouponResponse loadInBackground() {

			AccountCouponResponse response = new AccountCouponResponse();

			try {

				response = couponManager.getCoupons();

			} catch (Exception e) {
				Log.e(getClass().getName(), "Problem during downloading places", e);
				if(e instanceof ErrorCodeReturnedException){
					ErrorCodeReturnedException ex = (ErrorCodeReturnedException)e;
					if(ex.getHttpStatusCode() == 401){

						Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
						context.sendBroadcast(broadcastIntent);

						// retorno nullo para la generacion del token
						Log.i(getClass().getName(), "Generar token");
						response = null;
					}
				}

			}

			return response;
		}
	}
}
