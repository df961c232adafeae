/*
 * Shows the bundled impress.html asset in the WebView of its layout when created.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ImpressActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.impress);

        loadHtml();
    }

    public void loadHtml()
    {
        WebView mywebview = (WebView) findViewById(R.id.webview);
        mywebview.loadUrl("file:///android_asset/impress.html");
    }
}
