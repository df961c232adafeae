/*
 * Sends text typed by the user to the server as feedback. submitFeedback checks the field.
 * sendFeedbackToServer packs stored credentials, the app version and the message into one JSON
 * string and posts it through ServerAPI. The asynchronous reply reaches finishActivity, which
 * shows a toast, and openList opens the stored feedback list.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {

	public EditText feedbackField;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.feedback);
		feedbackField = (EditText) findViewById(R.id.feedbackText);
	}

	public void submitFeedback(View view) {
		String feedback = feedbackField.getText().toString();
		// Empty text sends nothing, but text made only of whitespace still counts and is sent.
		if (feedback.length()>0) {
			try {
				sendFeedbackToServer(feedback);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	public void openList(View view) {
		Intent intent = new Intent(this,FeedbackListActivity.class);
		startActivity(intent);
	}

	/**
	 * Only a status of exactly "ok" clears the field. Any other value, including the empty string
	 * left when the reply has no status, shows the error toast. The activity stays open in both
	 * cases.
	 */
	public void finishActivity(String status) {
		if (status.equals("ok")) {
			Toast.makeText(this, "Vielen Dank für Ihr Feedback!", Toast.LENGTH_LONG).show();
			feedbackField.setText("");
			return;
		}else {
			Toast.makeText(this, "Fehler beim Verschicken!", Toast.LENGTH_LONG).show();
		}
	}

	public void sendFeedbackToServer(String feedbackText) throws JSONException {

		// retrive login values from prefs

		SharedPreferences pref = getSharedPreferences("MYHOME24",
				Activity.MODE_PRIVATE);

		JSONObject newObject = new JSONObject();
		
		// A preference that was never set yields null. JSONObject.put with a null value removes
		// the key, so the server receives the object without that field.
		newObject.put("mobilenum", pref.getString("MYHOME24_MOBILENUM", null));
		newObject.put("custid", pref.getString("MYHOME24_CUSTID", null));
		newObject.put("sectoken", pref.getString("MYHOME24_SECTOKEN", null));
		newObject.put("msg", feedbackText);
		
		// This fallback is kept when the package manager cannot find this app's own package.
		String version = "NOT FOUND";
		try {
		    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pi.versionName;
		    
		} catch (PackageManager.NameNotFoundException e) {
		    // Nothing to do
		}

		newObject.put("osv", "android "+version);
		newObject.put("hzv", "Fonme 1.3.2");
		newObject.put("resellerid", "5100");
		
		
		RequestParams params = new RequestParams();
		// The whole JSON object travels as the text of a single form parameter named postData.
		params.put("postData", newObject.toString());

		ServerAPI.post("submitFeedback2.php", params,
				new JsonHttpResponseHandler() {

					// Failures only call the base handler, so no toast appears and the typed text
					// stays in the field.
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
						// Stays empty if the reply has no "status" key, and finishActivity treats
						// that as an error.
						String status = "";
						try {
							status = arg0.get("status").toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						finishActivity(status);

					}

					@Override
					public void onSuccess(JSONArray response) {
						super.onSuccess(response);
					}

				});
	}

}
