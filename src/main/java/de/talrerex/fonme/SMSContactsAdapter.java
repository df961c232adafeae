/*
 * Backs a list of contacts held as a map from number to a detail map, showing each entry's "name",
 * its key as "(+key)", and a marker when the detail map has a "selected" entry. Rows are ordered
 * by sorting the keys case-insensitively on every getView call, so a position refers to the same
 * sorted key while the map is unchanged.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SMSContactsAdapter extends BaseAdapter {

    private Activity activity;
    private HashMap<String, HashMap<String,String>> data;
    /**
     * Shared across all instances and replaced by each constructor call.
     */
    private static LayoutInflater inflater=null;
	
    public SMSContactsAdapter(Activity a, HashMap<String, HashMap<String,String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the contact's data.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The sorted copy is rebuilt on each call, so row order follows the map's current keys;
    	// for keys "b" and "A", row 0 shows "A".
    	ArrayList<String> list = new ArrayList<String>(data.keySet());
    	Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
    	String key = list.get(position);
    	HashMap<String,String> detail = data.get(key);
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.sms_contacts_list, null);
 
        TextView selected = (TextView) vi.findViewById(R.id.item_selected);
        // A reused row may have shown a selected contact, so the marker is hidden otherwise.
        if (detail.containsKey("selected")) {
        	selected.setVisibility(View.VISIBLE);
        } else {
        	selected.setVisibility(View.GONE);
        }
        TextView titleLabel = (TextView) vi.findViewById(R.id.item_titlelabel);
        titleLabel.setText(detail.get("name"));
        TextView subtitleLabel = (TextView) vi.findViewById(R.id.item_subtitlelabel);
        subtitleLabel.setText("(+"+key+")");
        return vi;
    }
}
