/*
 * Shows service numbers with price labels, either as one flat list or as up to ten category
 * sections, backed by a local SQLite table "service" that is refreshed from a server. At creation
 * it reads the list mode from the intent, draws whatever rows are already stored, then posts the
 * stored credentials to the server. A JSON array reply replaces the table's rows and triggers a
 * redraw, and onResume redraws as well. Drawing turns rows into HashMaps that carry both the raw
 * columns and the display labels, kept in myList or myCategoryList. Click listeners map a tapped
 * row index back into those same collections and open ServiceDetailActivity with that map.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import br.com.dina.ui.widget.UITableView;
import br.com.dina.ui.widget.UITableView.ClickListener;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListActivity extends Activity {
	
    /**
     * Ten fixed section slots, each a heading plus a table. The flat list uses only slot 1, while
     * the category view fills slot i+1 with the i-th category in case-insensitive order, so at
     * most ten categories can appear.
     */
    UITableView tableView1;  
    TextView sectionTitleView1;
	UITableView tableView2;  
	TextView sectionTitleView2;
	UITableView tableView3;  
	TextView sectionTitleView3;
	UITableView tableView4;  
	TextView sectionTitleView4;
	UITableView tableView5;  
	TextView sectionTitleView5;
	UITableView tableView6;  
	TextView sectionTitleView6;
	UITableView tableView7;  
	TextView sectionTitleView7;
	UITableView tableView8;  
	TextView sectionTitleView8;
	UITableView tableView9;  
	TextView sectionTitleView9;
	UITableView tableView10;  
	TextView sectionTitleView10;
    
	// database
	private SQLiteDatabase db;
	/**
	 * Created in onCreate before any draw because both loaders and saveEntries take their database
	 * handle from it; each of those methods closes the handle before it returns.
	 */
	private DatabaseManager dbManager;
	private Boolean dbIsWorking = false;
	
	/**
	 * Rows of the flat list in display order. CustomClickListener uses the tapped row index
	 * directly as an index into this list, so it is replaced in the same step that refills
	 * tableView1.
	 */
	private ArrayList<HashMap<String, String>> myList;
	/**
	 * Maps a category name to its rows; it is rebuilt on each category redraw, and the category
	 * listeners re-sort its keys to find their section.
	 */
	HashMap<String, ArrayList<HashMap<String, String>>> myCategoryList;
	
	/**
	 * Any other value shows the heading "Alle" but makes getServices sort by name instead of by
	 * phone number.
	 */
	private int listType; // 2=Alle, 3=Kategorien, 4=Gratis
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // what list type do we want?
        String tabExtra = (String) this.getIntent().getExtras().get("tab");
        // The intent must carry a "tab" extra holding a decimal string; for example "3" selects
        // the category view. A non-numeric value makes parseInt throw before the layout is set.
        listType = Integer.parseInt(tabExtra);
        
        setContentView(R.layout.service_list);
        
        dbManager = new DatabaseManager(this);
        
        tableView1 = (UITableView) findViewById(R.id.tableView1);
        sectionTitleView1 = (TextView) findViewById(R.id.sectionTitleView1);
		tableView2 = (UITableView) findViewById(R.id.tableView2);
		sectionTitleView2 = (TextView) findViewById(R.id.sectionTitleView2);
		tableView3 = (UITableView) findViewById(R.id.tableView3);
		sectionTitleView3 = (TextView) findViewById(R.id.sectionTitleView3);
		tableView4 = (UITableView) findViewById(R.id.tableView4);
		sectionTitleView4 = (TextView) findViewById(R.id.sectionTitleView4);
		tableView5 = (UITableView) findViewById(R.id.tableView5);
		sectionTitleView5 = (TextView) findViewById(R.id.sectionTitleView5);
		tableView6 = (UITableView) findViewById(R.id.tableView6);
		sectionTitleView6 = (TextView) findViewById(R.id.sectionTitleView6);
		tableView7 = (UITableView) findViewById(R.id.tableView7);
		sectionTitleView7 = (TextView) findViewById(R.id.sectionTitleView7);
		tableView8 = (UITableView) findViewById(R.id.tableView8);
		sectionTitleView8 = (TextView) findViewById(R.id.sectionTitleView8);
		tableView9 = (UITableView) findViewById(R.id.tableView9);
		sectionTitleView9 = (TextView) findViewById(R.id.sectionTitleView9);
		tableView10 = (UITableView) findViewById(R.id.tableView10);
		sectionTitleView10 = (TextView) findViewById(R.id.sectionTitleView10);
		
		// Starts empty so the flat-list listener has a list to index even before the first draw
		// replaces it.
		myList = new ArrayList<HashMap<String, String>>();
		
		// The first draw uses rows stored by an earlier refresh, so the screen is filled before
		// the server answers.
		if(listType==3) {
			createCategoryListView();
		} else {
			createListView();
		}
		
		try {
			// The request is asynchronous: this returns at once, and the reply later replaces the
			// stored rows and redraws through saveEntries.
			getServiceList();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Sets the heading of the first section. In category mode, onResume, which Android calls
		// after onCreate, redraws and puts the first category name back into this heading.
		switch(listType)
		{
			case 2:
				sectionTitleView1.setText("Alle");
				break;
			case 3:
				sectionTitleView1.setText("Kategorien");
				break;
			case 4:
				sectionTitleView1.setText("Gratis");
				break;
			default:
				sectionTitleView1.setText("Alle");
				break;
		}
		
    }
    
    /**
     * Builds a JSON object from the stored phone number, customer id and token plus a fixed
     * reseller id, and sends its text as the single form field postData to getShortNums2.php
     * through ServerAPI. A missing preference yields null, and org.json's put with a null value
     * leaves that key out of the object.
     */
    public void getServiceList() throws JSONException {
    	
    	SharedPreferences pref = getSharedPreferences("MYHOME24",MODE_PRIVATE);
        
        JSONObject newObject = new JSONObject();		
		newObject.put("mobilenum",pref.getString("MYHOME24_MOBILENUM",null));
		newObject.put("custid",pref.getString("MYHOME24_CUSTID",null));
		newObject.put("sectoken",pref.getString("MYHOME24_SECTOKEN",null));
		newObject.put("resellerid","5100");
				
		RequestParams params = new RequestParams();
		params.put("postData",newObject.toString());
		
		// Replies are told apart by their JSON shape: an array is the service list, and an object
		// carries a status field.
		ServerAPI.post("getShortNums2.php",params, new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				super.onFailure(e, errorResponse);
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
			}
			
			@Override
			public void onSuccess(JSONArray response) {
				// Each array element must provide name, short, description, category, price and
				// pricepercall, or saveEntries throws and keeps the stored rows.
				super.onSuccess(response);

				try {
					saveEntries(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				
				String status = null;
				
				try {
					// A reply object without a status field leaves status null, so neither branch
					// below runs.
					status = response.get("status").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(status != null) {
					if(status.equals("ok")) {
					
					}
					else if(status.equals("error"))
					{
						try {
							showError(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
		});
    }
			
	public void showError(JSONObject apiResponse) throws JSONException {
		
		JSONArray errors = apiResponse.getJSONArray("errors");
	}
	
	public void saveEntries(JSONArray response) throws JSONException {

		// The old rows are deleted and the new ones inserted in one transaction. If an element
		// lacks a field, the JSONException rolls it back to the stored rows, closes the database
		// and skips the redraw.
		db = dbManager.getReadableDatabase();

		db.beginTransaction();
		try {
	    	// make sure to remove all old entries first
	    	db.execSQL("DELETE FROM service");
    	
	    	// Field mapping from the reply: short becomes phoneNumber, description becomes
	    	// serviceDescription, price becomes pricePerMinute and pricepercall becomes
	    	// pricePerCall. getDouble also accepts numeric strings, so "0.49" is stored as 0.49,
	    	// and anything else throws.
	    	for (int i = 0; i < response.length(); i++)
	    	{
	        	final ContentValues werte = new ContentValues();
	        	JSONObject serviceObj = response.getJSONObject(i);
        	
	        	werte.put("name", serviceObj.getString("name"));
	     		werte.put("phoneNumber", serviceObj.getString("short"));
	     		werte.put("serviceDescription", serviceObj.getString("description"));
	     		werte.put("category", serviceObj.getString("category"));
	     		werte.put("pricePerMinute", serviceObj.getDouble("price")); 
	     		werte.put("pricePerCall", serviceObj.getDouble("pricepercall"));
     		
	     		db.insert("service", null, werte);
	    	}
			// Without this mark endTransaction rolls back, so the DELETE is undone as well and the
			// earlier rows stay.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// VACUUM cannot run inside a transaction, so it follows it.
			db.execSQL("VACUUM");
			db.close();
		}
		
		// The redraw reads the rows just committed; it is reached only when no exception left the
		// block above.
		if(listType==3) {
			createCategoryListView();
		} else {
			createListView();			
		}
	}
	
	
	/**
	 * Hides every section, groups the stored rows by category, sorts the names case-insensitively
	 * and fills section i+1 with the i-th name. With categories "Taxi", "auskunft" and "Kino" the
	 * order is auskunft, Kino, Taxi in sections 1 to 3. An eleventh name matches no case below and
	 * gets no section.
	 */
	public void createCategoryListView()
	{
		
		// sectionTitleView1 is not hidden, so it keeps its last text when there are no categories
		// at all.
		tableView1.setVisibility(View.GONE);
		sectionTitleView2.setVisibility(View.GONE);	tableView2.setVisibility(View.GONE);
		sectionTitleView3.setVisibility(View.GONE);	tableView3.setVisibility(View.GONE);
		sectionTitleView4.setVisibility(View.GONE);	tableView4.setVisibility(View.GONE);
		sectionTitleView5.setVisibility(View.GONE);	tableView5.setVisibility(View.GONE);
		sectionTitleView6.setVisibility(View.GONE);	tableView6.setVisibility(View.GONE);
		sectionTitleView7.setVisibility(View.GONE);	tableView7.setVisibility(View.GONE);
		sectionTitleView8.setVisibility(View.GONE);	tableView8.setVisibility(View.GONE);
		sectionTitleView9.setVisibility(View.GONE);	tableView9.setVisibility(View.GONE);
		sectionTitleView10.setVisibility(View.GONE);tableView10.setVisibility(View.GONE);
		
		myCategoryList = getCategoryEntriesFromDatabase();
		
		// HashMap keys have no order, so the names are sorted here and again, in the same way, in
		// each category listener. The two sorts must stay in step, or a tap opens a row of the
		// wrong category.
		ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
		
		for (int i = 0; i < list.size(); i++)
		{
			final String key = list.get(i);
			// subArray keeps the cursor order, which is by category and then SQLite's row order
			// within one category.
			final ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
		
			switch(i) 
			{
				case 0:
					sectionTitleView1.setText(key);	
					// Clearing first keeps a redraw from appending to the rows of an earlier draw.
					// Items are added in subArray order because the listener indexes subArray with
					// the tapped position.
					tableView1.clear();
					CustomCategoryClickListener1 listener;
				    listener = new CustomCategoryClickListener1();
					tableView1.setClickListener(listener); 
					tableView1.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView1.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
						Log.e("DEBUGGING","titelLabel=" + object.get("titleLabel") + ", subTitleLabel=" + object.get("subTitleLabel"));
					}
					tableView1.commit();
					break;
				case 1: 
					sectionTitleView2.setText(key);	
					tableView2.clear();
					CustomCategoryClickListener2 listener2;
					listener2 = new CustomCategoryClickListener2();
					tableView2.setClickListener(listener2);
					sectionTitleView2.setVisibility(View.VISIBLE);		tableView2.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView2.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
					}
					tableView2.commit();
					break;
				case 2: 
					sectionTitleView3.setText(key);	
					tableView3.clear();
					CustomCategoryClickListener3 listener3;
					listener3 = new CustomCategoryClickListener3();
					tableView3.setClickListener(listener3);
					sectionTitleView3.setVisibility(View.VISIBLE);		tableView3.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView3.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
					}
					tableView3.commit();
					break;
				case 3:
					sectionTitleView4.setText(key);	
					tableView4.clear();
					CustomCategoryClickListener4 listener4;
					listener4 = new CustomCategoryClickListener4();
					tableView4.setClickListener(listener4);
					sectionTitleView4.setVisibility(View.VISIBLE);		tableView4.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView4.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
					}
					tableView4.commit();
					break;	
				case 4: 
					sectionTitleView5.setText(key);	
					tableView5.clear();
					CustomCategoryClickListener5 listener5;
					listener5 = new CustomCategoryClickListener5();
					tableView5.setClickListener(listener5);
					sectionTitleView5.setVisibility(View.VISIBLE);		tableView5.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView5.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
					}
					tableView5.commit();
					break;
				case 5: 
					sectionTitleView6.setText(key);	
					tableView6.clear();
					CustomCategoryClickListener6 listener6;
					listener6 = new CustomCategoryClickListener6();
					tableView6.setClickListener(listener6);
					sectionTitleView6.setVisibility(View.VISIBLE);		tableView6.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView6.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
					}
					tableView6.commit();
					break;
				case 6: 
					sectionTitleView7.setText(key);	
					tableView7.clear();
					CustomCategoryClickListener7 listener7;
					listener7 = new CustomCategoryClickListener7();
					tableView7.setClickListener(listener7);
					sectionTitleView7.setVisibility(View.VISIBLE);		tableView7.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView7.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
					}
					tableView7.commit();
					break;
				case 7:
					sectionTitleView8.setText(key);	
					tableView8.clear();
					CustomCategoryClickListener8 listener8;
					listener8 = new CustomCategoryClickListener8();
					tableView8.setClickListener(listener8);
					sectionTitleView8.setVisibility(View.VISIBLE);		tableView8.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView8.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
					}
					tableView8.commit();
					break;
				case 8: 
					sectionTitleView9.setText(key);	
					tableView9.clear();
					CustomCategoryClickListener9 listener9;
					listener9 = new CustomCategoryClickListener9();
					tableView9.setClickListener(listener9);
					sectionTitleView9.setVisibility(View.VISIBLE);		tableView9.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView9.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
					}
					tableView9.commit();
					break;
				case 9: 
					sectionTitleView10.setText(key);	
					tableView10.clear();
					CustomCategoryClickListener10 listener10;
					listener10 = new CustomCategoryClickListener10();
					tableView10.setClickListener(listener10);
					sectionTitleView10.setVisibility(View.VISIBLE);		tableView10.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < subArray.size(); j++)
					{
						HashMap<String, String> object = subArray.get(j);
						tableView10.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
					}
					tableView10.commit();
					break;
			}
			
		}
	}

	/**
	 * Reloads the rows for the current mode, swaps them into myList and refills tableView1 in the
	 * same order, so a tapped index points at the matching map.
	 */
	public void createListView()
	{   
		tableView1.clear();
		
		myList = getServices();
		
		CustomClickListener listener = new CustomClickListener();		
		tableView1.setClickListener(listener);
		tableView1.setVisibility(View.VISIBLE);
		for (int i = 0; i<myList.size(); i++)
		{
			HashMap<String, String> object = myList.get(i); 
			tableView1.addBasicItem(0,object.get("titleLabel"),object.get("subTitleLabel"),"#000000",true);
		}
		

		tableView1.commit();
	}
	
	/**
	 * Handles taps in the flat list by indexing myList with the tapped row.
	 */
	private class CustomClickListener implements ClickListener {
		@Override
		public void onClick(int index) {
			HashMap<String, String> object = myList.get(index);
		    openDetail(object);
		}
	}
	
	/**
	 * Each numbered category listener re-sorts the keys of myCategoryList and uses a fixed
	 * position, 0 here up to 9 in the tenth, to find its category. It then takes the tapped row
	 * from that category's list.
	 */
	private class CustomCategoryClickListener1 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(0);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	private class CustomCategoryClickListener2 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(1);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	private class CustomCategoryClickListener3 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(2);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	private class CustomCategoryClickListener4 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(3);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	private class CustomCategoryClickListener5 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(4);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	private class CustomCategoryClickListener6 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(5);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	private class CustomCategoryClickListener7 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(6);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	private class CustomCategoryClickListener8 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(7);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	private class CustomCategoryClickListener9 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(8);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	private class CustomCategoryClickListener10 implements ClickListener {
		@Override
		public void onClick(int index) {
			ArrayList<String> list = new ArrayList<String>(myCategoryList.keySet());
	        Collections.sort(list, String.CASE_INSENSITIVE_ORDER); // Sortiere
			String key = list.get(9);
			ArrayList<HashMap<String, String>> subArray = myCategoryList.get(key);
			HashMap<String, String> object = subArray.get(index);
		    openDetail(object);
		}
	}
	
	
	/**
	 * The map goes as a Serializable extra under "detail", so ServiceDetailActivity receives every
	 * key, including the labels and the dst and short entries set by the loaders.
	 */
	public void openDetail(HashMap<String, String> details) {
		
		Intent intent = new Intent(this, ServiceDetailActivity.class);
		intent.putExtra("detail", details);
		startActivity(intent);
	}
	
	// returns all data, sorted and prepared
	public ArrayList<HashMap<String, String>> getServices() {
		
		// Reads every stored service for the flat list. Mode 2 sorts by phoneNumber. Mode 4 keeps
		// only rows whose two prices are both 0.0 and gives no ORDER BY, so SQLite's row order
		// applies. Any other value sorts by name, ignoring case.
		db = dbManager.getReadableDatabase();
		
		//Suchvorgaben, BOOL Verknüpfung
	    String whereString = null;  
	    
        String orderByString = null;
        
        switch(listType) 
		{
        	case 2:
        		orderByString = "phoneNumber";
        		break;
        	case 3:
        		orderByString = "category COLLATE NOCASE";
        		break;
        	case 4:
        		whereString = "pricePerMinute = 0.0 AND pricePerCall = 0.0";
        		break;
        	default:
        		orderByString = "name COLLATE NOCASE";
        		break;
		} 
        	
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	    
		// Selection arguments and grouping are not used, since whereString is a complete literal
		// condition.
		Cursor folksCursor = db.query("service", new String[] {"id", "name", "phoneNumber", "serviceDescription", "pricePerMinute", "pricePerCall", "category"}, whereString, null, null,
				null, orderByString);
		
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop below
		// does not run and an empty list is returned.
		folksCursor.moveToFirst();
		
	    // Column indexes are looked up once from the projection above; getColumnIndex returns -1
	    // for a name that is not in it.
	    int columnId = folksCursor.getColumnIndex("id");
	    int columnName = folksCursor.getColumnIndex("name");
	    int columnNumber = folksCursor.getColumnIndex("phoneNumber");
	    int columnDescription = folksCursor.getColumnIndex("serviceDescription");
	    int columnPricePerMinute = folksCursor.getColumnIndex("pricePerMinute");
	    int columnPricePerCall = folksCursor.getColumnIndex("pricePerCall");
	    int columnCategory = folksCursor.getColumnIndex("category");
	    
	    while (folksCursor.isAfterLast() == false)
	    {
	    	HashMap<String, String> map = new HashMap<String, String>();
    		
    		map.put("id",folksCursor.getString(columnId));
    		map.put("name",folksCursor.getString(columnName));
    		map.put("phoneNumber",folksCursor.getString(columnNumber));
    		map.put("serviceDescription",folksCursor.getString(columnDescription));
    		map.put("pricePerMinute",folksCursor.getString(columnPricePerMinute));
    		map.put("pricePerCall",folksCursor.getString(columnPricePerCall));
    		map.put("category",folksCursor.getString(columnCategory));
    		// dst repeats the phone number and short is always "1"; both travel to the detail
    		// screen with the map.
    		map.put("dst",folksCursor.getString(columnNumber));
    		map.put("short","1");
    		
    		Log.e("ServiceListActivity", "MAP:"+ map);
    		
    		// set price label
    		double pricePerMinute = Double.parseDouble(folksCursor.getString(columnPricePerMinute));
    		double pricePerCall = Double.parseDouble(folksCursor.getString(columnPricePerCall));
    		
    		// Price label rule: a per-minute price above zero wins, else a per-call price above
    		// zero, else "Gratis". For 0.49 per minute, %.2f gives 0.49 or 0,49 depending on the
    		// default locale, and the replace makes it "0,49 € pro Min" either way. A row with
    		// both prices at 0 keeps "Gratis".
    		String priceString = "Gratis";
    		
    		if (pricePerMinute > 0) 
    		{
    			priceString = String.format("%.2f", pricePerMinute) + " € pro Min";
    			priceString = priceString.replace(".", ",");
    		} else if (pricePerCall > 0) {
    			priceString = String.format("%.2f", pricePerCall) + " € pro Anruf";
    			priceString = priceString.replace(".", ",");
    		}
    		
	    	// The flat-list title is the name followed by the number in brackets, e.g. "Taxi
	    	// (22456)". The subtitle is the price label and category, e.g. "0,49 € pro Min /
	    	// Verkehr".
	    	map.put("titleLabel",folksCursor.getString(columnName) + " (" + folksCursor.getString(columnNumber) + ")");
	    	map.put("subTitleLabel",priceString + " / " + folksCursor.getString(columnCategory));
	    	
			mylist.add(map);							
    		  		
    		folksCursor.moveToNext();		
	    }
	    
	    // Both the cursor and the database are closed before returning, so each call opens a fresh
	    // handle through dbManager.
	    folksCursor.close();
	    db.close();
	    return mylist;
	}
	
	// returns all entries from database, sorted by categories
		public HashMap<String, ArrayList<HashMap<String, String>>> getCategoryEntriesFromDatabase() {
			
			// Unlike getServices this ignores the mode: every row is read, ordered by category
			// ignoring case, and grouped into one list per exact category string.
			db = dbManager.getReadableDatabase();
		    
	        String orderByString = "category COLLATE NOCASE";
			
	        HashMap<String, ArrayList<HashMap<String, String>>> mylist = new HashMap<String, ArrayList<HashMap<String, String>>>();
		    
			Cursor folksCursor = db.query("service", new String[] {"id", "name", "phoneNumber", "serviceDescription", "pricePerMinute", "pricePerCall", "category"}, null, null, null,
					null, orderByString);
			
			folksCursor.moveToFirst();
			
		    int columnId = folksCursor.getColumnIndex("id");
		    int columnName = folksCursor.getColumnIndex("name");
		    int columnNumber = folksCursor.getColumnIndex("phoneNumber");
		    int columnDescription = folksCursor.getColumnIndex("serviceDescription");
		    int columnPricePerMinute = folksCursor.getColumnIndex("pricePerMinute");
		    int columnPricePerCall = folksCursor.getColumnIndex("pricePerCall");
		    int columnCategory = folksCursor.getColumnIndex("category");
		    
		    while (folksCursor.isAfterLast() == false)
		    {
		    	HashMap<String, String> map = new HashMap<String, String>();
		    	// get category for this service
		    	String category = folksCursor.getString(columnCategory);
	    		
	    		map.put("id",folksCursor.getString(columnId));
	    		map.put("name",folksCursor.getString(columnName));
	    		map.put("phoneNumber",folksCursor.getString(columnNumber));
	    		map.put("serviceDescription",folksCursor.getString(columnDescription));
	    		map.put("pricePerMinute",folksCursor.getString(columnPricePerMinute));
	    		map.put("pricePerCall",folksCursor.getString(columnPricePerCall));
	    		map.put("category",category);
	    		map.put("dst",folksCursor.getString(columnNumber));
	    		map.put("short","1");
	    		
	    		// set price label
	    		double pricePerMinute = Double.parseDouble(folksCursor.getString(columnPricePerMinute));
	    		double pricePerCall = Double.parseDouble(folksCursor.getString(columnPricePerCall));
	    		
	    		String priceString = "Gratis";
	    		
	    		if (pricePerMinute > 0) 
	    		{
	    			priceString = String.format("%.2f", pricePerMinute) + " € pro Min";
	    			priceString = priceString.replace(".", ",");
	    		} else if (pricePerCall > 0) {
	    			priceString = String.format("%.2f", pricePerCall) + " € pro Anruf";
	    			priceString = priceString.replace(".", ",");
	    		}
	    		
		    	// Here the title puts the number first, e.g. "22456 Taxi", unlike the flat-list
		    	// title.
		    	map.put("titleLabel",folksCursor.getString(columnNumber) + " " + folksCursor.getString(columnName));
		    	map.put("subTitleLabel",priceString + " / " + folksCursor.getString(columnCategory));
	    		
		    	// check if category class already exists
		    	if (mylist.containsKey(category)) 	
		    	{
		    		ArrayList<HashMap<String, String>> currentList = mylist.get(category);
		    		currentList.add(map);
		    		mylist.put(category, currentList);

		    	} else {
		    		ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
		    		newList.add(map);
			    	mylist.put(category,newList);
		    	}
		    	
		    	folksCursor.moveToNext();
		    }
		    
		    folksCursor.close();
		    db.close();
		    return mylist;
		}
		
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Redrawing on each resume shows rows stored while the screen was away. On first start it
    	// runs right after the draw in onCreate, again from the stored rows.
    	if(listType==3) {
			createCategoryListView();
		} else {
			createListView();
		}
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
   
}
