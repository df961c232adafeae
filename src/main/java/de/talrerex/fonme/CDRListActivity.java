/*
 * Shows one tab's list of call records from the local cdr table, filtered by the numeric "tab"
 * extra (1 all, 2 answered, 3 dial-out, 4 missed, 5 rejected, 6 voicemail). Each time the activity
 * resumes, createListView runs. It calls getCDRs, which queries the rows newest first and looks up
 * each other party's name through findContactByPhoneNumber, caching the results in contactsFromDB.
 * It then fills the table and marks every record as no longer new. Tapping a row hands the
 * matching map from myList to openDetail, which broadcasts the call data inside the app. A
 * receiver wipes all records on request and redraws the list.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import br.com.dina.ui.widget.UITableView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CDRListActivity extends Activity {

	private static final String TAG = "CDRListActivity";
	/**
	 * Reassigned by every method that reads or writes the database; each one opens it and closes
	 * it again before returning.
	 */
	private SQLiteDatabase db;
	private DatabaseManager dbManager;
	/**
	 * Parsed from the "tab" extra, it picks both the section title and the WHERE clause in
	 * getCDRs. A value outside 1..6 sets no title and leaves the query unfiltered.
	 */
	private int listType;
	/**
	 * Contact lookups keyed by phone number, kept for the activity's lifetime. A number with no
	 * match maps to a map whose fullName is "Unbekannt", so each number is queried at most once
	 * per activity instance.
	 */
	private HashMap <String, HashMap<String, String>> contactsFromDB;
	UITableView tableView;
	/**
	 * The records in display order. Row click indexes point straight into this list, so it must
	 * only be replaced together with a table rebuild.
	 */
	private ArrayList<HashMap<String, String>> myList;
	TextView sectionTitleView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cdr_list);

		dbManager = new DatabaseManager(this);

		contactsFromDB = new HashMap <String, HashMap<String, String>>();
		
		// wait for requests to clear the call list
		IntentFilter clearFilter = new IntentFilter("MYHOMEZONE24_CLEAR_CDR_LIST");
		// On Android 13 and later the receiver is registered as not exported, so other apps'
		// broadcasts do not reach it. Older versions use the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(clearList, clearFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(clearList, clearFilter);
		}
		
		tableView = (UITableView)findViewById(R.id.tableView);
		sectionTitleView = (TextView)findViewById(R.id.sectionTitleView);
		
		// The launching intent must carry "tab" as a numeric string such as "3"; a missing or
		// non-numeric value throws here.
		String tabExtra = (String)getIntent().getExtras().get("tab");

		listType = Integer.parseInt(tabExtra);

		switch (listType) {
		case 2: //INCOMING
			sectionTitleView.setText("Eingehende");
			break;
		case 3: //OUTGOING
			sectionTitleView.setText("Ausgehende");
			break;
		case 4: //MISSED
			sectionTitleView.setText("Verpasste");
			break;
		case 5: //REJECT
			sectionTitleView.setText("Abgewiesene");
			break;
		case 6: //VM
			sectionTitleView.setText("Mailbox");
			break;
		case 1: //ALL
			sectionTitleView.setText("Alle Gespräche");
			break;
		}
		
		Intent i = this.getIntent();
		if(i != null) {
			// start_section is only logged here; the tab host reads the same extra to choose its
			// tab.
			int start_section = i.getIntExtra("start_section", 0);
			Log.e("CDRListActivity", "start_section="+start_section);
		}

		// the list is filled from the db in onResume()
		myList = new ArrayList<HashMap<String, String>>();
	}
	
	/**
	 * Deletes every call record, compacts the database file with VACUUM, then rebuilds the
	 * now-empty list. The rebuild runs on the main thread, where receivers are called.
	 */
	private BroadcastReceiver clearList = new BroadcastReceiver() {
	@Override
	    	public void onReceive(Context context, Intent intent) {
			db = dbManager.getReadableDatabase();
			db.execSQL("DELETE FROM cdr");
			db.execSQL("VACUUM");
			db.close();
			createListView();
		}
	};
	
	/**
	 * Sets isNew to "0" on every cdr row, because there is no WHERE clause. createListView calls
	 * it after the table is filled, so records count as seen once they are displayed.
	 */
	public void markAllAsRead(){
	    db = dbManager.getReadableDatabase();
	    // mark all messages as read
	    ContentValues args = new ContentValues();
	    args.put("isNew", "0");
	    db.update("cdr", args, null, null);
	    db.close();
	}
	
	/**
	 * Clears the table, reloads myList and adds one row per record in query order. Icon and title
	 * colour depend on the disposition: missed calls get red "#ff0014" text, and an unknown
	 * disposition gets the generic all-calls icon.
	 */
	public void createListView(){
		tableView.clear();
		myList = getCDRs();
		CustomClickListener listener = new CustomClickListener();
		tableView.setClickListener(listener);

		for(int i=0;i<myList.size();i++) {
			HashMap<String, String> object = myList.get(i);
			String disposition =  object.get("disposition");
			// disposition must not be null, since equals is called on it.
			if(disposition.equals("MISSED")) {
				tableView.addBasicItem(R.drawable.cdr_missed_icon, object.get("titleLabel"), object.get("subTitleLabel"), "#ff0014", true);
			} else if(disposition.equals("ANSWER")) {
				tableView.addBasicItem(R.drawable.cdr_incoming_icon, object.get("titleLabel"), object.get("subTitleLabel"), "#000000", true);
			} else if(disposition.equals("DIALOUT")) {
				tableView.addBasicItem(R.drawable.cdr_outgoing_icon, object.get("titleLabel"), object.get("subTitleLabel"), "#000000", true);
			} else if(disposition.equals("REJECT")) {
				tableView.addBasicItem(R.drawable.cdr_reject_icon, object.get("titleLabel"), object.get("subTitleLabel"), "#000000", true);
			} else if(disposition.equals("VM")) {
				tableView.addBasicItem(R.drawable.cdr_vm_icon, object.get("titleLabel"), object.get("subTitleLabel"), "#000000", true);
			}else {
				tableView.addBasicItem(R.drawable.cdr_all_icon, object.get("titleLabel"), object.get("subTitleLabel"), "#000000", true);
			}
		}
		tableView.commit();
		markAllAsRead();
	}
	
	/**
	 * Maps a tapped row index back to the record at the same position in myList; the two line up
	 * because rows were added in list order.
	 */
	private class CustomClickListener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {
			HashMap<String,String> object = myList.get(index);
			openDetail(object);
		}
	}
	
	/**
	 * Builds a call map for the other party and broadcasts it. If dst equals the stored own
	 * number, the other party is src; otherwise it is dst. For example, with own number 111 and a
	 * record with dst=111, src=222, the map's dst becomes 222. Voicemail records instead get dst
	 * "#9999", a fixed service name and short=1.
	 */
	public void openDetail(HashMap<String,String> details){
		Log.i("CDR", "OPEN -> "+details.toString());
		String disposition =  details.get("disposition");
		SharedPreferences HomeZone24Preferences = getSharedPreferences("MYHOME24", MODE_PRIVATE);
		// With no own number stored this is null, so equals returns false and dst is taken.
		String HomeZoneNum = HomeZone24Preferences.getString("MYHOME24_HZNUM", null);
		String Number;
		// the other party is whichever side is not the own number
		if(details.get("dst").equals(HomeZoneNum)) {
			Number = details.get("src");
		} else {
			Number = details.get("dst");
		}
		HashMap<String, String> myCall = new HashMap<String, String>();
		myCall.put("dst", Number);
		// Same lookup-or-placeholder caching as in getCDRs, so a number already seen while listing
		// is not queried again.
		if(!contactsFromDB.containsKey(Number)){
			HashMap<String, String> contact = findContactByPhoneNumber(Number);
			if(contact != null){
				contactsFromDB.put(Number, contact);
			} else {
				HashMap<String, String> fakeContact = new HashMap<String, String>();
				fakeContact.put("fullName", "Unbekannt");
				contactsFromDB.put(Number, fakeContact);
			}
		}
		// get contact
        	HashMap<String, String> contact = contactsFromDB.get(Number);
        	String fullNameRaw = "";
        	// Joining with an empty string turns a null fullName into the text "null" rather than
        	// a null value.
        	String fullName = fullNameRaw + contact.get("fullName");
        	myCall.put("name", fullName);
		if(disposition.equals("VM")) {
			myCall.put("dst", "#9999");
			myCall.put("name", "Dienst: VoiceMail");
			myCall.put("short","1");
		}
		// intent
		Intent intent = new Intent("MYHOMEZONE24_OPENOUTGOINGCALL");
		intent.putExtra("callData", myCall);
		// Only this app's own receiver gets the call data.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	/**
	 * Returns the phoneNumber-table row with the highest id that exactly matches the number, as a
	 * map of id, phoneNumber, fullName and isMobile strings. It returns null when nothing matches.
	 * The limit "0,1" keeps at most one row, so the loop runs at most once.
	 */
	public HashMap<String, String> findContactByPhoneNumber(String phoneNumber) {
		db = dbManager.getReadableDatabase();

		String whereClause = "phoneNumber = ?";

		Cursor folksCursor = db.query("phoneNumber", new String[] { "id",
				"phoneNumber", "fullName", "isMobile" }, whereClause, new String[] { String.valueOf(phoneNumber) },
				null, null, "id DESC", "0,1");
		// On an empty cursor isAfterLast is already true, so the loop is skipped and null is
		// returned.
		folksCursor.moveToFirst();
		int idIndex = folksCursor.getColumnIndex("id");
		int phoneNumberIndex = folksCursor.getColumnIndex("phoneNumber");
		int fullNameIndex = folksCursor.getColumnIndex("fullName");
		int isMobileIndex = folksCursor.getColumnIndex("isMobile");
		HashMap<String, String> mydata = null;
		while (folksCursor.isAfterLast() == false) {
			mydata = new HashMap<String, String>();

			mydata.put("id", folksCursor.getString(idIndex));
			mydata.put("phoneNumber", folksCursor.getString(phoneNumberIndex));
			mydata.put("fullName", folksCursor.getString(fullNameIndex));
			mydata.put("isMobile", folksCursor.getString(isMobileIndex));
			folksCursor.moveToNext();
		}
		folksCursor.close();
		db.close();
		return mydata;
	}
	
	/**
	 * Turns each record into a map of its raw columns plus two display fields: titleLabel holds
	 * the contact name, and subTitleLabel holds the other party's number and the call time.
	 * Sorting on the callDate text gives newest first because that text uses the yyyy-MM-dd
	 * HH:mm:ss form, which sorts in time order.
	 */
	public ArrayList<HashMap<String, String>> getCDRs() {
		db = dbManager.getReadableDatabase();
		
		String WhereClause = null;
		
		// listType 1 and any unknown value leave WhereClause null, which selects every row.
		switch (listType) {
		case 2: //INCOMING
			WhereClause = "disposition = \"ANSWER\"";
			break;
		case 3: //OUTGOING
			WhereClause = "disposition = \"DIALOUT\"";
			break;
		case 4: //MISSED
			WhereClause = "disposition = \"MISSED\"";
			break;
		case 5: //REJECT
			WhereClause = "disposition = \"REJECT\"";
			break;
		case 6: //VM
			WhereClause = "disposition = \"VM\"";
			break;
		}

		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

		Cursor folksCursor = db.query("cdr", new String[] { "id", "callDate",
				"disposition", "dst", "duration", "src", "isNew" }, WhereClause, null,
				null, null, "callDate DESC");
		folksCursor.moveToFirst();
		int idIndex = folksCursor.getColumnIndex("id");
		int callDateIndex = folksCursor.getColumnIndex("callDate");
		int dispositionIndex = folksCursor.getColumnIndex("disposition");
		int dstIndex = folksCursor.getColumnIndex("dst");
		int srcIndex = folksCursor.getColumnIndex("src");
		int durationIndex = folksCursor.getColumnIndex("duration");
		int isNewIndex = folksCursor.getColumnIndex("isNew");
		while (folksCursor.isAfterLast() == false) {
			HashMap<String, String> mydata = new HashMap<String, String>();

			mydata.put("id", folksCursor.getString(idIndex));
			mydata.put("callDate", folksCursor.getString(callDateIndex));
			mydata.put("disposition", folksCursor.getString(dispositionIndex));
			mydata.put("dst", folksCursor.getString(dstIndex));
			mydata.put("src", folksCursor.getString(srcIndex));
			mydata.put("duration", folksCursor.getString(durationIndex));
			mydata.put("isNew", folksCursor.getString(isNewIndex));
        
			SharedPreferences HomeZone24Preferences = getSharedPreferences("MYHOME24", MODE_PRIVATE);
			String HomeZoneNum = HomeZone24Preferences.getString("MYHOME24_HZNUM", null);
			String Number;
			// This checks src against the own number, the reverse of openDetail: if src matches,
			// dst is the other party; otherwise src is.
			if(folksCursor.getString(srcIndex).equals(HomeZoneNum)) {
				Number = folksCursor.getString(dstIndex);
			} else {
				Number = folksCursor.getString(srcIndex);
			}
			// check DB
			if(!contactsFromDB.containsKey(Number)){
				HashMap<String, String> contact = findContactByPhoneNumber(Number);
				if(contact != null){
					contactsFromDB.put(Number, contact);
				} else {
					HashMap<String, String> fakeContact = new HashMap<String, String>();
					fakeContact.put("fullName", "Unbekannt");
					contactsFromDB.put(Number, fakeContact);
				}
			}
			// get contact
        		HashMap<String, String> contact = contactsFromDB.get(Number);
        		String fullNameRaw = "";
        		String fullName = fullNameRaw + contact.get("fullName");
        		// A null, empty or "anonymous" number is shown as "Unterdrückt"; any other number
        		// gets a leading plus, so 111 displays as +111.
        		if( Number == null || Number.length() == 0 || Number.equals("anonymous")) {
        			Number = "Unterdrückt";
        		} else {
				Number = "+"+Number;
        		}
			mydata.put("titleLabel", fullName);
			// A callDate that does not match the pattern yields a null Date, and formatDate then
			// returns an empty time text.
			Date d = stringToDate(folksCursor.getString(callDateIndex), "yyyy-MM-dd HH:mm:ss");
			mydata.put("subTitleLabel", Number+"            "+formatDate(d, "dd.MM.   HH:mm:ss"));
			mylist.add(mydata);
			folksCursor.moveToNext();
		}
		folksCursor.close();
		db.close();
		return mylist;
	}
	
	/**
	 * Returns the empty string for a null date; otherwise formats it with the SimpleDateFormat
	 * mask in the default locale and time zone.
	 */
	private String formatDate(Date aDate, String aMask) {
		String strDate = "";
		
		if (aDate == null) {
			// nothing to format, keep the empty string
		} else {
			SimpleDateFormat df = new SimpleDateFormat(aMask);
			strDate = df.format(aDate);
		}

		return (strDate);
	}

	/**
	 * Parsing with a ParsePosition returns null on a mismatch instead of throwing. Any trailing
	 * text after a valid prefix is ignored.
	 */
	private Date stringToDate(String aDate, String aMask) {

		Date date;
		
		if (aDate == null) {
			date = null;
		} else {

		ParsePosition pos = new ParsePosition(0);

		SimpleDateFormat df = new SimpleDateFormat(aMask);

		date = df.parse(aDate, pos);
		}
		return (date);

	}
	
	@Override
	  protected void onResume() {
	    super.onResume();
	    // Rebuilding here refreshes the list and marks the shown records as read each time the
	    // activity comes back to the foreground.
	    createListView();
	  }

	  @Override
	  protected void onPause() {
	    super.onPause();
	  }

	  @Override
	  protected void onDestroy() {
	    // Undoes the registration from onCreate before the activity is destroyed.
	    unregisterReceiver(clearList);
	    super.onDestroy();
	  }

}
