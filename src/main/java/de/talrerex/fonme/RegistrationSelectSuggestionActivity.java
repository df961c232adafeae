/*
 * Lists the suggestions passed in the "suggestions" extra under the "errorMessage" text and lets
 * the user mark one. A tap records the row's titleLabel and key, writes "X" into that row's
 * selected column and rebuilds the adapter. confirmSelect returns the marked pair as selectedItem
 * and selectedKey with RESULT_OK, and RegistrationActivity uses it to fill its city field.
 */
package de.talrerex.fonme;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class RegistrationSelectSuggestionActivity extends ListActivity {
	
	private ArrayList<HashMap<String, String>> myList;
	private String selectedTitle = "";
	private String selectedKey = "";
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.registration_select);
			
			Bundle extras = getIntent().getExtras();
			
			// set error message
			String errorMessage = (String) extras.get("errorMessage");
			TextView selectTitleView = (TextView) findViewById(R.id.selectTitleView);
			selectTitleView.setText(errorMessage);
			
			// #s get list from intent and parse to ListView
			myList = (ArrayList<HashMap<String, String>>) extras.get("suggestions");
			createListView();
	        
	    }
	    
	    /**
		 * Method for confirm city selection
		 * 
		 */
	    public void confirmSelect(View view) {
	    	
	    	// If nothing was tapped, both extras are empty strings.
	    	Intent intent = new Intent();
	    	intent.putExtra("selectedItem", selectedTitle);
	    	intent.putExtra("selectedKey", selectedKey);
	    	setResult(RESULT_OK, intent);
			finish();
	    }
	    
	    public void createListView() {
	    	
	    	// The second text view shows the selected column, so the chosen row displays "X" and
	    	// the others show nothing.
	    	ListAdapter adapter = new SimpleAdapter
	    			(this, myList, R.layout.registration_select_item,
					new String[] { "titleLabel", "selected" }, 
					new int[] {R.id.item_titlelabel, R.id.item_subtitlelabel });
	    	
	        setListAdapter(adapter); 

	        final ListView lv = getListView();
	        lv.setTextFilterEnabled(true);
	        
	        lv.setBackgroundResource(R.drawable.listview_customshape);

	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View view,
	              int position, long id) {
	        	  
	        	HashMap<String, String> o = myList.get(position);
	        	
	        	// open bottom button view
	        	if (selectedTitle.length() == 0) {
	        		Button selectConfirmButton = (Button) findViewById(R.id.selectConfirmButton);
		        	selectConfirmButton.setVisibility(View.VISIBLE);
				}
	        	
	        	// set new selected values
	        	selectedTitle = o.get("titleLabel");
	        	selectedKey = o.get("key");
	        	
	        	prepareListViewAfterSelection(position); 
	        	
	          }
	        });
	    }
	    
	    public void prepareListViewAfterSelection(int position) {
	    	
	    	// reset values for new array 
	    	ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
	    	// For example, tapping position 1 of three rows sets selected to "", "X", "". The same
	    	// map objects are updated in place, and only the list holding them is new.
	    	for (int i = 0; i < myList.size(); i++) {
	    		HashMap<String, String> currentObject = myList.get(i); 
	    		if ( position == i ) {
	    			currentObject.put("selected", "X");
	    		} else {
	    			currentObject.put("selected", "");
	    		}
	    		newList.add(currentObject); 
	    	}
	    	
	    	myList = null;
	    	// createListView builds a fresh adapter over the new list and attaches the click
	    	// listener again.
	    	myList = newList;
	    	
	    	// reload listview with new data 
	    	createListView();
	    }
}
