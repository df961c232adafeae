/*
 * Shows two tabs in a TabHost taken from the layout, each embedding its own activity through a
 * content intent. The indicators are built by the same CDRTabActivity.createTabView helper that
 * ServiceTabActivity uses.
 */
package de.talrerex.fonme;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Terms and privacy, opened from the "More" list: the tabs "AGB" (TermsActivity) and
 * "Datenschutz" (PrivacyActivity).
 */
public class TermsPrivacyTabActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_privacy_tab);
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		// Must run before addTab, because the host comes from findViewById rather than from
		// getTabHost.
		tabHost.setup();
		// Added first, so "AGB" is the tab shown when the screen opens.
		tabHost.addTab(tabHost.newTabSpec("AGB").setIndicator(CDRTabActivity.createTabView(tabHost.getContext(), "AGB"))
				.setContent(new Intent().setClass(this, TermsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("Datenschutz").setIndicator(CDRTabActivity.createTabView(tabHost.getContext(), "Datenschutz"))
				.setContent(new Intent().setClass(this, PrivacyActivity.class)));
	}
}
