/*
 * Shows and edits voicemail-forwarding and caller-number flags held on the server. onCreate binds
 * the four toggles and the pin field, then fetchSettings posts the credentials stored in the
 * "MYHOME24" shared preferences to loadSettings2.php, and on a JSON object reply showSettings
 * copies the 0/1 flags into the toggles. saveSettings validates the pin with checkForm, sends the
 * toggle states and the optional pin to saveSettings2.php, and shows the server's status as a
 * toast. Both requests are asynchronous, so the toggles keep their layout state until the load
 * reply arrives.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHomezoneSettingsActvity extends Activity {
	
	/**
	 * These toggles are written by showSettings from the server reply and read back by
	 * saveSettings; each maps to one 0/1 server flag.
	 */
	private ToggleButton vmAlwaysToogle;
	private ToggleButton vmBusyToogle;
	private ToggleButton vmUnavailableToogle;
	private ToggleButton anonymToogle;
	/**
	 * Optional four-digit pin; when it is empty, the pin is left out of the save request.
	 */
	public EditText mailboxField;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myhome_settings);
		
		mailboxField = (EditText) findViewById(R.id.pinField);
		
		vmAlwaysToogle = (ToggleButton) findViewById(R.id.vmAlwaysToggle);
		vmBusyToogle = (ToggleButton) findViewById(R.id.vmBusyToggle);
		vmUnavailableToogle = (ToggleButton) findViewById(R.id.vmUnAvailableToggle);
		anonymToogle = (ToggleButton) findViewById(R.id.anonymToggle);
		
		
		// A JSONException here can only come from building the request object, before any network
		// call is made.
		try {
			fetchSettings();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void fetchSettings() throws JSONException
	{
		
		// A missing preference key yields null, and JSONObject.put with a null value drops that
		// key, so the request is sent without that field.
		SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
		
		
		JSONObject newObject = new JSONObject();
		newObject.put("mobilenum", pref.getString("MYHOME24_MOBILENUM", null));
		newObject.put("custid", pref.getString("MYHOME24_CUSTID", null));
		newObject.put("sectoken", pref.getString("MYHOME24_SECTOKEN", null));
		newObject.put("src", pref.getString("MYHOME24_HZNUM", null));
		// saveSettings sends the same fixed value.
		newObject.put("resellerid", "5100");
		
		RequestParams params = new RequestParams();
		params.put("postData", newObject.toString());

		// These callbacks run after fetchSettings has returned; only a JSON object success updates
		// the screen, while failures and array replies are only logged.
		ServerAPI.post("loadSettings2.php", params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(Throwable error, JSONArray errorResponse) {
				super.onFailure(error, errorResponse);
				Log.i("MyHomezoneSettingsActvity", "fetchSettings - onFailure(Throwable arg0, JSONArray arg1) -> " + errorResponse.toString());
			}

			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				super.onFailure(error, errorResponse);
				Log.i("MyHomezoneSettingsActvity", "fetchSettings - onFailure(Throwable arg0, JSONObject arg1) -> " + error.toString());
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				Log.i("MyHomezoneSettingsActvity", "fetchSettings - onSuccess(JSONObject arg0) -> " + response.toString());
				
				try {
					showSettings(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(JSONArray response) {
				super.onSuccess(response);
				Log.i("MyHomezoneSettingsActvity", "fetchSettings - onSuccess(JSONArray response) -> " + response.toString());
			}

		});
	}	
	
	public void showError(JSONObject apiResponse) throws JSONException
	{
		apiResponse.getJSONArray("errors");
	}
	
	/**
	 * Shows any text as a long toast; saveSettings also uses it for the success message.
	 */
	public void showErrorMessage(String errorMessage)
	{
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Each flag is applied only when its key is present, so a reply lacking a key leaves that
	 * toggle as it was; any value other than 1, such as 0 or 2, unchecks it.
	 */
	public void showSettings(JSONObject apiResponse) throws JSONException
	{
		if (apiResponse.has("anonym"))
		{
			int value = apiResponse.getInt("anonym");
			boolean checked = (value == 1) ? true: false;
			
			
			anonymToogle.setChecked(checked);
		}
		
		if (apiResponse.has("redirAll"))
		{
			int value = apiResponse.getInt("redirAll");
			boolean checked = (value == 1) ? true: false;
			
			
			vmAlwaysToogle.setChecked(checked);
		}
		
		if (apiResponse.has("redirBusy"))
		{
			int value = apiResponse.getInt("redirBusy");
			boolean checked = (value == 1) ? true: false;
			
			
			vmBusyToogle.setChecked(checked);
		}
		
		if (apiResponse.has("redirUnavail"))
		{
			int value = apiResponse.getInt("redirUnavail");
			boolean checked = (value == 1) ? true: false;
			
			
			vmUnavailableToogle.setChecked(checked);
		}
	}
	
	
	public boolean checkForm()
	{
		boolean check = true;
		
		String inputMailboxPass = mailboxField.getText().toString();
		// Removing every non-digit exposes any other character by a length mismatch: "12a4" has
		// length 4 but only 3 digits and fails, while "1234" passes.
		String pureNumbers = inputMailboxPass.replaceAll("[^0-9]", "");
		
		// An empty field always passes, because the last clause makes the pin optional.
		if ((inputMailboxPass.length() != 4 || pureNumbers.length() != 4) && (inputMailboxPass.length() != 0))
		{
			Toast.makeText(this, "Der Mailbox-Pin darf nur 4 Zeichen lang sein und muss aus Zahlen bestehen", Toast.LENGTH_LONG).show();
			
			check = false;
		}
		
		return check;
	}
	
	public void saveSettings(View view) throws JSONException
	{
		// An invalid pin shows a toast and sends nothing.
		if (checkForm())
		{
			SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
			
			
			JSONObject newObject = new JSONObject();
			newObject.put("mobilenum", pref.getString("MYHOME24_MOBILENUM", null));
			newObject.put("custid", pref.getString("MYHOME24_CUSTID", null));
			newObject.put("sectoken", pref.getString("MYHOME24_SECTOKEN", null));
			newObject.put("src", pref.getString("MYHOME24_HZNUM", null));
			
			// Each toggle is encoded as the string "1" or "0"; toggleValue is reset to "0" before
			// each reuse.
			String toggleValue = "0";
			
			if (vmAlwaysToogle.isChecked())
				toggleValue = "1";
			
			newObject.put("redirAll", toggleValue);
			
			toggleValue = "0";
			if (vmBusyToogle.isChecked())
				toggleValue = "1";
			
			newObject.put("redirBusy", toggleValue);
			
			toggleValue = "0";
			if (vmUnavailableToogle.isChecked())
				toggleValue = "1";
			
			newObject.put("redirUnavail", toggleValue);
			
			
			toggleValue = "0";
			if (anonymToogle.isChecked())
				toggleValue = "1";
			
			// The anonymous toggle is sent under "displayedANum", while the load reply carries it
			// under "anonym".
			newObject.put("displayedANum", toggleValue);
			
			String inputMailboxPass = mailboxField.getText().toString();
			// Without a typed pin, the request carries no mailboxpass key at all.
			if (inputMailboxPass.length() > 0)
			{
				newObject.put("mailboxpass", inputMailboxPass);
			}
			
			newObject.put("resellerid", "5100");
			
			
			RequestParams params = new RequestParams();
			params.put("postData", newObject.toString());
			
			
			ServerAPI.post("saveSettings2.php", params, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(Throwable error, JSONArray errorResponse) {
					super.onFailure(error, errorResponse);
					Log.i("MyHomezoneSettingsActvity", "saveSettings - onFailure(Throwable arg0, JSONArray arg1) -> " + errorResponse.toString());
				}

				@Override
				public void onFailure(Throwable error, JSONObject errorResponse) {
					super.onFailure(error, errorResponse);
					Log.i("MyHomezoneSettingsActvity", "saveSettings - onFailure(Throwable arg0, JSONObject arg1) -> " + error.toString());
				}

				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					Log.i("MyHomezoneSettingsActvity", "saveSettings - onSuccess(JSONObject arg0) -> " + response.toString());
					
					// Replies without "status", or with a status other than "error" or "ok", show
					// nothing.
					if (response.has("status"))
					{
						// Starts empty, so a failed getString falls through both comparisons
						// instead of reaching a null.
						String status = "";
						
						try {
							status = response.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						
						if (status.equals("error"))
						{
							// Prefers the server's own error text and falls back to a fixed
							// message when none is given.
							if (response.has("error"))
							{
								try {
									showErrorMessage(response.getString("error"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							else
							{
								showErrorMessage("Beim Speichern ist ein Fehler aufgetreten!");
							}
						}
						else if (status.equals("ok"))
						{
							showErrorMessage("Einstellungen erfolgreich gespeichert!");
						}
					}
				}

				@Override
				public void onSuccess(JSONArray response) {
					super.onSuccess(response);
					Log.i("MyHomezoneSettingsActvity", "saveSettings - onSuccess(JSONArray response) -> " + response.toString());
				}

			});
		}
	}
	
}
