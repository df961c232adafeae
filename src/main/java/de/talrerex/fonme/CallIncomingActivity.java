package de.talrerex.fonme;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import br.com.dina.ui.widget.UITableView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen prompt for an incoming call. Each choice is posted to dialin2.php, and only an "ok"
 * reply closes the screen or dials the home zone number.
 */
public class CallIncomingActivity extends Activity
{
	/* Table views for UI */
	UITableView contactTableView;
	UITableView actionTableView;

	/* HashMap with call data */
	private HashMap<String, String> callData;

	private DatabaseManager dbManager;
	private SQLiteDatabase db;
	MediaPlayer player;
	PowerManager.WakeLock wl;

	KeyguardManager.KeyguardLock kl;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        /* Setup layout */
        setContentView(R.layout.call_incoming);

        /* Initialize database manager */
        dbManager = new DatabaseManager(this);

        /* Wake up the screen for the incoming call */
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on even when the device is asleep.
        // ON_AFTER_RELEASE keeps it lit briefly after the lock is released in onDestroy.
        wl = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP | 
				PowerManager.ON_AFTER_RELEASE,"TempWakeLock");
        wl.acquire();

        /* Disable keyguard for locked device */
        KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("IN");
        // The lock is kept in a field so onDestroy can re-enable this same lock. The keyguard
        // stays disabled until then.
        kl.disableKeyguard();

        /* Initialize UI */
        contactTableView = (UITableView)findViewById(R.id.contactTableView);
        actionTableView = (UITableView)findViewById(R.id.actionTableView);

        /* Get call data */
		callData = (HashMap<String, String>) getIntent().getExtras().get("callData");

		/* Try to find corresponding phonebook contact. If no name is available set placeholder */
		String nameString = "";
		// Label precedence: an explicit "name", then a phonebook match on "src", then "+" and the
		// raw source number. With neither key the row stays empty.
		if(callData.containsKey("name")) {
			nameString = callData.get("name");
		} else {
			if(callData.containsKey("src")) {
				HashMap<String, String> phoneData = findContactByPhoneNumber(callData.get("src"));
				if (phoneData != null) {
					nameString = phoneData.get("fullName");
				} else {
					// For example, src "4930123456" with no phonebook match is shown as
					// "+4930123456".
					nameString = "+" + callData.get("src");
				}
			}
		}

		/* Update contact discription text */
		contactTableView.clear();
		contactTableView.addBasicItem(nameString);
		contactTableView.commit();

		/* Define action and commit actionTableView */
		ActionClickListener actionClickListener = new ActionClickListener();
		// Row order must match the indexes in ActionClickListener: 0 reject, 1 msg1, 2 msg2, 3 vm.
		actionTableView.setClickListener(actionClickListener);
        actionTableView.clear();
        actionTableView.addBasicItem(getString(R.string.refuce_call));
        actionTableView.addBasicItem(getString(R.string.i_call_back));
        actionTableView.addBasicItem(getString(R.string.call_me_later_please));
        actionTableView.addBasicItem(getString(R.string.forward_to_mailbox));
        actionTableView.commit();
    }

	/**
	 * Returns the newest row (highest id) whose number matches exactly, or null when none does.
	 * The limit "0,1" is offset 0 and count 1, so the loop runs at most once. The database is
	 * opened and closed on every call.
	 */
	public HashMap<String, String> findContactByPhoneNumber(String phoneNumber) {

		db = dbManager.getReadableDatabase();
		HashMap<String, String> contactData = null;

		/* Select folk with decribed parameters */
		String where = "phoneNumber = ?";

		Cursor folksCursor = db.query("phoneNumber", new String[] { "id", "phoneNumber", "fullName", "isMobile" }, where, new String[] { String.valueOf(phoneNumber) }, null, null, "id DESC", "0,1");
		folksCursor.moveToFirst();

		/* Fill in wanted values as string */
		int columnId = folksCursor.getColumnIndex("id");
		int columnPhoneNumber = folksCursor.getColumnIndex("phoneNumber");
		int columnFullName = folksCursor.getColumnIndex("fullName");
		int columnIsMobile = folksCursor.getColumnIndex("isMobile");

		while (folksCursor.isAfterLast() == false) {

			/* Create list item */
			contactData = new HashMap<String, String>();
			contactData.put("id", folksCursor.getString(columnId));
			contactData.put("phoneNumber", folksCursor.getString(columnPhoneNumber));
			contactData.put("fullName", folksCursor.getString(columnFullName));
			contactData.put("isMobile", folksCursor.getString(columnIsMobile));

			folksCursor.moveToNext();
		}
		folksCursor.close();
		db.close();
		return contactData;
	}

	/* Method to play sound for incoming calls */
	public void playSound() throws IOException{
		// Only normal ringer mode plays the bundled ring. Silent and vibrate modes play nothing.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		switch( am.getRingerMode() ){
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			AssetFileDescriptor afd = getAssets().openFd("HZring.wav");
			// A new player is created on every resume. The field holds only the latest one, which
			// is the one onPause stops and releases.
			player = new MediaPlayer();
			player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
			afd.close();
			player.prepare();
			player.start();
			break;
		}
	}

	/* Send answer to appwebservice/API */
	public void sendAnswerToApi(String action) throws JSONException {

		/* Load all preferences */
		SharedPreferences prefs = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
		JSONObject newObject = new JSONObject();

		newObject.put("mobilenum", prefs.getString("MYHOME24_MOBILENUM", null));
		newObject.put("custid", prefs.getString("MYHOME24_CUSTID", null));
		newObject.put("sectoken", prefs.getString("MYHOME24_SECTOKEN", null));
		newObject.put("src", callData.get("src"));
		newObject.put("dst", callData.get("dst"));
		newObject.put("callid", callData.get("callid"));
		newObject.put("action", action);
        newObject.put("resellerid", "5100");

		/* Define RequestParams */
		RequestParams requestParams = new RequestParams();
		// The whole payload travels as a single JSON string in the form field "postData".
		requestParams.put( "postData", newObject.toString() );

		/* Do a HTTP POST call */
		ServerAPI.post("dialin2.php", requestParams, new JsonHttpResponseHandler() {

			/* Handle "onFailure" */
			@Override
			public void onFailure(Throwable arg0, JSONArray arg1) {
				super.onFailure(arg0, arg1);
			}

			/* Handle "onFailure" */
			@Override
			public void onFailure(Throwable arg0, JSONObject arg1) {
				super.onFailure(arg0, arg1);
			}

			/* Handle "onSuccess" */
			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);

				/* Check jsonObject result */
				if (jsonObject.has("status")) {

					/* Fetch resulting status string */
					String status = "";
					try {
						status = jsonObject.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					/* Check if link was answered sucessfully */
					if (status.equals("ok")) {

						/* Call open was accepted => Call home zone number ...  */
						if (action.equals("answer")) {

							/* Call home zone number */
							callHomezoneNumber();

						} else {

							/* Just close the window */
							finish();
						}
					}
				}
			}

			/* Handle "onSuccess" */
			@Override
			public void onSuccess(JSONArray jsonArray) {
				super.onSuccess(jsonArray);
			}
		});
	}

	/* Function will call home zone number to answer the incoming call */
	public void callHomezoneNumber() {

		/* Load all preferences */
		SharedPreferences prefs = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);

		/* Create new home zone number call intent */
		Intent actionIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ "+"+prefs.getString("MYHOME24_HZNUM", null)));

		/* Start intend */
		startActivity(actionIntent);

		/* Do data return */
		Intent data = new Intent();
		// Returns RESULT_OK with an empty data intent to the caller.
		setResult(Activity.RESULT_OK, data);

		/* Finish activity */
		finish();
	}

	/* Answer incoming call event */
	public void answerCall(View view) {
		try {
			sendAnswerToApi("answer");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* Send call to voicemail service */
	public void vmToCall(View view) {
		try {
			sendAnswerToApi("vm");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* Send "I call back" message to caller */
	public void msg1ToCall(View view) {
		try {
			sendAnswerToApi("msg1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* Send "Call me later please" message to caller */
	public void msg2ToCall(View view) {
		try {
			sendAnswerToApi("msg2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* Reject incoming call */
	public void rejectCall(View view) {
		try {
			sendAnswerToApi("reject");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/* Override "onResume" function */
	@Override
	protected void onResume() {
		// The ring restarts every time the screen returns to the foreground.
		super.onResume();

		/* Start sound on resume */
		try {
			playSound();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* Override "onPause" function */
	@Override
	protected void onPause() {
		// The ringer mode may have changed while the ring played, so a player started in normal
		// mode is stopped and released in every mode.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch( am.getRingerMode() ){
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
		case AudioManager.RINGER_MODE_NORMAL:
			if(player!=null){
				player.stop(); 
				player.release();
				player = null;
			}
			break;
		}	

		super.onPause();
	}

	/* Override "onDestroy" function */
	@Override
	public void onDestroy() {

		/* Re-enable keyguard */
		kl.reenableKeyguard();
		/* Let the screen and CPU sleep again */
		wl.release();
		// The keyguard is restored before the activity is torn down.
		super.onDestroy();
	}

	/* Define click listener object */
	private class ActionClickListener implements UITableView.ClickListener {
		/**
		 * The handlers take a View so they can serve as layout click handlers. The list passes
		 * null because they ignore it. "answer" has no row here and is reached only through
		 * answerCall.
		 */
		@Override
		public void onClick(int index) {
			switch (index) {
			case 0:
				rejectCall(null);
				break;
			case 1:
				msg1ToCall(null);
				break;
			case 2:
				msg2ToCall(null);
				break;
			case 3:
				vmToCall(null);
				break;
			}
		}
	}
}
