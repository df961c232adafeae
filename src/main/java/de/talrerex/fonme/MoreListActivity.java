/*
 * Shows a settings-and-help menu as a UITableView whose rows each open another screen.
 * createListView adds eight rows in a fixed order and installs a listener that passes the tapped
 * row's index to openDetail. openDetail maps indices 0 to 7 to one opener each, so the row order
 * and the switch cases must change together. Seven openers start an activity with no extras, while
 * the hotline row passes a fixed service map to ServiceDetailActivity.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import br.com.dina.ui.widget.UITableView;

import java.util.HashMap;

public class MoreListActivity extends Activity {

    UITableView tableView;
    private static final String TAG = "MoreListActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_list);

        tableView = (UITableView) findViewById(R.id.tableView);

        createListView();
    }

    /**
     * Indices outside 0–7 match no case and do nothing.
     */
    public void openDetail(int position){
        Log.e(TAG, "POSITION=" + position);

        switch(position) {
            case 0: openSettings(); break;
            case 1: openMyHomezoneSettings(); break;
            case 2: openPricetable(); break;
            case 3: openHelp(); break;
            case 4: openSupportCall(); break;
            case 5: openFeedback(); break;
            case 6: openInfo(); break;
            case 7: openTerms(); break;
        }
    }

    private void openPricetable()
    {
        Log.e(TAG, "MHZ-82");
        Intent intent = new Intent(this, PricetableAndServicesActivity.class);
        startActivity(intent);
    }

    public void openSettings() {
        Intent intent = new Intent(this, MySettingsActivity.class);
        startActivity(intent);
    }

    public void openMyHomezoneSettings() {
        Intent intent = new Intent(this, MyHomezoneSettingsActvity.class);
        startActivity(intent);
    }

    public void openFeedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    /**
     * The "Hilfe" row opens InfoActivity, while the "Impressum" row goes to ImpressActivity
     * through openInfo.
     */
    public void openHelp() {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    public void openSupportCall() {
        // The fixed map includes the keys dst and short, which MainActivity.openOutgoingCall also
        // reads from a callData map.
        HashMap<String,String> detailInfo = new HashMap<String, String>();
        detailInfo.put("id", "160");
        detailInfo.put("short", "1");
        detailInfo.put("dst", "9002");
        detailInfo.put("category", "MyHomeZone");
        detailInfo.put("name", "Kunden-Hotline");
        detailInfo.put("phoneNumber", "9002");
        detailInfo.put("serviceDescription", "Fragen? Hier wird Dir geholfen!");
        Intent i = new Intent(this, ServiceDetailActivity.class);
        i.putExtra("detail", detailInfo);
        startActivity(i);
    }

    public void openInfo() {
        Intent intent = new Intent(this, ImpressActivity.class);
        startActivity(intent);
    }

    public void openTerms() {
        Intent intent = new Intent(this, TermsPrivacyTabActivity.class);
        startActivity(intent);
    }

    public void createListView(){
        // Clearing first lets repeated calls rebuild the list instead of appending a second set of
        // rows. commit must follow the last addBasicItem for the rows to appear.
        tableView.clear();
        CustomClickListener listener = new CustomClickListener();
        tableView.setClickListener(listener);
        tableView.addBasicItem("Persönliche Einstellungen");
        tableView.addBasicItem("Fonme Einstellungen");
        tableView.addBasicItem("Preisliste und Dienste");
        tableView.addBasicItem("Hilfe");
        tableView.addBasicItem("Kunden-Hotline");
        tableView.addBasicItem("Feedback");
        tableView.addBasicItem("Impressum");
        tableView.addBasicItem("AGB und Datenschutz");

        tableView.commit();
    }

    /**
     * A non-static inner class, so onClick can call this activity's openDetail with the tapped
     * index.
     */
    private class CustomClickListener implements UITableView.ClickListener
    {
        @Override
        public void onClick(int index) {
            openDetail(index);
        }
    }
}
