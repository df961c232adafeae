/*
 * Recovers an existing account by sending the normalized phone number and the recovery password to
 * the server. An "ok" reply has its account values and full profile copied into the same two
 * shared preferences files RegistrationActivity fills, with SMS_VERIFIED set, and the activity
 * then finishes with RESULT_OK. An "error" reply shows the server's error text as a toast.
 * showRecoverActivity leads to RecoverActivity instead.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreActivity extends Activity {
	
	
	private static final String TAG = "RestoreActivity";
	
	public EditText phoneNumberField = null;
	public EditText passwordField = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restore);
        
        Log.e(TAG, "onCreate()");
        
        phoneNumberField = (EditText) findViewById(R.id.restorePhoneNumberField);
        passwordField = (EditText) findViewById(R.id.restorePasswordField);
        
    }
    
    /**
     * Sends the account recovery request to the server
     * 
     * @param view
     * @throws JSONException
     */
    public void restoreAccount(View view) throws JSONException {
        
        final String phoneNumber = phoneNumberField.getText().toString();
		// Uses this class's copy of the conversion, and the normalized number replaces what the
		// user typed.
		final String newPhoneNumber = formatPhoneNumberToInternational(phoneNumber);
        // #s Set correct phone number #
		phoneNumberField.setText(newPhoneNumber);
        final String password = passwordField.getText().toString();
        
        JSONObject newObject = new JSONObject();
        newObject.put("mobilenum", newPhoneNumber);
        newObject.put("mobiletype", "android");
        newObject.put("recoverypw", password);
        newObject.put("resellerid", "5100");

        final SharedPreferences pref = this.getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
        // String concatenation turns a missing token into the text "null", so this key is always
        // present.
        newObject.put("devicetoken", "" + pref.getString("DEVICETOKEN", null));
        
        RequestParams params = new RequestParams();
        params.put("postData", newObject.toString());
       
        // The request is asynchronous; the outcome arrives only through these callbacks.
        ServerAPI.post("AccountRecovery2.php", params, new JsonHttpResponseHandler() {
        	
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
        		
        		// parse response data
        		String status = null;
        		try {
        			// A reply without "status" only prints a stack trace and changes nothing.
        			status = arg0.get("status").toString();
        		} catch (JSONException e1) {
        			e1.printStackTrace();
        		}
        		
        		if ( status != null ) {
        			// Recovery succeeds on "ok", whereas registration expects "new".
        			if (status.equals("ok")) {
        				
        				try {
        					Log.e(TAG, "call confirmRestore()");
							confirmRestore(arg0);
						} catch (JSONException e) { e.printStackTrace(); }
        				
        			} else if (status.equals("error")) {
        				
        				try { 
        					showError(arg0);
        				} catch (JSONException e) {  e.printStackTrace(); } 
        				
        			} 
        		}
        		
        	}
            
        	@Override
        	public void onSuccess(JSONArray arg0) {
        		super.onSuccess(arg0);
        		Log.e(TAG, "restoreAccount - onSuccess(JSONArray response) -> " + arg0.toString());
        	}
        	
        });
    	
    }

	/**
     * Method for show api errors
     * 
     */
    public void showError(JSONObject jsonResponse) throws JSONException {
    	String errorMessage = jsonResponse.getString("error");
    	
		// An empty error text shows no toast, and a missing "error" key throws to the caller's
		// catch.
		if ( errorMessage.length() > 0 ) {
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, errorMessage, duration); 
			toast.show();
		}
	}
    
    /**
     * Method for navigate to recover activity
     * 
     */
    public void showRecoverActivity(View view) {
    	
    	Intent i = new Intent(this, RecoverActivity.class); 
	    // With CLEAR_TOP, an existing RecoverActivity in the task is brought forward and the
	    // activities above it are closed.
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	    startActivity(i);
    	
    }
    
    /**
	 * Method for confirm restored account data
	 * 
	 * @throws JSONException
	 */
	public void confirmRestore(JSONObject jsonResponse) throws JSONException {
		
		// #s Get server data #
    	final String hznumber = jsonResponse.get("hznumber").toString();
		// A missing hznumber, custid, sectoken or mobilenum throws before anything is stored; the
		// stored number comes from the server, not from the field.
		final String custid = jsonResponse.get("custid").toString();
		final String sectoken = jsonResponse.get("sectoken").toString();
		final String mobilenum = jsonResponse.get("mobilenum").toString();
		
		// #s Store all parameter into SharedPreferences #
		final SharedPreferences pref = this.getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
		// Unlike registration, recovery marks the number as SMS-verified here directly.
		pref.edit().putString("MYHOME24_HZNUM", hznumber)
        			  .putString("MYHOME24_MOBILENUM", mobilenum)
        			  .putString("MYHOME24_CUSTID", custid)
        			  .putString("MYHOME24_SECTOKEN", sectoken)
        			  .putBoolean("SMS_VERIFIED", true)
        			  .commit();
		                
		// #s store user data in shared prefs for later use #
		final SharedPreferences pref_user = this.getSharedPreferences("MYHOME24_MEMBER", Context.MODE_PRIVATE);
		// The profile keys are read inside this chain after the first commit, so a reply lacking
		// one leaves the account values stored, no profile written and the activity open.
		pref_user.edit()
				.putString("surname", jsonResponse.get("surname").toString())
				.putString("lastname", jsonResponse.get("lastname").toString())
				.putString("street", jsonResponse.get("street").toString())
				.putString("hnum", jsonResponse.get("hnum").toString())
				.putString("zip", jsonResponse.get("zip").toString())
				.putString("city", jsonResponse.get("city").toString())
				.putString("email", jsonResponse.get("email").toString())
				.putString("nickname", jsonResponse.get("nickname").toString())
				.putString("mobilenum", mobilenum)
				.putString("recoverypw", jsonResponse.get("recoverypw").toString())
				.putString("gender", jsonResponse.get("gender").toString())
				.putString("birth", jsonResponse.get("birth").toString())
				.commit();
		
		setResult(RESULT_OK, new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// finishActivity ends any activity this one started with request code 780, then finish
		// closes this one with the RESULT_OK set above.
		finishActivity(780); 
		finish();
		
	}
	
	/**
	 * Converts phone number from local to international format
	 */
	public static String formatPhoneNumberToInternational(String number) {
		// remove all characters except plus and numbers
		String newNumber = number.replaceAll("[^+0-9]", "");
		// Same rules as RegistrationActivity.formatPhoneNumberToInternational: only '+' and digits
		// are kept, e.g. "0049 30 123456" becomes "004930123456".
		number = newNumber;
		
		// Numbers shorter than 9 characters skip the prefix handling, which also keeps
		// substring(0, 2) in range.
		if (newNumber.length() >= 9) {
			// check if first char is a plus
			String firstChar = newNumber.substring(0, 1);
			String firstTwoChar = newNumber.substring(0, 2);
			if ( firstChar.equals("+") ) {
				newNumber = newNumber.substring(1);
				number = newNumber;
			} else if ( firstTwoChar.equals("00") ) {
				// remove leading '00'
				newNumber = newNumber.substring(2);
				// add leading plus
				newNumber = "+"+newNumber;
				// "004930123456" ends as "4930123456", because the plus added above is stripped
				// again.
				newNumber = newNumber.substring(1);
				number = newNumber;
			} else if ( firstChar.equals("0") ) {
				// remove leading 0
				newNumber = newNumber.substring(1);
				// add leading plus and 49
				newNumber = "+49"+newNumber;
				// "0301234567" ends as "49301234567", with the leading 0 replaced by 49 and no
				// plus.
				newNumber = newNumber.substring(1);
				number = newNumber;
			}
		}
		return number;
	}

}
