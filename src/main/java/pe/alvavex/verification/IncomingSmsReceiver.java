/*
 * Hands every broadcast it receives to SmsProcessor as a verify request, copying all of the
 * broadcast's extras, such as the SMS PDUs, onto the service intent.
 */
package pe.alvavex.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IncomingSmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("verification", "We got a call in our incomingsmsreceiver");
        // Pass what we received on to the SmsProcessor service.
        Intent smsProcessorIntent = new Intent(context, SmsProcessor.class);
        smsProcessorIntent.putExtra(SmsProcessor.EXTRA_REQUEST_CODE, SmsProcessor.REQUEST_CODE_VERIFY);
        // The request code is set first, so an incoming extra with the same key would overwrite
        // it.
        smsProcessorIntent.putExtras(intent);
        context.startService(smsProcessorIntent);
    }
}
