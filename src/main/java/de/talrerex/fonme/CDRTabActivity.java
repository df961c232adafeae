/*
 * Hosts six icon tabs, each running CDRListActivity with a "tab" extra from "1" to "6" (all,
 * answered, dial-out, missed, rejected, voicemail). onStart selects the first tab to show from the
 * int extra start_section, which defaults to 3. A later MYHOMEZONE24_UPDATE_CDR_TABHOST broadcast
 * carrying a switchToTab string can change the selection. The menu's delete item broadcasts
 * MYHOMEZONE24_CLEAR_CDR_LIST, which every open list handles by wiping the records and redrawing
 * itself.
 */
package de.talrerex.fonme;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class CDRTabActivity extends TabActivity {
	
	private static final String TAG = "CDRTabActivity";
	private TabHost mTabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cdr_tab);
		IntentFilter tabFilter = new IntentFilter("MYHOMEZONE24_UPDATE_CDR_TABHOST");
		// On Android 13 and later the receiver is registered as not exported; older versions use
		// the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(updateTabHost, tabFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateTabHost, tabFilter);
		}
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		Intent intent;
    
		// Tabs get zero-based indices in the order they are added here, 0 for All through 5 for
		// Mailbox; setCurrentTab uses these indices.
		intent = new Intent().setClass(this, CDRListActivity.class);
		intent.putExtra("tab", "1");
		setupImageTab(new TextView(this), "All", R.drawable.cdr_all_icon, intent);
		intent = new Intent().setClass(this, CDRListActivity.class);
		intent.putExtra("tab", "2");
		setupImageTab(new TextView(this), "In", R.drawable.cdr_incoming_icon, intent);
		intent = new Intent().setClass(this, CDRListActivity.class);
		intent.putExtra("tab", "3");
		setupImageTab(new TextView(this), "Out", R.drawable.cdr_outgoing_icon, intent);
		intent = new Intent().setClass(this, CDRListActivity.class);
		intent.putExtra("tab", "4");
		setupImageTab(new TextView(this), "Missed", R.drawable.cdr_missed_icon, intent);
		intent = new Intent().setClass(this, CDRListActivity.class);
		intent.putExtra("tab", "5");
		setupImageTab(new TextView(this), "Reject", R.drawable.cdr_reject_icon, intent);
		intent = new Intent().setClass(this, CDRListActivity.class);
		intent.putExtra("tab", "6");
		setupImageTab(new TextView(this), "Mailbox", R.drawable.cdr_vm_icon, intent);
	}
	
	@Override
  	protected void onStart() {
		super.onStart();
		Intent i = this.getIntent();
		if(i != null) {
			// onStart runs whenever the activity becomes visible, so the start tab is selected
			// again each time. Because indices are zero-based, the default 3 opens the fourth tab,
			// Missed.
			String tab = String.valueOf(i.getIntExtra("start_section", 3));
			Log.e("CDRTabActivity", "onStart() --> "+tab);
			mTabHost.setCurrentTab(Integer.valueOf(tab));
		}
	}
	
	private BroadcastReceiver updateTabHost = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent) {
			// switchToTab holds a zero-based index as text, such as "2" for Out; a non-numeric
			// value throws NumberFormatException.
			String myTab = intent.getStringExtra("switchToTab");
			if(myTab != null) {
				Log.e("MainActivity", "updateTabHost -> "+myTab);
				mTabHost.setCurrentTab(Integer.valueOf(myTab));
			}
		}
	};
	
	/**
	 * Adds a tab whose indicator is the tabs_bg layout showing tag as text; tag also names the tab
	 * spec.
	 */
	private void setupTab(final View view, final String tag, Intent i) {
		View tabview = createTabView(mTabHost.getContext(), tag);
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(i);
		mTabHost.addTab(setContent);
	}
	
	/**
	 * Adds a tab whose indicator shows only the image. tag names the tab spec, and i is the intent
	 * of the activity shown as the tab's content.
	 */
	private void setupImageTab(final View view, final String tag, final int image, Intent i) {
		View tabview = createImageTabView(mTabHost.getContext(), image);
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(i);
		mTabHost.addTab(setContent);
	}
	
	static View createTabView( final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	private static View createImageTabView( final Context context, final int image) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg_image, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.cdrTabImageView);
		imageView.setImageResource(image);
		return view;
	}
	
        /**
         * The View parameter matches the signature Android needs for a method named as an onClick
         * handler in a layout.
         */
        public void showOptions(View vIn)
        {
                openOptionsMenu();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)   {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.cdrlist_menu, menu);
                return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                switch (item.getItemId()) {
                        case R.id.opt_myhomezone_cdr_delete:
                                // ask the lists to clear all call records
                                Intent intent1 = new Intent("MYHOMEZONE24_CLEAR_CDR_LIST");
                                // Every CDRListActivity registered for this action clears the
                                // shared cdr table and redraws, not only the visible tab.
                                sendBroadcast(intent1);
                                break;
                }
                // super is called after the delete case, so other items get the default handling.
                return super.onOptionsItemSelected(item);
        }
	
	@Override
	protected void onDestroy() {
        	// Undoes the registration from onCreate before the activity is destroyed.
        	unregisterReceiver(updateTabHost);
		super.onDestroy();
	}
}
