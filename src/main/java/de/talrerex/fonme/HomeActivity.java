/*
 * Runs the home screen: it shows the stored homezone number and the counts of new voicemails and
 * missed calls held in the local cdr table, and lets the user post the number. On each resume, and
 * on each MYHOMEZONE24_UPDATECDR broadcast, fetchUpdates posts the stored credentials to two
 * server endpoints. A JSON array reply is inserted into cdr as new rows, and then updateButtons
 * rebuilds the count rows from the table. Clicking a count row broadcasts a tab switch. Clicking
 * the number row opens a dialog whose choice opens the SMS recommend screen or a Facebook session
 * and feed dialog.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import br.com.dina.ui.widget.UITableView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as click listener for the number table and as the listener PostActionsDialog calls
 * back; the two count tables use the inner listener classes instead.
 */
public class HomeActivity extends FragmentActivity implements UITableView.ClickListener, PostActionsDialogListener
{
    private final static String TAG = "HomeActivity";

    /**
     * Reassigned by every count and save method, each of which opens it from dbManager and closes
     * it before returning, so no handle is carried between calls.
     */
    private SQLiteDatabase db = null;
    private DatabaseManager dbManager = null;
    /**
     * Set true only around the insert loops of saveEntries and saveVMEntries; a JSONException
     * thrown inside a loop leaves the method before the reset, so it then stays true.
     */
    boolean dbIsWorking = false;

    UITableView hzNumberTableView = null;
    UITableView hzVMTableView = null;
    UITableView hzMissedCallsTableView = null;

    /*
     * Lifecycle methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        
        hzNumberTableView = (UITableView) findViewById(R.id.hzNumberTableView);
        hzVMTableView = (UITableView) findViewById(R.id.hzVMTableView);
        hzMissedCallsTableView = (UITableView)findViewById(R.id.hzMissedCallsTableView);
        // Only this table reports clicks to the activity's own onClick, so either of its two rows
        // opens the post dialog.
        hzNumberTableView.setClickListener(this);

        dbManager = new DatabaseManager(this);

        // register Broadcast Receiver
        registerReceiver(updateCDRs, new IntentFilter("MYHOMEZONE24_UPDATECDR"));

        // Fills the number table once per creation; the two count tables are filled by
        // updateButtons, first called from onResume.
        showHomezoneNumber();

        VMClickListener vmlistener = new VMClickListener();
        hzVMTableView.setClickListener(vmlistener);
        CDRClickListener cdrlistener = new CDRClickListener();
        hzMissedCallsTableView.setClickListener(cdrlistener);
    }

    public void fetchUpdates()
    {
        // Each request has its own try so a JSONException while building the CDR request still
        // lets the voicemail request go out; both calls return before any reply arrives, and
        // results come back through the response handlers.
        try {
            getCDRUpdates();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            getVMUpdates();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showHomezoneNumber()
    {
        // get data from shared preferences
        SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
        // With no stored number hzNum is null and string concatenation makes the row text "+null".
        final String hzNum = pref.getString("MYHOME24_HZNUM", null);

        hzNumberTableView.addBasicItem(0, "+" + hzNum, null, "#869C48", true);
        hzNumberTableView.addBasicItem(R.drawable.action, getString(R.string.post_number), null);
        hzNumberTableView.commit();
    }

    /*
     * Button click handler methods
     */
    public void openDialer(View view) {
        Intent intent = new Intent(this, DialerActivity.class);
        startActivity(intent);
    }

    public void openMore(View view) {
        Log.e(TAG, "openMore()");
        Intent intent = new Intent(this, MoreListActivity.class);
        startActivity(intent);
    }

    public void openSMSRecommend(View view) {
        Intent intent = new Intent(this, SMSRecommendActivity.class);
        startActivity(intent);
    }

    /**
     * Each count table is cleared, given one row and committed; the label depends on the count: 0
     * keeps the "none" text, 1 the singular and above 1 the plural, so 3 voicemails give "3 neue
     * Nachrichten".
     */
    public void updateButtons()
    {
        // Count new voicemails
        String mailboxText = "Keine Nachrichten";
        int vmCount = countNewVMEntries();
        if ( vmCount == 1) {
            mailboxText = vmCount + " neue Nachricht";
        }
        else
            if ( vmCount > 1) {
                mailboxText = vmCount + " neue Nachrichten";
            }
        
        // Clearing first matters because this runs on every resume and after every saved reply;
        // without it rows would stack up.
        hzVMTableView.clear();
        hzVMTableView.addBasicItem(R.drawable.home_mail,mailboxText,null);
        hzVMTableView.commit();

        // Count new missed calls 
        String missedText = "Keine Anrufe";
        int missedCount = countNewMissedEntries();
        if ( missedCount == 1) {
            missedText = missedCount + " verpasster Anruf";
        }
        else
            if ( missedCount > 1) {
                missedText = missedCount + " verpasste Anrufe";
            }

        hzMissedCallsTableView.clear();
        hzMissedCallsTableView.addBasicItem(R.drawable.home_phone, missedText,null);
        hzMissedCallsTableView.commit();
    }

