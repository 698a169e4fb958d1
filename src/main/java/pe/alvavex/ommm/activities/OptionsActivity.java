/*
 * Shows the signed-in user's coupon screen: their own shareable code, their credit balance and a
 * list of coupons. It also lets the user add a coupon, open one coupon's details and share their
 * code. Two loaders fetch data in the background, the full account view and a single coupon, and
 * their callbacks fill the views or send the user to login when a load returns null. A coupon
 * entered in a popup comes back through onActivityResult and is posted by addCoupon, which then
 * reloads the list. Sharing goes either through a filtered system share chooser or through a
 * Facebook photo upload that first makes sure a session with publish permission exists.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.AccountCouponResponse;
import pe.alvavex.ommm.api.CouponAddTask;
import pe.alvavex.ommm.api.CouponManager;
import pe.alvavex.ommm.api.CouponResponse;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.utils.ProgressDialogFactory;

import roboguice.content.RoboAsyncTaskLoader;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_options)
public class OptionsActivity extends BaseActivity {

    /**
     * Intent extra key under which both navigateForResult overloads store the caller's isBack
     * flag.
     */
    public static final String EXTRA_IS_BACK = "is_back";
    /**
     * Loader ids passed to the support LoaderManager, one for the coupon list and one for a single
     * coupon lookup.
     */
    private static final int LOADER_COUPONS = 1;
    private static final int LOADER_COUPON_DETAIL = 2;


    @Inject
    private PushRegistrar pushRegistrar;
    @Inject
    private LoginPreferences loginPrefs;

    // views
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;
    @InjectView(R.id.btn_code_add)
    private RelativeLayout btnCouponAdd;
    @InjectView(R.id.add_coupon)
    private TextView addCoupon;
    @InjectView(R.id.txt_code)
    private EditText txtCode;

    //variables and constants
    private UiLifecycleHelper uiHelper;

    @Inject
    private MyPreferences myPreferences;

    @InjectView(R.id.btn_share_right)
    private RelativeLayout btnRight;

    @InjectView(R.id.btn_share_left)
    private RelativeLayout btnLeft;

    @InjectView(R.id.lst_coupon)
    private ListView lstCoupon;

    @InjectView(R.id.txt_balance)
    private TextView txtBalance;
    /**
     * Upper-cased own coupon code from the last successful list load. It is null until a load
     * returns a code, and it is inserted into both the share text and the Facebook photo caption.
     */
    private String myCoupon;

    private MixpanelAPI mixpanel;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook lifecycle helper must be created before any session work, because onResume,
        // onPause, onDestroy and onActivityResult all forward to it.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        // Header
        headerWidget.setPushRegister(pushRegistrar);
        headerWidget.setPreference(loginPrefs);
        headerWidget.setMyPreferences(myPreferences);
        // Sets up the header with a one-entry title list holding the promotion menu string.
        headerWidget.initialize(this, "single_mode", true,
                new ArrayList<String>(Arrays.asList(getResources().getString(R.string.menu_promotion))),null, null);


        // Listener
        btnCouponAdd.setOnClickListener(couponAddListener);
        addCoupon.setOnClickListener(couponAddListener);
        btnRight.setOnClickListener(shareListener);
        btnLeft.setOnClickListener(shareListener);

        // Asks the parent not to intercept touches so the list can scroll inside its container.
        // Returning false lets the list still handle the event itself.
        lstCoupon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        lstCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long l) {
                Log.i("onItemClick ", position + "" );
                // The cast relies on CouponAdapter.getItem returning CouponResponse entries.
                CouponResponse response = (CouponResponse) adapter.getItemAtPosition(position);
                Bundle b = new Bundle();
                b.putString("coupon_code",response.getCouponCode());

                // restartLoader drops any earlier detail loader, so each tap fetches the tapped
                // code even when a previous lookup with the same id exists.
                getSupportLoaderManager().restartLoader(LOADER_COUPON_DETAIL, b, callbackCouponsDetail);

            }
        });


    }

    /**
     * Uses the fixed request code 100. The overload below lets the caller choose the code.
     */
    public static void navigateForResult(final Activity activity, boolean isBack) {
        final Intent intent = new Intent(activity, OptionsActivity.class);
        intent.putExtra(EXTRA_IS_BACK, isBack);
        activity.startActivityForResult(intent, 100);
    }

    public static void navigateForResult(final Activity activity, boolean isBack, int requestCode) {
        final Intent intent = new Intent(activity, OptionsActivity.class);
        intent.putExtra(EXTRA_IS_BACK, isBack);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        uiHelper.onResume();
        // Mixpanel identification runs only when the user is logged in and a Mixpanel instance is
        // already held in the field.
        if(loginPrefs.isLoggedIn() && mixpanel != null){
            String trackingDistinctId = preferencesStorage.getEmailID();

            mixpanel = MixpanelAPI.getInstance(this, MixPanel.getToken());
            mixpanel.identify(trackingDistinctId);
        }

        // The coupon list reloads on every resume, so returning from the add popup, the detail
        // screen or the login screen always shows fresh data.
        getSupportLoaderManager().restartLoader(LOADER_COUPONS, null, callbackCoupons);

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
     * Finishes without setting a result, so the caller receives RESULT_CANCELED, using a
     * left-in/right-out transition.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three kinds of result: a code typed into the add popup, a return from login, and
        // Facebook session results forwarded further down.
        if(requestCode == NavigationRequest.REQUEST_COUPON_ADD){
                if(resultCode == Activity.RESULT_OK){
                    // The code is upper-cased before posting. A null extra is passed to addCoupon
                    // unchanged.
                    String coupon = data.getStringExtra("coupon");
                    if (coupon != null)
                        coupon = coupon.toUpperCase();
                    addCoupon(coupon);
                }
        }else if(requestCode == NavigationRequest.REQUEST_LOGIN){
            // A successful login triggers a new list load. Any other result closes this screen.
            if(resultCode == Activity.RESULT_OK) {
                getSupportLoaderManager().restartLoader(LOADER_COUPONS, null, callbackCoupons);
            }else{
                // Any result other than OK from the screen started with REQUEST_LOGIN closes this
                // screen too.
                finish();
            }
        }
        // Every result, whatever its request code, is also forwarded to the Facebook helper and
        // the active session so that a session opening or permission request can finish.
        uiHelper.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();
        session.onActivityResult(this, requestCode, resultCode, data);

        Log.i(OptionsActivity.class.getName(), " " + requestCode + "  " + resultCode);

        // When a result with request code 64206 comes back OK, the publish flow is retried. By
        // then publish may find the permission granted and upload the photo.
        if(requestCode == 64206 && resultCode == Activity.RESULT_OK) {
           publish();
        }
	}

    /**
     * Background loader for the whole account coupon view. Its couponManager field is filled by
     * RoboGuice injection.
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
            // forceLoad is needed because this loader keeps no cached result, so without it
            // starting the loader would never call loadInBackground.
            forceLoad();
        }

        /**
         * Returns the server response on success. On a 401 it broadcasts the logout action and
         * returns null, which the callback turns into a login prompt. On any other failure it
         * returns the empty AccountCouponResponse created first.
         */
        @Override
         public AccountCouponResponse loadInBackground() {
            AccountCouponResponse result = new AccountCouponResponse();
            try {
                result =  couponManager.getCoupons();
            } catch (final Exception e) {
                Log.e(getClass().getName(), "Problem during downloading places", e);
                if( e instanceof ErrorCodeReturnedException ){
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException)e;
                    if( ex.getHttpStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ){
                        final Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                        context.sendBroadcast(broadcastIntent);
                        Log.i(getClass().getName(), "Generar token");
                        return null;
                    }
                }
                return result;
            }
            return result;
        }
    }

    /**
     * Callbacks for LOADER_COUPONS. They own one progress dialog per load and build a fresh
     * adapter each time data arrives.
     */
    LoaderManager.LoaderCallbacks<AccountCouponResponse> callbackCoupons = new LoaderManager.LoaderCallbacks<AccountCouponResponse>() {
        private ProgressDialog progressDialog;
        @Override
        public Loader<AccountCouponResponse> onCreateLoader(int id, Bundle args) {
            // A restart can call onCreateLoader while the earlier dialog is still showing.
            // Dismissing it first avoids stacking two dialogs.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = ProgressDialogFactory.show(OptionsActivity.this, null, null);
            progressDialog.setContentView(new ProgressBar(OptionsActivity.this));
            return new GetAllCoupons(OptionsActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<AccountCouponResponse> loader, AccountCouponResponse data) {
            // Missing fields clear the views instead of keeping stale text. For example, an empty
            // credit value produces "" in the balance view rather than the previous amount.
            // myCoupon keeps its old value when no code comes back.
            if( data != null ){
                if( data.getMyCoupon() != null){
                    txtCode.setText(data.getMyCoupon().toUpperCase());
                    myCoupon = data.getMyCoupon().toUpperCase();
                }else{
                    txtCode.setText("");
                }
                if( data.getOmmmCredit() != null){
                    txtBalance.setText("" + data.getOmmmCredit());
                }else{
                    txtBalance.setText("");
                }

                // A null coupon list is replaced by an empty one so that CouponAdapter.getCount
                // never reads a null list.
                List<CouponResponse> coupons = data.getCoupons();
                if(coupons == null){
                    coupons = new ArrayList<CouponResponse>();
                }

                CouponAdapter adapter = new CouponAdapter(OptionsActivity.this, coupons);
                lstCoupon.setAdapter(adapter);

            }else{
                // Null data means the loader saw a 401, so the user is sent to login. The
                // REQUEST_LOGIN branch of onActivityResult then either reloads or finishes.
                LoginActivity.navigateForResult(OptionsActivity.this, true, true);
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        }

        @Override
        public void onLoaderReset(Loader<AccountCouponResponse> loader) {

        }
    };



    /**
     * Adapter over the loaded coupon list, showing each coupon's code and amount.
     */
    class CouponAdapter extends BaseAdapter {
        private Context context;
        private List<CouponResponse> coupons;

        public CouponAdapter(Context context, List<CouponResponse> coupons) {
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
            // Every row reports id 0. Clicks are resolved by position through getItem, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates a new row on each call and ignores the recycled view that is passed in.
            view = LayoutInflater.from(context).inflate(R.layout.coupon_item, null);

            CouponResponse coupon = coupons.get(position);
            TextView itemName = (TextView) view.findViewById(R.id.tv_name);
            itemName.setText(coupon.getCouponCode());

            TextView itemAmount = (TextView) view.findViewById(R.id.tv_amount);
            // The amount is turned into text by string concatenation. For example, 15.5 shows as
            // "15.5".
            itemAmount.setText("" + coupon.getAmount());

            return view;
        }

    }


    /**
     * Background loader for one coupon looked up by its code. It handles errors the same way as
     * GetAllCoupons.
     */
    private static class GetCoupon extends RoboAsyncTaskLoader<CouponResponse> {

        @Inject
        private CouponManager couponManager;

        private Context context;
        private String coupon;

        public GetCoupon(Context context, String coupon) {
            super(context);
            this.context = context;
            this.coupon = coupon;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public CouponResponse loadInBackground() {
            CouponResponse result;

            try {
                result =  couponManager.getCoupon(coupon);
            } catch (final Exception e) {
                Log.e(getClass().getName(), "Problem during downloading places", e);
                // Any failure other than a 401 yields a freshly built CouponResponse. The detail
                // callback opens the detail screen only when getCouponCode is non-null.
                result = new CouponResponse();
                if( e instanceof ErrorCodeReturnedException ){
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException)e;
                    if( ex.getHttpStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ){
                        final Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                        context.sendBroadcast(broadcastIntent);
                        Log.i(getClass().getName(), "Generar token");
                        return null;
                    }
                }
                return result;
            }
            return result;
        }
    }

    /**
     * Callbacks for LOADER_COUPON_DETAIL. They take the tapped code from the Bundle built in
     * onItemClick and open the detail screen on success.
     */
    LoaderManager.LoaderCallbacks<CouponResponse> callbackCouponsDetail = new LoaderManager.LoaderCallbacks<CouponResponse>() {
        private ProgressDialog progressDialog;
        @Override
        public Loader<CouponResponse> onCreateLoader(int id, Bundle args) {
            progressDialog = ProgressDialogFactory.show(OptionsActivity.this, null, null);
            progressDialog.setContentView(new ProgressBar(OptionsActivity.this));
            // The key must match the "coupon_code" key used when the Bundle was built in
            // onItemClick.
            String coupon = args.getString("coupon_code");
            Log.i("coupon code ", coupon);
            return new GetCoupon(OptionsActivity.this, coupon);
        }

        @Override
        public void onLoadFinished(Loader<CouponResponse> loader, CouponResponse data) {
            // Null means a 401, so the user is sent to login. A response without a code does
            // nothing apart from closing the dialog.
            if( data != null ){
                if( data.getCouponCode() != null){
                  CouponDetailActivity.navigateForResult(OptionsActivity.this,true,data);
                }
            }else{
                LoginActivity.navigateForResult(OptionsActivity.this, true, true);
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Destroying the loader after each result means a kept result is not delivered again
            // when the activity comes back. Otherwise the detail screen would reopen.
            getSupportLoaderManager().destroyLoader(LOADER_COUPON_DETAIL);
        }


        @Override
        public void onLoaderReset(Loader<CouponResponse> loader) {

        }
    };

    /**
     * Shared by the add button and its label. It opens the popup with yes and no buttons, and the
     * entered code comes back under REQUEST_COUPON_ADD with the extra "coupon".
     */
    View.OnClickListener couponAddListener = new View.OnClickListener(){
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
	 * Builds one ACTION_SEND text intent for each app that can share plain text, leaving out the
	 * packages in the exclusion list. Each intent carries the share string formatted with
	 * myCoupon.
	 */
	View.OnClickListener shareListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
                // Package names listed here receive no share intent. Entries are compared with
                // lower-cased package names, so they must be written in lower case.
                List<String> packageName = new ArrayList<String>();
                packageName.add("com.facebook.katana");
            try {

                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
                // When no app resolves, nothing is shown. If every resolved app were excluded,
                // remove(0) would throw and the catch below would only print the stack trace.
                if (!resInfo.isEmpty()){
                    for (ResolveInfo info : resInfo) {
                        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                        targetedShare.setType("text/plain");
                        String packageName1 = info.activityInfo.packageName.toLowerCase();

                        // Every app except the excluded packages gets the share text
                        if (!packageName.contains(packageName1)) {
                            targetedShare.putExtra(Intent.EXTRA_TEXT, getString(R.string.coupon_code_share, myCoupon));
                            targetedShare.setPackage(packageName1.toLowerCase());
                            targetedShareIntents.add(targetedShare);
                        }
                    }
                    // The first targeted intent becomes the chooser's base, and the remaining
                    // intents are added as extra initial choices. For example, with four apps, one
                    // goes in as the base and three are passed through EXTRA_INITIAL_INTENTS.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.coupon_code_share_title));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    startActivity(chooserIntent);
                }

            }catch( Exception e ){
                e.printStackTrace();
            }
        }
    };

    /**
     * Utility method to set height of ListView based on children
     *
     * @param listView Pass in the ListView you want to set the height of
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            // Get listview width
            int widthView = listView.getWidth();
            // A mode of 0 is MeasureSpec.UNSPECIFIED, so each row is measured at its natural
            // height. The same row view is passed back to getView as the view to reuse.
            int widthMeasure = View.MeasureSpec.makeMeasureSpec(widthView, 0);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                view = listAdapter.getView(i, view, listView);
                if (i == 0){
                    view.setLayoutParams(new ViewGroup.LayoutParams(widthMeasure, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                view.measure(widthMeasure, 0);

                // Get total height of all view items
                totalHeight += view.getMeasuredHeight();
            }

            // Get total height of all item dividers
            int totalDividersHeight = listView.getDividerHeight() *
                    (listAdapter.getCount() - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // The height is the row total plus one divider between each pair of rows. For example,
            // three 48px rows with a 2px divider give 144 + 2×2 = 148.
            params.height = totalHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Posts the code through CouponAddTask. On success it confirms, reloads the list and records
     * analytics. On failure it shows the error or sends the user to login.
     */
    private void addCoupon(final String coupon){
        new CouponAddTask(this, coupon){
            @Override
            protected void onSuccess(String response) throws Exception {
                super.onSuccess(response);


                // Dialog
                Intent i = new Intent(OptionsActivity.this, GenericPopup.class);
                i.putExtra("btn_yes", true);
                i.putExtra("yes_btn_txt", getString(R.string.refer_ok));
                i.putExtra("btn_no", false);
                i.putExtra("title", getString(R.string.success));
                i.putExtra("is_cancel", false);
                i.putExtra("mess", getString(R.string.coupon_add_success));
                startActivity(i);
                overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                // Reloads the list so the new coupon and the changed balance appear without
                // leaving the screen.
                getSupportLoaderManager().restartLoader(LOADER_COUPONS, null, callbackCoupons);

                // The analytics properties are the current time as a string and the code that was
                // added.
                JSONObject props = new JSONObject();
                try {
                    props.put("created_at", Calendar.getInstance().getTime().toString());
                    props.put("coupon", coupon);
                } catch (JSONException e) {
                    Log.e("ApiConnecter: JSON Exception", e.getMessage());
                }

                // The event is tracked only when the user is logged in and a Mixpanel instance is
                // already held.
                if(loginPrefs.isLoggedIn() && mixpanel != null){
                    String trackingDistinctId = preferencesStorage.getEmailID();

                    mixpanel = MixpanelAPI.getInstance(OptionsActivity.this, MixPanel.getToken());
                    mixpanel.identify(trackingDistinctId);
                    mixpanel.track("Valid Coupon Added", props);
                }


            }


            @Override
            protected void onException(Exception e) throws RuntimeException {
            	e.printStackTrace();
                if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ec = (ErrorCodeReturnedException) e;

                    // A 401 broadcasts the logout action and opens the login screen.
                    if (ec.getHttpStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        final Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                        context.sendBroadcast(broadcastIntent);
                        LoginActivity.navigateForResult(OptionsActivity.this, true, true);
                    } else {

                        Intent i = new Intent(OptionsActivity.this, GenericPopup.class);
                        i.putExtra("btn_yes", true);
                        i.putExtra("yes_btn_txt", getString(R.string.refer_ok));
                        i.putExtra("btn_no", false);
                        i.putExtra("title", getString(R.string.coupon_error_title));
                        // Shows the server text followed by the error code in parentheses. For
                        // example, message "Invalid" with code 12 shows "Invalid (12)".
                        i.putExtra("mess", ec.getServerMessage() + " (" + ec.getErrorCode() + ")");
                        i.putExtra("is_cancel", false);
                        startActivity(i);
                        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    }

                } else {
                    // Exceptions that are not ErrorCodeReturnedException are left to
                    // CouponAddTask's own handling.
                    super.onException(e);
                }
            }
        }.execute();
    }



    /**
     * If an open session exists, it publishes at once. Otherwise it starts a new session that asks
     * for publish_actions, and the result arrives in onActivityResult, which may call publish.
     */
    public void publishWithFacebook(View view){


        Session session = Session.getActiveSession();
        Log.i("Session ", "  " + session);

        if (session != null && session.isOpened()) {

            Log.i("Session ", "  " + session.getState() + "   " + session.isOpened());
           publish();
        }
        else{
            // The new session is made active before opening it, so Session.getActiveSession in
            // onActivityResult and publish sees it.
            Session tempSession = new Session.Builder(this).build();

            Session.setActiveSession(tempSession);

            tempSession.openForPublish(new Session.OpenRequest(this)
                    .setPermissions(Arrays.asList("publish_actions")));
    }

}

    /**
     * Checks that the active session holds publish_actions. If it does not, it asks for that
     * permission and returns, and the answer comes back through onActivityResult. If it does, it
     * uploads the bundled image with a caption built from myCoupon.
     */
    public void publish(){
        Session session = Session.getActiveSession();
        if(session != null){

            List<String> permissions = session.getPermissions();
            List<String> newPermissions = Arrays.asList("publish_actions");
            if(!verifyPermissions(permissions,newPermissions)){
                    Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(this, newPermissions);
                    session.requestNewPublishPermissions(npr);
            }else{



                // The dialog cannot be cancelled, so it stays up until the upload callback
                // dismisses it after success or error.
                final ProgressDialog progressDialog = ProgressDialogFactory.show(this, null, null);
                progressDialog.setContentView(new ProgressBar(this));
                progressDialog.setCancelable(false);

                Request.Callback publishCallback = new Request.Callback(){

                    @Override
                    public void onCompleted(Response response) {
                        Log.i("Publish ", "" + response);
                        if(response.getError() == null) {
                            Toast.makeText(OptionsActivity.this,"PUBLICADO", Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(OptionsActivity.this,"ERROR", Toast.LENGTH_LONG).show();
                        }
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                };

                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.publish);

                Request requestPhoto = Request.newUploadPhotoRequest(session, bm, publishCallback);
                Bundle params = requestPhoto.getParameters();
                // The caption is passed as the photo request's "name" parameter and formatted with
                // the current myCoupon.
                params.putString("name",getString(R.string.share_facebook_message, myCoupon));
                requestPhoto.setParameters(params);
                requestPhoto.executeAsync();

            }

        }

    }



    /**
     * Returns true as soon as any granted permission appears in newPermissions. For example,
     * ["public_profile", "publish_actions"] against ["publish_actions"] returns true. An empty
     * grant list returns false.
     */
    private boolean verifyPermissions(List<String> permissions, List<String> newPermissions) {

        boolean contains = false;
        for(String s : permissions){
            Log.i("permission " ," " + s);
            if (newPermissions.contains(s)){
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Session state changes are ignored here. Publishing is driven from onActivityResult instead.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        }
    };

    /**
     * Returns three package names in a fixed order, built new on each call.
     */
    private List<String> getShareApplication(){

        List<String> mList = new ArrayList<String>();
        mList.add("com.facebook.katana");
        mList.add("com.twitter.android");
        mList.add("com.google.android.gm");

        return mList;

    }

    /**
     * Works like shareListener but leaves out a single package by case-insensitive match and sends
     * the given text with the chooser title "Share".
     */
    private void share(String packageName, String sharedText){
        try {

            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()){
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("text/plain");
                    String packageName1 = info.activityInfo.packageName.toLowerCase();


                    if (!packageName.equalsIgnoreCase(packageName1.toLowerCase())) {
                        targetedShare.putExtra(Intent.EXTRA_TEXT, sharedText);
                        targetedShare.setPackage(packageName1.toLowerCase());
                        targetedShareIntents.add(targetedShare);
                    }
                }
                // As in shareListener, the first intent becomes the chooser base and the rest
                // become initial choices. An empty list throws here, and the exception is caught
                // below.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }

        }catch( Exception e ){
            e.printStackTrace();
        }
    }
}
