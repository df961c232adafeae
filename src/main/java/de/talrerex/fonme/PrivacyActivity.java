/*
 * Shows the privacy page from the app's assets in the WebView of the terms layout, loaded in
 * onCreate once the layout is set.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PrivacyActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		loadHtml();
	}
	
	/**
	 * Load html.
	 */
	public void loadHtml() {
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl("file:///android_asset/privacy.html");
	}
	
}
