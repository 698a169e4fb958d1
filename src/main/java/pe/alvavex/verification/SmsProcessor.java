/*
 * Runs phone-number verification by SMS as a queued intent service. A send request registers a
 * shared SMS receiver, stores a random code with the target number in shared preferences, and
 * texts that code. The receiver passes each incoming SMS back here, where it is checked against
 * the stored code and number. Results are posted on the default EventBus as success or failure
 * events, and verified numbers build up in a comma-separated preference that isPhoneVerified
 * reads. Verify and manual requests read what a send request stored, so a send must come first.
 */
package pe.alvavex.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.security.SecureRandom;

import roboguice.event.EventManager;
import roboguice.service.RoboIntentService;

public class SmsProcessor extends RoboIntentService{
    public static final String BYPASS_MANUAL_AUTH = "5550000000";
    public static final String BYPASS_SMS_VERIFICATION = "5550000000";

    public static final int REQUEST_CODE_VERIFY = 1,
            REQUEST_CODE_SEND_VERIFICATION_CODE = 2,
            REQUEST_CODE_INCOMING_SMS_TIMEDOUT = 3,
            REQUEST_CODE_MANUAL_VERIFICATION = 4;

    public static final String EXTRA_REQUEST_CODE = "request_code",
            EXTRA_AUTH_CODE = "auth_code";

    private static final String PREFS_FILE = "sms_auth_code";
    /**
     * Static, so the registration state survives across service instances; it keeps
     * unregisterSmsReceiver from unregistering a receiver that was never registered, which the
     * platform rejects.
     */
    private static boolean isRegistered = false;
    private static final String VERIFICATION_SMS_TEXT_PREFIX = "OMMM Validation  SMS: ";
    public static final int AUTH_CODE_LENGTH = 4;


    @Inject private EventManager eventManager;

    /**
     * One shared receiver instance, because unregistering must pass the same object that was
     * registered.
     */
    static BroadcastReceiver receiver = new IncomingSmsReceiver();

    /**
     * Posted on success; it carries the SMS sender address when verified by SMS, or the stored
     * target number when verified manually.
     */
    public static class PhoneVerificationSuccessEvent {
        private String phoneNumber;
        PhoneVerificationSuccessEvent(String phoneNumber){
            this.phoneNumber = phoneNumber;
            Log.d("SMS Verification", "PhoneVerificationSuccessEvent");
        }
        public String getPhoneNumber() {
            return phoneNumber;
        }
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    public static class PhoneVerificationFailureEvent {
        PhoneVerificationFailureEvent(){
            Log.d("SMS Verification", "PhoneVerificationFailureEvent");
        }
    }

    public SmsProcessor() {
        super("SMS processor");
        Log.d("SMS Verification", "SmsProcessor constructor");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d("SMS Verification", "inside onHandleIntent()");
        // A missing request code reads as -1 and falls to the default case, so that intent is
        // ignored.
        switch(workIntent.getIntExtra(EXTRA_REQUEST_CODE, -1)){
            case REQUEST_CODE_VERIFY:
                processIncomingSms(workIntent);
                break;
            case REQUEST_CODE_SEND_VERIFICATION_CODE: handleSendingVerificationSms(workIntent);
                break;
            case REQUEST_CODE_INCOMING_SMS_TIMEDOUT: unregisterSmsReceiver();
                break;
            case REQUEST_CODE_MANUAL_VERIFICATION: verifyManually(workIntent);
                break;
            default:
                break;
        }
    }

    private void verifyManually(Intent workIntent) {
        Log.d("SMS Verification", "verifyManually");
        // Succeeds only when a code was stored and the entered code equals it exactly; a null
        // entry, or no earlier send request, posts failure.
        String enteredAuthCode = workIntent.getStringExtra(SmsProcessor.EXTRA_AUTH_CODE),
                authCode = getPersistedAuthCode();
        if(authCode != null && authCode.equals(enteredAuthCode)){
            persistAsVerifiedMobile(getPersistedMobileNumber());
            EventBus.getDefault().post(new PhoneVerificationSuccessEvent(getPersistedMobileNumber()));
        } else {
            EventBus.getDefault().post(new PhoneVerificationFailureEvent());
        }
    }

    private void handleSendingVerificationSms(Intent workIntent) {
        Log.d("SMS Verification", "handleSendingVerificationSms");
        // The receiver is registered before the SMS goes out, so a reply that arrives right after
        // sending is already caught.
        registerSmsReceiver();

        String mobileNumber = workIntent.getStringExtra("mobile_number");
        sendVerificationSms(mobileNumber);
    }

    private void registerSmsReceiver() {
        Log.d("SMS Verification", "registerSmsReceiver");
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Registered on the application context, so it stays active after this intent is handled,
        // until a timeout request or a successful SMS verification unregisters it.
        getApplicationContext().registerReceiver(receiver, filter);
        isRegistered = true;
    }

    private void unregisterSmsReceiver() {
        Log.d("SMS Verification", "unregisterSmsReceiver");
        if(isRegistered){
            getApplicationContext().unregisterReceiver(receiver);
            isRegistered = false;
        }
    }

    private void sendVerificationSms(String mobileNumber){
        Log.d("SMS Verification", "sendVerificationSms "+ mobileNumber);
        SmsManager smsManager = SmsManager.getDefault();
        String smsText = getValidationSmsText(mobileNumber);

        // Null service centre and null sent and delivery intents, so no send or delivery result
        // comes back to this code.
        smsManager.sendTextMessage(mobileNumber, null, smsText, null, null);
    }

