/*
 * Renders a list of notifications as rows with a title, message, date and time, and one action
 * button. The button's label, styling and target screen depend on the notification's action text.
 * getView builds a fresh row on each call and checks the action for marker substrings in a fixed
 * order. It attaches click listeners that start TripActivity, DestinationActivity, WebViewActivity
 * or GenericActivity with the row's order id, url or text. The list given to the constructor is
 * kept by reference as the backing data for getCount and getItem.
 */
package pe.alvavex.ommm.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.List;

import pe.alvavex.api.UtilDate;
import pe.alvavex.entity.Notification;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.DestinationActivity;
import pe.alvavex.ommm.activities.GenericActivity;
import pe.alvavex.ommm.activities.TripActivity;
import pe.alvavex.ommm.activities.WebViewActivity;
import pe.alvavex.ommm.api.OrderManager;

public class NotificationListAdapter extends BaseAdapter {

	/**
	 * These are substrings looked for in a notification's action. In getView the first matching
	 * check wins, in the order ACCEPTED or ARRIVED, then STARTED, FINISHED, ELAPSE, DOWNLOAD and
	 * MARKETING.
	 */
	public final static String ACCEPTED = "ACCEPTED";
	public final static String ARRIVED = "ARRIVED";

	public final static String STARTED = "STARTED";
	public final static String FINISHED = "FINISHED";
	public final static String ELAPSE = "ELAPSE";
	public final static String DOWNLOAD = "DOWNLOAD";

	public final static String TRANSACTIONAL = "TRANSACTIONAL";
	public final static String MARKETING = "MARKETING";
	public final static String GENERIC = "GENERIC";

	public final static String ACTION_NEW = "new_order";
	public final static String ACTION_VIEW = "view_booking";
	public final static String ACTION_DOWNLOAD = "download";

	private Context context;
	private List<Notification> cursor;

	private LayoutInflater inflater;
	/**
	 * The title colour is resolved once in the constructor and applied to every row, before a
	 * branch may switch the title to grey.
	 */
	private int orange_color;

	@Inject
	private OrderManager orderManager;

	public NotificationListAdapter(Context contxt, List<Notification> objs) {
		context = contxt;
		cursor = objs;
		orange_color = contxt.getResources().getColor(R.color.mess_title_orange);
	}

	@Override
	public int getCount() {
		return cursor.size();
	}

