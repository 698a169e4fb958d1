/*
 * A confirmation popup shown after a booking request is received. It takes the order and a country
 * code from RoboGuice-injected extras and shows the pickup address, then either the destination or
 * a package description, the requested pickup time and a support contact message. Closing it with
 * the OK button, the close area or a touch outside the window, or letting a 5-second timer expire,
 * opens AccountSettingsActivity and finishes. flag stops the timer from acting after a manual
 * close, and onDestroy removes the pending timer.
 */
package pe.alvavex.ommm.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import pe.alvavex.entity.Order;
import pe.alvavex.ommm.R;

import roboguice.inject.InjectExtra;

public class PopupBookingReceived extends BaseCustomerRoboActivity {

    @InjectExtra("order")
    private Order orderRequest;
    @InjectExtra("country_code")
    private String countryCodeString;

    /**
     * The pattern gives the day, the short month name and a 12-hour time with an AM/PM marker,
     * using the device's default locale.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM @ hh:mm aa");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // NOT_TOUCH_MODAL passes touches outside the window to whatever is behind it.
        // WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event, which onTouchEvent uses to
        // close the popup.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        setContentView(R.layout.popup_booking_received);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        findViewById(R.id.closeLayout).setOnClickListener(closePopupClick);
        findViewById(R.id.tv_ok_booking).setOnClickListener(closePopupClick);
        ((TextView) findViewById(R.id.tv_pickup_value)).setText(orderRequest.getStartLocation().getDescription());

        if (orderRequest.getEndLocation() != null) {
            ((TextView) findViewById(R.id.tv_destination_value)).setText(orderRequest.getEndLocation().getDescription());
        } else {
            // An order without a destination shows either a no-destination text or a package
            // description. In the package case the label above it is switched to a duration text.
            if (orderRequest.getPackageType() == null) {
                ((TextView) findViewById(R.id.tv_destination_value)).setText(R.string.no_destination);
            } else {
                String packageName = orderRequest.getPackageType();
                // "FULL DAY", matched regardless of case, is replaced by a day count, and distance
                // is appended to any package: 1 day gives "1 DAY", and 3 days with 200 km gives "3
                // DAYS /200 KMS".
                if (packageName.equalsIgnoreCase("FULL DAY")) {
                    int days = orderRequest.getDays();
                    String day = " DAYS";
                    if (days == 1) day = " DAY";
                    packageName = days + day;
                }
                if (orderRequest.getDistanceEstimatedKilometers() > 0) {
                    packageName += " /" + orderRequest.getDistanceEstimatedKilometers() + " KMS";
                }
                ((TextView) findViewById(R.id.tv_destination_value)).setText(packageName);

                ((TextView) findViewById(R.id.tv_destination_txt)).
                        setText(getResources().getString(R.string.popup_book_received_package_duration));
            }

        }
        // The requested pickup time is treated as epoch milliseconds.
        String time = simpleDateFormat.format(new Date(orderRequest.getRequestedPickupTime()));

        ((TextView) findViewById(R.id.tv_time_value)).setText(time);
        TextView email = (TextView) findViewById(R.id.tv_contact_email);
        String message = getString(R.string.popup_book_received_info4);
        // The "##" placeholder in the message resource is replaced with the support address.
        if (countryCodeString != null && countryCodeString.equals("+6")) {
            message = message.replace("##", "help@taxi-support.example");

        } else {
            message = message.replace("##", "help@taxi-support.example");
        }
        email.setText(message);

        handler = new Handler();
        // After 5000 ms the popup closes itself unless the user has already closed it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("POST HANDLEY");
                if (!flag) {
                    AccountSettingsActivity.start(PopupBookingReceived.this);
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        }, 5000);
    }

    // Set once the popup has been closed, so the delayed auto-close does nothing
    boolean flag;
    Handler handler;

    private View.OnClickListener closePopupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            flag = true;
            AccountSettingsActivity.start(PopupBookingReceived.this);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    };


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an ACTION_OUTSIDE touch closes the popup. Every other touch goes to the default
        // handling.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            flag = true;
            AccountSettingsActivity.start(PopupBookingReceived.this);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, so the timer cannot open another screen
        // after this activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
