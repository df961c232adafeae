/*
 * Shows the member's stored profile in an editable form, sends the edited profile to the server,
 * and saves it locally once the server accepts it. setFormValues fills the fields from the member
 * preferences. The birthday is kept in birthdayString as yyyy-MM-dd and shown on its button as
 * dd.MM.yyyy, and titleString holds the gender code taken from the title spinner. sendRegistration
 * posts the form as JSON. A reply status of "update" leads to confirmUpdate, while "error" leads
 * to showError, which may open a suggestion picker whose result sets the city and citySelect. When
 * the mobile number changed, confirmUpdate starts SMS verification, and the screen closes only
 * after that returns OK.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySettingsActivity extends Activity
{

    public EditText           firstNameField;
    public EditText           lastNameField;
    public EditText           streetField;
    public EditText           streetNumberField;
    public EditText           zipField;
    public EditText           cityField;
    /**
     * Key of a city chosen from the server's suggestions. It stays empty until onActivityResult
     * sets it, and sendRegistration adds it as cityselect only when it is non-empty.
     */
    private String            citySelect    = "";
    public EditText           phoneNumberField;
    public EditText           emailField;
    public EditText           nicknameField;
    public EditText           recoveryPasswordField;

    /**
     * Gender code "m" or "f", set from the stored profile and by the title spinner, then sent and
     * stored unchanged.
     */
    private String            titleString;
    /**
     * Birthday as yyyy-MM-dd. onCreateDialog reads the year, month and day at fixed character
     * positions, so every writer must keep this exact layout.
     */
    private String            birthdayString;
    private Button            birthdayButton;

    private Spinner           titleSpinner;

    /**
     * onActivityResult uses these request codes to tell the suggestion picker's result from the
     * SMS verification's result. BIRTHDAY_DIALOG_ID is the id passed to showDialog.
     */
    static final int          SELECT_REQUEST_CODE     = 123;
    static final int          BIRTHDAY_DIALOG_ID      = 11;
    static final int          VERIFY_SMS_REQUEST_CODE = 346;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mysettings);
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

        // Today's date is the fallback birthday, so the picker opens on a valid date when no
        // birthday is stored.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String nowDateTimeString = df.format(new Date());
        birthdayString = nowDateTimeString;

        // Birthday picker button
        birthdayButton = (Button) findViewById(R.id.registerBirthdayButton);

        titleSpinner = (Spinner) findViewById(R.id.registerTitleSpinner);
        // Maps the chosen label to a gender code. Any label other than "Herr" or "Frau" leaves
        // titleString as it was.
        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                    long id) {

                String selectedTitle = parent.getItemAtPosition(pos).toString();

                if (selectedTitle.equals("Herr")) {
                    titleString = "m";
                }
                else if(selectedTitle.equals("Frau")){
                    titleString = "f";
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
                // Do nothing.
            }
        });

        
		// Runs after all views are looked up, because it writes into the fields, the button and
		// the spinner.
		setFormValues();
    }
    
    /**
     * Copies each stored member value into its field, and a missing key gives null text. The phone
     * field gets a "+" in front because sendRegistration saves the number without one.
     */
    public void setFormValues()
    {
    	SharedPreferences pref = this.getSharedPreferences("MYHOME24_MEMBER", Context.MODE_PRIVATE);
    	firstNameField.setText(pref.getString("surname", null));
    	lastNameField.setText(pref.getString("lastname", null));
    	streetField.setText(pref.getString("street", null));
    	streetNumberField.setText(pref.getString("hnum", null));
    	zipField.setText(pref.getString("zip", null));
    	cityField.setText(pref.getString("city", null));
    	phoneNumberField.setText("+"+pref.getString("mobilenum", null));
    	emailField.setText(pref.getString("email", null));
    	nicknameField.setText(pref.getString("nickname", null));
    	recoveryPasswordField.setText(pref.getString("recoverypw", null));
    	// Without a stored birthday the dated default from onCreate stays, for the picker.
    	birthdayString = pref.getString("birth", birthdayString);
    	// The birthday is stored as yyyy-MM-dd and shown as dd.MM.yyyy, e.g. "1980-03-07" becomes
    	// "07.03.1980". A date that cannot be parsed gives an empty label.
    	Date date=stringToDate(birthdayString, "yyyy-MM-dd");
    	
    	updateDateButton(formatDate(date, "dd.MM.yyyy"));
    	// Selects spinner position 0 for "m" and 1 for "f". Any other stored value leaves the
    	// spinner on its default item.
    	titleString = pref.getString("gender", null);
    	if(titleString.equals("m"))
    		titleSpinner.setSelection(0);
    	else if (titleString.equals("f")) {
    		titleSpinner.setSelection(1);
		}
    	
    }
    
    /**
     * Returns an empty string for a null date, otherwise the date in the given pattern.
     */
    private String formatDate(Date aDate, String aFormat) {
		SimpleDateFormat simpledateformat;
		String s="";
		if (aDate == null)
			s = "";
		else {
			simpledateformat = new SimpleDateFormat(aFormat);
			s = simpledateformat.format(aDate);
		}
		return s;
	}
    
    /**
     * Parsing with a ParsePosition returns null for text that doesn't match the pattern, instead
     * of throwing ParseException. Text after a matching date is ignored.
     */
    private Date stringToDate(String aDate, String aFormat) {
		if (aDate == null) {
			return null;
		} else {
			ParsePosition pos = new ParsePosition(0);
			SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat);
			Date stringDate = simpledateformat.parse(aDate, pos);
			return stringDate;
		}
	}
    
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, and the form stays as it was.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == SELECT_REQUEST_CODE)
            {
                Bundle extras = data.getExtras();
                String selectedItem = extras.getString("selectedItem");
                String selectedKey = extras.getString("selectedKey");
                // For example, "Köln (50667)" becomes "Köln". Spaces inside a name stay.
                selectedItem = selectedItem.replaceAll(" *\\([0-9]*\\)", ""); // remove the zip in brackets and the space before it
                cityField.setText(selectedItem);

                // Kept so that the next sendRegistration sends the chosen key as cityselect.
                citySelect = selectedKey;
            }
            else if (requestCode == VERIFY_SMS_REQUEST_CODE)
            {
                // Reached after a changed number was verified. confirmUpdate saved the profile
                // before starting verification.
                Toast.makeText(this, "Änderungen erfolgreich vorgenommen!", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Click handler. onCreateDialog builds the picker from the current birthdayString.
     */
    public void showBirthdayPicker(View view){
        showDialog(BIRTHDAY_DIALOG_ID);
    }

    /**
     * Click handler. It writes the normalised number back into the field, so confirmUpdate later
     * stores the same number that was sent.
     */
    public void sendRegistration(View view) throws JSONException
    {
        String phoneNumber = phoneNumberField.getText().toString();
        String newPhoneNumber = formatPhoneNumberToInternational(phoneNumber);

        

        phoneNumberField.setText(newPhoneNumber);
        String password = recoveryPasswordField.getText().toString();
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String city = cityField.getText().toString();
        String zip = zipField.getText().toString();
        String street = streetField.getText().toString();
        String streetNumber = streetNumberField.getText().toString();
        String email = emailField.getText().toString();
        String nickname = nicknameField.getText().toString();

        // The profile keys match those in the member preferences. The facebook, mobiletype, device
        // token, credential and reseller keys are added for the server only.
        JSONObject newObject = new JSONObject();
        newObject.put("mobilenum", newPhoneNumber);
        newObject.put("gender", titleString);
        newObject.put("surname", firstName);
        newObject.put("lastname", lastName);
        newObject.put("street", street);
        newObject.put("hnum", streetNumber);
        newObject.put("zip", zip);
        newObject.put("city", city);
        if (citySelect.length() > 0)
        {
            newObject.put("cityselect", citySelect);
        }
        newObject.put("birth", birthdayString);
        newObject.put("email", email);
        newObject.put("facebook", "not-available");
        newObject.put("nickname", nickname);
        newObject.put("mobiletype", "android");
        newObject.put("recoverypw", password);

        // The device token and credentials come from the separate "MYHOME24" preferences, not from
        // the member profile. The mobile number sent is the one in the form.
        SharedPreferences pref = this.getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
        newObject.put("devicetoken", pref.getString("DEVICETOKEN", null));

        newObject.put("custid", pref.getString("MYHOME24_CUSTID", null));
        newObject.put("sectoken", pref.getString("MYHOME24_SECTOKEN", null));

        // Fixed reseller id, the same one RecoverActivity sends.
        newObject.put("resellerid", "5100");

        RequestParams params = new RequestParams();
        // The whole profile travels as one JSON string in the postData form field.
        params.put("postData", newObject.toString());
        // The reply arrives asynchronously, and the form stays open until one of the handlers
        // below acts on it.
        ServerAPI.post("registerUser2.php", params, new JsonHttpResponseHandler()
        {

            @Override
            public void onSuccess(JSONObject response)
            {
                super.onSuccess(response);

                // A reply without a status key, or with a status other than update or error,
                // causes no action.
                String status = null;
                try
                {
                    status = response.get("status").toString();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (status != null)
                {
                    if (status.equals("update"))
                    {
						try {
							confirmUpdate(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                    else if (status.equals("error"))
                    {
						try {
							showError(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
                }
            }

            // Array replies and failures only run the library's default handling, and no message
            // is shown here.
            @Override
            public void onFailure(Throwable arg0, JSONArray arg1)
            {
                super.onFailure(arg0, arg1);
                
            }

            @Override
            public void onSuccess(JSONArray arg0)
            {
                super.onSuccess(arg0);
               
            }

            @Override
            public void onFailure(Throwable arg0, JSONObject arg1)
            {
                super.onFailure(arg0, arg1);
               
            }
        });

    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Reads the fields by position. For example, "1980-03-07" gives 1980, 3 and 7, and month 2
        // is passed because DatePickerDialog counts months from 0.
        int yearDialog,monthDialog,dayDialog;
        yearDialog = Integer.parseInt(birthdayString.substring(0,4));
        monthDialog = Integer.parseInt(birthdayString.substring(5,7));
        dayDialog = Integer.parseInt(birthdayString.substring(8,10));
        return new DatePickerDialog(this, mDateSetListener, yearDialog, monthDialog-1, dayDialog);
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {

            // Turns the 0-based month back into a calendar month and zero-pads month and day. For
            // example, year 1980, month 2 and day 7 become "1980-03-07" for storage and
            // "07.03.1980" for the button.
            String month = ""+(monthOfYear+1);
            if((monthOfYear+1)<10)
                month = "0"+(monthOfYear+1);

            String day= ""+dayOfMonth;
            if(dayOfMonth<10)
                day = "0"+dayOfMonth;

            String newDate = year+"-"+month+"-"+day;
            birthdayString = newDate;

            String dateString = day+"."+month+"."+year;
            updateDateButton(dateString);
        }
    };
    private void updateDateButton(String newDate) {
        // Just update button label.
        birthdayButton.setText(newDate);
    }

    /**
     * Collects one numbered line for each error without suggestions, as "1) field / message". An
     * error with non-null suggestions sets the collected text to empty. If it has at least one
     * suggestion, it also opens RegistrationSelectSuggestionActivity, whose result returns through
     * onActivityResult.
     */
    public void showError(JSONObject apiResponse) throws JSONException
    {
        JSONArray errors = apiResponse.getJSONArray("errors");

        if (errors != null)
        {
            String errorMessages = "Folgende Fehler wurden gefunden: \n";
            for (int i = 0; i < errors.length(); i++)
            {
                JSONObject errorObject = errors.getJSONObject(i);

                String errorString = errorObject.getString("error");

                if (!errorObject.isNull("suggestions"))
                {
                    errorMessages = "";
                    JSONArray suggestionArray = errorObject.getJSONArray("suggestions");
                    if (suggestionArray.length() > 0)
                    {
                        // Let the user pick one of the suggestions
                        ArrayList<HashMap<String, String>> suggestionList = new ArrayList<HashMap<String, String>>();
                        for (int j = 0; j < suggestionArray.length(); j++)
                        {
                            JSONObject object = suggestionArray.getJSONObject(j);
                            // Each suggestion becomes a map holding its value as titleLabel, its
                            // key, and an empty selected entry.
                            HashMap<String, String> entry = new HashMap<String, String>();
                            entry.put("titleLabel", object.getString("value"));
                            entry.put("key", object.getString("key"));
                            entry.put("selected", "");
                            suggestionList.add(entry);
                        }

                        Intent intent = new Intent(this, RegistrationSelectSuggestionActivity.class);
                        intent.putExtra("suggestions", suggestionList);
                        intent.putExtra("errorMessage", errorString);
                        startActivityForResult(intent, SELECT_REQUEST_CODE);
                    }
                }
                else
                {
                    errorMessages += (i + 1) + ") " + errorObject.getString("field") + " / " + errorObject.getString("error");
                }
            }

            // No toast appears when the text is empty, for example right after a suggestion error.
            if (errorMessages.length() > 0)
            {
                Toast.makeText(this, errorMessages, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Stores what the fields hold at the moment the reply arrives; apiResponse itself is not read.
     */
    public void confirmUpdate(JSONObject apiResponse) throws JSONException
    {
        String mobilenum = phoneNumberField.getText().toString();
        String password = recoveryPasswordField.getText().toString();
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String city = cityField.getText().toString();
        String zip = zipField.getText().toString();
        String street = streetField.getText().toString();
        String streetNumber = streetNumberField.getText().toString();
        String email = emailField.getText().toString();
        String nickname = nicknameField.getText().toString();

        SharedPreferences pref = this.getSharedPreferences("MYHOME24_MEMBER", Context.MODE_PRIVATE);
        // commit writes synchronously, so the profile is saved before the number check and before
        // any verification screen opens.
        pref.edit()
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
        
        pref = this.getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);

        // The device's registered number is kept in the app preferences, and comparing it with the
        // field text decides whether the number must be verified again.
        String registeredPhone = pref.getString("MYHOME24_MOBILENUM", null);
        if ( !registeredPhone.equals(mobilenum) )
        {
        	pref.edit().putString("MYHOME24_MOBILENUM", mobilenum).commit();

            // A changed number has to be verified again
            this.getSharedPreferences("MYHOME24", Context.MODE_PRIVATE).edit().putBoolean("SMS_VERIFIED", false).commit();
            this.getSharedPreferences("MYHOME24", Context.MODE_PRIVATE).edit().putBoolean("ASK_FOR_SMS_CODE_SOON", false).commit();

            // Both flags above are cleared first. The toast and finish then wait for this
            // activity's OK result in onActivityResult.
            Intent intent = new Intent(MySettingsActivity.this, SMSVerification.class);
            startActivityForResult(intent, VERIFY_SMS_REQUEST_CODE);
        }
        else
        {
            // The number is unchanged, so there is nothing to verify and the screen closes at
            // once.
            Toast.makeText(this, "Änderungen erfolgreich vorgenommen!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Keeps only digits and '+'. With 9 or more of these, it returns the international form
     * without a plus: "+491701234567" and "00491701234567" become "491701234567", and
     * "01701234567" becomes "491701234567". Shorter input, or input starting with another digit,
     * is returned with only its digits and '+'.
     */
    public String formatPhoneNumberToInternational(String phoneNumber)
    {
        // For example, "0170 / 123-4567" becomes "01701234567".
        String trimmedPhoneNumber = phoneNumber.replaceAll("[^+0-9]", "");
        phoneNumber = trimmedPhoneNumber;
        // The length check also keeps substring(0, 2) in range.
        if (trimmedPhoneNumber.length() >= 9)
        {
            String firstChar = trimmedPhoneNumber.substring(0, 1);
            String firstTwoChar = trimmedPhoneNumber.substring(0, 2);
            if ( firstChar.equals("+"))
            {
                trimmedPhoneNumber = trimmedPhoneNumber.substring(1);
                phoneNumber = trimmedPhoneNumber;
            }
            else if( firstTwoChar.equals("00"))
            {
                trimmedPhoneNumber = trimmedPhoneNumber.substring(2);
                // The "+" added here is removed again on the next line, so the result is just the
                // digits after "00".
                trimmedPhoneNumber = "+" + trimmedPhoneNumber;
                trimmedPhoneNumber = trimmedPhoneNumber.substring(1);
                phoneNumber = trimmedPhoneNumber;
            }
            else if ( firstChar.equals("0"))
            {
                trimmedPhoneNumber = trimmedPhoneNumber.substring(1);
                // Replaces the leading 0 with 49: "+49" is put in front and its "+" is dropped on
                // the next line.
                trimmedPhoneNumber = "+49" + trimmedPhoneNumber;
                trimmedPhoneNumber = trimmedPhoneNumber.substring(1);
                phoneNumber = trimmedPhoneNumber;
            }
            
        }

        return phoneNumber;
    }

}
