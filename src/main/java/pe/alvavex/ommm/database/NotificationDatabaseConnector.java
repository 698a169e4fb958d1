/*
 * Stores notification messages in a local SQLite table and offers insert, update, delete and query
 * methods over it. An inner SQLiteOpenHelper creates the table the first time the database is
 * opened, at schema version 1. Each write method opens the database, runs its statement and closes
 * it again. The two query methods instead use whatever handle is currently open and return a
 * Cursor, so callers must call open() first and close() once they have finished with the cursor.
 */
package pe.alvavex.ommm.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDatabaseConnector {
	//DataBase Db name
	private static final String DATABASE_NAME = "NotifMessages";

	/**
	 * Set by open(). The query methods read from it directly, so it must be open when they are
	 * called.
	 */
	private SQLiteDatabase database;
	private DatabaseOpenHelper databaseOpenHelper;

	/**
	 * Only builds the helper. getWritableDatabase, called from open(), is what creates or opens
	 * the database file.
	 */
	public NotificationDatabaseConnector(Context context) {
		this.databaseOpenHelper = new DatabaseOpenHelper(context,
				DATABASE_NAME, null, 1);
	}

	public void open() throws SQLException {
		//Creating database for Writing
		this.database = this.databaseOpenHelper.getWritableDatabase();
	}

	public void close() {
		//Closing database
		if (this.database != null)
			this.database.close();
	}

	//Table name
	private static final String TABLE_NAME = "messages";

	//Row Name with type int
	public static final String ID = "_id";

	//Row Name with type text
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	public static final String TYPE = "type";
	public static final String ACTION = "action";
	public static final String URL = "url";
	/**
	 * Kept in the column "id", which is separate from the row key "_id" that updateMess,
	 * deleteMess and getOneMess match on.
	 */
	public static final String ORDER_ID = "id";
	public static final String STATUS = "status";
	public static final String MILLISEC = "millisec";

	//Adding new message
	public void insertMess(String title, String mess, String type, String action, String url, String orederId, String status, String mill) {
		ContentValues newMess = new ContentValues();
		newMess.put(TITLE, title);
		newMess.put(MESSAGE, mess);
		newMess.put(TYPE, type);
		newMess.put(ACTION, action);
		newMess.put(URL, url);
		newMess.put(ORDER_ID, orederId);
		newMess.put(STATUS, status);
		newMess.put(MILLISEC, mill);

		// The write opens and closes the database itself, so the handle is closed again when the
		// method returns.
		open();
		this.database.insert(TABLE_NAME, null, newMess);
		close();
	}

	//Editing existing message
	public void updateMess(long id, String title, String mess, String type, String action, String url, String orederId, String status, String mill) {
		ContentValues editMess = new ContentValues();
		editMess.put(TITLE, title);
		editMess.put(MESSAGE, mess);
		editMess.put(TYPE, type);
		editMess.put(ACTION, action);
		editMess.put(URL, url);
		editMess.put(ORDER_ID, orederId);
		editMess.put(STATUS, status);
		editMess.put(MILLISEC, mill);

		open();
		// The row is matched by its _id. An id that has no row changes nothing.
		this.database.update(TABLE_NAME, editMess, ID + "=" + id, null);
		close();
	}

	//This method will return you the message which have passed id
	public Cursor getOneMess(long id) {
		// This method does not open the database, and every write method closes it, so call open()
		// before querying and close() after reading the cursor.
		return this.database.query(TABLE_NAME, null, ID + "=" + id, null,
				null, null, null);
	}

	public void deleteMess(long id) {
		open();
		this.database.delete(TABLE_NAME, ID + "=" + id, null);
		close();
	}

	//This should return cursor for all messages
	public Cursor getAllMess() {
		// Rows are ordered by the millisecond column, descending.
		return this.database.query(TABLE_NAME, new String[] { ID, TITLE, MESSAGE, TYPE, ACTION, URL, ORDER_ID, STATUS, MILLISEC},
				null, null, null, null, MILLISEC + " DESC");
	}

	//Deleting all messages
	public void deleteAllMess() {
		open();
		// A null where clause removes every row but keeps the table.
		this.database.delete(TABLE_NAME, null, null);
		close();        
	}

	//Creating new database
	private class DatabaseOpenHelper extends SQLiteOpenHelper {

		public DatabaseOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id autoincrements. Every other column, including the millisecond value, is TEXT.
			String createQuery = "CREATE TABLE " + TABLE_NAME + "(" + ID
					+ " integer primary key autoincrement, " + TITLE
					+ " TEXT, " + MESSAGE + " TEXT, " + TYPE + " TEXT, "+ ACTION + " TEXT, "+ URL + " TEXT, "+ ORDER_ID + " TEXT, "+ STATUS + " TEXT, " + MILLISEC + " TEXT" + ");";
			db.execSQL(createQuery);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
