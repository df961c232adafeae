/*
 * Drives phone-number verification by SMS code against the server's verifyMobileNumber2.php
 * endpoint, using the stored mobile number, customer id, security token and source number from
 * shared preferences. On first open it asks the server to send a code, unless a request is already
 * pending. The user then submits the received code. Two preference flags track progress across
 * launches. ASK_FOR_SMS_CODE_SOON is set before any request is sent, SMS_CODE_REQUESTED is set
 * once the server accepts the request, and SMS_VERIFIED is set when the code is confirmed. The
 * activity then ends with RESULT_OK.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSVerification extends Activity {
	public EditText smsCodeTextField;
	private static final String TAG = "SMSVerification";

	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_verification);

		smsCodeTextField = (EditText) findViewById(R.id.dialerPhoneNumberField);
		
		SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
		boolean codeRequested = pref.getBoolean("SMS_CODE_REQUESTED", false);
		boolean askForSMSTemp = pref.getBoolean("ASK_FOR_SMS_CODE_SOON", false);
		
		// A new code is requested only when neither flag is set; either flag suppresses the
		// request.
		if(codeRequested == false && askForSMSTemp == false){
			//If the verification-View is started, a new SMS must be requested
			try {
				requestConfirmCode();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * Marks a request as under way before sending, so reopening the screen does not request again
	 * even if this call never succeeds. The literal code "requestnew" tells the same endpoint that
	 * sendConfirmCode uses to issue a code rather than check one.
	 */
	public void requestConfirmCode() throws JSONException{
		SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);				
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("ASK_FOR_SMS_CODE_SOON", true);
		editor.commit();
		
		JSONObject newObject = new JSONObject ();
		newObject.put("code",  	 		"requestnew");
		newObject.put("mobilenum", 		pref.getString("MYHOME24_MOBILENUM", null));
		newObject.put("custid", 		pref.getString("MYHOME24_CUSTID", null));
		newObject.put("sectoken", 		pref.getString("MYHOME24_SECTOKEN", null));
		newObject.put("src", 			pref.getString("MYHOME24_HZNUM", null));
		newObject.put("resellerid",		"5100");
		
		RequestParams params = new RequestParams();
		
		params.put("postData", newObject.toString());
		Log.i(TAG, "requestConfirmCode");
		
		ServerAPI.post("verifyMobileNumber2.php", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				Log.i(TAG,"sendRegistration - onSuccess(JSONObject arg0) -> " + response.toString());
				String status = null;
				try {
					status = response.get("status").toString();

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A missing status, or one other than "ok", leaves SMS_CODE_REQUESTED unset.
				if(status != null){
					if(status.equals("ok")){
						SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
						pref.edit().putBoolean("SMS_CODE_REQUESTED", true).commit();
					}else if(status.equals("error")){
						return;
					}
				}
			}

            @Override
            public void onSuccess(JSONArray response) {
            	super.onSuccess(response);
	            Log.i(TAG,"sendRegistration - onSuccess(JSONArray response) -> " + response.toString());
            }
			
            @Override
            public void onFailure(Throwable arg0, JSONObject arg1) {
            	super.onFailure(arg0, arg1);
	            Log.i(TAG,"sendRegistration - onFailure(Throwable arg0, JSONObject arg1) -> " + arg0.toString());
            }

            @Override
            public void onFailure(Throwable arg0, JSONArray arg1) {
            	super.onFailure(arg0, arg1);
	            Log.i(TAG,"sendRegistration - onFailure(Throwable arg0, JSONArray arg1) -> " + arg1.toString());
            }

		});
	}
	public void finishSMSVerification(){
		SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
		// Clearing SMS_CODE_REQUESTED alongside setting SMS_VERIFIED leaves no pending request
		// behind.
		pref.edit().putBoolean("SMS_VERIFIED", true).putBoolean("SMS_CODE_REQUESTED",false).commit();
			
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	public void confirmCode(View view){
		try {
			sendConfirmCode();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the typed code with the same identifying fields as requestConfirmCode. An "ok" status
	 * finishes verification, and "error" shows the server's message.
	 */
	public void sendConfirmCode() throws JSONException{
		SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
		JSONObject newObject = new JSONObject ();
		newObject.put("code",  	 		"" + smsCodeTextField.getText().toString());
		newObject.put("mobilenum", 		pref.getString("MYHOME24_MOBILENUM", null));
		newObject.put("custid", 		pref.getString("MYHOME24_CUSTID", null));
		newObject.put("sectoken", 		pref.getString("MYHOME24_SECTOKEN", null));
		newObject.put("src", 			pref.getString("MYHOME24_HZNUM", null));
		newObject.put("resellerid",		"5100");
		
		RequestParams params = new RequestParams();
		
		params.put("postData", newObject.toString());
		ServerAPI.post("verifyMobileNumber2.php", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				String status = null;
				try{
					status = response.get("status").toString();
				}catch(JSONException e1){
					e1.printStackTrace();
				}
				if(status != null){
					if(status.equals("ok")){
						finishSMSVerification();
					}else if(status.equals("error")){
						try {
							showError(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

            @Override
            public void onSuccess(JSONArray response) {
            	super.onSuccess(response);
            }
			
            @Override
            public void onFailure(Throwable arg0, JSONObject arg1) {
            	super.onFailure(arg0, arg1);
            }

            @Override
            public void onFailure(Throwable arg0, JSONArray arg1) {
            	super.onFailure(arg0, arg1);
            }

		});

	}
	/**
	 * Reads the "errors" field as a string; a missing field throws JSONException, which the caller
	 * catches, and an empty one shows nothing.
	 */
	public void showError(JSONObject apiResponse) throws JSONException{
		String error = apiResponse.getString("errors");
		if(error.length() > 0){
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch(keyCode) {
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	return true;
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	return true;
	    case KeyEvent.KEYCODE_HOME:
	    	return true;
	    case KeyEvent.KEYCODE_SEARCH:
	    	return true;
	    case KeyEvent.KEYCODE_CAMERA:
	    	return true;
	    case KeyEvent.KEYCODE_SYM:
	    	return true;
	    case KeyEvent.KEYCODE_MENU:
	    	return true;
	    }
	 
	    return true;
	}
	
}
