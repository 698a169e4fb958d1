/*
 * Base type for push handlers. The context is injected into a field, so getContext returns null
 * until the provider has run injection on the instance.
 */
package pe.alvavex.ommm.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

public abstract class GcmMessageHandler {

    @Inject
    private Context context;

    public abstract void handleMessage(Intent intent, Context context) throws Exception;

    public Context getContext() {
        return context;
    }
}
