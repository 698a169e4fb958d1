/*
 * Counts the stored notification messages in the background and reports the count to a listener.
 * call() opens the database connector and queries all messages. RoboAsyncTask then passes the
 * resulting Cursor to onSuccess, which hands the row count to the listener and closes the
 * connector.
 */
package pe.alvavex.ommm.notifications;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import pe.alvavex.ommm.database.NotificationDatabaseConnector;

import roboguice.util.RoboAsyncTask;

public class NumberOfNotificationsGetter extends RoboAsyncTask<Cursor> {
	private NotificationDatabaseConnector notificationDBConnector;
	private Context context;
	private NumberOfNotificationsListener numberOfNotificationsListener;
	
	public NumberOfNotificationsGetter(Context context, NumberOfNotificationsListener numberOfNotificationsListener) {
		super(context);
		this.context = context;
		this.numberOfNotificationsListener = numberOfNotificationsListener;
		// The connector is created here but is only opened later, inside call().
		notificationDBConnector = new NotificationDatabaseConnector(this.context);
	}
	
	@Override
	public Cursor call() throws Exception {
		notificationDBConnector.open();
		return notificationDBConnector.getAllMess();
	}
	
	@Override
	protected void onSuccess(Cursor cur) throws Exception {		
		numberOfNotificationsListener.onNumberOfNotificationsChanged(cur.getCount());
		notificationDBConnector.close();
		Log.d("NOTIF", " GET notifs number: " + cur.getCount() + ", " + this.getClass().toString());
		
	}
	
	

}
