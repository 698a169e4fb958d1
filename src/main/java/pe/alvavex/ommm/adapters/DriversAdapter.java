/*
 * Renders each referred-driver record as a list row showing its reference id, referral date and
 * time, driver name, phone and city, plus a coloured status badge. getView inflates the row layout
 * only for a fresh view, caches its child views in a ViewHolder stored as the view tag, fills them
 * from the item at that position, and hands the status string to setStatus. The LayoutInflater is
 * field-injected, so injection must happen before the first getView call. Both formatters are
 * shared by every row.
 */
package pe.alvavex.ommm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;

import pe.alvavex.entity.ReferDriver;
import pe.alvavex.ommm.R;

public class DriversAdapter extends ArrayAdapter<ReferDriver> {

	@Inject
	private LayoutInflater layoutInflater;

	/**
	 * Day, abbreviated month name and four-digit year, in the default locale and time zone.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MMM/yyyy");

	/**
	 * Twelve-hour clock with an AM/PM marker, in the default time zone.
	 */
	private SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm aa");

	@Inject
	public DriversAdapter(Context context) {
		super(context, R.layout.refer_history_list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// Only a fresh row needs inflating and the child lookups; a recycled row already carries
		// its holder in its tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.refer_history_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.id = (TextView) convertView.findViewById(R.id.reference_id);
			viewHolder.date = (TextView) convertView.findViewById(R.id.booking_date);
			viewHolder.time = (TextView) convertView.findViewById(R.id.booking_time);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_driver_name_value);
			viewHolder.phone = (TextView) convertView.findViewById(R.id.tv_driver_phone_value);
			viewHolder.location = (TextView) convertView.findViewById(R.id.tv_driver_location_value);
			viewHolder.status = (TextView) convertView.findViewById(R.id.statusText);
			viewHolder.statusBackground = (RelativeLayout) convertView.findViewById(R.id.statusBackground);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ReferDriver referDriver = getItem(position);

		viewHolder.id.setText(String.valueOf(referDriver.getReferID()));

		// The referral date is in seconds; multiplying by 1000L gives milliseconds in long
		// arithmetic, so a value such as 1,700,000,000 becomes 1,700,000,000,000 without
		// overflowing an int.
		viewHolder.date.setText(simpleDateFormat.format(referDriver.getReferDate() * 1000L));

		viewHolder.time.setText(simpleTimeFormat.format(referDriver.getReferDate() * 1000L));
		
		viewHolder.name.setText(referDriver.getDriverName());
		
		viewHolder.phone.setText(referDriver.getDriverPhone());
		
		viewHolder.location.setText(referDriver.getDriverCity());

		setStatus(viewHolder, referDriver.getStatus());

		return convertView;

	}

	/**
	 * Maps the status string to a label, text colour and badge drawable. contacted is black text
	 * on the accepted badge, joined is white on finished, rejected is white on cancelled, received
	 * is white on pending, and refused is white on not-accepted. Matching is exact and
	 * case-sensitive.
	 */
	private void setStatus(ViewHolder view, String status) {

		view.status.setTextColor(getContext().getResources().getColor(R.color.white));

		if (status.equals("contacted")) {
			view.status.setText(R.string.refer_item_contacted);
			view.status.setTextColor(Color.BLACK);
			view.statusBackground.setBackgroundResource(R.drawable.btn_accepted);

		} else if (status.equals("joined")) {
			view.status.setText(R.string.refer_item_joined);
			view.status.setTextColor(Color.WHITE);
			view.statusBackground.setBackgroundResource(R.drawable.btn_finished);

		} else if (status.equals("rejected")) {
			view.status.setText(R.string.refer_item_rejected);
			view.status.setTextColor(Color.WHITE);
			view.statusBackground.setBackgroundResource(R.drawable.btn_cancelled);
		} else if (status.equals("received")) {
			view.status.setText(R.string.refer_item_received);
			view.status.setTextColor(Color.WHITE);
			view.statusBackground.setBackgroundResource(R.drawable.btn_pending);
		} else if (status.equals("refused")) {
			view.status.setText(R.string.refer_item_refused);
			view.status.setTextColor(Color.WHITE);
			view.statusBackground.setBackgroundResource(R.drawable.btn_not_accepted);
		}

	}

	/**
	 * Holds one row's looked-up child views, so a recycled row is refilled without repeating
	 * findViewById.
	 */
	private static class ViewHolder {
		public TextView id;
		public TextView date;
		public TextView time;
		public TextView name;
		public TextView phone;
		public TextView location;
		public TextView status;
		public RelativeLayout statusBackground;

	}
}
