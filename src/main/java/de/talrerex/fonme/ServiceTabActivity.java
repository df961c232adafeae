/*
 * Builds a tab host whose three tabs each embed ServiceListActivity, started with a different
 * "tab" extra. onCreate must call setup on the host before setupTab adds any tab.
 */
package de.talrerex.fonme;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * MainActivity's "Dienste" tab. Its three tabs show ServiceListActivity with the list type in the
 * "tab" extra: "2" all services, "3" by category, "4" free ones.
 */
public class ServiceTabActivity extends TabActivity {

	private TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services_tab);
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// Required before addTab, because the host is taken from the layout with findViewById.
		mTabHost.setup();
		// Added first, so this tab is the one shown when the screen opens.
		setupTab("Alle", "2");
		setupTab("Kategorien", "3");
		setupTab("Gratis", "4");
	}

	/**
	 * The same string is the spec's tag and the text passed to CDRTabActivity.createTabView for
	 * the indicator. listType goes unchanged into the "tab" extra.
	 */
	private void setupTab(final String tag, String listType) {
		Intent intent = new Intent().setClass(this, ServiceListActivity.class);
		intent.putExtra("tab", listType);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(CDRTabActivity.createTabView(mTabHost.getContext(), tag)).setContent(intent));
	}
}
