/*
 * Keeps the number being typed on a keypad screen in current_num and copies every change into
 * number_tv. dialNummer passes the number to the outgoing-call screen, and onRedial opens the call
 * log tabs. A starting activity can prefill the number through a "detail" map extra.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

public class DialerActivity extends Activity {
	protected static final String TAG = "DialerActivity";
	/**
	 * Holds the typed digits. Each handler edits this first and then copies it into number_tv.
	 */
	private String current_num = "";
	private TextView number_tv;
	private HashMap<String, String> detailInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		number_tv = (TextView) findViewById(R.id.number_tv);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			if(extras.containsKey("detail")){
				// The prefill is read from the "toDial" key of the map passed by the starting
				// activity.
				detailInfo = (HashMap<String, String>)extras.get("detail");
				current_num = detailInfo.get("toDial");
				number_tv.setText(current_num);
			}
		}
		
		
		Button delete_btn = (Button) findViewById(R.id.delete_btn);
		delete_btn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Log.e(TAG, "onLongClick: " + v.getTag());
				// Only a view tagged "delete" clears the number, and returning true then consumes
				// the long press. Any other tag returns false and leaves the number as it was.
				current_num = v.getTag().equals("delete") ? "" : current_num;
				number_tv.setText(v.getTag().equals("delete") ? "" : current_num);
				return v.getTag().equals("delete");
			}
		});
	}

	/**
	 * Removes the last character, so "123" becomes "12". On an empty number nothing is removed,
	 * but the display is still refreshed.
	 */
	public void onBackspace(View view) {
		if(current_num.length()>0)
		{
			current_num =current_num.substring(0,current_num.length()-1);
		}
		number_tv.setText(current_num);
	}

	public void onNumber(View view) {
		// Only the tags 0 to 9, * and # are appended. Any other tag leaves the number unchanged
		// but still refreshes the display.
		if(view.getTag().equals("1") || view.getTag().equals("2") || 
				view.getTag().equals("3") || view.getTag().equals("4") ||
				view.getTag().equals("5") || view.getTag().equals("6") ||
				view.getTag().equals("7") || view.getTag().equals("8") ||
				view.getTag().equals("9") || view.getTag().equals("0") || 
				view.getTag().equals("*") || view.getTag().equals("#"))
		{
			current_num += (String)((TextView)view).getTag();
		}
		number_tv.setText(current_num);
	}
	
	public void onRedial(View view) {
		Intent i = new Intent(this,CDRTabActivity.class);
		i.putExtra("start_section", 2);
		startActivity(i);
	}

	public void dialNummer(View view) {
		HashMap<String, String> detailInfo = new HashMap<String, String>();
		// The same displayed text is sent as both destination and name in the "callData" map.
		detailInfo.put("dst", number_tv.getText().toString());
		detailInfo.put("name", number_tv.getText().toString());
		
		Intent i = new Intent(DialerActivity.this, CallOutgoingActivity.class);
		i.putExtra("callData", detailInfo);
		startActivity(i);
	}
}
