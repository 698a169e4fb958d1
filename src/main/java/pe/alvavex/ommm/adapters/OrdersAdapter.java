/*
 * Renders orders as list rows with a short order id, pickup date and time, pickup address, a
 * destination or package line, a fare-type badge and a status badge. The rows read the list passed
 * to setData, because getCount and getItem are overridden to use it instead of ArrayAdapter's own
 * storage. getView reuses rows through a ViewHolder kept in the view tag, then setStatus and
 * setFareType restyle the holder for the current order. The receipt icon opens
 * OrdersResumeActivity for its order.
 */
package pe.alvavex.ommm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pe.alvavex.entity.Order;
import pe.alvavex.entity.OrderReceipt;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.OrdersResumeActivity;

public class OrdersAdapter extends ArrayAdapter<Order> {

	@Inject
	private LayoutInflater layoutInflater;

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MMM/yyyy");

	private SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm aa");

	/**
	 * Starts empty, so getCount is 0 until setData supplies a list.
	 */
	private List<Order> lstOrder = new ArrayList<Order>();

	private Context context;

	@Inject
	public OrdersAdapter(Context context) {
		super(context, R.layout.item_order_list_latest);
		this.context = context;
	}

	/**
	 * Swaps in the list by reference; no change notification is sent from here.
	 */
	public void setData(List<Order> lst) {
		lstOrder = lst;
	}

	@Override
	public int getCount() {
		return lstOrder.size();
	}

	@Override
	public Order getItem(int position) {

		// Returns null for an empty list instead of indexing into it.
		if(lstOrder != null && lstOrder.size() > 0)
			return lstOrder.get(position);
		else
			return null;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_order_list_latest, null);
			viewHolder = new ViewHolder();
			viewHolder.id = (TextView) convertView.findViewById(R.id.booking_id);
			viewHolder.date = (TextView) convertView.findViewById(R.id.booking_date);
			viewHolder.time = (TextView) convertView.findViewById(R.id.booking_time);
			viewHolder.pickup = (TextView) convertView.findViewById(R.id.pickup_address);
			viewHolder.destination = (TextView) convertView.findViewById(R.id.destination_address);
			viewHolder.status = (TextView) convertView.findViewById(R.id.statusText);
			viewHolder.statusBackground = (RelativeLayout) convertView.findViewById(R.id.statusBackground);
			viewHolder.fareType = (TextView) convertView.findViewById(R.id.tv_fare_type);
			viewHolder.lytOptions = (RelativeLayout) convertView.findViewById(R.id.lyt_options);
			viewHolder.mainContentLayout = (RelativeLayout) convertView.findViewById(R.id.mainContentLayout);
			viewHolder.pgrLoading = (ProgressBar) convertView.findViewById(R.id.pgrLoading);
			viewHolder.imgReceipt = (ImageView) convertView.findViewById(R.id.img_receipt);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Order order = lstOrder.get(position);

		System.out.println("ORDER ID " + order.getOrderId());
		
		// Only the last six characters are shown; an id of length 10 gives from = 4, and
		// substring(4, 10).
		int totalSize = order.getOrderId().length();
		int from = totalSize - 6;

		viewHolder.id.setText(String.valueOf(order.getOrderId()).substring(from, totalSize));

		// The pickup time is in seconds and is converted to milliseconds in long arithmetic before
		// formatting.
		viewHolder.date.setText(simpleDateFormat.format(order.getRequestedPickupTime() * 1000L));

		viewHolder.time.setText(simpleTimeFormat.format(order.getRequestedPickupTime() * 1000L));

		viewHolder.pickup.setText(order.getStartLocation().getDescription());

		// a recycled row may have had its destination hidden
		viewHolder.destination.setVisibility(View.VISIBLE);