	@Override
	public Notification getItem(int index) {
		return cursor.get(index);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		// Each call inflates a new row and ignores the row argument, so no styling or listener
		// from an earlier binding carries over.
		LayoutInflater inflater = LayoutInflater.from(context);
		View item = inflater.inflate(R.layout.item_notification_list, null);

		Notification ride = (Notification) cursor.get(position);
		ride.getId();
		final String title = ride.getTitle();
		final String mess = ride.getMessage();
		// A null action becomes the empty string, which contains none of the markers and so falls
		// through to the final fallback branch.
		String action = ride.getAction() == null ? "" : ride.getAction();
		final String order_id = ride.getOrderId();
		final String url = ride.getUrl();

		// The creation time is in seconds; it is turned into milliseconds and passed to UtilDate
		// as a decimal string.
		String mill = String.valueOf(ride.getCreatedAt() * 1000L);

		RelativeLayout mainContent = (RelativeLayout) item.findViewById(R.id.mainContentLayout);

		TextView tv_title = (TextView) item.findViewById(R.id.tv_mess_title);
		tv_title.setText(String.valueOf(title));

		tv_title.setTextColor(orange_color);
		tv_title.setTypeface(Typeface.DEFAULT_BOLD);

		TextView tv_mess = (TextView) item.findViewById(R.id.tv_mess_message);
		tv_mess.setText(mess);
		tv_mess.setSingleLine(false);

		final RelativeLayout messLayout = (RelativeLayout) item.findViewById(R.id.messLayout);
		messLayout.setVisibility(View.VISIBLE);

		TextView tv_date = (TextView) item.findViewById(R.id.tv_mess_date);
		String date = UtilDate.getDateFromMillisec(mill);
		tv_date.setText(date);

		TextView tv_time = (TextView) item.findViewById(R.id.tv_mess_time);
		String time = UtilDate.getTimeFromMillisec(mill);
		tv_time.setText(time);

		RelativeLayout actionLayout = (RelativeLayout) item.findViewById(R.id.actionLayout);
		actionLayout.setVisibility(View.VISIBLE);

		RelativeLayout btn_action = (RelativeLayout) item.findViewById(R.id.btn_action_new_order);
		btn_action.setVisibility(View.VISIBLE);

		TextView tvMessActionResult = (TextView) item.findViewById(R.id.tv_mess_action_result);

		final TextView lblAction = (TextView) item.findViewById(R.id.tv_action);

		Button btn_sponsored = (Button) item.findViewById(R.id.iv_mess_sponsored);
		btn_sponsored.setVisibility(View.GONE);

		// contains rather than equals lets an action carry extra text; for example, ORDER_ACCEPTED
		// still takes this branch. An action containing both STARTED and DOWNLOAD takes the
		// STARTED branch because that check comes first.
		if (action.contains(ACCEPTED) || action.contains(ARRIVED)) {

			mainContent.setBackgroundResource(R.drawable.car_bg_selected);
			// Trip notifications with an empty message hide the message area entirely.
			if (mess.equals("")) {
				messLayout.setVisibility(View.GONE);
			}

			// order_id is captured as a final local, so the listener opens the trip screen for
			// this row's order.
			btn_action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent activityIntent = new Intent(context, TripActivity.class);
					activityIntent.putExtra("order_id", order_id);
					context.startActivity(activityIntent);
				}
			});

			lblAction.setText(R.string.notif_list_item_view_booking);
			tvMessActionResult.setText(R.string.notif_list_item_view_booking_result);

		} else if (action.contains(STARTED)) {

			mainContent.setBackgroundResource(R.drawable.car_bg_selected);
			if (mess.equals("")) {
				messLayout.setVisibility(View.GONE);
			}

			btn_action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent activityIntent = new Intent(context, TripActivity.class);
					activityIntent.putExtra("order_id", order_id);
					context.startActivity(activityIntent);
				}
			});

			lblAction.setText(R.string.notif_list_item_view_booking);
			// This branch matches the accepted branch except for the result text under the button.
			tvMessActionResult.setText(R.string.notif_list_item_details_order_result);

		} else if (action.contains(FINISHED)) {

			mainContent.setBackgroundResource(R.drawable.car_bg_selected);
			if (mess.equals("")) {
				messLayout.setVisibility(View.GONE);
			}

			btn_action.setVisibility(View.VISIBLE);
			btn_action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(context, DestinationActivity.class);
					i.putExtra("new_booking", true);
					// CLEAR_TOP reuses an existing DestinationActivity in the task and removes the
					// activities above it, so the new booking starts from that screen.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}
			});
			lblAction.setText(R.string.notif_list_item_rate_booking);
			tvMessActionResult.setText(R.string.notif_list_item_rate_order_result);

		} else if (action.contains(ELAPSE)) {

			mainContent.setBackgroundResource(R.drawable.car_bg_selected);
			if (mess.equals("")) {
				messLayout.setVisibility(View.GONE);
			}

			btn_action.setVisibility(View.VISIBLE);
			btn_action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(context, DestinationActivity.class);
					i.putExtra("new_booking", true);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}
			});
			// ELAPSE shares the new-booking target with FINISHED but keeps the view-booking label
			// and shows no result text.
			lblAction.setText(R.string.notif_list_item_view_booking);
			tvMessActionResult.setText("");

		} else

		if (action.contains(DOWNLOAD)) {

			// Download and marketing rows are de-emphasised with a grey background and a plain
			// grey title.
			mainContent.setBackgroundResource(R.drawable.popup_mess_bg_gray);

			tv_title.setTextColor(Color.GRAY);
			tv_title.setTypeface(Typeface.DEFAULT);

			lblAction.setText(R.string.notif_list_item_download);
			tvMessActionResult.setText(R.string.notif_list_item_download_result);

			btn_action.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, WebViewActivity.class);
					// Opens the notification's url in the in-app web view.
					i.putExtra("url", url);
					context.startActivity(i);
				}
			});

		} else if (action.contains(MARKETING)) {

			mainContent.setBackgroundResource(R.drawable.popup_mess_bg_gray);

			tv_title.setTextColor(Color.GRAY);
			tv_title.setTypeface(Typeface.DEFAULT);

			// Marketing rows hide the regular action area and show the sponsored button instead,
			// which opens the url.
			actionLayout.setVisibility(View.GONE);
			btn_action.setVisibility(View.GONE);
			btn_sponsored.setVisibility(View.VISIBLE);

			lblAction.setText(R.string.notif_list_item_marketing);
			tvMessActionResult.setText("");

			btn_sponsored.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, WebViewActivity.class);
					i.putExtra("url", url);
					context.startActivity(i);
				}
			});

		} else {

			// This is the fallback for any other action, including none. Rows tied to an order
			// keep the highlighted background and the others turn grey. The button shows the title
			// and message in GenericActivity, and the message is cut to one line.
			if (order_id == null || order_id.equals("")) {
				mainContent.setBackgroundResource(R.drawable.popup_mess_bg_gray);

				tv_title.setTextColor(Color.GRAY);
				tv_title.setTypeface(Typeface.DEFAULT);

			} else {
				mainContent.setBackgroundResource(R.drawable.car_bg_selected);
			}

			btn_action.setVisibility(View.VISIBLE);
			actionLayout.setVisibility(View.VISIBLE);
			btn_action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					GenericActivity.start(context, title, mess);
				}
			});

			lblAction.setText(R.string.map_popup_order_details);
			tvMessActionResult.setText("");

			tv_mess.setSingleLine(true);

		}

		Button btn_delete = (Button) item.findViewById(R.id.btn_mess_delete);
		btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		System.out.println(action);
		return item;
	}

	private void deleteOneMessage(long id) {
		AsyncTask<Long, Object, Object> delete = new AsyncTask<Long, Object, Object>() {

			@Override
			protected Object doInBackground(Long... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
			}
		};

		delete.execute(id);
	}

}
