/*
 * Writes and clears notification messages off the main thread. Each method builds a new
 * NotificationDatabaseConnector and runs its work in an AsyncTask, so the call returns before the
 * database work finishes. onPostExecute only logs. createNewMessage converts the given date to a
 * millisecond string before inserting the row.
 */
package pe.alvavex.ommm.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

import pe.alvavex.api.UtilDate;

public class NotificationMessagesCreator {
	/**
	 * Shared between calls. createNewMessage stores the date here, and the background task reads
	 * it from this field when it runs.
	 */
	private Date orderDate = new Date();
	private Context context;
	
	public NotificationMessagesCreator(Context context) {
		super();
		this.context = context;
	}
	
	
	//This method will create new mess
	public void createNewMessage(final String title, final String mess, final Date date, final String type, final String action, final String url, final String orederId, final String status){
		final NotificationDatabaseConnector  notificationDBConnector = new NotificationDatabaseConnector (context);
		orderDate = date;
		
			AsyncTask<Object, Object, Object> createMess =
				new AsyncTask<Object, Object, Object>()
				{
					@SuppressWarnings("deprecation")
					@Override
					protected Object doInBackground(Object... params)
					{
						// The date becomes a millisecond string, which is the column that
						// getAllMess sorts on.
						String mill = UtilDate.getTimeInMillisecondsFromDate(orderDate);
						notificationDBConnector.insertMess(title, mess, type, action, url, orederId, status, mill);
						return null;
					} 

					@Override
					protected void onPostExecute(Object result)
					{
						Log.d("MESS", "Created");
					} 
				}; 
			// The task takes no parameters. Everything it needs is captured from the enclosing
			// call.
			createMess.execute((Object[]) null);
	}
	
	
	//This method will delete all
	public void deleteAll(){
		final NotificationDatabaseConnector  notificationDBConnector = new NotificationDatabaseConnector (context);
		
		
			AsyncTask<Object, Object, Object> createMess =
				new AsyncTask<Object, Object, Object>()
				{
					@Override
					protected Object doInBackground(Object... params)
					{
						notificationDBConnector.deleteAllMess();
						return null;
					} 

					@Override
					protected void onPostExecute(Object result)
					{
						Log.d("MESS", "deleted");
					} 
				}; 
			createMess.execute((Object[]) null);
	}
}
