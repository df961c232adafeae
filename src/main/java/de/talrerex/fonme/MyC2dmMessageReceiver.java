/*
 * Turns C2DM push broadcasts into events the user sees. onReceive takes the "aps" and "hz" string
 * extras and passes them to createNotification, which parses "hz" as JSON and branches on its
 * "action". A "dialin" action opens CallIncomingActivity directly, but only when checkDBForCallId
 * finds the call id absent from the phoneStatus table and records it, so a repeated push for the
 * same call starts no second screen. Other actions, and the "testdata" case, post an
 * auto-cancelling status bar notification whose tap target depends on the action.
 */
package de.talrerex.fonme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives C2DM push messages and turns them into notifications or incoming
 * call screens.
 */
public class MyC2dmMessageReceiver extends BroadcastReceiver {

	private static final String TAG = "MyC2dmMessageReceiver";

	/**
	 * Recreated on every onReceive call and read by checkDBForCallId, so it is null until the
	 * first broadcast arrives.
	 */
	private DatabaseManager dbManager;
	/**
	 * Opened and closed within each checkDBForCallId call and not kept open between broadcasts.
	 */
	private SQLiteDatabase db;

	/**
	 * Processes the received extras and creates the matching notification.
	 * */
	@Override
	public void onReceive(Context context, Intent intent) {
		dbManager = new DatabaseManager(context);
		String action = intent.getAction();
		Log.e(TAG, "ONRECEIVE() PUSH");

		if (action != null) {

			// Any other action is ignored without further work.
			if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				Log.i(TAG, "Received message");

				String aps = intent.getStringExtra("aps");
				String hzinfo = intent.getStringExtra("hz");

				Log.i(TAG, "dmControl: EXTRAS = " + intent.getExtras().toString());

				try {
					// The presence of "testdata" wins over any real payload: both arguments become
					// null, so createNotification takes its test branch.
					if (intent.getStringExtra("testdata") != null)
					{
						createNotification(context, null, null);
						
						
					}
					else
					{
						createNotification(context, aps, hzinfo);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public void handleHZNotification(String hzNotification) {
		Log.i(TAG, "HZINFO -> " + hzNotification);
	}

	public void createNotification(Context context, String apsPayload, String hzInfo) throws JSONException, IOException {
		int icon = R.drawable.icon_launcher;
		long when = System.currentTimeMillis();
		
		
		Intent notificationIntent;
		
		
		JSONObject jsonAPS = null;
		
		
		// Both extras are needed for the real path; if either one is missing, the else branch
		// below posts a "TEST DATA" notification that opens MainActivity.
		if (apsPayload != null && hzInfo != null)
		{
			jsonAPS = new JSONObject(apsPayload);
			
			
			JSONObject jsonHZInfo = new JSONObject(hzInfo);

			String action = jsonHZInfo.getString("action");
			if (action.equals("dialin")) {
				String cID = jsonHZInfo.getString("callid");
				String src = jsonHZInfo.getString("src");
				String dst = jsonHZInfo.getString("dst");
				//hier erstmal schauen ob callId noch nicht in der lokalen db existiert um doppelte Incoming Calls ^zu vermeiden..
				if (checkDBForCallId(cID, src, dst))
				{
					HashMap<String, String> callDetailInfo = new HashMap<String, String>();
					callDetailInfo.put("src", src);
					callDetailInfo.put("callid", cID);
					callDetailInfo.put("dst", dst);
					
					Intent i = new Intent(context, CallIncomingActivity.class);
					i.putExtra("callData", callDetailInfo);
					i.putExtra("aps", apsPayload);
					i.putExtra("hz", hzInfo);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
				
				
				//also bei diesem Fall einfach kein Notification erzeugen!
				return;
			}
			else if (action.equals("message"))
			{
				notificationIntent = new Intent(context, FeedbackListActivity.class);
				notificationIntent.putExtra("aps", apsPayload);
				notificationIntent.putExtra("hz", hzInfo);
			}
			else
			{
				notificationIntent = new Intent(context, MainActivity.class);
				notificationIntent.putExtra("aps", apsPayload);
				notificationIntent.putExtra("hz", hzInfo);
			}
		}
		else
		{
			notificationIntent = new Intent(context, MainActivity.class);
			
			jsonAPS = new JSONObject();
			jsonAPS.put("alert", "TEST DATA");
		}
		
		// Every branch that reaches this point has assigned jsonAPS, and getString("alert") throws
		// JSONException if the aps payload has no "alert" key.
		if (jsonAPS != null)
		{
			String notificationTitle = context.getString(R.string.app_name);
			
			
	
			// The first parameter is the icon, the second is the text in the
			// status bar, and the third is the time that the event occurred.
	
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification notification = new Notification(icon, jsonAPS.getString("alert"), when);
	
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
	
			// The PendingIntent to launch our activity if the user selects this
			// notification. Its own request code keeps an earlier one's extras from being reused.
			PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when, notificationIntent, 0);
	
			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(context, notificationTitle, jsonAPS.getString("alert"), contentIntent);
	
			// Casting the millisecond clock to int keeps only its low 32 bits, so notifications
			// posted in different milliseconds get different ids and do not replace each other.
			int id = (int) Calendar.getInstance().getTimeInMillis();
			
			
			
			// Send the notification.
			notificationManager.notify(id, notification);
		}
	}

	/**
	 * Returns true if the call id was not stored yet and stores it; false if
	 * it is already known.
	 */
	public boolean checkDBForCallId(String callID, String src, String dst) {

		

		// SQLiteOpenHelper returns a writable database here whenever it can, and the insert below
		// relies on that.
		db = dbManager.getReadableDatabase();

		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		// Matches rows on callId alone; src and dst are only stored, never compared, and the list
		// built below serves only to count the matches.
		Cursor folksCursor = db.query("phoneStatus", new String[] { "id", "callId" }, "callId = ?", new String[] { callID }, null, null, null);
		// On an empty result the cursor lands after the last row, so the loop runs zero times.
		folksCursor.moveToFirst();
		int lID = folksCursor.getColumnIndex("id");
		int lCallID = folksCursor.getColumnIndex("callId");
		
		while (!folksCursor.isAfterLast()) {

			HashMap<String, String> item = new HashMap<String, String>();

			item.put("id", folksCursor.getString(lID));
			item.put("callID", folksCursor.getString(lCallID));

			mylist.add(item);

			folksCursor.moveToNext();
		}
		folksCursor.close();

		
		// Example: the first push with callid "A" finds 0 rows, inserts src, dst, "A" and a
		// local-time creationDate, and returns true; a second push with "A" finds 1 row and
		// returns false.
		boolean res = true;
		if (mylist.size() > 0) {
			db.close();
			res = false;
		} else {
			
			ContentValues werte = new ContentValues();

			werte.put("dst", dst);
			werte.put("src", src);
			werte.put("callId", callID);
			
			// Zeitstempel von jetzt
			Date dt = new Date();
			werte.put("creationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt));

			// insert
			db.insert("phoneStatus", null, werte);
			db.close();
		}
		
		return res;
	}
}
