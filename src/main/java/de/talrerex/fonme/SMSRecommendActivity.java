/*
 * Lets the user gather SMS recipients from two sources, numbers typed into addPhoneField
 * (individualList) and a map returned by SMSRecommendSelectContactActivity (selectedContactsList),
 * and sends them in one POST through ServerAPI. Each change to either map is followed by
 * rebuilding that map's table view and calling updateSMSButton, which shows the combined count.
 * Tapping a row in either table removes that recipient. sendSMSAction builds a JSON body from
 * stored preferences plus the recipient array, and the activity closes only when the server
 * answers with status "ok".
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

import br.com.dina.ui.widget.UITableView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSRecommendActivity extends Activity {
	
	UITableView individualTableView;
	UITableView selectedContactsTableView;
	UITableView addContactsTableView;
	public EditText addPhoneField;
	UITableView smsContactsTableView;
	HashMap<String, String> individualList;
	HashMap<String, String> selectedContactsList;
	/**
	 * Request code shared by addContact and onActivityResult to recognise the picker's result.
	 */
	static final int SELECT_CONTACTS_REQUEST_CODE = 123;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sms);
		
		individualTableView = (UITableView)findViewById(R.id.tableView);
		selectedContactsTableView = (UITableView)findViewById(R.id.tableView2);
		addContactsTableView = (UITableView)findViewById(R.id.contactAddTableView);
		AddContactClickListener addCListener = new AddContactClickListener();
		addContactsTableView.setClickListener(addCListener);
		addContactsTableView.clear();
		addContactsTableView.addBasicItem("Empfänger auswählen");
		addContactsTableView.commit();
		smsContactsTableView = (UITableView)findViewById(R.id.smsTableView);
		
		IndividualClickListener listener = new IndividualClickListener();
		individualTableView.setClickListener(listener);
		ContactClickListener clistener = new ContactClickListener();
		selectedContactsTableView.setClickListener(clistener);
		addPhoneField = (EditText)findViewById(R.id.smsAddField);
		
		// Both maps must exist before the list builders and updateSMSButton below, which read
		// them.
		individualList = new HashMap<String, String>();
		selectedContactsList = new HashMap<String, String>();
		
		createIndividualListView();
		createContactListView();
		
		updateSMSButton();
	}
	
	public void updateSMSButton() {
		ArrayList<String> allSelectKeys = new ArrayList<String>(selectedContactsList.keySet());
		ArrayList<String> allIndiKeys = new ArrayList<String>(individualList.keySet());
		
		// The two maps are summed without merging, so a number in both counts once per map; for
		// example, 2 typed and 3 picked give "5 Nachrichten".
		int count = allIndiKeys.size()+allSelectKeys.size();
		smsContactsTableView.clear();
		smsContactsTableView.addBasicItem(0, count + " Nachrichten", null, "#000000", true);
		smsContactsTableView.commit();
	}
	
	public boolean checkIfMobilePhone(String phoneNumber) {
		boolean success = false;
		
		Log.i("SMS RECOMMEND", "phoneNumber -> "+phoneNumber);
		// Traced example: "+49 151 2345678" becomes "491512345678", its first five characters
		// "49151" turn into "0151", which parses to 151 and falls in the accepted range. Inputs of
		// eight characters or fewer after formatting are rejected.
		String s = formatPhoneNumberToInternational(phoneNumber);
		if (s.length() > 8) {
			String areaCode = s.substring(0,5);
			// replace acts on every occurrence within the five characters, not only a leading one.
			areaCode = areaCode.replace("49", "0");
			Log.i("SMS RECOMMEND", "areaCode -> "+areaCode);
			int areaCodeInt;
			try {
				areaCodeInt = Integer.parseInt(areaCode);
			} catch (NumberFormatException e) {
				// a prefix that is not purely numeric cannot be a mobile prefix
				return false;
			}
			if (areaCodeInt >= 150 && areaCodeInt <= 179) {
				success = true;
			}
		}
		
		return success;
	}
	
	public String formatPhoneNumberToInternational(String phoneNumber) {
		// Everything except digits and "+" is stripped, and every branch below drops any leading
		// "+" from the result.
		String trimmedPhoneNumber = phoneNumber.replaceAll("[^+0-9]", "");
		
			// numbers without a recognised prefix are returned as given
			if (trimmedPhoneNumber.length() >= 9) 
			{
				String firstChar = trimmedPhoneNumber.substring(0, 1);
				String firstTwoChar = trimmedPhoneNumber.substring(0, 2);
			
				if(firstChar.equals("+")) {
					phoneNumber = trimmedPhoneNumber.substring(1);
				
				} else if (firstTwoChar.equals("00")) {
					// The "+" added and then cut off leaves just the digits after "00"; for
					// example, "00491512345678" gives "491512345678".
					phoneNumber = trimmedPhoneNumber.substring(2);
					phoneNumber = "+"+phoneNumber;
					phoneNumber = phoneNumber.substring(1);
					
				} else if (firstChar.equals("0")) {	
					// A single leading zero is replaced by "49"; for example, "01512345678" gives
					// "491512345678".
					phoneNumber = trimmedPhoneNumber.substring(1);
					phoneNumber = "+49"+phoneNumber;
					phoneNumber = phoneNumber.substring(1);
				} 
			 }
			
		return phoneNumber;
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK && requestCode == SELECT_CONTACTS_REQUEST_CODE) {
        	// The returned map replaces the current selection entirely; addContact sends the
        	// current map under the same extra name.
        	selectedContactsList = (HashMap<String, String>)data.getExtras().get("selectedContacts");
            
            createContactListView();
            
            updateSMSButton();
	    }

    }
	
	public void addToIndividual(View view) 
	{
		String phoneNumber = addPhoneField.getText().toString();
		// Empty input does nothing; typed text is stored raw as both key and value and is only
		// converted to international form in sendSMSAction.
		if(phoneNumber.length()>0) 
		{
			if(checkIfMobilePhone(phoneNumber)) 
		    {
			   // Keying by the raw text means entering exactly the same text again keeps one row,
			   // while differently written forms of one number are kept separately.
			   individualList.put(phoneNumber, phoneNumber);
			   addPhoneField.setText("");
			   createIndividualListView();
			   updateSMSButton();
		    } else 
		    {
			   Toast.makeText(getApplicationContext(), "Nur Mobilfunknummern werden akzeptiert!", Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	public void sendSMS(View view)
	{
		// JSON errors while building the request are only printed as a stack trace; the user gets
		// no message.
		try 
		{
			sendSMSAction();
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void sendSMSAction() throws JSONException 
	{
		JSONArray phoneNumbers = new JSONArray();
		
        ArrayList<String> allKeys = new ArrayList<String>(individualList.keySet());
		for (int i=0; i<allKeys.size(); i++) {
	           String phoneNumber = individualList.get(allKeys.get(i));
	           phoneNumber = formatPhoneNumberToInternational(phoneNumber);
	           phoneNumbers.put(phoneNumber);
		}
		
		ArrayList<String> allSKeys = new ArrayList<String>(selectedContactsList.keySet());
		for (int i=0; i<allSKeys.size(); i++) {
           // Picked contacts contribute their keys unchanged, unlike typed numbers, which are
           // formatted first.
           String phoneNumber = allSKeys.get(i);
           phoneNumbers.put(phoneNumber);
		}
		
		Log.i("SMSRecommendActivity", "phoneNumbers -> "+phoneNumbers);
	
		if (phoneNumbers.length() == 0) {
			Toast.makeText(this, "Sie haben keinen Empfänger angegeben!", Toast.LENGTH_LONG).show();
			
		} else {
		
			// Sender fields are read from the private "MYHOME24" preferences; a missing entry is
			// read as null.
			SharedPreferences pref = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
		
			JSONObject newObject = new JSONObject();
			newObject.put("mobilenum", pref.getString("MYHOME24_MOBILENUM", null));
			newObject.put("custid", pref.getString("MYHOME24_CUSTID", null));
			newObject.put("sectoken", pref.getString("MYHOME24_SECTOKEN", null));
			newObject.put("src", pref.getString("MYHOME24_HZNUM", null));
			newObject.put("dst", phoneNumbers);
			newObject.put("resellerid", "5100");
			
			RequestParams params = new RequestParams();
			// The whole JSON object travels as a single form field named "postData".
			params.put("postData", newObject.toString());
		
			ServerAPI.post("sendSMS2.php", params, new JsonHttpResponseHandler() {
			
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
				    // status stays null when the response lacks "status", because get throws and
				    // the exception is only printed, and then nothing happens; any status other
				    // than "ok" or "error" is also ignored.
				    String status = null;
				    
					try {
						status = arg0.get("status").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(status != null) {
							if (status.equals("ok")) {
								// This is the only path that closes the activity, after a
								// thank-you toast.
								finishActivity();
							} else if (status.equals("error")) {
								showSendError();
							}
		            }
			    }
	
			     @Override
			     public void onSuccess(JSONArray response) {
				    super.onSuccess(response);
			     }
			});
		}
	}
	
	
	public void finishActivity() 
	{
		Toast.makeText(this, "Vielen Dank! Wir danken Ihnen dafür, dass Sie uns weiterempfehlen!", Toast.LENGTH_LONG).show();
		this.finish();
	}
	
	public void showSendError() 
	{
		Toast.makeText(this, "Ein Fehler ist aufgetreten! Bitte versuchen Sie es später noch einmal!", Toast.LENGTH_LONG).show();
	}
	
	public void addContact(View view) 
	{
		Intent intent = new Intent(this, SMSRecommendSelectContactActivity.class);
		intent.putExtra("selectedContacts", selectedContactsList);
		startActivityForResult(intent, SELECT_CONTACTS_REQUEST_CODE);  
	}
	
	public void createIndividualListView()
	{
		
		individualTableView.clear();
        
        ArrayList<String> allKeys = new ArrayList<String>(individualList.keySet());
		for (int i=0; i<allKeys.size(); i++) {
           String phoneNumber = individualList.get(allKeys.get(i));
           individualTableView.addBasicItem(phoneNumber);
		}
		individualTableView.commit();
	}
	
	public void createContactListView()
	{
		selectedContactsTableView.clear();
		
		ArrayList<String> allKeys = new ArrayList<String>(selectedContactsList.keySet());
		for (int i=0; i<allKeys.size(); i++) {
           String phoneNumber = selectedContactsList.get(allKeys.get(i));
           
           selectedContactsTableView.addBasicItem(phoneNumber);
		}
		selectedContactsTableView.commit();
	}
	
	  /**
	   * The row index is mapped back to a key by recreating the key list in the iteration order
	   * createIndividualListView used, which holds because HashMap order does not change while the
	   * map is unmodified.
	   */
	  private class IndividualClickListener implements UITableView.ClickListener {
		  @Override
		  public void onClick(int index) {
	         String phoneNumber = null;
			  
	         ArrayList<String> allKeys = new ArrayList<String>(individualList.keySet());
			
	         phoneNumber = individualList.get(allKeys.get(index));
	         	         
	         // Removing by the value works because each entry's key and value are the same typed
	         // text.
	         individualList.remove(phoneNumber);
	         createIndividualListView();
	         
	         updateSMSButton();
		  }
	  }
	  
	  private class AddContactClickListener implements UITableView.ClickListener {
		  @Override
		  public void onClick(int index) {
			  // Opens the contact picker; addContact does not use its view argument.
			  addContact(null);
		  }
	  }
	  
	  private class ContactClickListener implements UITableView.ClickListener {
		  @Override
		  public void onClick(int index) {
			  Log.i("SMSRecommendActivity", "ContactClickListener - item clicked: "+index);
			  String phoneNumber = null;
			  Log.i("SMSRecommendActivity", "selectedContactsList.keySet() - "+selectedContactsList.keySet().toString());
			  ArrayList<String> allKeys = new ArrayList<String>(selectedContactsList.keySet());
	          // Here the key itself is removed, relying on the same unchanged iteration order that
	          // createContactListView used.
	          phoneNumber = allKeys.get(index);
	          Log.i("SMSRecommendActivity", "remove phoneNumber -> "+phoneNumber);
	          selectedContactsList.remove(phoneNumber);
	          
	          createContactListView();
	          updateSMSButton();
		  }
	  }
	  
}
