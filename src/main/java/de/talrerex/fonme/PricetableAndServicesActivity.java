/*
 * Shows a static prices-and-services page. Its text view gets an HTML string resource rendered
 * through Html.fromHtml, and the options menu is inflated from its own menu resource.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.widget.TextView;

public class PricetableAndServicesActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pricetable_and_services);

        TextView content_text = (TextView) findViewById(R.id.content_text);
        // Html.fromHtml turns the markup into styled text, so only simple inline formatting
        // appears.
        content_text.setText(Html.fromHtml(getString(R.string.internal_services_html)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pricetable_and_services, menu);
        return true;
    }

}
