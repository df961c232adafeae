/*
 * Polls the web service for the phone's status and acts on the answer. Each start command sends
 * one request built from the stored credentials in the "MYHOME24" preferences. A "yes" answer
 * opens CallIncomingActivity, but only the first time a call id is seen, which checkDBForCallId
 * tracks in the local phoneStatus table. A "removenum" answer clears the stored credentials. A
 * "reloadData" answer passes the returned recovery password to restoreAccount, which requests the
 * account data again and stores it. Responses arrive later on the HTTP client's callbacks, so each
 * branch runs after onStartCommand has returned.
 */
package de.talrerex.fonme;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckPhoneStatusService extends Service {
	
	private final String TAG = "CheckPhoneStatusService";
	
	/**
	 * Created in onCreate. checkDBForCallId uses it on every poll to open the database, and closes
	 * the database again before returning.
	 */
	private DatabaseManager dbManager;
  /**
   * Holds only the handle that checkDBForCallId opened most recently; both of its return paths
   * close it.
   */
  private SQLiteDatabase db;
  
  @Override
  public void onCreate() {
      super.onCreate();
      Log.v(TAG, "onCreate() called...");

      dbManager = new DatabaseManager(this);
  }
  
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind() called...");
		return null;
	}

	@Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      Log.v(TAG, "onStartCommand -> startId=" + startId + ", flags=" + flags + ", intent= " + intent);

      try {
				// Only building the request can throw here; failures in the response are handled
				// inside the callbacks.
				checkPhoneStatus();
			} catch (JSONException e) {
				e.printStackTrace();
			}

      // do not restart the service if it gets killed
      return START_NOT_STICKY;
  }
		
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}
	
  /* Method to poll the API for the current phone status */
	public void checkPhoneStatus() throws JSONException {
		
        SharedPreferences prefs = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);	
	    // A missing preference yields null, and JSONObject.put with a null value removes the key,
	    // so that field is left out of the request.
	    JSONObject newObject = new JSONObject();
	    
	    newObject.put("mobilenum", prefs.getString("MYHOME24_MOBILENUM", null));
	    newObject.put("custid", prefs.getString("MYHOME24_CUSTID", null));
	    newObject.put("sectoken", prefs.getString("MYHOME24_SECTOKEN", null));
	    newObject.put("src", prefs.getString("MYHOME24_HZNUM", null));
        newObject.put("resellerid", "5100");
	    
	    RequestParams requestParams = new RequestParams();
	    // The whole JSON object travels as the text of a single form field named postData.
	    requestParams.put( "postData", newObject.toString() );

	    ServerAPI.post( "getPhoneStatus2.php", requestParams, new JsonHttpResponseHandler()
	    {
	        @Override
	        public void onFailure(Throwable arg0, JSONArray arg1) 
	        {   
	        	super.onFailure(arg0, arg1);
	            Log.v(TAG, "getCDRUpdates - onFailure(Throwable arg0, JSONArray arg1) -> " + arg1.toString());
	        }
	        
	        @Override
	        public void onFailure(Throwable arg0, JSONObject arg1) 
	        {   
	        	super.onFailure(arg0, arg1);
	            Log.v(TAG, "getCDRUpdates - onFailure(Throwable arg0, JSONObject arg1) -> " + arg0.toString());
	        }
	        
	        @Override
	        public void onSuccess(JSONObject arg0) 
	        {   
	        	super.onSuccess(arg0);
	            Log.v(TAG, "getCDRUpdates - onSuccess(JSONObject arg0)");

	            // Stays null when the response has no "status", because get throws; in that case
	            // none of the branches below run.
	            String status = null;
	            
	            try {
	            	status = arg0.get("status").toString();
				} catch (JSONException e) {
					Log.e(TAG, "JSONException: " + e.getMessage());
				}
	            
	            if(status != null) {
	            	
	            	/* Incoming call pending */
	            	if (status.equals("yes")) {
	            		
	            		/* Setup main strings for informations */
	            		String src = "";
	    	    		    // The three fields are read in order inside one try block. If "callid"
	    	    		    // is missing, src is already set, but callID and dst both stay empty
	    	    		    // strings.
	    	    		    String callID = "";
	    	    		    String dst = "";
	    	    		  	    	    	    	    	    					
	    	    	            try {
	    	    	            	src = arg0.getString("src");
	    	    	            	callID = arg0.getString("callid");
	    	    	            	dst = arg0.getString("dst");
	    	    	            } catch (JSONException e) {
	    	    	            	Log.e(TAG, "JSONException: " + e.getMessage());
	    	    	            }
	    	    	  
							      // This map becomes the "callData" extra. CallIncomingActivity
							      // reads src, dst and callid from it for its reply and uses src
							      // to look up the contact.
							      HashMap<String, String> detailInfo = new HashMap<String, String>();
							      detailInfo.put("src", src);
							      detailInfo.put("callid", callID);
							      detailInfo.put("dst", dst);
							      
							      /* Check database for call id. If not exists notify user */
							      if(checkDBForCallId(callID, src, dst)) {
							    	  
							    	  /* Show incoming call screen */
							    	  Intent notificationIntent = new Intent(getBaseContext(), CallIncomingActivity.class);
								      notificationIntent.putExtra("callData", detailInfo);
								      // Required because the activity is started from a Service
								      // context, which has no task of its own.
								      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								      getBaseContext().startActivity(notificationIntent);
							      }
	            		
	            	} else if(status.equals("removenum")) {
	            		SharedPreferences prefs = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
	            		// Removes all four credential keys in one commit. Later polls then send
	            		// requests without these fields.
	            		prefs.edit().remove("MYHOME24_MOBILENUM").remove("MYHOME24_CUSTID").remove("MYHOME24_SECTOKEN").remove("MYHOME24_HZNUM").commit();
	            	} else if(status.equals("reloadData")) {
						// If "recoverypw" is absent, get throws, and restoreAccount is never
						// called.
						Log.e(TAG, "getPhoneStatus() ---> RELOAD_DATA: Fetch EXTRA Parameter 'recoverypw'");
						try {
							String recoverypw = arg0.get("recoverypw").toString();
							restoreAccount(recoverypw);
						} catch (JSONException e) {
							Log.e(TAG, "JSONException: " + e.getMessage());
						}
	            	}
	            }
	        }  
	        
	        @Override
	        public void onSuccess(JSONArray arg0) 
	        {   
	        	super.onSuccess(arg0);
	            Log.e(TAG, "getCDRUpdates - onSuccess(JSONArray response) -> " + arg0.toString());
	        }  	        
	    });  
	}

	/**
	 * Does nothing for a null or empty password. Otherwise it posts the stored number and customer
	 * id along with the password. On "ok" it overwrites the stored credentials and keeps the new
	 * recovery password in a separate preferences file.
	 */
	public void restoreAccount(String recoverypw) throws JSONException {

		// setup the webservice interface call for a restore account
		if(recoverypw != null && !recoverypw.isEmpty()) {

			// get MYHOME24 shared preferences
			SharedPreferences prefs = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
			
			// define a request parameter object
			JSONObject newObject = new JSONObject();
			newObject.put("mobilenum", prefs.getString("MYHOME24_MOBILENUM", null));
			newObject.put("custid", prefs.getString("MYHOME24_CUSTID", null));
			newObject.put("mobiletype", "android");
			newObject.put("recoverypw", recoverypw);
			// Concatenating with "" turns a missing token into the text "null", so the devicetoken
			// key is always sent.
			newObject.put("devicetoken", prefs.getString("DEVICETOKEN", null)+"");
            newObject.put("resellerid", "5100");

			RequestParams requestParams = new RequestParams();
			requestParams.put( "postData", newObject.toString() );

			// call RESTful web service
			ServerAPI.post("AccountRecovery2.php", requestParams, new JsonHttpResponseHandler() {

				/* Handle "onFailure" */
				@Override
				public void onFailure(Throwable arg0, String errResponse) {
					super.onFailure(arg0, errResponse);
					Log.e(TAG, "onFailure(Throwable arg0, String arg1) -> " + errResponse);
				}

				/* Handle "onFailure" */
				@Override
				public void onFailure(Throwable arg0, JSONObject errResponse) {
					super.onFailure(arg0, errResponse);
					Log.i(TAG, "onFailure(Throwable arg0, JSONObject arg1) -> " + arg0.toString());
				}

				/* Handle "onSuccess" */
				@Override
				public void onSuccess(JSONObject jsonObject) {
					super.onSuccess(jsonObject);
					Log.i(TAG, "restoreAccount - onSuccess(JSONObject arg0)");

					// fetch response code "status"
					try {
						String status = jsonObject.get("status").toString();
						
						// listener watch status code of RESTful api
						if (status != null) {

							// store the restored account data
							if (status.equals("ok")) {
								Log.e(TAG, "restore OK");
								// All five getString calls run before anything is written. If any
								// field is missing, getString throws, and no preference changes at
								// all.
								String hznumber = jsonObject.getString("hznumber");
								String custid = jsonObject.getString("custid");
								String sectoken = jsonObject.getString("sectoken");
								String mobilenum = jsonObject.getString("mobilenum");
								String recoverypw = jsonObject.getString("recoverypw");

								// get MYHOME24 shared preferences
								SharedPreferences prefs = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);

								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("MYHOME24_HZNUM", hznumber);
								editor.putString("MYHOME24_MOBILENUM", mobilenum);
								editor.putString("MYHOME24_CUSTID", custid);
								editor.putString("MYHOME24_SECTOKEN", sectoken);
								// commit writes synchronously and returns only after the values
								// are stored.
								editor.commit();

								SharedPreferences prefsMember = getSharedPreferences("MYHOME24_MEMBER", Context.MODE_PRIVATE);
								prefsMember.edit().putString("recoverypw", recoverypw).commit();

							} else if (status.equals("error")) {
								Log.e(TAG, "restore error");
							}
						}
					} catch (JSONException e) {
						Log.e(TAG, "JSONException: " + e.getMessage());
					}
				}

				@Override
				public void onSuccess(JSONArray arg0) {
					super.onSuccess(arg0);
					Log.e(TAG, "restoreAccount - onSuccess(JSONArray response) -> " + arg0.toString());
				}
			});
		}
	}


	/* Method to check if call ID already was checked before */ 
	public boolean checkDBForCallId(String callID, String src, String dst) {
		   
		  db = dbManager.getReadableDatabase();
		  ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		
		  /* Select folk with decribed parameters */
		  String where = "callId = ?";
		       
		  // Only the number of matching rows matters; the id and callId values copied into the
		  // list below are never read afterwards.
		  Cursor folksCursor = db.query("phoneStatus", new String[] {"id", "callId"}, where, new String[] { String.valueOf(callID) },
		      null, null, null);
		        
		  folksCursor.moveToFirst();
		  
		  /* Fill in wanted values as string */
		  int columnId = folksCursor.getColumnIndex("id");
		  int columnCallId = folksCursor.getColumnIndex("callId");
		     
		  while (folksCursor.isAfterLast() == false) {
		        	  	
		        /* Create list item */    
		        HashMap<String, String> map = new HashMap<String, String>();
			      map.put("id", folksCursor.getString(columnId));
        	map.put("callID", folksCursor.getString(columnCallId));
        		  
		        /* Add list item to list */
		        mylist.add(map);
		        
		        folksCursor.moveToNext();
		   }
		   
		   folksCursor.close();

		   /* Check for duplicated call IDs */
		   if(mylist.size() > 0) {
			   
			   /* Close db connection */
			   db.close();
			   
			   /* Don't notify user */
			   return false;
		   } else {
			     
			   /* Write new call ID to db */ 
			   /* Regard values for insert */
			   ContentValues werte = new ContentValues();
			   werte.put("dst", dst);
			   werte.put("src", src);
			   werte.put("callId", callID);
			  
			   /* Create and map current date */
			   Date dt = new Date();
			   // Stored as local time, with a 24-hour clock and second precision.
			   werte.put("creationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt));
			  
			   /* Write to database */
			   db.insert("phoneStatus", null, werte);
			  
			   /* Close db connection */
			   db.close();
			   
			   /* Notify user */
			   return true;
		   }
	}

}
