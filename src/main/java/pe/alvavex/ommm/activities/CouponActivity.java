/*
 * Shows the signed-in user's coupons in a list and lets them redeem a typed code, calling a
 * Retrofit coupon service whose requests get JSON and authorization headers from an interceptor.
 * onCreate wires the header, buttons and list, builds the service and calls refreshCoupons. On
 * success, refreshCoupons fills the list through CouponAdapter and starts the GetAllCoupons
 * loader, which stores the user's own code in myCoupon for share texts and the Facebook caption.
 * Redeeming goes through addCoupon(), or through addCoupon(String) via CouponAddTask when a code
 * comes back from the add screen. A 401 on these paths broadcasts a logout action and opens login,
 * whose result either reloads or finishes this screen. Facebook lifecycle events go to
 * UiLifecycleHelper so publish() can upload a photo once publish permission is granted.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.api.ErrorCodeReturned;
import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.Coupon;
import pe.alvavex.entity.CouponResponse;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.AccountCouponResponse;
import pe.alvavex.ommm.api.CouponAddTask;
import pe.alvavex.ommm.api.CouponManager;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.service.CouponService;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.utils.ProgressDialogFactory;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.content.RoboAsyncTaskLoader;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_coupon)
public class CouponActivity extends BaseActivity {

	@InjectView(R.id.header)
	private HeaderWidget headerWidget;

    @InjectView(R.id.lst_coupon)
    private ListView lstCoupon;

    @InjectView(R.id.add_coupon)
    private TextView addCoupon;

    /**
     * Shares couponAddListener with addCoupon, so both submit the code typed in et_coupon_code.
     */
    @InjectView(R.id.btn_add)
    private RelativeLayout btn_add;

    @InjectView(R.id.et_coupon_code)
    private EditText et_coupon_code;

    /**
     * Overlay shown while an add request is in flight; hidden again by every branch of that
     * request's callbacks.
     */
    @InjectView(R.id.lyt_loading)
    private LinearLayout lyt_loading;

    /**
     * Swapped with lstCoupon during refreshCoupons: the bar is visible while the list is hidden,
     * and the reverse once the call ends.
     */
    @InjectView(R.id.pgb_coupons)
    private ProgressBar pgb_coupons;

    /**
     * Read in onResume and after a successful add; identify and track run only while it is
     * non-null.
     */
    private MixpanelAPI mixpanel;

    /**
     * The user's own coupon code, upper-cased, set by callbackCoupons; it stays null until the
     * loader delivers a code.
     */
    private String myCoupon;

    /**
     * Built in onCreate from the RestAdapter; refreshCoupons and addCoupon() call it, so neither
     * may run before onCreate sets it.
     */
    private CouponService couponService;
	
	/**
	 * Receives every lifecycle call and activity result so the Facebook session can track this
	 * screen; it must be created in onCreate before onResume forwards to it.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Extra key that both navigateForResult overloads set from their isBack argument.
	 */
	public static final String EXTRA_IS_BACK = "is_back";

	/**
	 * Loader id for GetAllCoupons. initLoader reuses a loader already under this id, while
	 * restartLoader discards it and loads anew.
	 */
	private static final int LOADER_COUPONS = 1;
	private static final int LOADER_COUPON_DETAIL = 2;

	/**
	 * Decides whether requests carry the Authorization token and whether analytics identify the
	 * user.
	 */
	@Inject
	private LoginPreferences loginPrefs;

    @Inject
    private PushRegistrar pushRegistrar;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Inject
    private MyPreferences myPreferences;
	
	/**
	 * The header shows one text item; a tap logs the index and reloads the coupon list.
	 */
	HeaderWidget.HeaderTextClickedListener headerListener = new HeaderWidget.HeaderTextClickedListener() {
		
		@Override
		public void onClicked(int index) {
            Log.i(CouponActivity.class.getName()," index " + index);

            refreshCoupons();
			
		}
	};

    /**
     * Runs for each outgoing request, so login state is read at send time rather than when the
     * adapter is built.
     */
    RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("Accept", "application/json");
            request.addHeader("Content-Type", "application/json");
            // Logged-out requests carry only the Accept and Content-Type headers; the raw SSO
            // token is the whole header value.
            if (loginPrefs.isLoggedIn()) {
                request.addHeader("Authorization", loginPrefs.getSsoToken());
            }
        }
    };

    /**
     * Builds a chooser of plain-text ACTION_SEND targets, leaving out the packages in packageName,
     * each carrying a share text formatted with myCoupon.
     */
    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<String> packageName = new ArrayList<String>();
            packageName.add("com.facebook.katana");
            try {
                final List<Intent> targetedShareIntents = new ArrayList<Intent>();
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
                if (!resInfo.isEmpty()){
                    for (ResolveInfo info : resInfo) {
                        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                        targetedShare.setType("text/plain");

                        // The installed package name is lower-cased before the check, so entries
                        // in packageName must be lowercase to match.
                        if (!packageName.contains(info.activityInfo.packageName.toLowerCase())){
                            targetedShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.coupon_code_share, myCoupon));
                            targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
                            targetedShareIntents.add(targetedShare);
                        }
                    }

                    // The first targeted intent becomes the chooser's main intent and the rest go
                    // in as extra entries; with three apps and one excluded, one intent is passed
                    // here and one as an initial intent. If every app was excluded, remove(0)
                    // throws and the catch below only prints it.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),getString(R.string.coupon_code_share_title));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                    startActivity(chooserIntent);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * A click submits whatever is typed in et_coupon_code through addCoupon().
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

           addCoupon();

        }
    };

    /**
     * Drives the GetAllCoupons loader: a progress dialog is shown when a loader is created and
     * dismissed when its result arrives.
     */
    LoaderManager.LoaderCallbacks<AccountCouponResponse> callbackCoupons = new LoaderManager.LoaderCallbacks<AccountCouponResponse>() {

        // Held between onCreateLoader and onLoadFinished so the finishing callback can dismiss the
        // dialog it opened.
        private ProgressDialog progressDialog;

        @Override
        public Loader<AccountCouponResponse> onCreateLoader(int id, Bundle args) {
            // onCreateLoader runs only when no loader exists under the id or on restartLoader; a
            // repeat initLoader reuses the loader and shows no dialog.
            progressDialog = ProgressDialogFactory.show(CouponActivity.this, null, null);
            progressDialog.setContentView(new ProgressBar(CouponActivity.this));
            return new GetAllCoupons(CouponActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<AccountCouponResponse> loader, AccountCouponResponse data) {

            // GetAllCoupons returns null only after a 401, so null means the session ended and
            // login is opened. A non-null result without a code keeps the previous myCoupon.
            if (data != null) {
                if (data.getMyCoupon() != null) {
                    myCoupon = data.getMyCoupon().toUpperCase();
                }
            } else {
                LoginActivity.navigateForResult(CouponActivity.this, true, true);
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onLoaderReset(Loader<AccountCouponResponse> loader) {

        }
    };

    /**
     * Ignores session state changes; publishing is started from publishWithFacebook and from
     * onActivityResult.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {

        }
    };


    /**
     * Views and injected fields are used only after super.onCreate, where the content view is set
     * and injection is done.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The helper is built with the session callback and gets the saved state before any other
        // lifecycle call is forwarded.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        headerWidget.setPushRegister(pushRegistrar);
        headerWidget.setPreference(loginPrefs);
        headerWidget.setMyPreferences(myPreferences);
		// Passes a one-item label list and headerListener, so the header shows the promotion title
		// and tapping it reloads.
		headerWidget.initialize(this, "single_mode", true, new ArrayList<String>(
				Arrays.asList(getResources().getString(R.string.menu_promotion))), null, headerListener, 0,false,true);


        addCoupon.setOnClickListener(couponAddListener);
        btn_add.setOnClickListener(couponAddListener);


        // Keep the parent from stealing the list's scroll gestures
        lstCoupon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // The adapter's items are Coupon objects, so the clicked row's Coupon is handed straight
        // to the detail screen.
        lstCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                Log.i("onItemClick ", position + "");

                Coupon response = ((Coupon) adapter.getItemAtPosition(position));

                Bundle couponBundle = new Bundle();

                CouponDetailActivity.navigateForResult(CouponActivity.this,true,response);

            }
        });


        et_coupon_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().trim().length() > 0){
                }

            }
        });

        // Both start hidden; refreshCoupons shows the progress bar and the add flow shows the
        // overlay.
        lyt_loading.setVisibility(View.GONE);

        pgb_coupons.setVisibility(View.GONE);

        // Tapping the overlay only hides it; the request keeps running and its callback hides it
        // again.
        lyt_loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lyt_loading.setVisibility(View.GONE);
            }
        });




        // BASIC logging writes each request line and response status; the interceptor adds headers
        // to every call this adapter makes.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://api-dev.example/")
                .setRequestInterceptor(requestInterceptor)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();


        // Retrofit builds the service from the CouponService interface; its Callback methods run
        // on the main thread, which lets them touch views directly.
        couponService = restAdapter.create(CouponService.class);


        // First load; later loads come from the header tap, a successful add and a successful
        // login.
        refreshCoupons();



	}


    /**
     * Hides the list, shows the progress bar and fetches the coupons asynchronously. Success
     * installs a new adapter each time; failure picks a message by HTTP status. Both paths end
     * with the bar hidden and the list visible.
     */
    private void refreshCoupons(){


        lstCoupon.setVisibility(View.GONE);
        pgb_coupons.setVisibility(View.VISIBLE);


            couponService.getCoupons(new Callback<CouponResponse>() {
                @Override
                public void success(CouponResponse products, Response response) {
                    Log.i(CouponActivity.class.getName(), products.toString());
                    // A fresh adapter replaces the old one, so the list always reflects the latest
                    // server response.
                    CouponAdapter productAdapter = new CouponAdapter(getApplicationContext(),products.getCoupons());
                    lstCoupon.setAdapter(productAdapter);
                    pgb_coupons.setVisibility(View.GONE);
                    lstCoupon.setVisibility(View.VISIBLE);
                    // The session holds: the coupon loader sets myCoupon for the share texts.
                    getSupportLoaderManager().initLoader(LOADER_COUPONS, null, callbackCoupons);
                }

                @Override
                public void failure(RetrofitError retrofitError) {

                    // Errors without a response, such as a failed connection, show no message and
                    // only restore the list below.
                    if(retrofitError != null && retrofitError.getResponse() != null) {
                        Log.i(CouponActivity.class.getName(), retrofitError.getMessage() + " status " + retrofitError.getResponse().getStatus());
                        // An expired session logs out through a broadcast and opens login; its
                        // result comes back to onActivityResult under the login request code.
                        if( retrofitError.getResponse().getStatus() == 401){

                            Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                            getApplicationContext().sendBroadcast(broadcastIntent);
                            LoginActivity.navigateForResult(CouponActivity.this,true, true);

                        } else if( retrofitError.getResponse().getStatus() == 404){

                            showMessage("¡Oops!","Servicio no disponible");



                        } else {

                            // Only non-2xx statuses are reported; for example a 500 tries to read
                            // an ErrorCodeReturned body, while an error carrying a 2xx status
                            // shows nothing.
                            if(retrofitError.getResponse().getStatus() < 200 || retrofitError.getResponse().getStatus() >= 300){

                                try{


                                    // If the body can't be read as ErrorCodeReturned, or comes
                                    // back null, the exception lands in the catch and a generic
                                    // retry message is shown instead.
                                    ErrorCodeReturned errorCode = (ErrorCodeReturned) retrofitError.getBodyAs(ErrorCodeReturned.class);

                                    showMessage("","" + " " + errorCode.getError_message());



                                } catch(Exception e){

                                    showMessage("","" + " Por favor intente otra vez");

                                }


                            }
                        }

                    }

                    // Runs on every failure path, so the old list, or an empty one, reappears even
                    // when no message was shown.
                    pgb_coupons.setVisibility(View.GONE);
                    lstCoupon.setVisibility(View.VISIBLE);
                }
            });
        }

    /**
     * Submits the code from et_coupon_code: blank input shows an error and sends nothing;
     * otherwise the trimmed, upper-cased code is posted and the list is refreshed on success.
     */
    private void addCoupon(){

        String couponCode = et_coupon_code.getText().toString();

        if(couponCode != null && couponCode.trim().length() > 0 ){

            JsonObject json = new JsonObject();
            // The code is trimmed and upper-cased before sending, so " ab12 " is posted as "AB12".
            json.addProperty("coupon_code",couponCode == null? "" : couponCode.trim().toUpperCase());

            // The overlay stays visible until a callback hides it.
            lyt_loading.setVisibility(View.VISIBLE);


            couponService.addCoupon(json, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {

                    Log.i(CouponActivity.class.getName()," json success " + jsonObject);

                    // The dialog appears first and refreshCoupons then swaps the list for the
                    // progress bar until the new coupons arrive.
                    showMessage("Código Agregado"," Se agrego el código");

                    lyt_loading.setVisibility(View.GONE);

                    refreshCoupons();



                }

                @Override
                public void failure(RetrofitError retrofitError) {

                    if(retrofitError != null && retrofitError.getResponse() != null){
                        Log.i(CouponActivity.class.getName()," " + retrofitError.getMessage() + " ");
                        // On 401 the overlay is hidden before login opens so it won't cover this
                        // screen on return.
                        if(retrofitError.getResponse().getStatus() == 401){

                            lyt_loading.setVisibility(View.GONE);
                            Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                            getApplicationContext().sendBroadcast(broadcastIntent);
                            LoginActivity.navigateForResult(CouponActivity.this,true, true);

                        } else if( retrofitError.getResponse().getStatus() == 404){

                            // The 404 branch leaves the overlay to the final hide below.
                            showMessage("¡Oops!","Servicio no disponible");

                        } else {

                            lyt_loading.setVisibility(View.GONE);
                            if(retrofitError.getResponse().getStatus() < 200 || retrofitError.getResponse().getStatus() >= 300){

                                try{


                                    ErrorCodeReturned errorCode = (ErrorCodeReturned) retrofitError.getBodyAs(ErrorCodeReturned.class);


                                    showMessage("Código Incorrecto","" + " " + errorCode.getError_message());



                                } catch(Exception e){

                                    showMessage("Código Incorrecto"," Por favor intente otra vez");

                                }


                            }

                        }
                    }
                    // Final hide after every failure branch, including errors that carry no
                    // response.
                    lyt_loading.setVisibility(View.GONE);
                }
            });



        } else{

            // Reached for empty or whitespace-only input; no request is made.
            showMessage("Código Incorrecto","Ingrese un código válido");

        }


    }



	/**
	 * Starts this screen with the fixed request code 100.
	 */
	public static void navigateForResult(Activity activity, boolean isBack) {
		Intent intent = new Intent(activity, CouponActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
		activity.startActivityForResult(intent, 100);
	}

	/**
	 * Same as the overload above, but the caller picks the request code that comes back in its
	 * onActivityResult.
	 */
	public static void navigateForResult(Activity activity, boolean isBack, int requestCode) {
		Intent intent = new Intent(activity, CouponActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
		activity.startActivityForResult(intent, requestCode);
	}

    /**
     * Loader whose load returns a new empty CouponResponse; its 401 handling follows
     * GetAllCoupons.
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

        /**
         * AsyncTaskLoader does not load by itself when started, so forceLoad starts
         * loadInBackground each time the loader starts, with no cached result reused.
         */
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public CouponResponse loadInBackground() {

            CouponResponse response = new CouponResponse();

            try {
                response = new CouponResponse();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Problem during downloading places", e);
                if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                    if (ex.getHttpStatusCode() == 401) {
                        Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                        context.sendBroadcast(broadcastIntent);
                        Log.i(getClass().getName(), "Generar token");
                        response = null;
                    }
                }
            }
            return response;
        }
    }

    /**
     * Adapter over the coupons from the last refresh; every item id is 0 and rows show a 1-based
     * position, the code and the amount.
     */
    class CouponAdapter extends BaseAdapter {
        private List<Coupon> coupons;
        private Context context ;



        public CouponAdapter(Context context, List<Coupon> coupons ) {
            this.context = context;
            this.coupons = coupons;


        }



        @Override
        public int getCount() {
            return coupons.size();
        }

        @Override
        public Coupon getItem(int position) {
            return coupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // A new row is inflated on each call; the recycled view passed in is not reused.
            View item = LayoutInflater.from(context).inflate(R.layout.coupon_item, null);

            Coupon coupon= coupons.get(position);


            TextView tv_position = (TextView) item.findViewById(R.id.tv_position);
            // Positions are shown 1-based, so the first coupon, at position 0, reads "1".
            tv_position.setText( String.valueOf(position + 1));


            TextView itemName = (TextView) item.findViewById(R.id.tv_name);
            itemName.setText((coupon.getCoupon_code()));

            TextView itemAmount = (TextView) item.findViewById(R.id.tv_amount);
            // Concatenating with "" makes this the String overload of setText, whatever type
            // getAmount returns.
            itemAmount.setText( "" + coupon.getAmount());



            return item;



        }
    }

    /**
     * Static loader that calls couponManager.getCoupons on a background thread. It returns the
     * server response on success, null after a 401 (after broadcasting logout), and an empty
     * AccountCouponResponse after any other error.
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
            // Forces a load on every start, so each time the loader is started it fetches again
            // instead of reusing a previous result.
            forceLoad();
        }

        @Override
        public AccountCouponResponse loadInBackground() {

            // This empty object is what callers get when the fetch throws anything other than a
            // 401 error.
            AccountCouponResponse response = new AccountCouponResponse();

            try {
                response = couponManager.getCoupons();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Problem during downloading places", e);
                if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                    if (ex.getHttpStatusCode() == 401) {
                        Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                        context.sendBroadcast(broadcastIntent);
                        Log.i(getClass().getName(), "Generar token");
                        response = null;
                    }
                }
            }
            return response;
        }
    }





    /**
     * Shows a cancelable alert with the alert_generic layout, writing title and message into that
     * view; the OK button only closes it. Any exception while building or showing it is printed
     * and swallowed.
     */
    private void showMessage(String title, String message){
        try{

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = this.getLayoutInflater();
            View view = inflater.inflate(R.layout.alert_generic, null);

            builder.setView(view);

            builder.setCancelable(true);
            builder.setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });


            AlertDialog alert = builder.create();

            TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
            TextView txtMessage = (TextView) view.findViewById(R.id.txt_message);
            // The texts are set on the inflated view, which the dialog already holds through
            // setView, so they show once it appears.
            txtTitle.setText(title);
            txtMessage.setText(message);

            alert.show();

        } catch(Exception e){
            e.printStackTrace();

        }


    }


	/**
	 * Forwards resume to the Facebook helper and, for a logged-in user with an existing analytics
	 * instance, identifies them by the stored email id.
	 */
	@Override
	protected void onResume() {
		super.onResume();

        uiHelper.onResume();

        if( loginPrefs.isLoggedIn()){
            if(mixpanel != null){
               String  trackingDistinctId = preferencesStorage.getEmailID();
                mixpanel = MixpanelAPI.getInstance(this, MixPanel.getToken());
                mixpanel.identify(trackingDistinctId);
            }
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

	/**
	 * Finishes without calling super and slides out; no result is set, so the caller receives
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Handles three kinds of result: a code from the add screen is redeemed, a login result
	 * reloads or finishes this screen, and every result is then passed to the Facebook helper and
	 * the active session.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == NavigationRequest.REQUEST_COUPON_ADD) {
			if (resultCode == RESULT_OK) {

                // A RESULT_OK from the add screen is expected to carry an Intent with a "coupon"
                // extra.
                String coupon = data.getStringExtra("coupon");

                if(coupon != null){
                    coupon = coupon.toUpperCase();
                }

				// Uses the CouponAddTask path; a null code is passed on unchanged.
				addCoupon(coupon);
			}
		}  else if (requestCode == NavigationRequest.REQUEST_LOGIN) {
			if (resultCode == RESULT_OK) {
				refreshCoupons();
			} else {
				// Leaving login without success closes this screen, since its data needs a
				// session.
				finish();
			}
		}

        uiHelper.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        Log.i(CouponActivity.class.getName()," " + requestCode + "  " + resultCode);
        // After the user authorizes in Facebook's screen, publish runs again and now finds the
        // session open.
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            publish();
        }
	}


    /**
     * Sets the list's height to the sum of its rows' measured heights plus the dividers between
     * them, so all rows show at once. For example, three 100px rows with a 2px divider give 300 +
     * 2 × 2 = 304px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        // The width spec uses the list's current width, so a list not yet laid out measures with
        // width 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the recycled view, so only the first row gets
            // layout params set explicitly.
            listItem = listAdapter.getView(i, listItem, listView);
            if ( i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
	
	/**
	 * Redeems a code through CouponAddTask. Success shows a confirmation popup, reloads the user's
	 * code via the loader and tracks the event; failures are split into 401, other server errors
	 * and the task's default handling.
	 */
	private void addCoupon(final String coupon) {
		new CouponAddTask(this, coupon) {
			@Override
			protected void onSuccess(String response) throws Exception {
				super.onSuccess(response);

				Intent i = new Intent(CouponActivity.this, GenericPopup.class);
				i.putExtra("btn_yes", true);
				i.putExtra("yes_btn_txt", getString(R.string.refer_ok));
				i.putExtra("btn_no", false);
				i.putExtra("title", getString(R.string.success));
				i.putExtra("is_cancel", false);
				i.putExtra("mess", getString(R.string.coupon_add_success));
				
				startActivity(i);
				overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

				// Only the GetAllCoupons loader reruns here, which refreshes myCoupon; the list
				// filled by refreshCoupons keeps what it had.
				getSupportLoaderManager().restartLoader(LOADER_COUPONS, null, callbackCoupons);

                JSONObject props = new JSONObject();
                try {
                    // The timestamp is Date.toString, in the device's default time zone and
                    // format.
                    props.put("created_at", Calendar.getInstance().getTime().toString());
                    props.put("coupon", coupon);
                } catch (JSONException e) {
                    // A JSON error is only logged; tracking below still runs with whatever
                    // properties were set.
                    Log.e("ApiConnecter: JSON Exception", e.getMessage() );
                }
                if( loginPrefs.isLoggedIn()){
                    if(mixpanel != null){
                        String  trackingDistinctId = preferencesStorage.getEmailID();
                        mixpanel = MixpanelAPI.getInstance(CouponActivity.this, MixPanel.getToken());
                        mixpanel.identify(trackingDistinctId);
                        mixpanel.track("Valid Coupon Added",props);
                    }
                }
			}
			
			@Override
			protected void onException(Exception e) throws RuntimeException {
				e.printStackTrace();
				// Only ErrorCodeReturnedException carries an HTTP status and server message; other
				// exceptions go to CouponAddTask's own handling.
				if (e instanceof ErrorCodeReturnedException) {
					ErrorCodeReturnedException ec = (ErrorCodeReturnedException) e;
					if (ec.getHttpStatusCode() == 401) {
						Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
				        getApplicationContext().sendBroadcast(broadcastIntent);
				        LoginActivity.navigateForResult(CouponActivity.this,true, true);	
					} else {
						Intent i = new Intent(CouponActivity.this, GenericPopup.class);
						i.putExtra("btn_yes", true);
						i.putExtra("yes_btn_txt",getString(R.string.refer_ok));
						i.putExtra("btn_no", false);
						i.putExtra("title",
								getString(R.string.coupon_error_title));
						// Shows the server text followed by the error code in parentheses, as in
						// "message (code)".
						i.putExtra("mess", ec.getServerMessage() + " (" + ec.getErrorCode() + ")");
						i.putExtra("is_cancel", false);
						startActivity(i);
						overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
					}
				} else {
					super.onException(e);		
				}
			}

		}.execute();
	}

	/**
	 * Takes a View so it can be bound as a click handler. An open session publishes at once;
	 * otherwise a new session becomes active and opens with publish permission, and the result
	 * arrives in onActivityResult, which calls publish.
	 */
	public void publishWithFacebook(View view) {

        Session session = Session.getActiveSession();
        Log.i("Session ", "  " + session);
        if(session != null && session.isOpened()){
            Log.i("Session ", "  " + session.getState() + "   " + session.isOpened());
            publish();
        } else{
            Session tempSession = new Session.Builder(this).build();
            Session.setActiveSession(tempSession);


            tempSession.openForPublish(new Session.OpenRequest(this)
                    .setPermissions(Arrays.asList("publish_actions")));
        }

    }



    /**
     * Does nothing without an active session. Without publish permission it asks for it, and the
     * grant returns through onActivityResult; with it, the publish drawable is uploaded as a photo
     * with a caption holding myCoupon.
     */
    public void publish() {
        Session session = Session.getActiveSession();
        if (session != null) {

            List<String> permissions = session.getPermissions();
            List<String> newPermissions = Arrays.asList("publish_actions");
            // The check passes as soon as any granted permission is among the needed ones; with
            // the single needed permission here, that means it was granted.
            if (!verifyPermissions(permissions,newPermissions)) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, newPermissions);
                session.requestNewPublishPermissions(newPermissionsRequest);

            } else {

                final ProgressDialog progressDialog = ProgressDialogFactory.show(this, null, null);
                progressDialog.setContentView(new ProgressBar(this));
                // Not cancelable, so it closes only in the request callback, after success or
                // error.
                progressDialog.setCancelable(false);

                Request.Callback publishCallback = new Request.Callback() {
                    public void onCompleted(com.facebook.Response response) {
                        Log.i("Publish ", "" + response);
                        // A null error means the upload went through; either way a short toast
                        // reports the outcome.
                        if(response.getError() == null){
                            Toast.makeText(CouponActivity.this,"PUBLICADO",Toast.LENGTH_LONG).show();

                        }else {
                            Toast.makeText(CouponActivity.this,"ERROR",Toast.LENGTH_LONG).show();

                        }

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                    }

                };

                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.publish);
                Request requestPhoto = Request.newUploadPhotoRequest(session, bm, publishCallback);
                Bundle params = requestPhoto.getParameters();
                // The photo caption includes the user's own coupon code, set by the coupon loader.
                params.putString("name", getString(R.string.share_facebook_message, myCoupon));
                requestPhoto.setParameters(params);
                requestPhoto.executeAsync();

            }
        }
    }


    /**
     * Returns true at the first granted permission that is in neededPermissions; an empty granted
     * list returns false. For example, ["email", "publish_actions"] checked against
     * ["publish_actions"] returns true on the second entry.
     */
    private boolean verifyPermissions(List<String> existingPermissions, List<String> neededPermissions) {
        for (String permission : existingPermissions) {
        	Log.i("permission ", " " + permission);

            if (neededPermissions.contains(permission)) {
            	return true;
            }
        }
        return false;
    }


    /**
     * Returns a new list of three package names on each call.
     */
    private List<String> getShareApplication(){
        List<String> mList = new ArrayList<String>();
        mList.add("com.facebook.katana");
        mList.add("com.twitter.android");
        mList.add("com.google.android.gm");

        return mList;
    }

    /**
     * Builds a chooser of text-sharing apps that carry Text, leaving out the one package named,
     * compared case-insensitively, and titles the chooser "Share". If no app is left, remove(0)
     * throws and the exception is printed.
     */
    private void share(String packageName, String Text){
        try{
            final List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()){
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("text/plain");

                    if(!packageName.equalsIgnoreCase(info.activityInfo.packageName.toLowerCase())){
                        targetedShare.putExtra(Intent.EXTRA_TEXT, Text);
                        targetedShare.setPackage(info.activityInfo.packageName.toLowerCase());
                        targetedShareIntents.add(targetedShare);

                    }

                }

                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                startActivity(chooserIntent);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }




}
