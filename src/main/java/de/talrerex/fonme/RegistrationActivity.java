/*
 * Collects a new user's registration details and posts them to the server as one JSON string. On a
 * "new" status it saves the returned account values and a copy of the form in two shared
 * preferences files, then starts SMS verification. Server errors either show as a long toast or,
 * when they carry suggestions, open RegistrationSelectSuggestionActivity; the chosen text and key
 * come back through onActivityResult into the city field and citySelect. Birthday entry goes
 * through the focus listener, which opens DatePickerFragment; the fragment writes the static
 * birthdayString and birthdayButton, then moves focus to the static streetField, whose focus gain
 * raises the soft keyboard. When SMS verification returns RESULT_OK, this activity also finishes
 * with RESULT_OK.
 */
package de.talrerex.fonme;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends FragmentActivity implements View.OnFocusChangeListener {
	
	private static final String TAG = "RegistrationActivity";
	/**
	 * Request codes that let onActivityResult tell a returned suggestion choice apart from a
	 * finished SMS verification.
	 */
	static final int SELECT_REQUEST_CODE = 123; 
	static final int VERIFY_SMS_REQUEST_CODE = 346; 
	static final int BIRTHDAY_DIALOG_ID = 11;
	/**
	 * Stays null until the spinner reports "Herr" or "Frau"; any other entry leaves the previous
	 * value in place.
	 */
	private String titleString;
	/**
	 * Empty until a suggestion is chosen; sendRegistration adds the cityselect key only when this
	 * is non-empty.
	 */
	private String citySelect = "";
	/**
	 * These are static so the static DatePickerFragment can reach them; they always point at the
	 * views of the most recently created instance of this activity.
	 */
	private static Button birthdayButton;
	private static String birthdayString;
	public static EditText streetField;
	
	public EditText firstNameField;
	public EditText lastNameField;
	public EditText streetNumberField;
	public EditText zipField;
	public EditText cityField;
	public EditText phoneNumberField;
	public EditText emailField;
	public EditText nicknameField;
	public EditText recoveryPasswordField;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration);

        firstNameField = (EditText) findViewById(R.id.registerFirstNameField);
        lastNameField = (EditText) findViewById(R.id.registerLastNameField);
        streetField = (EditText) findViewById(R.id.registerStreetField);
        streetNumberField = (EditText) findViewById(R.id.registerStreetNumberField);
        zipField = (EditText) findViewById(R.id.registerZipField);
        cityField = (EditText) findViewById(R.id.registerCityField);
        phoneNumberField = (EditText) findViewById(R.id.registerPhoneNumberField);
        emailField = (EditText) findViewById(R.id.registerMailField);
        nicknameField = (EditText) findViewById(R.id.registerNicknameField);
        recoveryPasswordField = (EditText) findViewById(R.id.registerRestorePasswordField);
        
        // set current date time #
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    	String nowDateTimeString = df.format(new Date());
    	// Defaults the birthday to today in yyyy-MM-dd, so a registration sent without using the
    	// picker carries today's date.
    	birthdayString = nowDateTimeString;
    	
    	birthdayButton = (Button)findViewById(R.id.registerBirthdayButton);
        
        // Making the button focusable in touch mode means the first tap gives it focus, which
        // fires onFocusChange and opens the picker.
        birthdayButton.setFocusable(true);
        birthdayButton.setFocusableInTouchMode(true);
        birthdayButton.setOnFocusChangeListener(this);
        
        // The street field listens for focus so it can raise the keyboard once onDateSet moves
        // focus there.
        streetField.setOnFocusChangeListener(this);
        
        Spinner titleSpinner = (Spinner)findViewById(R.id.registerTitleSpinner);
		titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				
				String selectedTitle = parent.getItemAtPosition(pos).toString();
				// Maps the displayed spinner text to the one-letter gender code that is sent as
				// "gender".
				if (selectedTitle.equals("Herr")) {
					titleString = "m";
				} else if (selectedTitle.equals("Frau")) {
					titleString = "f";
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult - resultCode -> RESULT_OK");
        // Make sure the request was successful
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_REQUEST_CODE) {
            	Bundle extras = data.getExtras();
            	String selectedItem = extras.getString("selectedItem");
            	String selectedKey = extras.getString("selectedKey");
            	// remove the zip in brackets and the space before it
            	selectedItem = selectedItem.replaceAll(" *\\([0-9]*\\)", "");
            	cityField.setText(selectedItem);
            	// The key is sent as cityselect on the next sendRegistration.
            	citySelect = selectedKey;
            } else if (requestCode == VERIFY_SMS_REQUEST_CODE) {
            	// finish registration activity
            	Intent intent = new Intent();
        		// SMS verification succeeded, so the whole registration ends and the caller
        		// receives RESULT_OK.
        		setResult(RESULT_OK, intent);
        		finish();
            	
            }
        }
    }
    
    /**
     * sendet die Anmeldedaten an den Server
     * 
     * @throws JSONException
     */
    public void sendRegistration(View view) throws JSONException {
    		final String phoneNumber = phoneNumberField.getText().toString();
    		// The normalized number is written back into the field so that confirmRegistration,
    		// which reads the field, stores the same number that was sent.
    		final String newPhoneNumber = formatPhoneNumberToInternational(phoneNumber);
    		// #s Set correct phone number # 
    		phoneNumberField.setText(newPhoneNumber);
    		
            final String password = recoveryPasswordField.getText().toString();

            // Send registration data
            final String firstName = firstNameField.getText().toString();
            final String lastName = lastNameField.getText().toString();
            final String city = cityField.getText().toString();
            final String zip = zipField.getText().toString();
            final String street = streetField.getText().toString();
            final String streetNumber = streetNumberField.getText().toString(); 
            final String email = emailField.getText().toString();
            final String nickname = nicknameField.getText().toString();
           
            // #s Create JSON Object # 
            JSONObject newObject = new JSONObject();
            newObject.put("mobilenum", newPhoneNumber);
            
            // Android's JSONObject.put removes the mapping when the value is null, so gender is
            // left out if no title was chosen; the same applies to devicetoken when none is
            // stored.
            newObject.put("gender", titleString);
            newObject.put("surname", firstName);
            newObject.put("lastname", lastName); 
            newObject.put("street", street);
            newObject.put("hnum", streetNumber);
            newObject.put("zip", zip); 
            newObject.put("city", city);
            if (citySelect.length() > 0) {
            	newObject.put("cityselect", citySelect); 
            }
            newObject.put("birth", birthdayString);
            newObject.put("email", email);
            newObject.put("facebook", "not-available"); 
            newObject.put("nickname", nickname); 
            
            newObject.put("mobiletype", "android");
            newObject.put("recoverypw", password);
            
            final SharedPreferences pref = this.getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
            newObject.put("devicetoken", pref.getString("DEVICETOKEN", null));
                    
            newObject.put("resellerid", "5100");
            
            RequestParams params = new RequestParams();
            // The whole object travels as one string in the postData form parameter.
            params.put("postData", newObject.toString());
            
            // The request runs asynchronously; these callbacks fire later, after sendRegistration
            // has returned.
            ServerAPI.post("registerUser2.php", params, new JsonHttpResponseHandler() {
            	
            	@Override
            	public void onFailure(Throwable arg0, JSONArray arg1) {
                    super.onFailure(arg0, arg1);
                    Log.e(TAG, "sendRegistration - onFailure(Throwable arg0, JSONArray arg1) -> " + arg1.toString());
            	}
            	
            	@Override
                public void onFailure(Throwable arg0, JSONObject arg1) {
                    super.onFailure(arg0, arg1);
                    Log.e(TAG, "sendRegistration - onFailure(Throwable arg0, JSONObject arg1) -> " + arg0.toString());
                }
                
            	@Override
                public void onSuccess(JSONObject arg0) {
                    super.onSuccess(arg0);
                    // the response carries the security token, so it is not logged
                    Log.e(TAG, "sendRegistration - onSuccess(JSONObject arg0)");
                    
                    // parse response data
                    String status = null;
                    try {
						// A reply without "status" is logged and leaves status null, so nothing
						// further happens.
						status = arg0.get("status").toString();
					} catch (JSONException e1) {
						Log.e(TAG, "JSONException: " + e1.getMessage());
					}
                    
                    if ( status != null ) {
                    	// "new" leads to storing the account and SMS verification, "error" to
                    	// showError; any other status is ignored.
                    	if (status.equals("new")) {
                    		try { confirmRegistration(arg0); } catch (JSONException e1) { Log.e(TAG, "JSONException: " + e1.getMessage()); }
                    	} else if (status.equals("error")) {
                    		try { showError(arg0); } catch (JSONException e1) { Log.e(TAG, "JSONException: " + e1.getMessage()); }
                    	}
                    }
                }
                
            	@Override
                public void onSuccess(JSONArray arg0) {
                    super.onSuccess(arg0);
                    Log.e(TAG, "sendRegistration - onSuccess(JSONArray response) -> " + arg0.toString());
                    
                }
            });
    		
    	}
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    	// Only a gain of focus acts. Tapping the button again while it already holds focus fires
    	// nothing, so the picker opens again only after focus has moved away.
    	if ( (v == birthdayButton) && hasFocus ) {
    		Log.e("DEBUGGING", "v="+ v.toString() + ", hasFocus=" + hasFocus);
    		
    		showBirthdayPicker(v);
    	} else if ( (v == streetField) && hasFocus ) {
    		// Street focus, usually coming from onDateSet's requestFocus, schedules
    		// mShowImeRunnable 100 ms later to raise the keyboard.
    		Log.e("DEBUGGING", "v="+ v.toString() + ", hasFocus=" + hasFocus);
    		
    		// #s open soft keyboard with a short delay #
    		v.postDelayed(mShowImeRunnable, 100);
    	}
    }
    
    public void showBirthdayPicker(View v) {
    	DialogFragment newFragment = new DatePickerFragment();
	    // The dialog is shown under the "datePicker" tag through the support fragment manager.
	    newFragment.show(getSupportFragmentManager(), "datePicker");
    }
    
    // 
  	// Runnable to start a TextView to show keyboard #
  	//
  	  private Runnable mShowImeRunnable = new Runnable() {
  	        @Override
  	        public void run() {
  	            InputMethodManager imm = (InputMethodManager)getSystemService(
  	                    Context.INPUT_METHOD_SERVICE);

  	            if (imm != null) {
  	                Log.e("DEBUGGING", "Runnble....");
  	                // Requests the keyboard for streetField with SHOW_IMPLICIT; nothing happens
  	                // when the input method service is unavailable.
  	                imm.showSoftInput(streetField, InputMethodManager.SHOW_IMPLICIT);
  	            }
  	        }
  	    };
  	    
  	  
    /**
     * Being static, this fragment has no link to the activity instance and passes its result only
     * through the static birthdayString, birthdayButton and streetField.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		
    	private DatePickerDialog datePickerDialog = null;
    	
    	    @Override
    	    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	        // Use the current date as the default date in the picker
    	        final Calendar c = Calendar.getInstance();
    	        int year = c.get(Calendar.YEAR);
    	        int month = c.get(Calendar.MONTH); 
    	        int day = c.get(Calendar.DAY_OF_MONTH);
    	        // Create a new instance of DatePickerDialog and return it
    	        Log.e("DEBUGGING", "month=" + month);
    	        // The picker always opens on today's date, not on a date chosen earlier.
    	        datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
    	        datePickerDialog.setMessage("Geburtsdatum eingeben:");
    	        
    	        return datePickerDialog;
    	    }

    	    @Override
    	    public void onDateSet(DatePicker view, int year, int month, int day) {
    	    	// The picker's month is zero-based and both parts are zero-padded, e.g. year 1990,
    	    	// month 2, day 5 gives "1990-03-05".
    	    	String month_str = "" + (month + 1);
				if ( (month + 1) < 10)
					 month_str = "0" + (month + 1);
    	    	String day_str = "" + day;
				if ( day < 10)
					 day_str = "0" + day;
    	    	String newDate = "" + year + "-" + month_str + "-" + day_str; 
    	    	// The server receives year-month-day, while the button shows day.month.year, e.g.
    	    	// "05.03.1990".
    	    	birthdayString = newDate; 
    	    	
    	    	// #s set new date #
    	    	
				String dateString = day_str + "." + month_str + "." + year;
				// After the date is shown, focus moves to the street field, which in turn raises
				// the keyboard through onFocusChange.
				birthdayButton.setText(dateString);
				
				// request focus to next view object #
    	    	streetField.requestFocus();
    	    }
    	}
    
    /**
     * Method to show api errors and city suggestions
     * 
     * @throws JSONException
     */
    public void showError(JSONObject jsonResponse) throws JSONException {

    	// #s array of errors #
    	JSONArray listArray = jsonResponse.getJSONArray("errors");
    	
		// getJSONArray throws JSONException when "errors" is missing; sendRegistration's handler
		// catches and logs it.
		if ( listArray != null ) {
			String errorMessage = "Folgende Fehler wurden gefunden: \n";
			for(int i=0; i < listArray.length(); i++){
				JSONObject errorObject = listArray.getJSONObject(i);
				String error = errorObject.getString("error");
				
				// Entries whose suggestions are non-null go to the selection screen and are not
				// added to the toast text.
				if ( ! errorObject.isNull("suggestions") ) {
					JSONArray suggestionsArray = errorObject.getJSONArray("suggestions");
					
					if ( suggestionsArray.length() > 0 ) {
						// #s open suggestion list #
						ArrayList<HashMap<String, String>> suggestionList = new ArrayList<HashMap<String, String>>();
						// #s add suggestions to list adapter #
						for(int j=0; j < suggestionsArray.length(); j++){
							JSONObject suggestion = suggestionsArray.getJSONObject(j);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("titleLabel", suggestion.getString("value"));
							map.put("key", suggestion.getString("key"));
			                map.put("selected", "");
			                suggestionList.add(map);
						}
						
						// Each entry with a non-empty suggestion list starts its own selection
						// activity with its own error text, all under SELECT_REQUEST_CODE.
						Intent registrationSelectSuggestionIntent = new Intent(this, RegistrationSelectSuggestionActivity.class);
		    			
						registrationSelectSuggestionIntent.putExtra("suggestions", suggestionList); 
		    			registrationSelectSuggestionIntent.putExtra("errorMessage", error); 
		    			startActivityForResult(registrationSelectSuggestionIntent, SELECT_REQUEST_CODE);
		    			
					}
					
				} else {
					// Numbers the entries from 1, e.g. an entry with field "zip" and error
					// "invalid" at index 0 adds "1) zip / invalid".
					errorMessage += (i+1) + ") " + errorObject.getString("field") + " / "  
							+ errorObject.getString("error");
				}
				 
			}
			
			// The toast appears whenever the array is non-empty, even when every entry went to the
			// selection screen, leaving only the header line.
			if ( listArray.length() > 0 ) {
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(this, errorMessage, duration); 
				toast.show();
			}
		}
	}
    
    /**
     * Method to confirm registration data
     * 
     * @throws JSONException
     */
    public void confirmRegistration(JSONObject jsonResponse) throws JSONException {
    	
    	// #s Get server data #
    	final String hznumber = jsonResponse.get("hznumber").toString();
		// get throws JSONException if hznumber, custid or sectoken is missing, so nothing is
		// stored and the caller logs the exception.
		final String custid = jsonResponse.get("custid").toString();
		final String sectoken = jsonResponse.get("sectoken").toString();
		
		// #s Get user data
		final String mobilenum = phoneNumberField.getText().toString();
		// Profile values are read again from the form, and the phone field already holds the
		// number as sent.
		final String password = recoveryPasswordField.getText().toString();
		final String firstName = firstNameField.getText().toString();
		final String lastName = lastNameField.getText().toString();
		final String city = cityField.getText().toString();
		final String zip = zipField.getText().toString();
		final String street = streetField.getText().toString();
		final String streetNumber = streetNumberField.getText().toString(); 
        final String email = emailField.getText().toString();
        final String nickname = nicknameField.getText().toString();
    	
    	// #s Store all parameter into SharedPreferences #
		final SharedPreferences pref = this.getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
		// commit writes synchronously, so these account values are in place before SMSVerification
		// starts.
		pref.edit().putString("MYHOME24_HZNUM", hznumber)
        			  .putString("MYHOME24_MOBILENUM", mobilenum)
        			  .putString("MYHOME24_CUSTID", custid)
        			  .putString("MYHOME24_SECTOKEN", sectoken)
        			  .commit();
		                
		// #s store user data in shared prefs for later use #
		final SharedPreferences pref_user = this.getSharedPreferences("MYHOME24_MEMBER", Context.MODE_PRIVATE);
		// The member copy uses the same keys as the registration JSON, and gender may be stored as
		// null when no title was chosen.
		pref_user.edit()
				.putString("surname", firstName)
				.putString("lastname", lastName)
				.putString("street", street)
				.putString("hnum", streetNumber)
				.putString("zip", zip)
				.putString("city", city)
				.putString("email", email)
				.putString("nickname", nickname)
				.putString("mobilenum", mobilenum)
				.putString("recoverypw", password)
				.putString("gender", titleString)
				.putString("birth", birthdayString)
				.commit();
					
			// #s show SMS verification dialog to user #
			Intent intent = new Intent(this, SMSVerification.class);
			// The RESULT_OK from this activity reaches onActivityResult under
			// VERIFY_SMS_REQUEST_CODE, which finishes registration.
			startActivityForResult(intent, VERIFY_SMS_REQUEST_CODE);
    		
    }
    
    /**
	 * Converts phone number from local to international format
	 */
	public static String formatPhoneNumberToInternational(String number) {
		// remove all characters except plus and numbers
		String newNumber = number.replaceAll("[^+0-9]", "");
		// Only '+' and digits survive, e.g. "0171 123-4567" becomes "01711234567"; an empty input
		// returns "".
		number = newNumber;
		
		// Numbers shorter than 9 characters are returned after stripping only; the length check
		// also keeps substring(0, 2) in range.
		if (newNumber.length() >= 9) {
			// check if first char is a plus
			String firstChar = newNumber.substring(0, 1);
			String firstTwoChar = newNumber.substring(0, 2);
			// A leading plus is dropped, e.g. "+491711234567" gives "491711234567".
			if ( firstChar.equals("+") ) {
				newNumber = newNumber.substring(1);
				number = newNumber;
			} else if ( firstTwoChar.equals("00") ) {
				// remove leading '00'
				newNumber = newNumber.substring(2);
				// add leading plus
				newNumber = "+"+newNumber;
				// The plus added one line earlier is removed again, so "00491711234567" gives
				// "491711234567".
				newNumber = newNumber.substring(1);
				number = newNumber;
			} else if ( firstChar.equals("0") ) {
				// remove leading 0
				newNumber = newNumber.substring(1);
				// add leading plus and 49
				newNumber = "+49"+newNumber;
				// The leading 0 is replaced by 49 without a plus, e.g. "01711234567" gives
				// "491711234567".
				newNumber = newNumber.substring(1);
				number = newNumber;
			}
		}
		// Any other start, such as "491711234567", is returned unchanged apart from the stripping.
		return number;
	}


}
