package de.talrerex.fonme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import br.com.dina.ui.widget.UITableView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the destination and asks dialout2.php to open the call as soon as the screen is created.
 * On "ok" it dials the home zone number.
 */
public class CallOutgoingActivity extends Activity
{
	/* Contact detail display */
	UITableView contactTableView;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Setup layout */
        setContentView(R.layout.call_outgoing);

        /* Initialize UI */
        contactTableView = (UITableView)findViewById(R.id.contactTableView);

        /* Get data from intend */
		HashMap<String, String> callData = (HashMap<String, String>) getIntent().getExtras().get("callData");

		/* Check for destination number */
		String nameString = "";
		// Label precedence: "name", else "dst" exactly as given, else an empty row.
		if(callData.containsKey("name")) {
			nameString = callData.get("name");
		} else {
			if(callData.containsKey("dst")) {
				nameString = callData.get("dst");
			}
		}

		/* Update contact discription text */
		contactTableView.clear();
		contactTableView.addBasicItem(nameString);
		contactTableView.commit();

		/* Start web service */
		try {
			// The request is sent on every onCreate, so each recreation of the activity sends it
			// again.
			openCall(callData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /* Open the outgoing call */
    public void openCall(HashMap<String, String> callData) throws JSONException {

    	/* Load all preferences */
		SharedPreferences prefs = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
		JSONObject newObject = new JSONObject();

		newObject.put("mobilenum", prefs.getString("MYHOME24_MOBILENUM", null));
		newObject.put("custid", prefs.getString("MYHOME24_CUSTID", null));
		newObject.put("sectoken", prefs.getString("MYHOME24_SECTOKEN", null));
		newObject.put("src", prefs.getString("MYHOME24_HZNUM", null));
		// "dst" must be present and non-null, because the formatter calls replaceAll on it.
		newObject.put("dst", formatPhoneNumberToInternational(callData.get("dst")));
        /* Optional 'short' parameter */
        if(callData.containsKey("short")) {
            // "short" is sent only when the caller supplied it.
            newObject.put("short", callData.get("short"));
        }
        newObject.put("resellerid", "5100");

    /* Define RequestParams */
    	RequestParams requestParams = new RequestParams();
    	requestParams.put( "postData", newObject.toString() );

    	/* Do a HTTP POST call */
    	ServerAPI.post( "dialout2.php", requestParams, new JsonHttpResponseHandler() {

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

    			/* String which contains response */
    			String status = null;

    			/* Check jsonObject result */
    			if (jsonObject.has("status")) {
    				try {
    					status = jsonObject.get("status").toString();
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}

    				/* Check if an error occurred */
    				if(status != null) {

    					/* Check if link was answered sucessfully */
    					if(status.equals("ok")) {

    						/* Call home zone number */
    						callHomezoneNumber();
    					}
    					else if(status.equals("error")) {

    						/* Show error message */
    						showErrorMessage(getString(R.string.unknown_err_try_later));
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

    /* Function will show an error message */
    public void showErrorMessage(String errorMessage) {
        Toast errorToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        errorToast.show();
    }

    /* Function will call home zone number */
    public void callHomezoneNumber() {

    	/* Load all preferences */
		SharedPreferences prefs = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);

    	/* Create new home zone number call intent */
		Intent actionIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ "+"+prefs.getString("MYHOME24_HZNUM", null)));

		/* Start intent */
		startActivity(actionIntent);

		/* Do setResult */
		Intent data = new Intent();
		// Returns RESULT_OK with an empty data intent to the caller.
		setResult(Activity.RESULT_OK, data);

		/* Close current activity */
		finish();
    }

    /* Cancel open call and return to main dashboard */
    public void cancelCall(View view) {
    	finish();
    }

    /**
     * Returns digits with the country code and no "+". "+49 30 1234567" gives "49301234567", and
     * so do "0049301234567" and "0301234567". Input shorter than 9 characters after stripping, or
     * not starting with "+", "00" or "0", is returned unchanged, spaces included.
     */
    public String formatPhoneNumberToInternational(String dst) {

        /* Replace all non decimal number inclusive a "+" sign */
        String trimmedDst = dst.replaceAll("[^+0-9]","");

        /* Check size */
        if(trimmedDst.length() >= 9) {

            /* Get first one and two letters of string */
            String firstNumber = trimmedDst.substring(0, 1);
            // The length of at least 9 keeps both substrings in range. "00" must be tested before
            // "0"; otherwise "0049…" would become "49049…".
            String firstTwoNumbers = trimmedDst.substring(0, 2);

            /* Check if destination have an "+" sign on first position */
            if(firstNumber.equals("+")) {
                String outputString;

                /* Remove the leading "+" sign */
                outputString = trimmedDst.substring(1);

                // dst is replaced only in a matching branch, so only then is the stripped form
                // returned.
                dst = outputString;
            } else if(firstTwoNumbers.equals("00")) {
                String outputString;

                /* Remove first two letters */
                outputString = trimmedDst.substring(2) ;

                /* Add new "+" sign to first letter */
                outputString = "+" + outputString;

                /* Remove the leading "+" sign again */
                outputString = outputString.substring(1);

                dst = outputString;
            } else if(firstNumber.equals("0")) {
                String outputString;

                /* Remove first letter */
                outputString = trimmedDst.substring(1);

                /* Prepend "+49" country code */
                outputString = "+49" + outputString;

                /* Remove the leading "+" sign again */
                outputString = outputString.substring(1);

                dst = outputString;
            }
        }
        /* Return formatted number, or the unchanged input if no prefix matched */
        return dst;
    }
}
