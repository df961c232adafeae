/*
 * Mirrors the device address book into a local SQLite store and shows it as an alphabetically
 * sectioned, fast-scrolling list. On creation the stored sync date decides what happens next.
 * Either importContacts first empties and refills the contact and phoneNumber tables from the
 * platform contacts provider, or the existing rows are shown as they are; refreshContacts runs the
 * same import on demand. createListView reads the contact table back, groups rows by initial
 * letter and fills the shared items list, whose indices match list positions so a tap can open
 * ContactsDetailsActivity for that contact. Phone numbers are normalised to a digits-only
 * international form and flagged as German mobile before storage.
 */
package de.talrerex.fonme;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import at.bartinger.list.item.EntryAdapter;
import at.bartinger.list.item.EntryItem;
import at.bartinger.list.item.Item;
import at.bartinger.list.item.SectionItem;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class ContactsActivity extends ListActivity {

	private DatabaseManager dbManager;
	private SQLiteDatabase db;
	/**
	 * Flat list of section headers and entries in display order; onListItemClick indexes it by
	 * list position, so it must be the same list handed to the adapter.
	 */
	private ArrayList<Item> items;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);
		
		dbManager = new DatabaseManager(ContactsActivity.this);
		
		// checkSyncDate is true only for a recent sync, so a missing or stale date triggers a full
		// import before the list is built; otherwise the stored rows are shown directly. onResume
		// builds the list again right after this.
		if(!checkSyncDate()) {
			refreshContacts(null);
		}
		else {
			createListView();
		}
		
		this.getListView().setFastScrollEnabled(true);
    }
	
	/**
	 * Returns true when the stored day is later than this moment minus three days, and false when
	 * no date was ever stored. The stored value is a day at midnight, so at 10:00 on day D a sync
	 * on D-2 gives true, while one on D-3 gives false because D-3 00:00 is before D-3 10:00.
	 */
	public boolean checkSyncDate() {
		boolean adressbookNeedsSync = false;
		SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
		if(pref.contains("MYHOME24_ADDESSBOOK_SYNCDATE")) {
			String contactSyncDateString = pref.getString("MYHOME24_ADDESSBOOK_SYNCDATE", null);
			// Same pattern that importContacts writes the date with.
			Date contactSyncDate = stringToDate(contactSyncDateString, "yyyy-MM-dd");
			
			Calendar calendar = Calendar.getInstance(); // creates calendar
			calendar.setTime(new Date());				// sets calendar time/date
			calendar.add(Calendar.DAY_OF_YEAR, -3); 	// subtracts three days
			Date newDate = calendar.getTime(); 			// returns new date object, three days ago
			
			if(newDate.before(contactSyncDate))
				adressbookNeedsSync = true;
		}
		return adressbookNeedsSync;
	}
	
	/**
	 * Parses from position 0 with a default, lenient SimpleDateFormat; this overload returns null
	 * on a parse failure instead of throwing, and null input also gives null.
	 */
	private Date stringToDate(String aDate,String aFormat) {
		if(aDate==null) return null;
		ParsePosition pos = new ParsePosition(0);
		SimpleDateFormat simpledateformat = new SimpleDateFormat(aFormat);
		Date stringDate = simpledateformat.parse(aDate, pos);
		return stringDate;
	}
	
	/**
	 * Rebuilds items from scratch and installs a new adapter, so it can be called repeatedly.
	 * Section keys are sorted case-insensitively; within a section, entries keep the lastName ASC
	 * order of the query, e.g. Becker before Braun under B.
	 */
	public void createListView() {
		
		HashMap<String, ArrayList<HashMap<String, String>>> mylist = getContactsFromDatabase();
		
		items = new ArrayList<Item>();

		ArrayList<String> list= new ArrayList<String>(mylist.keySet());
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		
		for(int i=0; i<list.size(); i++) {
			String key = list.get(i);
			ArrayList<HashMap<String, String>> subArray = mylist.get(key);
			
			items.add(new SectionItem(key));
			
			for(int j=0; j<subArray.size(); j++) {
				HashMap<String, String> contact = subArray.get(j);
				
				EntryItem item = new EntryItem(contact.get("fullName"), null);
				// String concatenation turns a null field into the text "null" rather than passing
				// null to the item.
				item.setDetails(""+contact.get("id"), ""+contact.get("firstName"), ""+contact.get("lastName"), ""+contact.get("company"), ""+contact.get("fullName"));
				
				items.add(item);
			}
		}
		
		EntryAdapter adapter = new EntryAdapter(this, items);
		setListAdapter(adapter);
	}    
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Section headers are ignored; only entries open details. The position is valid for items
		// because the adapter was built from this same list.
		if(!items.get(position).isSection()) {
			EntryItem item = (EntryItem)items.get(position);
			openDetails(item);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Copies the item fields into a HashMap, which is Serializable and so can travel as the
	 * "contact" extra that ContactsDetailsActivity reads back; its id selects that contact's phone
	 * rows there.
	 */
	public void openDetails(EntryItem contact) {
		HashMap<String, String> contactMap = new HashMap<String, String>();
		contactMap.put("id", contact.id);
		contactMap.put("firstName", contact.firstName);
		contactMap.put("lastName", contact.lastName);
		contactMap.put("company", contact.company);
		contactMap.put("fullName", contact.fullName);
		
        Intent intent = new Intent(ContactsActivity.this, ContactsDetailsActivity.class);
        intent.putExtra("contact", contactMap);
        startActivity(intent);
	}
	
	public void refreshContacts(View v) {
		// importContacts returns true on every path that finishes, so a completed import always
		// redraws the list.
		if(importContacts()) {
			createListView();
		}  
	} 
	
	/**
	 * Groups contacts by the upper-cased first letter of lastName, or of fullName when lastName is
	 * empty: lastName "schmidt" goes under "S", and lastName "" with fullName "acme" goes under
	 * "A". Each list keeps the query's lastName order. Both cursor and database are closed before
	 * returning, so the db field holds a closed handle afterwards.
	 */
	public HashMap<String, ArrayList<HashMap<String, String>>> getContactsFromDatabase() {
		db = dbManager.getReadableDatabase(); 
		
		HashMap<String, ArrayList<HashMap<String, String>>> mylist = new HashMap<String, ArrayList<HashMap<String, String>>>();
		
		Cursor folksCursor = db.query("contact", new String[] {"id", "fullName", "firstName", "lastName", "company"}, null, null, null, null, "lastName ASC");	      
		// On an empty table, isAfterLast is true at once, so the loop is skipped and an empty map
		// is returned.
		folksCursor.moveToFirst();
		int columnId = folksCursor.getColumnIndex("id");
		int columnFullName = folksCursor.getColumnIndex("fullName");
		int columnFirstName = folksCursor.getColumnIndex("firstName");
		int columnLastName = folksCursor.getColumnIndex("lastName");
		int columnCompany = folksCursor.getColumnIndex("company");
		
		while(!folksCursor.isAfterLast()) {
			
			HashMap<String, String> map = new HashMap<String, String>();
			
			String fullName = folksCursor.getString(columnFullName);
			String firstName = folksCursor.getString(columnFirstName);
			String lastName = folksCursor.getString(columnLastName);
			String company = folksCursor.getString(columnCompany);
			 
			map.put("id", folksCursor.getString(columnId));
			map.put("fullName", fullName);
			map.put("firstName", firstName);
			map.put("lastName", lastName);
			map.put("company", company);
			
			String firstLetter = "";
			if(lastName.length() > 0) {
				firstLetter = lastName.substring(0, 1).toUpperCase();
			}
			else {
				firstLetter = fullName.substring(0, 1).toUpperCase();
			}
			
			if(mylist.containsKey(firstLetter)) {
				ArrayList<HashMap<String, String>> currentList = mylist.get(firstLetter);
				currentList.add(map);
				mylist.put(firstLetter, currentList);
			}
			else {
				ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
				newList.add(map);
				mylist.put(firstLetter, newList);
			}
			folksCursor.moveToNext();
		} 
		folksCursor.close();
		db.close();

		return mylist;
	}

	/**
	 * Reads every provider contact and returns one map per contact that has a phone number;
	 * contacts without one are read but never added. Each map holds fullName, recordId (the
	 * provider _ID), company, and firstName, lastName and display when a structured-name row
	 * exists. It also holds two parallel lists, phoneNumber and numberLabels, where index i of one
	 * belongs to index i of the other.
	 */
	public ArrayList<HashMap<String, Object>> getContactsFromAddressBook() {
		ArrayList<HashMap<String, Object>> contacts = new ArrayList<HashMap<String, Object>>();
		Cursor people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (people.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			String contactId = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
			
			// PhoneLookup.DISPLAY_NAME names the same display_name column that the Contacts table
			// exposes.
			int nameFieldColumnIndex = people.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
			String contact = people.getString(nameFieldColumnIndex); 

			map.put("fullName", contact);
			map.put("recordId", contactId);
			
			String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
			String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId};
			
			// If several structured-name rows exist, each overwrites the previous one, so the last
			// in GIVEN_NAME order wins.
			Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
			
			while (nameCur.moveToNext()) {
				String given = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				String family = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				String display = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
				
				map.put("firstName", given == null ? "" : given);
				map.put("lastName", "");
				// A null family name and the literal text "null" both leave lastName empty, so the
				// contact is later grouped by its fullName.
				if(family != null && !family.equals("null")) {
					map.put("lastName", ""+family);
				}
				map.put("display", ""+display);
			}
			
			nameCur.close();

			map.put("company", companyOf(getContentResolver(), contactId));
				
			ArrayList<String> numbers = new ArrayList<String>();
			ArrayList<String> numberLabels = new ArrayList<String>();
			
			// Only contacts flagged with HAS_PHONE_NUMBER equal to 1 are queried for numbers and
			// added to the result.
			int hasPhone = people.getInt(people.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			
			if (hasPhone == 1) {
				Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

				while (phones.moveToNext()) {
					String phoneNumber =
						phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					   
					numbers.add(phoneNumber);
					// TYPE is read with getString, so a label is kept as text such as "2" and
					// parsed back to a Phone.TYPE_ constant in importContacts.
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
	 * The company from the contact's organization row, or "" when it has none.
	 */
	static String companyOf(ContentResolver resolver, String contactId) {
		String company = "";
		String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
		Cursor orgCur = resolver.query(ContactsContract.Data.CONTENT_URI, null, where, new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, contactId }, null);
		// When several organization rows exist, the last non-null COMPANY wins; a null name never
		// overwrites an earlier value.
		while (orgCur.moveToNext()) {
			String name = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			if (name != null) {
				company = name;
			}
		}
		orgCur.close();
		return company;
	}

	/**
	 * Replaces the whole local copy. Both tables are emptied, then every contact from
	 * getContactsFromAddressBook is inserted with its numbers, and today's date is stored as the
	 * new sync day.
	 */
	public boolean importContacts() {
		ArrayList<HashMap<String, Object>> contacts = getContactsFromAddressBook();
		
		db = dbManager.getReadableDatabase();
		
		db.execSQL("DELETE FROM contact"); 
		// Phone rows are cleared as well because they reference contact row ids; VACUUM then
		// compacts the file after the deletes.
		db.execSQL("DELETE FROM phoneNumber");
		db.execSQL("VACUUM");
		
		for(int i=0; i<contacts.size(); i++) {
			HashMap<String, Object> contactObj = contacts.get(i);
			
			ContentValues contactWerte = new ContentValues();
			contactWerte.put("recordId", ""+contactObj.get("recordId"));
			contactWerte.put("fullName", ""+contactObj.get("fullName"));
			contactWerte.put("firstName", ""+contactObj.get("firstName"));
			contactWerte.put("lastName", ""+contactObj.get("lastName"));
			contactWerte.put("company", ""+contactObj.get("company"));
			
			// The returned row id becomes contactId on each phone row, linking the numbers to this
			// contact; insert returns -1 if the row could not be written.
			long contactId = db.insert("contact", null, contactWerte);

			if(contactObj.containsKey("phoneNumber")) {
				ArrayList<String> numbers = (ArrayList<String>) contactObj.get("phoneNumber");
				ArrayList<String> numberLabels = (ArrayList<String>) contactObj.get("numberLabels");
				
				for(int j=0; j<numbers.size(); j++) {
					String phoneNumber = numbers.get(j);
					String newPhoneNumber = formatPhoneNumberToInternational(phoneNumber);
					
					String phoneNumberLabel = "";
					int phoneNumberLabelInt = -1;
					// Labels arrive as text; anything that does not parse, including a null label
					// concatenated to "null", stays -1 and reaches the default case.
					try { phoneNumberLabelInt = Integer.parseInt(""+numberLabels.get(j)); } catch(NumberFormatException nfe) {}
					// TYPE_CUSTOM (0) and anything unknown fall to the default.
					switch(phoneNumberLabelInt) {
						case Phone.TYPE_HOME: phoneNumberLabel = "Privat"; break;
						case Phone.TYPE_MOBILE: phoneNumberLabel = "Mobil"; break;
						case Phone.TYPE_WORK: phoneNumberLabel = "Arbeit"; break;
						case Phone.TYPE_FAX_WORK: phoneNumberLabel = "Fax, Arbeit"; break;
						case Phone.TYPE_FAX_HOME: phoneNumberLabel = "Fax, Privat"; break;
						case Phone.TYPE_PAGER: phoneNumberLabel = "Pager, Privat"; break;
						case Phone.TYPE_OTHER: phoneNumberLabel = "Andere"; break;
						case Phone.TYPE_CALLBACK: phoneNumberLabel = "Rueckruf"; break;
						case Phone.TYPE_CAR: phoneNumberLabel = "Autotelefon"; break;
						case Phone.TYPE_COMPANY_MAIN: phoneNumberLabel = "Firma"; break;
						case Phone.TYPE_ISDN: phoneNumberLabel = "ISDN"; break;
						case Phone.TYPE_MAIN: phoneNumberLabel = "Firma (Hauptnr.)"; break;
						case Phone.TYPE_OTHER_FAX: phoneNumberLabel = "Fax, Andere"; break;
						case Phone.TYPE_RADIO: phoneNumberLabel = "Radio"; break;
						case Phone.TYPE_TELEX: phoneNumberLabel = "Telex"; break;
						case Phone.TYPE_TTY_TDD: phoneNumberLabel = "TTY TDD"; break;
						case Phone.TYPE_WORK_MOBILE: phoneNumberLabel = "Mobil, Arbeit"; break;
						case Phone.TYPE_WORK_PAGER: phoneNumberLabel = "Pager, Arbeit"; break;
						case Phone.TYPE_ASSISTANT: phoneNumberLabel = "Assistent"; break;
						case Phone.TYPE_MMS: phoneNumberLabel = "MMS"; break;
						default: phoneNumberLabel = "Eigene"; break;
					}	
					
					ContentValues numberWerte = new ContentValues();
					numberWerte.put("phoneNumber", newPhoneNumber);
					numberWerte.put("phoneNumberLabel", phoneNumberLabel);
					numberWerte.put("contactId", contactId);
					
					// Each phone row also carries the contact's names, duplicated from the contact
					// row.
					numberWerte.put("fullName", ""+contactObj.get("fullName"));
					numberWerte.put("firstName", ""+contactObj.get("firstName"));
					numberWerte.put("lastName", ""+contactObj.get("lastName"));
					
					int isMobile = 0;
					// Mobile detection runs on the normalised number, e.g. "491701234567".
					if(checkIfMobilePhone(newPhoneNumber)) {
						isMobile = 1;
					}
					numberWerte.put("isMobile", isMobile);
					
					db.insert("phoneNumber", null, numberWerte);
				}
			}
		}
		
		Date newDate = new Date();
		SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");
		SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
		// Stored as yyyy-MM-dd, the pattern checkSyncDate parses; commit writes synchronously.
		pref.edit().putString("MYHOME24_ADDESSBOOK_SYNCDATE", postFormater.format(newDate)).commit();

		db.close();
		
		return true;
	}

	/**
	 * Takes the first five characters and turns "49" into "0": "491701234567" gives "49170", then
	 * "0170", parsed as 170, which is in range. "436641234567" parses to 43664 and is not. replace
	 * acts on every "49" in those five characters, and text that fails to parse leaves 0, which
	 * counts as not mobile. Numbers of 8 characters or fewer are never mobile.
	 */
	private boolean checkIfMobilePhone(String phoneNumber) {
		// German mobile prefixes 0150 to 0179
		boolean isMobile = false;
		
		if(phoneNumber.length()>8) {
			String areaCode = phoneNumber;
			areaCode = areaCode.substring(0, 5);
			areaCode = areaCode.replace("49", "0");
			int areaCodeInt = 0;
			try { areaCodeInt = Integer.parseInt(areaCode); } catch(NumberFormatException nfe) {}
			
			if(areaCodeInt >= 150 && areaCodeInt <= 179) {
				isMobile = true;	
			}
		}
		return isMobile;
	}
	
	/**
	 * Strips everything but digits and +, then, when the cleaned number has 9 or more characters,
	 * drops a leading + or 00, or swaps a leading 0 for 49. "+49 170 1234567", "0049 170 1234567"
	 * and "0170 1234567" all give "491701234567". In every other case the raw input is returned
	 * rather than the cleaned form: a short number, or one starting with another digit such as "49
	 * 170 1234567", keeps its spaces.
	 */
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
				// Prepending + and taking substring(1) removes it again, so the result is just the
				// digits after 00.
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
	 * Rebuilds the list from the database whenever the activity comes to the front, so this also
	 * runs right after onCreate.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        
        createListView();
    }
    
    @Override
    protected void onPause() { 
    	super.onPause();
    }
}
