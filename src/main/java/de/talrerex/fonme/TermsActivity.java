/*
 * Shows the terms screen by loading the bundled agb.html asset into the layout's WebView as soon
 * as the activity is created.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class TermsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);
		this.loadHtml();
	}

	public void loadHtml() {
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl("file:///android_asset/agb.html");
	}
}
