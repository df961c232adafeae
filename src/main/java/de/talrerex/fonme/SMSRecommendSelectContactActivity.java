/*
 * Lets the user pick mobile contacts from a local SQLite copy of the device address book and
 * returns the picks to the caller as a map from phone number to full name. On create, the copy is
 * rebuilt from the address book when the last import is missing or not recent enough; otherwise
 * the list is built straight from the database. getContactsFromAddressBook feeds importContacts,
 * which fills the contact and phoneNumber tables and normalizes numbers. getContactsFromDatabase
 * then groups mobile numbers by initial for createListView. The dbIsWorking flag is shared with
 * onPause and onResume so that the handle is not closed during an import or query.
 */
package de.talrerex.fonme;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import at.bartinger.list.item.EntryItem;
import at.bartinger.list.item.Item;
import at.bartinger.list.item.SMSContactAdapter;
import at.bartinger.list.item.SectionItem;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class SMSRecommendSelectContactActivity extends ListActivity {
	/**
	 * Keys are phone numbers as stored in the phoneNumber table and values are full names; this
	 * map is what confirmContacts hands back.
	 */
	HashMap<String, String> selectedContacts;
	private ArrayList<Item> items; 
	private DatabaseManager dbManager;
    /**
     * Set only while a query or import holds the database, so onPause and onResume skip closing
     * and reopening it.
     */
    private Boolean dbIsWorking = false;  
	private SQLiteDatabase db;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_contacts);
		dbManager = new DatabaseManager(this);
		Bundle extras = getIntent().getExtras();

		selectedContacts = new HashMap<String, String>();
		// A map passed in by the caller replaces the empty one, so earlier picks show as already
		// selected.
		if(extras.containsKey("selectedContacts")){
			selectedContacts = (HashMap) extras.get("selectedContacts");
		}
		
		// A stale or missing import date triggers a fresh import, which also builds the list.
		if(!checkSyncDate()){
			
			refreshContacts(null);
		
		}else{
			createListView();
		}
		
		//enable Fast Scrolling Mode
		getListView().setFastScrollEnabled(true);
		
		
	}
	/**
	 * Returns every current pick, including those the caller passed in and the user did not
	 * change, under the same extra key onCreate reads.
	 */
	public void confirmContacts(View view){
		Intent intent = new Intent();
		intent.putExtra("selectedContacts", selectedContacts);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns true only when the stored import date is later than this moment minus three days.
	 * The stored date has no time part and parses to midnight, so an import made two days ago
	 * passes, while one made three days ago falls just before the cutoff and counts as stale.
	 */
	public boolean checkSyncDate(){
		//check for Date of the last Address-Book Import
		boolean sync = false;

		SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
		if(pref.contains("MYHOME24_ADDESSBOOK_SYNCDATE")){
			//if sync date exists, check if older than 3 days
			String contactSyncDateString = pref.getString("MYHOME24_ADDESSBOOK_SYNCDATE", null);
			Date contactSyncDate = stringToDate(contactSyncDateString, "yyyy-MM-dd");

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			calendar.add(Calendar.DAY_OF_YEAR, -3);
			Date newDate = calendar.getTime();
			if(newDate.before(contactSyncDate)){
				sync = true;
			}
		}
		return sync;
	}

	/**
	 * Returns null for a null input; otherwise parses from position zero with the given pattern.
	 */
	private Date stringToDate(String aDate, String aFormat) {
		Date stringDate = null;
		if (aDate == null) {
			stringDate = null;
		} else {
			ParsePosition pos    = new ParsePosition(0);
			SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat);
			stringDate = simpledateformat.parse(aDate, pos);
		}    

		return stringDate;
	}

	/**
	 * Rebuilds the whole item list on every call, putting a section header before each initial's
	 * entries. Sections are sorted case-insensitively, while entries keep the database order by
	 * last name.
	 */
	public void createListView(){
		HashMap<String, ArrayList<HashMap<String, String>>> mylist = getContactsFromDatabase();

		items = new ArrayList<Item>();

		ArrayList<String> list = new ArrayList<String>(mylist.keySet());
		Collections.sort(list,String.CASE_INSENSITIVE_ORDER);
		for(int i = 0; i < list.size(); i++){
			String key = list.get(i);
			ArrayList<HashMap<String, String>> subArray = mylist.get(key);
			items.add(new SectionItem(key));
			for(int j = 0; j < subArray.size(); j++){
				HashMap<String,String> contact = subArray.get(j);

				// The number is shown in parentheses as the second line of text, and setDetails
				// receives each field as a string, so a missing value becomes the text "null".
				EntryItem item = new EntryItem(contact.get("fullName"), "(" + contact.get("phoneNumber") + ")");
				item.setDetails("" + contact.get("id"), "" + contact.get("firstName"), "" + contact.get("lastName"), "" + contact.get("phoneNumber"), "" + contact.get("fullName"));
				// Selection is matched by phone number, so two rows sharing a number would both be
				// marked.
				if(selectedContacts.containsKey(contact.get("phoneNumber"))){
					item.setSelected(true);
				}
				items.add(item);

			}
		}

		SMSContactAdapter adapter = new SMSContactAdapter(this, items);
		setListAdapter(adapter);
	}
	
	/**
	 * Section headers ignore clicks; an entry click toggles its number in selectedContacts and
	 * then redraws the list.
	 */
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		if (!items.get(position).isSection()) {
		
			EntryItem item = (EntryItem) items.get(position);
			// The entry's company field serves as the key into selectedContacts.
			String phoneNumber = item.company;

			if(selectedContacts.containsKey(phoneNumber)){
				selectedContacts.remove(phoneNumber);
			}else{
				selectedContacts.put(phoneNumber, item.fullName);
			}

			// Redrawing resets the list position, so the selection below scrolls back near the
			// clicked row: a click at position 10 scrolls to 7, and a click at position 2 scrolls
			// to 2.
			createListView();

			//fix scroll jump
			if(position > 3){
				listView.setSelection(position-3);
			}else{
				listView.setSelection(position);
			}
		}
		
		super.onListItemClick(listView, view, position, id);
	}
	public void refreshContacts(View view){
		if(importContacts()){
			createListView();
		}
	}

	/**
	 * Returns a map from an upper-cased initial to that initial's contacts, each being a map of
	 * id, names and number.
	 */
	public HashMap<String, ArrayList<HashMap<String, String>>> getContactsFromDatabase(){
		dbIsWorking = true;

		db = dbManager.getReadableDatabase();

		HashMap<String, ArrayList<HashMap<String, String>>> mylist = new HashMap<String, ArrayList<HashMap<String, String>>>();

		// Only rows flagged as mobile are read, grouped by phoneNumber so each number appears
		// once, and ordered by last name.
		Cursor folksCursor = db.query("phoneNumber", new String[] {"id","fullName", "firstName", "lastName", "phoneNumber"}, "isMobile = 1", null, "phoneNumber", null, "lastName ASC");
		folksCursor.moveToFirst();			
		int columnId = folksCursor.getColumnIndex("id");
		int columnFullName = folksCursor.getColumnIndex("fullName");
		int columnFirstName = folksCursor.getColumnIndex("firstName");
		int columnLastName = folksCursor.getColumnIndex("lastName");
		int columnNumber = folksCursor.getColumnIndex("phoneNumber");

		while(!folksCursor.isAfterLast()){
			HashMap<String, String> map =  new HashMap<String, String>();

			String fullName = folksCursor.getString(columnFullName);
			String firstName = folksCursor.getString(columnFirstName);
			String lastName = folksCursor.getString(columnLastName);
			String firstLetter = null;
			String phoneNumber = folksCursor.getString(columnNumber);
			
			map.put("id", folksCursor.getString(columnId));
			map.put("fullName", fullName);
			map.put("firstName", firstName);
			map.put("lastName", lastName);
			map.put("phoneNumber", phoneNumber);

			// The section initial comes from the last name, or from the full name when the last
			// name is empty.
			if(lastName.length() > 0){
				firstLetter = lastName.substring(0,1).toUpperCase(); 
			}else{
				firstLetter = fullName.substring(0,1).toUpperCase();
			}
			if(mylist.containsKey(firstLetter)){
				ArrayList<HashMap<String, String>> currentList = mylist.get(firstLetter);
				currentList.add(map);
				mylist.put(firstLetter, currentList);
			}else{	
				ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
				newList.add(map);
				mylist.put(firstLetter, newList);
			}
			folksCursor.moveToNext();
		}
		folksCursor.close();

		dbIsWorking = false;

		return mylist;
	}

	/**
	 * Builds one map per address-book contact that has a phone number; contacts without one are
	 * skipped. Each map holds the full name, record id, first and last name, display name,
	 * company, and parallel lists of numbers and their type codes.
	 */
	public ArrayList<HashMap<String, Object>> getContactsFromAddressBook(){
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();

		Cursor people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (people.moveToNext()) {
			HashMap<String, Object> map =  new HashMap<String, Object>();
			String contactId = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));

			int nameFieldColumnIndex = people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			String contact = people.getString(nameFieldColumnIndex);
			map.put("fullName",contact);
			map.put("recordId",contactId);


			String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
			String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId };
			Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, ContactsContract.Contacts.Data.DATA2);
			while (nameCur.moveToNext()) {
				String given = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				String family = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				String display = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));

				// If a contact has several name rows, the last one read wins. A null given name
				// becomes an empty first name.
				map.put("firstName", given == null ? "" : given);
				// The last name defaults to empty, and a family name that is null or the literal
				// text "null" leaves it empty.
				map.put("lastName", "");
				if(family != null){
					if(!family.equals("null")){
						map.put("lastName", "" + family);
					}
				}
				map.put("display", "" + display);
			}
			nameCur.close();

			// Company comes from ContactsActivity.companyOf for this contact id.
			map.put("company", ContactsActivity.companyOf(getContentResolver(), contactId));


			ArrayList<String> numbers = new ArrayList<String>();
			ArrayList<String> numberLabels = new ArrayList<String>();
			int hasPhone = people.getInt(people.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			if (hasPhone == 1) {
				// You know it has a number so now query it like this
				Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
				while (phones.moveToNext()) {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					numbers.add(phoneNumber);
					String phoneNumberLabel = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					numberLabels.add(phoneNumberLabel);
				}
				phones.close();				
				map.put("phoneNumber", numbers);
				map.put("numberLabels", numberLabels);
				contacts.add(map);
			} 
		}
		people.close();
		return contacts;
	}

	/**
	 * Empties both tables and compacts the file with VACUUM before inserting, so the copy always
	 * mirrors the current address book rather than adding to it. Each number row stores the
	 * contact's new row id plus copies of its names and a mobile flag. Today's date is saved
	 * afterwards so that checkSyncDate skips re-importing for about three days. Always returns
	 * true.
	 */
	public boolean importContacts(){
		ArrayList<HashMap<String, Object>> contacts = getContactsFromAddressBook();
		dbIsWorking = true;

		db = dbManager.getReadableDatabase();

		db.execSQL("DELETE FROM contact");
		db.execSQL("DELETE FROM phoneNumber");
		db.execSQL("VACUUM");

		for(int i = 0; i < contacts.size(); i++){
			HashMap<String, Object> contactObj = contacts.get(i);
			ContentValues contactWerte = new ContentValues();

			contactWerte.put("recordId", "" + contactObj.get("recordId"));
			contactWerte.put("fullName", "" + contactObj.get("fullName"));
			contactWerte.put("firstName", "" + contactObj.get("firstName"));
			contactWerte.put("lastName", "" + contactObj.get("lastName"));
			contactWerte.put("company", "" + contactObj.get("company"));

			long contactId = db.insert("contact", null, contactWerte);

			if(contactObj.containsKey("phoneNumber")){
				ArrayList<String> numbers = (ArrayList<String>) contactObj.get("phoneNumber");

				for(int j = 0; j < numbers.size(); j++){
					String phoneNumber = numbers.get(j);
					// Numbers are normalized before the mobile check, which relies on the
					// 49-prefixed form this produces.
					String newPhoneNumber = formatPhoneNumberToInternational(phoneNumber); 
					ContentValues numberWerte = new ContentValues();

					numberWerte.put("phoneNumber", newPhoneNumber);
					numberWerte.put("contactId", contactId);

					numberWerte.put("fullName", "" + contactObj.get("fullName"));
					numberWerte.put("firstName", "" + contactObj.get("firstName"));
					numberWerte.put("lastName", "" + contactObj.get("lastName"));

					int isMobile = 0;
					if(checkIfMobilePhone(newPhoneNumber)){
						isMobile = 1;
					}

					numberWerte.put("isMobile", isMobile); 
					db.insert("phoneNumber", null, numberWerte);
				}
			}
		}

		Date newDate = new Date();
		SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");
		getSharedPreferences("MYHOME24", MODE_PRIVATE).edit().putString("MYHOME24_ADDESSBOOK_SYNCDATE", postFormater.format(newDate)).commit();

		dbIsWorking = false;
		return true;
	}
	/**
	 * Looks only at the first five characters, replacing "49" with "0" and parsing the rest. For
	 * example, "491511234567" gives "49151", then "0151", then 151, which is in the 150 to 179
	 * range, so the number counts as mobile. Numbers of eight characters or fewer are never
	 * mobile.
	 */
	private boolean checkIfMobilePhone(String phoneNumber){
		boolean result = false;
		if(phoneNumber.length() > 8){
			String areaCode = phoneNumber.substring(0, 5);
			areaCode = areaCode.replace("49", "0");
			try {
				int areaCodeInt = Integer.parseInt(areaCode);
				if(areaCodeInt >= 150 && areaCodeInt <= 179){
					result = true;
				}
			} catch (NumberFormatException e) {
				// unformatted numbers with non-digit characters are not treated as mobile
				result = false;
			}
		}
		return result;
	}
	/**
	 * Strips everything but digits and "+", then removes the leading "+" or "00", or turns a
	 * leading "0" into "49". For example, "0151 1234567" becomes "01511234567", then "1511234567",
	 * then "491511234567", and "+49 151 1234567" ends the same way. Results under nine characters
	 * return the input unchanged, separators included.
	 */
	public String formatPhoneNumberToInternational(String phoneNumber){
		String trimmedPhoneNumber = phoneNumber.replaceAll("[^+0-9]", "");

		if(trimmedPhoneNumber.length() >= 9){
			String firstChar = trimmedPhoneNumber.substring(0,1);
			String firstTwoChar = trimmedPhoneNumber.substring(0,2);
			if(firstChar.equals("+")){
				trimmedPhoneNumber = trimmedPhoneNumber.substring(1);
				phoneNumber = trimmedPhoneNumber;
			}else if(firstTwoChar.equals("00")){
				trimmedPhoneNumber = trimmedPhoneNumber.substring(2); 
				trimmedPhoneNumber = ("+" + trimmedPhoneNumber).substring(1);
				phoneNumber = trimmedPhoneNumber;
			}else if(firstChar.equals("0")){//If German Number
				trimmedPhoneNumber = trimmedPhoneNumber.substring(1);
				trimmedPhoneNumber = ("+49" + trimmedPhoneNumber).substring(1);
				phoneNumber = trimmedPhoneNumber;
			}

		}
		return phoneNumber;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Menu reload does the same work as refreshContacts.
		case R.id.opt_myhomezone_contact_reload:
			if(importContacts()){
				createListView();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the handle closed in onPause and redraws, so list state also refreshes after
		// returning to the screen.
		if( !dbIsWorking ){
			db = dbManager.getReadableDatabase();
			createListView();
		}

	}
	@Override
	protected void onPause() {
		if( !dbIsWorking ){
			db.close();
		}
		super.onPause();
	}

}
