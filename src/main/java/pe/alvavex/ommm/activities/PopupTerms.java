/*
 * Shows a popup listing referral terms fetched from the server. onCreate sets up a transparent,
 * full-width window with an ArrayAdapter and starts loader 0. The loader downloads ReferTerms
 * through ReferDriverManager on a background thread while a progress dialog is shown. On success
 * the terms fill the list; on a null result an error toast appears and the popup closes.
 */
package pe.alvavex.ommm.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.inject.Inject;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.entity.ReferTerms;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.ReferDriverManager;
import pe.alvavex.utils.AdapterFiller;
import pe.alvavex.utils.ProgressDialogFactory;
import pe.alvavex.widget.ToastFactory;

import roboguice.content.RoboAsyncTaskLoader;

public class PopupTerms extends BaseActivity{

    private ListView itemsListView;
    private ArrayAdapter<String> adapterInfo;
    @Inject private ToastFactory toastFactory;
    @Inject private AdapterFiller<String> infoFiller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting no title must happen before setContentView; here it is also done before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_terms);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        LayoutParams lp = new LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        itemsListView = (ListView) findViewById(R.id.itemsList);
        // Each row inflates list_item_refer_terms and puts its string into the tv_name_selection
        // text view.
        adapterInfo = new ArrayAdapter<>(this, R.layout.list_item_refer_terms, R.id.tv_name_selection);
        itemsListView.setAdapter(adapterInfo);

        // initLoader reuses an existing loader with id 0 if there is one, otherwise it creates one
        // through the getReferTerms callbacks.
        getSupportLoaderManager().initLoader(0, null, getReferTerms);
    }

    LoaderManager.LoaderCallbacks<ReferTerms> getReferTerms = new LoaderManager.LoaderCallbacks<ReferTerms>() {

        // Created in onCreateLoader and dismissed in either onLoadFinished or onLoaderReset.
        private ProgressDialog progressDialog;

        @Override
        public Loader<ReferTerms> onCreateLoader(int id, Bundle args) {
            progressDialog = ProgressDialogFactory.show(PopupTerms.this, null, null);
            // Replaces the dialog's content with a bare spinner.
            progressDialog.setContentView(new ProgressBar(PopupTerms.this));
            return new GetReferTerms(PopupTerms.this);
        }

        @Override
        public void onLoadFinished(Loader<ReferTerms> loader, ReferTerms items) {
            // A null result means loadInBackground caught an exception.
            if (items != null) {
                infoFiller.fill(adapterInfo, items.getTerms());
                adapterInfo.notifyDataSetChanged();
            } else {
                int stringResId = R.string.unknown_api_error;
                toastFactory.generate(stringResId, Toast.LENGTH_LONG).show();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Finishes only after the dialog is dismissed, so the dialog does not outlive the
            // activity's window.
            if (items == null) {
                finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<ReferTerms> loader) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Static so the loader keeps no reference to the activity; it receives a Context through its
     * constructor instead.
     */
    public static class GetReferTerms extends RoboAsyncTaskLoader<ReferTerms> {

        @Inject private ReferDriverManager driverManager;

        public GetReferTerms(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Forces a load on every start because no result is cached, so each start downloads
            // the terms again.
            forceLoad();
        }

        @Override
        public ReferTerms loadInBackground() {
            ReferTerms referTerms = null;
            try {
                referTerms = driverManager.getReferTerms();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Problem during downloading order", e);
            }
            return referTerms;
        }
    }

}
