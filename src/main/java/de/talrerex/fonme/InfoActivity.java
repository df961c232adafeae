/*
 * Shows the bundled faq.html asset in the WebView of the faq layout when created, loading it once
 * per creation.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class InfoActivity extends Activity {

    /*
     * Lifecycle methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.faq);

        loadHtml();
    }

    public void loadHtml()
    {
        WebView mywebview = (WebView) findViewById(R.id.webview);
        mywebview.loadUrl("file:///android_asset/faq.html");
    }
}
