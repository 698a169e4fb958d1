/*
 * Lets the user pick a payment type and, for a corporate payment, a cost center plus a comment,
 * then returns the edited Payment with RESULT_OK. start() launches it with a default Payment,
 * which becomes the initial selection. Loader 1 reads payments from preferences and checks the one
 * equal to the default. Tapping a payment restarts loader 2 over that payment's own cost centers;
 * when that list is not empty, the screen switches to a second view with the comment field after
 * 500 ms. The payment list's visibility serves as the mode: back or the back arrow returns from
 * the cost-center view, saving the comment. The payment field is the shared selection that
 * listeners, loaders and ok() all read and change.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.CostCenter;
import pe.alvavex.entity.LoadProperties;
import pe.alvavex.entity.Payment;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.ImageLoader;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.utils.ProgressDialogFactory;

import roboguice.content.RoboAsyncTaskLoader;

public class TypePaymentActivity extends BaseCustomerRoboFragmentActivity
{


    /**
     * Used both for the default Payment passed in and for the chosen Payment returned.
     */
    public static final String EXTRA_TYPE_PAYMENT = "extra_type_payment";

    private ListView lstTypePayment;
    private ListView lstCostCenter;
    private TypePaymentAdapter adapterTypePayment;
    private CostCenterAdapter adapterCostCenter;

    private ImageView btnBack;
    private TextView txtTitle;

    private LinearLayout submitBtn;
    private EditText txtComment;
    private TextView lblComment;
    private ScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Must precede setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_type_payment);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        lstTypePayment = (ListView) findViewById(R.id.lst_type_payment);
        lstCostCenter = (ListView) findViewById(R.id.lst_cost_center);
        btnBack = (ImageView) findViewById(R.id.btn_back);
        txtTitle = (TextView) findViewById(R.id.txt_title);

        submitBtn = (LinearLayout) findViewById(R.id.submitBtn);
        txtComment = (EditText) findViewById(R.id.txt_comment);
        lblComment = (TextView) findViewById(R.id.lbl_comment);

        lstTypePayment.setOnItemClickListener(typePaymentSelected);
        lstCostCenter.setOnItemClickListener(costCenterSelected);


        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // Starts in payment-list mode, with the back arrow and comment hidden. INVISIBLE keeps
        // their layout space, so the dialog size stays the same when they appear.
        btnBack.setVisibility(View.INVISIBLE);
        txtTitle.setText(getString(R.string.type_payment));
        btnBack.setClickable(false);
        // Turning horizontal scrolling off makes the comment wrap within its fixed three lines.
        txtComment.setHorizontallyScrolling(false);
        txtComment.setLines(3);
        txtComment.setMaxLines(3);
        txtComment.setVisibility(View.INVISIBLE);
        lblComment.setVisibility(View.INVISIBLE);

        List<Payment> payments = new ArrayList<Payment>();

        // Starts empty; typePaymentCallback fills it through change() once loader 1 finishes.
        adapterTypePayment = new TypePaymentAdapter(getApplicationContext(), payments);
        lstTypePayment.setAdapter(adapterTypePayment);

        // The extras must exist. Seeding the selection with the default means ok() can succeed
        // without any tap.
        payment = getIntent().getExtras().getParcelable(EXTRA_TYPE_PAYMENT);

        Bundle b = new Bundle();
        b.putParcelable("payment_default", payment);
        // restartLoader discards any existing loader with id 1 and builds a new GetPayments from
        // this bundle. Ids 1 and 2 keep the two loaders apart.
        getSupportLoaderManager().restartLoader(1, b, typePaymentCallback);


        List<CostCenter> costCenters = new ArrayList<CostCenter>();

        adapterCostCenter = new CostCenterAdapter(getApplicationContext(), costCenters);
        lstCostCenter.setAdapter(adapterCostCenter);

        // requestDisallowInterceptTouchEvent(true) stops the parent from taking over the gesture,
        // so the list scrolls itself. Returning false still lets the list handle the touch
        // normally.
        lstTypePayment.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        lstCostCenter.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

    }


    /**
     * REQUEST_TYPE_PAYMENT is what the caller's onActivityResult will see for this screen.
     */
    public static void start(Activity activity, Payment defaultvalue)
    {
        final Intent intent = new Intent(activity, TypePaymentActivity.class);
        // The default Payment is required, because onCreate reads this extra without a null check.
        intent.putExtra(EXTRA_TYPE_PAYMENT, defaultvalue);
        activity.startActivityForResult(intent, NavigationRequest.REQUEST_TYPE_PAYMENT);
    }

    /**
     * Current selection. It is replaced on each payment tap and changed in place when a cost
     * center is tapped.
     */
    private Payment payment;

    /**
     * Accepts the selection only if it is not null and, when corporate, has a cost center. For
     * example, a corporate payment with no cost center tapped shows a toast and stays open.
     */
    public void ok(View view)
    {
        if (payment != null)
        {
            if (payment.isCorporate() && !payment.isCostCenterSelected())
            {
                Toast.makeText(getApplicationContext(), "Seleccione un centro de costo", Toast.LENGTH_LONG).show();
            }
            else
            {
                if (payment.isCorporate()) {
                    // The typed comment is stored on the chosen cost center only here and when
                    // backing out of the cost-center view.
                    payment.getCostCenterSelected().setComment(txtComment.getText().toString());
                }
                Intent intent = new Intent();
                intent.putExtra(EXTRA_TYPE_PAYMENT, payment);
                setResult(Activity.RESULT_OK, intent);
                finish();

            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Seleccione un tipo de pago", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed()
    {

        // A visible payment list means the first step, so back leaves the screen. Otherwise back
        // restores the first step as it was set up in onCreate.
        if (lstTypePayment.getVisibility() == View.VISIBLE)
        {
            super.onBackPressed();
        }
        else
        {
            lstTypePayment.setVisibility(View.VISIBLE);
            lstCostCenter.setVisibility(View.GONE);
            btnBack.setVisibility(View.INVISIBLE);
            btnBack.setClickable(false);
            txtTitle.setText(getString(R.string.type_payment));
            txtComment.setVisibility(View.INVISIBLE);
            lblComment.setVisibility(View.INVISIBLE);

            // Saves the comment so it survives leaving the cost-center view. GetCostCenters copies
            // it back onto the matching item on the next load.
            if (payment != null && payment.isCorporate() && payment.getCostCenterSelected() != null) {
                payment.getCostCenterSelected().setComment(txtComment.getText().toString());
            }
        }
    }


    private class TypePaymentAdapter extends BaseAdapter
    {

        private Context context;

        private List<Payment> lstTypePayment;

        public ImageLoader imageLoader;

        public TypePaymentAdapter(Context context, List<Payment> lstTypePayment)
        {

            this.context = context;
            this.lstTypePayment = lstTypePayment;

            // Each adapter instance creates its own loader.
            imageLoader = new ImageLoader(context, 300);

        }


        @Override
        public int getCount()
        {
            return lstTypePayment.size();
        }

        @Override
        public Payment getItem(int i)
        {
            return lstTypePayment.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Every id is 0, so the click listeners work from position rather than the id
            // argument.
            return 0;
        }

        public void change(List<Payment> lstTypePayment)
        {
            this.lstTypePayment = lstTypePayment;
            notifyDataSetChanged();
        }


        /**
         * Clears every check and then sets it on items equal to the argument. With one match this
         * gives single selection; a null argument leaves nothing checked.
         */
        public void changeCheck(Payment payment)
        {

            for (Payment p : lstTypePayment)
            {
                p.setCheck(false);

                if (p.equals(payment))
                {
                    p.setCheck(true);
                }
            }
            notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View view, ViewGroup viewGroup)
        {
            // A new row is inflated on every call, without using the recycled view.
            View item = LayoutInflater.from(context).inflate(R.layout.type_payment_item, null);

            Payment payment = lstTypePayment.get(position);

            TextView txtName = (TextView) item.findViewById(R.id.txt_name);
            txtName.setText(payment.getName());


            ImageView imgLogo = (ImageView) item.findViewById(R.id.img_logo);

            int imgDefault;

            // The fallback drawable depends on isCorporate and is passed with the image source to
            // ImageLoader.
            if(payment.isCorporate()){
                imgDefault = R.drawable.icon_corporate;
            }else{
                imgDefault = R.drawable.icon_cash;
            }

            imageLoader.displayImage(payment.getImg(), imgLogo, imgDefault);


            ImageView imgCheck = (ImageView) item.findViewById(R.id.img_check);
            if (payment.isCheck())
            {
                imgCheck.setImageResource(R.drawable.btn_select_item);
            }
            else
            {
                imgCheck.setImageResource(R.drawable.btn_select_item_not_selected);
            }


            return item;
        }
    }


    private class CostCenterAdapter extends BaseAdapter
    {

        private Context context;

        private List<CostCenter> lstCostCenter;

        public CostCenterAdapter(Context context, List<CostCenter> lstCosCenter)
        {

            this.context = context;
            this.lstCostCenter = lstCosCenter;
        }


        @Override
        public int getCount()
        {
            return lstCostCenter.size();
        }

        @Override
        public CostCenter getItem(int i)
        {
            return lstCostCenter.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }


        /**
         * Same single-check rule as the payment adapter, using CostCenter.equals.
         */
        public void changeCheck(CostCenter costCenter)
        {

            for (CostCenter cc : lstCostCenter)
            {
                cc.setCheck(false);

                if (cc.equals(costCenter))
                {
                    cc.setCheck(true);
                }
            }
            notifyDataSetChanged();
        }


        public void change(List<CostCenter> lstCostCenter)
        {
            this.lstCostCenter = lstCostCenter;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup)
        {
            View item = LayoutInflater.from(context).inflate(R.layout.cost_center_item, null);

            CostCenter costCenter = lstCostCenter.get(position);

            TextView txtCode = (TextView) item.findViewById(R.id.txt_code);
            txtCode.setText(costCenter.getCode());

            TextView txtDescription = (TextView) item.findViewById(R.id.txt_description);
            txtDescription.setText(costCenter.getDescription());


            ImageView imgCheck = (ImageView) item.findViewById(R.id.img_check);
            if (costCenter.isCheck())
            {
                imgCheck.setImageResource(R.drawable.btn_select_item);
            }
            else
            {
                imgCheck.setImageResource(R.drawable.btn_select_item_not_selected);
            }

            return item;
        }
    }


    private AdapterView.OnItemClickListener typePaymentSelected = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // The adapter returns the stored Payment, so checks and cost-center changes update the
            // same object that ok() returns.
            payment = (Payment) adapterView.getItemAtPosition(i);
            adapterTypePayment.changeCheck(payment);

            if (payment != null)
            {
                // Preselects the cost center already chosen for this payment, or failing that its
                // default. This goes to loader 2 even for non-corporate payments.
                CostCenter cc = payment.getCostCenterSelected();

                if (cc == null)
                {
                    cc = payment.getCostCenterByDefault();
                }

                Bundle b = new Bundle();
                b.putParcelable("cost_center_default", cc);
                getSupportLoaderManager().restartLoader(2, b, costCenterCallback);
            }
        }
    };

    /**
     * payment was set by the tap that loaded this list, since the cost-center list only appears
     * after loader 2 finishes.
     */
    private AdapterView.OnItemClickListener costCenterSelected = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {

            CostCenter costCenter = (CostCenter) adapterView.getItemAtPosition(i);
            payment.setCostCenterSelected(costCenter);
            adapterCostCenter.changeCheck(costCenter);

        }
    };


    /**
     * The class is static so the background load holds no reference to the activity. myPreferences
     * is filled in by injection.
     */
    public static class GetPayments extends RoboAsyncTaskLoader<List<Payment>>
    {

        private Payment paymentDefault;

        @Inject
        private MyPreferences myPreferences;

        public GetPayments(Context context, Payment payment)
        {
            super(context);
            this.paymentDefault = payment;
        }


        @Override
        protected void onStartLoading()
        {
            super.onStartLoading();
            // forceLoad is needed because the loader does not begin work by itself when started.
            forceLoad();
        }


        @Override
        public List<Payment> loadInBackground()
        {

            List<Payment> payments = new ArrayList<Payment>();

            try
            {

                LoadProperties loadProperties = myPreferences.getLoadProperties();

                if (loadProperties.getPayment() != null)
                {

                    payments = loadProperties.getPayment();

                    // The payments are the objects held by LoadProperties, and their check flags
                    // are set in place. For example, with a default equal to the second item, only
                    // that item ends up checked.
                    for (Payment payment : payments)
                    {
                        if (paymentDefault.equals(payment))
                        {
                            payment.setCheck(true);
                            if(payment.isCorporate()){
                                // Only a corporate payment carries over the cost center chosen
                                // before, taken from the default.
                                payment.setCostCenterSelected(paymentDefault.getCostCenterSelected());
                            }

                        }
                        else
                        {
                            payment.setCheck(false);
                        }
                    }
                }


            }
            catch (Exception e)
            {
                Log.e(getClass().getName(), "Problem during downloading payment", e);

                // On HTTP 401 it returns null, which makes onLoadFinished leave the adapter
                // unchanged.
                if (e instanceof ErrorCodeReturnedException && ((ErrorCodeReturnedException) e).getHttpStatusCode() == 401)
                {

                    payments = null;

                }
            }
            return payments;
        }

    }


    LoaderManager.LoaderCallbacks<List<Payment>> typePaymentCallback = new LoaderManager.LoaderCallbacks<List<Payment>>()
    {


        // Shown when the loader is created and dismissed when its data arrives, so a progress bar
        // covers the load.
        private ProgressDialog progressDialog;

        @Override
        public Loader<List<Payment>> onCreateLoader(int id, Bundle b)
        {
            Log.i(getClass().getName(), "  oncreateLoader " + id);

            progressDialog = ProgressDialogFactory.show(TypePaymentActivity.this, null, null);
            progressDialog.setContentView(new ProgressBar(TypePaymentActivity.this));

            Payment p = b.getParcelable("payment_default");

            return new GetPayments(TypePaymentActivity.this, p);

        }

        @Override
        public void onLoadFinished(Loader<List<Payment>> loader, List<Payment> data)
        {
            Log.i(getClass().getName(), "  onLoadFinished " + data);

            // null leaves the list as it was, which is empty on the first load.
            if (data != null)
            {
                adapterTypePayment.change(data);

            }


            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        }

        @Override
        public void onLoaderReset(Loader<List<Payment>> loader)
        {

        }
    };


    /**
     * Reads no storage. It marks check flags on the list it is given, in place, and copies the
     * default's comment onto the matching item.
     */
    public static class GetCostCenters extends RoboAsyncTaskLoader<List<CostCenter>>
    {
        private CostCenter costCenterDefault;
        private List<CostCenter> listCostCenter;

        @Inject
        private MyPreferences myPreferences;

        public GetCostCenters(Context context, CostCenter costCenter, List<CostCenter> listCostCenter)
        {
            super(context);
            this.costCenterDefault = costCenter;
            this.listCostCenter = listCostCenter;
        }

        @Override
        protected void onStartLoading()
        {
            super.onStartLoading();
            forceLoad();
        }



        @Override
        public List<CostCenter> loadInBackground()
        {

            try
            {
                // A null or empty list is returned unchanged, so onLoadFinished does not switch
                // views.
                if (listCostCenter != null && listCostCenter.size() > 0)
                {
                    for (CostCenter cc : listCostCenter)
                    {
                        if (cc.equals(costCenterDefault))
                        {
                            cc.setCheck(true);
                            cc.setComment(costCenterDefault.getComment());
                        }
                        else
                        {
                            cc.setCheck(false);
                        }
                    }

                }

            }
            catch (Exception e)
            {
                Log.e(getClass().getName(), "Problem during downloading costCenters", e);
            }
            return listCostCenter;
        }

    }


    LoaderManager.LoaderCallbacks<List<CostCenter>> costCenterCallback = new LoaderManager.LoaderCallbacks<List<CostCenter>>() {


        // Saved so the default reaches GetCostCenters when the loader is built.
        CostCenter costCenter;

        @Override
        public Loader<List<CostCenter>> onCreateLoader(int i, Bundle bundle)
        {
            costCenter = bundle.getParcelable("cost_center_default");
            // Reads the shared payment field. typePaymentSelected sets it just before restarting
            // loader 2, and the list passed is that payment's own cost centers.
            return new GetCostCenters(TypePaymentActivity.this, costCenter, payment.getCostCenter());
        }

        @Override
        public void onLoadFinished(Loader<List<CostCenter>> loader, final List<CostCenter> data)
        {

            // A payment without cost centers stays on the payment list, with its check mark set.
            if (data != null && data.size() > 0)
            {
                // The Handler is created on the thread that runs onLoadFinished, which is the main
                // thread here, so the view changes run on the UI thread.
                Handler handler = new Handler();

                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {

                        lstTypePayment.setVisibility(View.GONE);
                        lstCostCenter.setVisibility(View.VISIBLE);
                        adapterCostCenter.change(data);
                        btnBack.setVisibility(View.VISIBLE);
                        btnBack.setClickable(true);
                        txtTitle.setText(getString(R.string.cost_center));
                        txtComment.setVisibility(View.VISIBLE);
                        lblComment.setVisibility(View.VISIBLE);
                    }
                };

                // The 500 ms delay keeps the new check mark on the payment list visible before the
                // view switches to cost centers.
                handler.postDelayed(r, 500);

            }
        }

        @Override
        public void onLoaderReset(Loader<List<CostCenter>> loader)
        {

        }
    };



}