		// Non-p2p bookings show a package summary in the destination slot instead of a drop-off
		// address; a null booking type is handled as p2p.
		if(order.getBookingType() != null && !order.getBookingType().equals("p2p")) {

			String packageType = order.getPackageType();
			boolean isInclude = false;
			
			// A FULL DAY package, matched without regard to case, is relabelled by day count; 3
			// days with a positive distance gives "3 DAYS @<km> KMS PER DAY". Another package type
			// P gives "P /<km> KMS". With zero kilometres nothing is appended.
			if(packageType.equalsIgnoreCase("FULL DAY")) {
				isInclude = true;
			} 
			
			if(isInclude) {
				int daysCount = order.getDays();
				String daysDesc = " DAYS";
				if(daysCount == 1) {
					daysDesc = " DAY";
				}
				packageType = daysCount + daysDesc;
			}
			
			if(order.getDistanceEstimatedKilometers() > 0 && !isInclude) {
				packageType += " /"+order.getDistanceEstimatedKilometers()+ " KMS";
			} else if(order.getDistanceEstimatedKilometers() > 0 && isInclude) {
				packageType += " @"+order.getDistanceEstimatedKilometers()+ " KMS PER DAY";
			}
			
			viewHolder.destination.setText(packageType);
			viewHolder.destination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iv_popup_received_time, 0, 0, 0);

		} else {

			// Point-to-point orders without an end location hide the line.
			if(order.getEndLocation() != null) {
			
				viewHolder.destination.setText(order.getEndLocation().getDescription());
				viewHolder.destination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.final_destination, 0, 0, 0);
			
			} else {
				
				viewHolder.destination.setVisibility(View.GONE);
			}
		}
		
		setStatus(viewHolder, order);
		
		setFareType(viewHolder, order.getBookingType());

		// The listener is set on every bind so it captures this row's order, not the order a
		// recycled view showed before.
		viewHolder.imgReceipt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				OrdersResumeActivity.start(context, order);
			}
		});

		return convertView;

	}

	/**
	 * A null or p2p fare type shows the point badge, hourly shows the hour badge, and any other
	 * value shows outstation, with the icon placed above the text.
	 */
	public void setFareType(ViewHolder view, String fareType) {
		
		if (fareType != null && !fareType.equals("p2p")) {
			if (fareType.equals("hourly")) {
				view.fareType.setText(R.string.order_item_hour);
				view.fareType.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fare_menu_hour, 0, 0);
			} else {
				view.fareType.setText(R.string.order_item_outstation);
				view.fareType.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fare_menu_outstation, 0, 0);
			}
		} else {
			view.fareType.setText(R.string.order_item_point);
			view.fareType.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.fare_menu_point, 0, 0);
		}
	}

	private void setStatus(ViewHolder view, Order order) {

		String status = order.getStatus();
		OrderReceipt receipt = order.getReceipt();

		// Defaults are restored first because rows are recycled; each branch then turns on only
		// what its status needs.
		view.status.setTextColor(getContext().getResources().getColor(R.color.white));
		view.mainContentLayout.setBackgroundResource(R.drawable.car_bg_not_selected);
		
		view.lytOptions.setVisibility(View.GONE);
		view.pgrLoading.setVisibility(View.GONE);
		view.imgReceipt.setVisibility(View.GONE);

		// Only pending shows the options area with a spinner and a transparent border. finished
		// shows the options area and, when a receipt exists, the receipt icon that getView wires
		// to OrdersResumeActivity.
		if (status.equals("pending")) {
			
			view.status.setText(R.string.order_status_searching);
			view.statusBackground.setBackgroundResource(R.drawable.btn_pending);
			view.mainContentLayout.setBackgroundResource(R.drawable.border_layout_transparte);
			view.lytOptions.setVisibility(View.VISIBLE);
			view.pgrLoading.setVisibility(View.VISIBLE);

		} else if (status.equals("accepted")) {
			
			view.status.setText(R.string.order_status_accepted);
			view.status.setTextColor(getContext().getResources().getColor(R.color.black));
			view.statusBackground.setBackgroundResource(R.drawable.btn_accepted);
		
		} else if (status.equals("arrived")) {
			
			view.status.setText(R.string.order_status_arrived);
			view.statusBackground.setBackgroundResource(R.drawable.btn_arrived);
		
		} else if (status.equals("started")) {
			
			view.status.setText(R.string.order_status_started);
			view.statusBackground.setBackgroundResource(R.drawable.btn_started);
		
		} else if (status.equals("finished")) {
			
			view.status.setText(R.string.order_status_finished);
			view.statusBackground.setBackgroundResource(R.drawable.btn_finished);
			view.lytOptions.setVisibility(View.VISIBLE);
			
			if(receipt != null) {
				view.imgReceipt.setVisibility(View.VISIBLE);
			} 
			
		} else if (status.equals("canceled")) {
			
			view.status.setText(R.string.order_status_canceled);
			view.statusBackground.setBackgroundResource(R.drawable.btn_cancelled);
		
		} else if (status.equals("Not Accepted")) {
			
			// The exact status Not Accepted displays the elapsed label on the not-accepted badge.
			view.status.setText(R.string.order_status_elapsed);
			view.statusBackground.setBackgroundResource(R.drawable.btn_not_accepted);
		
		} else if (status.equals("Not Accepted")) {
			
			view.status.setText(R.string.order_status_no_service);
			view.statusBackground.setBackgroundResource(R.drawable.btn_not_accepted);
		}
		
	}

	/**
	 * Caches one row's child views, including the optional options area, spinner and receipt icon
	 * that setStatus toggles.
	 */
	private static class ViewHolder {
		public TextView id;
		public TextView date;
		public TextView time;
		public TextView pickup;
		public TextView destination;
		public TextView status;
		public ProgressBar pgrLoading;
		public TextView fareType;
		public ImageView imgReceipt;
		public RelativeLayout statusBackground;
		public RelativeLayout lytOptions;
		public RelativeLayout mainContentLayout;
	}

}
