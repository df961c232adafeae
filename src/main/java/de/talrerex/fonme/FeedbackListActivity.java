/*
 * Shows stored feedback messages as a list and refreshes them from the server. onCreate first
 * fills the list from the local feedback table through getEntries, then getFeedbackList posts
 * credentials to the server. An array reply is written row by row into the table by saveEntries,
 * which rebuilds the list from the database. The db field is shared by these methods: each opens a
 * handle from dbManager and closes it when done. The options menu deletes all rows.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackListActivity extends ListActivity {
	
	private DatabaseManager dbManager;
	private SQLiteDatabase db;
	/**
	 * Holds the rows currently bound to the adapter and is replaced on each createListView call.
	 */
	ArrayList<HashMap<String,String>> myList;
	
	 @Override
	        public void onCreate(Bundle savedInstanceState) {
	            super.onCreate(savedInstanceState);
	            setContentView(R.layout.feedback_list);
	            
	            dbManager = new DatabaseManager(this);
	            
	            // Cached rows are shown before the network request starts, so the list is filled
	            // even if the server never answers.
	            createListView();
	            
	            try {
					getFeedbackList();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        
	         }
	         
	       public void openOptions(View target) {
	    	   openOptionsMenu();
	       }
	         
	    	public ArrayList<HashMap<String,String>> getEntries() {
				
				db = dbManager.getReadableDatabase();
				
				ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
				
				// Rows come newest first, because creationDate is stored as yyyy-MM-dd HH:mm:ss
				// and the text order of that format matches time order.
				Cursor folksCursor = db.query (
						"feedback",
						new String[] {
								"id",
								"sender",
								"message",
								"creationDate",
								"ts"
						},
						null,
						null,
						null,
						null,
						"creationDate DESC"
				);				

				folksCursor.moveToFirst();
				
				int columnId = folksCursor.getColumnIndex("id");
				int columnSender = folksCursor.getColumnIndex("sender");
				int columnMessage = folksCursor.getColumnIndex("message");
				folksCursor.getColumnIndex("creationDate");
				int columnTS = folksCursor.getColumnIndex("ts");
				
				// On an empty table moveToFirst finds no row and isAfterLast is already true. The
				// loop body then never runs and an empty list is returned.
				while (!folksCursor.isAfterLast()) {
					HashMap<String, String> map = new HashMap<String, String>();
					
					String sender =  folksCursor.getString(columnSender);
					// A sender stored as the literal text "null" is shown as "Unbekannt".
					if (sender.equals("null")) {
						sender = "Unbekannt";
					}
					
					map.put("id", folksCursor.getString(columnId));
					map.put("sender", sender +" schrieb:");
					map.put("message", folksCursor.getString(columnMessage));
					
					long secTS = folksCursor.getLong(columnTS);
					// The ts column holds seconds while Date expects milliseconds. For example, 90
					// becomes 90000, one and a half minutes after the epoch.
					long milSecTS = secTS*1000;
					
					Log.i("FEEDBACK_LIST", "secTS -> "+secTS);
					Log.i("FEEDBACK_LIST", "milSecTS -> "+milSecTS);
					
					Date dt = new Date(milSecTS);
					Log.i("FEEDBACK_LIST", "DATE -> "+dt.toString());
					
					SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy - HH:mm");						
					
					// The shown time comes from ts, not creationDate. It is formatted as
					// day.month.year - hour:minute in the device's default time zone, followed by
					// " Uhr".
					map.put("creationDate", df.format(dt)+ " Uhr");
					
					mylist.add(map);
					
					folksCursor.moveToNext();
				}
				
				folksCursor.close();
				// The handle is closed here, so any later method must open a new one before using
				// db.
				db.close();
				
				return mylist;
			}
	    
	    /**
	     * A new adapter is built on each call, so every change to the table needs this call before
	     * it appears on screen.
	     */
	    public void createListView() {
	    	myList = getEntries();
			
			Log.i("FEEDBACK_LIST", "ENTRIES -> "+myList.toString());
			
			// The key and view arrays pair by position: creationDate, sender and message fill the
			// three text views in that order.
			ListAdapter adapter = new SimpleAdapter(this, myList,
					R.layout.feedback_list_item,
					new String[] {"creationDate","sender" ,"message"},
					new int[] {R.id.item_creationDateTitleView ,R.id.item_senderTitleView, R.id.item_messageTitleView});
			
			setListAdapter(adapter);
		}
	    
	    public void getFeedbackList() throws JSONException {

			// retrive login values from prefs
			SharedPreferences pref = getSharedPreferences("MYHOME24" ,
					Activity.MODE_PRIVATE);

			JSONObject newObject = new JSONObject();
			
			newObject.put("mobilenum", pref.getString("MYHOME24_MOBILENUM", null));
			newObject.put("custid", pref.getString("MYHOME24_CUSTID", null));
			newObject.put("sectoken", pref.getString("MYHOME24_SECTOKEN", null));
			// Besides the fields sent with new feedback, this request also carries a src value
			// read from the preferences.
			newObject.put("src", pref.getString("MYHOME24_HZNUM", null));
			newObject.put("resellerid", "5100");
			
			
			RequestParams params = new RequestParams();
			params.put("postData", newObject.toString());

			ServerAPI.post("loadFeedback2.php", params, new JsonHttpResponseHandler(){
				
				@Override
				public void onFailure(Throwable arg0, JSONArray arg1) {
					super.onFailure(arg0, arg1);
				}
				
				@Override
				public void onFailure(Throwable arg0, JSONObject arg1) {
					super.onFailure(arg0, arg1);
				}
				
				@Override
					public void onSuccess(JSONObject arg0) {
						super.onSuccess(arg0);
						
						String status = null;
						try {
							status = arg0.get("status").toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Only a status of "error" leads on to showError. "ok", any other value or
						// a missing status ends the handler with nothing more done.
						if (status != null) {
							if (!status.equals("ok")) {
								if (status.equals("error")) {
									// error occured
									try {
										showError(arg0);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				
				@Override
				public void onSuccess(JSONArray response) {
					super.onSuccess(response);
					
					try {
						saveEntries(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				});

		}
	    
	    public void showError(JSONObject apiResponse) throws JSONException {
		apiResponse.getJSONArray("errors");
	}
	    
	    public void saveEntries(JSONArray response) throws JSONException {
			Log.i("FEEDBACK", "" + response.toString());
			
			
			db = dbManager.getReadableDatabase();
			
			// Each element becomes a new row and no existing row is looked up, so an entry
			// received twice is stored twice. An element missing message, sender or ts throws
			// JSONException. That stops the loop: the rows before it stay inserted, and the list
			// is not redrawn.
			for (int i = 0; i < response.length(); i++) {
				JSONObject serviceObj = response.getJSONObject(i);

				ContentValues werte = new ContentValues();
				
				werte.put("message", serviceObj.getString("message"));
				werte.put("sender", serviceObj.getString("sender"));
				
				long secTS = serviceObj.getLong("ts");
				long milSecTS = secTS*1000;
				
				Log.i("FEEDBACK_LIST", "secTS -> "+secTS);
				Log.i("FEEDBACK_LIST", "milSecTS -> "+milSecTS);
				
				Date dt = new Date(milSecTS);
				Log.i("FEEDBACK_LIST", "DATE -> "+dt.toString());
				
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				// This sortable text form is what getEntries orders by, while ts keeps the raw
				// seconds used for display.
				werte.put("creationDate", df.format(dt));
				werte.put("ts", secTS);

				db.insert("feedback", null, werte);
			}
			db.close();
			
			// Rereads the whole table, so the inserted rows appear together with the older ones.
			createListView();
		}
	    
	    public void clearAll() {
	    	// the field still refers to the database closed in getEntries
	    	db = dbManager.getWritableDatabase();
	    	db.execSQL("DELETE FROM feedback");
			// VACUUM after the delete rebuilds the database file, so it no longer keeps the space
			// of the removed rows.
			db.execSQL("VACUUM");
			db.close();
			// The redraw shows the list that is now empty.
			createListView();
	    }
	    
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.feedbacklist_menu, menu);
			return (super.onCreateOptionsMenu(menu));
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				// Only the delete item is handled. Every item, handled or not, is still passed to
				// the base class.
				case R.id.opt_myhomezone_feedback_delete: {
					clearAll();
					break;
				}
				default:
					break;
			}
			
			return (super.onOptionsItemSelected(item));
		}
}