    /*
     * Database methods
     */
    public int countNewVMEntries()
    {
        // Counts by fetching every matching row and reading the cursor size; the cursor is closed
        // before the database so both are released before returning.
        int count = 0;
        db = dbManager.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM cdr WHERE isNew = 1 AND disposition = \"VM\";", null);
        count = cur.getCount();
        cur.close();
        db.close();

        return count;
    }

    public int countNewMissedEntries()
    {
        int count = 0;
        db = dbManager.getReadableDatabase();
        // Matches the disposition text exactly, so missed calls are counted only if the server
        // sent "MISSED" for them in saveEntries.
        Cursor cur = db.rawQuery("SELECT * FROM cdr WHERE isNew = 1 AND disposition = \"MISSED\";", null);
        count = cur.getCount();
        cur.close();
        db.close();

        return count;
    }

    /*
     * Button click handler methods
     */
    public void switchToVMList(View view) {
        // Sends the tab change as a broadcast for whatever receiver listens to
        // MYHOMEZONE24_UPDATETABHOST; both extras are strings, so the receiver has to read them
        // with getStringExtra.
        Intent i = new Intent("MYHOMEZONE24_UPDATETABHOST");
        i.putExtra("switchToTab", "4");
        i.putExtra("innerTab", "5");
        sendBroadcast(i);
    }

    /**
     * Same broadcast as switchToVMList with inner tab "3" instead of "5".
     */
    public void switchToList(View view) {
        Intent i = new Intent("MYHOMEZONE24_UPDATETABHOST");
        i.putExtra("switchToTab", "4");
        i.putExtra("innerTab", "3");
        sendBroadcast(i);
    }


    /*
     * Functionality methods
     */
    public void getCDRUpdates() throws JSONException
    {
        // get data from shared preferences
        SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);

        // build JSON object
        JSONObject newObject = new JSONObject();
        // A preference that is not stored yields null, and org.json's put with a null value
        // removes the key, so the request then simply lacks that field.
        newObject.put("mobilenum", pref.getString("MYHOME24_MOBILENUM", null));
        newObject.put("custid", pref.getString("MYHOME24_CUSTID", null));
        newObject.put("sectoken", pref.getString("MYHOME24_SECTOKEN", null));
        newObject.put("resellerid", "5100");

        // build request parameters
        RequestParams params = new RequestParams();
        // The whole request travels as one form field, postData, holding the JSON text.
        params.put("postData", newObject.toString());

        // send the request to the server
        ServerAPI.post("loadCDRs2.php", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(Throwable arg0, JSONArray arg1) {
                super.onFailure(arg0, arg1);
            }

            @Override
            public void onFailure(Throwable arg0, JSONObject arg1) {
                super.onFailure(arg0, arg1);
            }

            @Override
            public void onSuccess(JSONObject arg0) {
                super.onSuccess(arg0);

                String status = null;
                try {
                    // A reply without a status key throws here and leaves status null, so none of
                    // the branches below acts.
                    status = arg0.get("status").toString();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // Only status "error" leads anywhere, into showError; "ok", null and any other
                // value end the handler without effect.
                if (status == null) {}

                else if (status.equals("ok")) {}

                else if (status.equals("error"))
                {
                    // show error
                    try {
                        showError(arg0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(JSONArray arg0) {
                super.onSuccess(arg0);

                try {
                    // Inserts the rows and then refreshes the count tables; a malformed element
                    // stops the insert loop, and rows already inserted stay.
                    saveEntries(arg0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void getVMUpdates() throws JSONException
    {
        // get data from shared preferences
        SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);

        // build JSON object
        JSONObject newObject = new JSONObject();
        newObject.put("mobilenum", pref.getString("MYHOME24_MOBILENUM", null));
        newObject.put("custid", pref.getString("MYHOME24_CUSTID", null));
        newObject.put("sectoken", pref.getString("MYHOME24_SECTOKEN", null));
        // Unlike the CDR request, this one also sends the stored homezone number as src.
        newObject.put("src", pref.getString("MYHOME24_HZNUM", null));
        newObject.put("resellerid", "5100");

        // build request parameters
        RequestParams params = new RequestParams();
        params.put("postData", newObject.toString());

        // send the request to the server
        ServerAPI.post("loadVMs2.php", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(Throwable arg0, JSONArray arg1) {
                super.onFailure(arg0, arg1);
            }

            @Override
            public void onFailure(Throwable arg0, JSONObject arg1) {
                super.onFailure(arg0, arg1);
            }

            @Override
            public void onSuccess(JSONObject arg0) {
                super.onSuccess(arg0);

                String status = null;
                try {
                    status = arg0.get("status").toString();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if (status == null) {}

                // no errors
                else if (status.equals("ok")) {}

                else if (status.equals("error")) {
                    // show error
                    try {
                        showError(arg0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(JSONArray arg0) {
                super.onSuccess(arg0);

                try {
                    // Voicemail rows go through their own save method, which sets disposition to
                    // VM itself.
                    saveVMEntries(arg0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showError(JSONObject apiResponse ) throws JSONException
    {
        // Reads the errors array and nothing more; if the key is missing the JSONException goes
        // back to the calling handler, which prints it.
        apiResponse.getJSONArray("errors");
    }

    public void showErrorMessage( String errorMessage )
    {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Inserts one cdr row per array element, marked VM and new, and stops at the first element
     * that has a status key; rows before that element stay inserted.
     */
    public void saveVMEntries(JSONArray response) throws JSONException {
        Log.i(TAG, "saveVMEntries:" + response.toString());

        dbIsWorking = true;
        db = dbManager.getReadableDatabase();

        for (int i = 0; i < response.length(); i++)
        {
            ContentValues werte = null;

            JSONObject serviceObj = response.getJSONObject(i);

            // An element with a status key ends the loop instead of being read as a voicemail,
            // because it lacks the fields read below.
            if (serviceObj.has("status"))
            {
                break;
            }

            long secTS = serviceObj.getLong("ts");
            // The server timestamp is in seconds while Date wants milliseconds, e.g. 1000000000
            // becomes 1000000000000.
            long milSecTS = secTS * 1000;

            Log.i("HOME", "secTS -> " + secTS);
            Log.i("HOME", "milSecTS -> " + milSecTS);

            Date dt = new Date(milSecTS);
            Log.i("HOME", "DATE -> " + dt.toString());

            // SimpleDateFormat uses the device's default time zone; creationDate below uses the
            // same pattern for the moment the row is stored.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            werte = new ContentValues();
            werte.put("callDate", df.format(dt));
            werte.put("disposition", "VM");
            werte.put("dst", serviceObj.getString("dst"));
            werte.put("src", serviceObj.getString("src"));
            // The voicemail length is stored in the shared duration column.
            werte.put("duration", serviceObj.getString("vmlen"));
            // A Boolean in ContentValues is bound as 1, which is what the isNew = 1 filter in the
            // count queries matches.
            werte.put("isNew", true);

            Date dtToday = new Date();

            werte.put("creationDate", df.format(dtToday));

            // insert returns -1 on failure instead of throwing, so a row that is rejected does not
            // stop the loop.
            db.insert("cdr", null, werte);
        }

        dbIsWorking = false;
        db.close();
        // Counts are refreshed once, after the loop, so both tables show all rows inserted by this
        // reply together.
        updateButtons();
    }
    
    /**
     * Works like saveVMEntries, but call date and disposition come from the server as they are, so
     * a row is counted only if its disposition is exactly VM or MISSED.
     */
    public void saveEntries(JSONArray response) throws JSONException {
        dbIsWorking = true;

        db = dbManager.getReadableDatabase();

        for (int i = 0; i < response.length(); i++) {
            ContentValues werte = null;

            JSONObject serviceObj = response.getJSONObject(i);

            if (serviceObj.has("status")) {
                break;
            }

            werte = new ContentValues();
            werte.put("callDate", serviceObj.getString("calldate"));
            werte.put("disposition", serviceObj.getString("disposition"));
            werte.put("dst", serviceObj.getString("dst"));
            werte.put("src", serviceObj.getString("src"));
            werte.put("duration", serviceObj.getString("duration"));
            werte.put("isNew", true);

            Date dt = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // creationDate records when the row was stored, not when the call happened.
            werte.put("creationDate", df.format(dt));

            db.insert("cdr", null, werte);
        }

        dbIsWorking = false;
        db.close();
        updateButtons();
    }

    /*
     * Lifecycle methods
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Session.getActiveSession() != null) {
            // Passes the result on to the open session so a login started by openActiveSession in
            // onItemClicked can complete.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        Log.v(TAG, "requestCode=" + requestCode + ", resultCode" + resultCode + ", data=" + data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (dbIsWorking == false)
        {

        }
        // Stored counts are shown at once; fetchUpdates then requests new rows, and each saved
        // array triggers updateButtons again.
        updateButtons();
        fetchUpdates();
    }

    @Override
    protected void onPause()
    {  
        if (dbIsWorking == false)
        {

        }
        super.onPause();
    }

    @Override
    protected void onDestroy () {
        // Pairs with the registration in onCreate, so the receiver keeps triggering fetches while
        // the activity is paused or stopped.
        unregisterReceiver(updateCDRs);
        if (Session.getActiveSession() != null)
        {
            // Closes the session and clears its token information when the activity is destroyed.
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        super.onDestroy();
    }

    /*
     * Broadcast receiver members
     */
    private BroadcastReceiver updateCDRs =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and only starts the two requests; their replies are handled
            // later.
            fetchUpdates();
        }
    };

    // private class to handle voicemail row clicks
    private class VMClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {
            // The index is ignored because the voicemail table holds a single row.
            switchToVMList(null);
        }
    }

    // private class to handle missed call row clicks
    private class CDRClickListener implements UITableView.ClickListener {
        @Override
        public void onClick(int index) {
            // The index is ignored because the missed calls table holds a single row.
            switchToList(null);
        }
    }

    @Override
    public void onItemClicked(int which) {
        Log.e(TAG, "WHICH="+which);
        if (which==0) {
            openSMSRecommend(null);
        } else if (which==1) {
            
            Session.openActiveSession(this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    
                    Log.e(TAG, "session.isOpened="+session.isOpened());
                    Log.e(TAG, "session.isClosed="+session.isClosed());

                    Log.e(TAG, "state="+state);
                    Log.e(TAG, "exception="+(exception!=null?exception.getMessage():exception));
                    
                    // The feed dialog is opened only when the reported session is open; closed or
                    // failed states are just logged.
                    if (session.isOpened()) {
                        publishFeedDialog();
                    }
                }
            });
        }
    }
    
    @Override
    public void onClick(int index) {
        // Note: index==0 means first row...
        Log.e(TAG, "index="+index);
        
        DialogFragment dialog = new PostActionsDialog();
        // Every row of the number table opens the same dialog; its choice comes back through
        // onItemClicked.
        dialog.show(getSupportFragmentManager(), "PostActionsDialog");
    }

    /**
     * Static nested class, so the fragment manager can rebuild it without an outer instance; it
     * reaches the host only through the listener set in onAttach.
     */
    public static class PostActionsDialog extends DialogFragment {
        /**
         * Set in onAttach, which runs before onCreateDialog, so it is in place when an item is
         * clicked.
         */
        private PostActionsDialogListener mListener;
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.post_number)
                    .setItems(R.array.post_actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position of the selected item
                            mListener.onItemClicked(which);
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }

        // Override the Fragment.onAttach() method to instantiate the PostActionsDialogListener
        @Override
        public void onAttach(Activity activity) {
            // The cast fails with a ClassCastException naming the activity if the host does not
            // implement PostActionsDialogListener.
            super.onAttach(activity);
            // Verify that the host activity implements the callback interface
            try {
                // Instantiate the PostActionsDialogListener so we can send events to the host
                mListener = (PostActionsDialogListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement PostActionsDialogListener");
            }
        }
    }

    /**
     * Posts a feed story built from the stored homezone number and string resources through the
     * active session, then reports the outcome in a toast.
     */
    private void publishFeedDialog() {

        // get data from shared preferences
        SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
        String hzNum = pref.getString("MYHOME24_HZNUM", null);

        Bundle params = new Bundle();
        params.putString("name", getString(R.string.meine_neue_nummer));
        params.putString("caption", "+" + hzNum);
        params.putString("description", "");
        params.putString("link", getString(R.string.http_link));
        params.putString("picture", getString(R.string.logo_gross_url));

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A null error with no post_id is still treated as a cancel, the same as a
                        // FacebookOperationCanceledException.
                        if (error == null) {
                            // When the story is posted, echo the success and the post Id.
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                Toast.makeText(HomeActivity.this, "Nachricht erfolgreich abgeschickt", Toast.LENGTH_SHORT).show();
                            } else {
                                // User clicked the Cancel button
                                Toast.makeText(HomeActivity.this, "Publish cancelled", Toast.LENGTH_SHORT).show();
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            // User clicked the "x" button
                            Toast.makeText(HomeActivity.this, "Publish cancelled", Toast.LENGTH_SHORT).show();
                        } else {
                            // Generic, ex: network error
                            Toast.makeText(HomeActivity.this, "Error posting story", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).build();
        feedDialog.show();
    }
}
