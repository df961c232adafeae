/*
 * Shows one contact's name fields and its stored phone numbers in two table views, and turns a tap
 * on a number into a call broadcast within this app. The contact map arrives as the "contact"
 * extra from ContactsActivity. Its id selects rows of the phoneNumber table, which are loaded once
 * in onCreate into numbers, whose order matches the rows of numbersTableView. dbIsWorking keeps
 * the pause and resume handlers from touching the database handle while that query runs.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import br.com.dina.ui.widget.UITableView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactsDetailsActivity extends Activity {

	private DatabaseManager dbManager;
	private SQLiteDatabase db;
	private ArrayList<HashMap<String, String>> numbers;
	private HashMap<String, String> contactItem;
	/**
	 * True only while getPhoneNumbersFromDatabase is reading; onPause and onResume leave the
	 * handle alone during that time.
	 */
	private Boolean dbIsWorking = false;
	
	UITableView contactTableView;
	UITableView numbersTableView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_details); 
        
        dbManager = new DatabaseManager(ContactsDetailsActivity.this);
        
        contactTableView = (UITableView) findViewById(R.id.contactTableView);
        numbersTableView = (UITableView) findViewById(R.id.numbersTableView);
        
        ContactClickListener listener = new ContactClickListener();
        numbersTableView.setClickListener(listener);
        	
        Intent intent = getIntent();
		// Expects the HashMap that ContactsActivity.openDetails puts under "contact".
		contactItem = (HashMap<String, String>)intent.getExtras().get("contact");
		
		String contactId = contactItem.get("id");
		
        numbers = getPhoneNumbersFromDatabase(contactId);
        
        createListView();
    }
    
	public void createListView() {
	    
	    contactTableView.addBasicItem("Vorname", contactItem.get("firstName"), 1, false);
	    contactTableView.addBasicItem("Nachname", contactItem.get("lastName"), 1, false);
	    contactTableView.addBasicItem("Firma", contactItem.get("company"), 1, false);
	    
	    contactTableView.commit();
	    
	    // Rows are added in the order of numbers, so a click index maps straight back to the same
	    // entry. Stored numbers carry no plus sign, so one is prepended for display:
	    // "491701234567" shows as "+491701234567".
	    for(int i=0; i<numbers.size(); i++) {
			HashMap<String, String> numberEntry = numbers.get(i);
			String number = numberEntry.get("phoneNumber");
			String numberLabel = numberEntry.get("phoneNumberLabel");
	    	
			numbersTableView.addBasicItem(numberLabel, "+"+number, 1, true);
		}
	    
	    numbersTableView.commit();
	}
    
	/**
	 * Returns one contact's numbers in id ASC order, each as a map of id, phoneNumber,
	 * phoneNumberLabel and isMobile as strings. The contactId is appended into the selection text,
	 * so it must be a plain numeric id. The database is left open here; onPause closes it.
	 */
	public ArrayList<HashMap<String, String>> getPhoneNumbersFromDatabase(String contactId) {
		dbIsWorking = true;
		db = dbManager.getReadableDatabase();
		
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		
		Cursor folksCursor = db.query("phoneNumber", new String[] {"id", "phoneNumber", "phoneNumberLabel", "isMobile"}, "contactId = " + contactId, null, null, null, "id ASC");	      
		folksCursor.moveToFirst();
		int columnId = folksCursor.getColumnIndex("id");
		int columnPhoneNumber = folksCursor.getColumnIndex("phoneNumber");
		int columnPhoneNumberLabel = folksCursor.getColumnIndex("phoneNumberLabel");
		int columnIsMobile = folksCursor.getColumnIndex("isMobile");
		
		while(!folksCursor.isAfterLast()) {
			
			HashMap<String, String> map = new HashMap<String, String>();
			
			String id = folksCursor.getString(columnId);
			String phoneNumber = folksCursor.getString(columnPhoneNumber);
			String phoneNumberLabel = folksCursor.getString(columnPhoneNumberLabel);
			String isMobile = folksCursor.getString(columnIsMobile);
			
			map.put("id", id);
			map.put("phoneNumberLabel", phoneNumberLabel);
			map.put("phoneNumber", phoneNumber);
			map.put("isMobile", isMobile);
			mylist.add(map);
			
			folksCursor.moveToNext();
		} 
		folksCursor.close();
		dbIsWorking = false;
		return mylist;
	}

	public String formatPhoneNumberToInternational(String phoneNumber) {
		String newPhoneNumber = phoneNumber;
	
		// REMOVE EVERYTHING IN THE PHONENUMBER WHICH IS NOT A PLUS SIGN OR A NUMBER BETWEEN 0 TO 9
		newPhoneNumber = newPhoneNumber.replaceAll("[^+0-9]", "");
		
		if(newPhoneNumber.length() >= 9) {
			String firstChar = newPhoneNumber.substring(0, 1);
			String firstTwoChar = newPhoneNumber.substring(0, 2);
			
			if(firstChar.equals("+")) {
				newPhoneNumber = newPhoneNumber.substring(1);
				phoneNumber = newPhoneNumber;
			}
			else if(firstTwoChar.equals("00")) {
				newPhoneNumber = newPhoneNumber.substring(2);
				newPhoneNumber = ("+" + newPhoneNumber).substring(1);
				phoneNumber = newPhoneNumber;
			}
			else if(firstChar.equals("0")) {
				newPhoneNumber = newPhoneNumber.substring(1);
				newPhoneNumber = ("+49" + newPhoneNumber).substring(1);
				phoneNumber = newPhoneNumber;
			}
		}
		
		return phoneNumber;
	}
	
	/**
	 * Reopens the handle that onPause closed.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        
        if(!dbIsWorking) {
        	db = dbManager.getReadableDatabase();
        }
    }
    
    /**
     * Closes the handle opened by the query or by onResume, unless a query is still in progress.
     */
    @Override
    protected void onPause() {  
		if(!dbIsWorking) {
    		db.close();
    	}
    	super.onPause();
    }
    
	/**
	 * Sends the tapped number, without a plus sign, as "dst" and the contact's fullName as "name"
	 * inside a "callData" HashMap; setPackage limits delivery to receivers in this app's own
	 * package.
	 */
	private class ContactClickListener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {
			HashMap<String, String> tmpMap = numbers.get(index);
			String number = tmpMap.get("phoneNumber");
       		
    		HashMap<String, String> detailInfo = new HashMap<String, String>();
        	detailInfo.put("dst", number);
			detailInfo.put("name", contactItem.get("fullName"));
        	
        	Intent i = new Intent("MYHOMEZONE24_OPENOUTGOINGCALL");
        	i.putExtra("callData", detailInfo);
        	i.setPackage(getPackageName());
        	sendBroadcast(i);
		}
	};
}
