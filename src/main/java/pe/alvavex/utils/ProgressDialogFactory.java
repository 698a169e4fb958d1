package pe.alvavex.utils;

import android.app.ProgressDialog;
import android.content.Context;

import pe.alvavex.R;

/**
 * Helpers that create and immediately show a progress dialog styled with the app's dialog theme.
 */
public class ProgressDialogFactory {

    /**
     * Shows a progress dialog with the default title and body texts.
     *
     * @return Returns the ProgressDialog for the caller to close if needed.
     */
    public static ProgressDialog show(Context context, String title, String body){
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.TaxiExchange_DialogActivity);
        progressDialog.setTitle(context.getString(R.string.progress_dialog_title));
        progressDialog.setMessage(context.getString(R.string.progress_dialog_body));
        progressDialog.show();
        return progressDialog;
    }
    /**
     * Unlike show, uses the caller's title and body text as given.
     */
    public static ProgressDialog show1(Context context, String title, String body){
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.TaxiExchange_DialogActivity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(body);
        progressDialog.show();
        return progressDialog;
    }
}