    private String getValidationSmsText(String mobileNumber){
        Log.d("SMS Verification", "getValidationSmsText");
        String sAuthCode = generateRandomCode();
        // Code and number are stored before the text is built and sent, so later verify and manual
        // requests compare against this latest pair; each send replaces the one before.
        persistAuthCode(sAuthCode, mobileNumber);
        String smsText = VERIFICATION_SMS_TEXT_PREFIX + sAuthCode;
        return smsText;
    }

    private String generateRandomCode() {
        // nextInt of 10^4 - 1 yields 0 to 9998 with no zero padding, so the code can be shorter
        // than four digits; for example 42 becomes "42".
        String genAuthCode = String.valueOf(new SecureRandom().nextInt( (int)Math.pow( 10, AUTH_CODE_LENGTH)-1));

        Log.d("SMS Verification", "generaterandomcode");
        return genAuthCode;
    }

    private void persistAuthCode(String sAuthKey, String mobileNumber) {
        Log.d("SMS Verification", "persistAuthCode: mobileNumber: "+ mobileNumber);
        getApplicationContext().getSharedPreferences(PREFS_FILE, 0).edit().putString("auth_code",sAuthKey).putString("mobile_number", mobileNumber).commit();
    }

    private String getPersistedAuthCode(){
        String persistedAuthCode = getApplicationContext().getSharedPreferences(PREFS_FILE, 0).getString("auth_code", null);
        Log.d("SMS Verification", "getPersistedAuthCode");
        return persistedAuthCode;
    }

    private String getPersistedMobileNumber(){
        String persistedMobileNumber = getApplicationContext().getSharedPreferences(PREFS_FILE, 0).getString("mobile_number", null);
        Log.d("SMS Verification", "getPersistedMobileNumber "+ persistedMobileNumber);
        return persistedMobileNumber;
    }

    private void persistAsVerifiedMobile(String sender){
        Log.d("SMS Verification", "persistAsVerifiedMobile "+ sender);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_FILE, 0);
        // Prepends with no duplicate check: with a stored "111," and a sender of "222", the list
        // becomes "222,111,".
        String verifiedMobilesCsv = (sender + ",") + prefs.getString("verified_numbers_csv" , "");
        prefs.edit().putString(PREFS_FILE, verifiedMobilesCsv).putString("verified_numbers_csv", verifiedMobilesCsv).commit();
    }

    private void processIncomingSms(Intent intent) {
        Log.d("SMS Verification","processing Incoming SMS");
        Bundle bundle = intent.getExtras();
        SmsMessage [] msgs = null;
        String str = "";
        String sender = "";

        if(bundle != null){
            Object [] pdus = (Object[]) bundle.get("pdus");
            // An SMS can arrive as several PDUs; their bodies are joined in order, and the sender
            // kept is the one from the last PDU. If the bundle is null, no event is posted.
            msgs = new SmsMessage[pdus.length];
            for(int i=0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                sender = msgs[i].getOriginatingAddress();
                str += msgs[i].getMessageBody();
            }
            verifySms(sender,str);
        }
    }

    private void verifySms(String sender, String body) {
        Log.d("SMS Verification","verifySms sender = "+ sender);
        if(isExpectedSms(sender, body)){
            // Records the stored target number as verified, not the sender address.
            persistAsVerifiedMobile(getPersistedMobileNumber());
            unregisterSmsReceiver();
            EventBus.getDefault().post(new PhoneVerificationSuccessEvent(sender));
        } else {
            EventBus.getDefault().post(new PhoneVerificationFailureEvent());
        }
    }

    private boolean isExpectedSms(String sender, String body) {
        Log.d("SMS Verification","isExpectedSms");
        String deviceMobileNumber = getPersistedMobileNumber();
        // All three must hold: the body contains the fixed prefix, the stored number contains the
        // sender as a substring (stored "+521234567890" matches sender "1234567890"), and the body
        // contains the stored code.
        return (body.contains(VERIFICATION_SMS_TEXT_PREFIX) &&
                deviceMobileNumber.contains(sender) &&
                body.contains(getPersistedAuthCode()));
    }

    public static boolean isPhoneVerified(Context context, String internationalFormatPhoneNumber){
        Log.d("SMS Verification","isPhoneVerified");
        String mobileNumber = getTenDigitNumber(internationalFormatPhoneNumber),
                verifiedNumbersCsv = context.getSharedPreferences(PREFS_FILE, 0).getString("verified_numbers_csv", null);
        // A substring test on the CSV after the number is shortened; for example "+521234567890"
        // is looked up as "1234567890".
        return (verifiedNumbersCsv!=null && mobileNumber!=null && verifiedNumbersCsv.contains(mobileNumber));
    }

    public static String getInternationalPhoneNumber(String telcelPhoneNumber, String countryCode){
        // Null stays null, and a number that already starts with '+' is returned unchanged;
        // otherwise countryCode is prepended, so "+52" and "1234567890" give "+521234567890".
        return (telcelPhoneNumber == null) ? null :
                (!telcelPhoneNumber.startsWith("+") ? (countryCode + telcelPhoneNumber) : telcelPhoneNumber);
    }

    public static String getTenDigitNumber(String internationalPhoneNumber){
        Log.d("SMS Verification","getTenDigitNumber");
        String tenDigitNumber = internationalPhoneNumber;
        if (internationalPhoneNumber != null && internationalPhoneNumber.startsWith("+")) {
            // Drops the '+' and the next two characters, which leaves ten digits only for a
            // two-digit country code: "+521234567890" gives "1234567890". Null and numbers without
            // '+' are returned as they are.
            tenDigitNumber = internationalPhoneNumber.substring(3);
            Log.d("SMSProcessor: getTenDigitNumber: ", tenDigitNumber);
        }
        return tenDigitNumber;
    }
}
