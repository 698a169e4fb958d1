/*
 * Shows the stored notifications in a list. onCreate binds the list, the delete-all button and the
 * empty-state layout, sets up the header, and starts GetTask. GetTask loads the notifications off
 * the UI thread and orders them in reverse of their natural ordering. Back on the UI thread, it
 * attaches them to a list adapter and shows either the delete-all button or the empty-state
 * layout.
 */
package pe.alvavex.ommm.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import pe.alvavex.entity.Notification;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.adapters.NotificationListAdapter;
import pe.alvavex.ommm.api.NotificationManager;
import pe.alvavex.ommm.widgets.HeaderWidget;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_notification_list)
public class NotificationsActivity extends RoboActivity {
	
	private ListView messagesListView;
	private NotificationListAdapter messagesListAdapter;
	private RelativeLayout btn_deleteAll;
	private RelativeLayout layout_noMessages;
	@Inject NotificationManager notificationManager;
	@InjectView(R.id.header) private HeaderWidget headerWidget;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// RoboGuice sets the @ContentView layout and fills the injected fields during
		// super.onCreate, so the findViewById calls below must come after it.
		super.onCreate(savedInstanceState);
		
		messagesListView = (ListView) findViewById(R.id.listMessages);
		messagesListView.setOnItemClickListener(messagesListListener);
		
		btn_deleteAll = (RelativeLayout)findViewById(R.id.btn_delete_all);
		btn_deleteAll.setOnClickListener(deleteAllClick);
		
		layout_noMessages =  (RelativeLayout)findViewById(R.id.layout_noMessages);
		// Stays hidden unless GetTask reports an empty list.
		layout_noMessages.setVisibility(View.GONE);
		
		headerWidget.initialize(this, "single_mode", true, new ArrayList<String>(Arrays.asList(getResources().getString(R.string.notif_list_title))), new int[] { R.drawable.iv_header_notif }, null);
		headerWidget.setTextTitle(R.string.title_header_notify);
		
		// The list stays without an adapter until onPostExecute runs on the UI thread.
		new GetTask().execute();
	};
	
	private void showNoNotifications(){
		btn_deleteAll.setVisibility(View.GONE);
		layout_noMessages.setVisibility(View.VISIBLE);		
	}
    
    private class GetTask extends AsyncTask<Object, Object, List<Notification>>{
		@Override
		protected List<Notification> doInBackground(Object... params) {
			List<Notification> list = null;
			try {
				list = notificationManager.getAllMessage();
				
				if(list!=null){
					Collections.sort(list);
					Collections.reverse(list);
				}
								
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return list;
		}
    	
		@Override
		protected void onPostExecute(List<Notification> result) {
			// A null result leaves the list without an adapter and the empty-state layout hidden.
			if (result != null) {
				Log.d("NOTIF","size "+result.size());
				messagesListAdapter = new NotificationListAdapter(NotificationsActivity.this, result);
				messagesListView.setAdapter(messagesListAdapter);
				
				// An empty list still gets its adapter, then the delete-all button is swapped for
				// the empty-state layout.
				if(result.size()==0){
					Log.d("NOTIF","NO notifications");
					showNoNotifications();
				}else{
					layout_noMessages.setVisibility(View.GONE);
					btn_deleteAll.setVisibility(View.VISIBLE);
				}
			}
		}    	
    }
    
    private AdapterView.OnItemClickListener messagesListListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

			
		}
	};
	
	private View.OnClickListener deleteAllClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			
		}
	};

}
