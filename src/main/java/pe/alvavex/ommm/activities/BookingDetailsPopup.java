/*
 * Fills a popup's views from intent extras in onCreate, choosing by booking type between a
 * drop-location row and a package-duration row, and hiding the drop and fare rows when their
 * extras are absent. The values read are kept in fields. The close receiver is registered at the
 * end of onCreate and unregistered in onDestroy, so the two calls pair over the activity's
 * lifetime.
 */
package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pe.alvavex.ommm.R;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Shows one booking read from the launching intent's extras as a full-width popup, and closes
 * itself when a "pe.alvavex.ommm.BOOKING_DETAILS_CLOSE" broadcast arrives.
 */
public class BookingDetailsPopup extends BaseCustomerRoboActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_detail_popup);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Stretch the window of this activity to fill the entire width of the
		// screen, regardless of its resolution.

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the current attributes first keeps every other window setting, so only width and
		// height change below.
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);

		// We are done with view manipulation code.

		TextView pickup_txt = (TextView) findViewById(R.id.tv_order_pickup_location);
		View drop_ll = this.findViewById(R.id.order_drop_location_ll);
		View separator = this.findViewById(R.id.order_drop_location_separator);
		TextView drop_txt = (TextView) findViewById(R.id.tv_order_drop_location);

		TextView time_txt = (TextView) findViewById(R.id.tv_order_pickup_time);
		TextView status_txt = (TextView) findViewById(R.id.tv_order_status);
		TextView fare_txt = (TextView) findViewById(R.id.tv_order_fare);
		TextView tv_order_cabs = (TextView) findViewById(R.id.tv_order_cabs);

		Bundle extras = getIntent().getExtras();
		// booking_type picks the branch for the second row: null or "p2p" take the destination
		// path, and any other value takes the package path.
		bookingType = extras.getString("booking_type");
		orderStartDestination = extras.getString("start_destination");
		pickup_txt.setText(orderStartDestination);
		// check if order is p2p or any other type
		if (bookingType != null && !bookingType.equals("p2p")) {
			packageType = extras.getString("package_type");
			days = extras.getInt("days");
			// Full-day packages show a day count instead of the package name, so days 1 gives "1
			// DAY" and days 3 gives "3 DAYS". Other package names are shown as they are.
			if (packageType.equalsIgnoreCase("FULL DAY")) {
				String daysString = "DAYS";
				if (days == 1) {
					daysString = "DAY";
				}
				packageType = days + " " + daysString;
			}
			// overwrite initial customer destination text with package_duration
			TextView locationTxt = (TextView) findViewById(R.id.tv_order_drop_location_txt);
			// The row that holds the drop location for p2p is relabelled here, so the layout needs
			// no separate package row.
			locationTxt.setText(R.string.popup_book_received_package_duration);
			drop_txt.setText(packageType);

		} else { // if p2p do only if final destination is specified
			orderFinalDestination = extras.getString("final_destination");
			// An absent key and an empty string both count as no destination. The row and its
			// separator are hidden together so no stray divider remains.
			if (extras.containsKey("final_destination") && !extras.getString("final_destination").equals("")) {
				drop_txt.setText(orderFinalDestination);
			} else {
				drop_ll.setVisibility(View.GONE);
				separator.setVisibility(View.GONE);
			}
		}

		orderDate = extras.getString("date");
		orderStatus = extras.getString("status");
		fare = extras.getString("fare");

		findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called after finish to replace the default exit animation with the popup's slide
				// animation.
				overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
			}
		});

		status_txt.setText(orderStatus);
		time_txt.setText(orderDate);

		// A missing fare extra hides the whole fare row, label included.
		if (fare != null) {
			LinearLayout fareLayout = (LinearLayout) findViewById(R.id.fare_layout);
			fareLayout.setVisibility(View.VISIBLE);
			fare_txt.setVisibility(View.VISIBLE);
			fare_txt.setText(fare);
		} else {
			LinearLayout fareLayout = (LinearLayout) findViewById(R.id.fare_layout);
			fareLayout.setVisibility(View.GONE);
			fare_txt.setVisibility(View.GONE);
		}
		cabTypes = extras.getStringArrayList("cab_types");
		// ArrayList.toString yields "[Sedan, SUV]", and the replacements below turn it into
		// "Sedan,SUV". Every bracket is removed, including any inside a cab name.
		String csv = cabTypes.toString();
		csv = csv.replace("[", ""); //remove the left bracket
		csv = csv.replace("]", ""); //remove the right bracket
		csv = csv.replace(", ", ",");//remove space
		tv_order_cabs.setText(csv);

		bookingDetailsReceiver = new BookingDetailsReceiver();
		// Registered last, so every onCreate that completes leaves a registration for onDestroy to
		// undo.
		registerReceiver(bookingDetailsReceiver, new IntentFilter("pe.alvavex.ommm.BOOKING_DETAILS_CLOSE"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bookingDetailsReceiver);
	}

	/**
	 * An inner, non-static class so it can call the enclosing activity's finish.
	 */
	private class BookingDetailsReceiver extends RoboBroadcastReceiver {

		@Override
		protected void handleReceive(Context context, Intent intent) {
			// Closing from the broadcast skips the custom slide animation that the close button
			// applies.
			Log.i(BookingDetailsReceiver.class.getName(), "finish");
			finish();
		}

	}

	private String orderDate;
	private String orderStatus;
	private String orderFinalDestination;
	private String orderStartDestination;
	private String fare;
	private String bookingType;
	private String packageType;
	private ArrayList<String> cabTypes;
	private int days;
	private BookingDetailsReceiver bookingDetailsReceiver;

}
