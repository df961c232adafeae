/*
 * Hosts the app's five-tab main screen when the stored account data is complete, and otherwise
 * opens the launcher flow, whose successful result builds the tabs. onCreate registers three
 * broadcast receivers, guarded by the app's C2D_MESSAGE permission, that let other components
 * switch tabs, start an outgoing call through the server, or show the incoming-call screen.
 * handlePush turns a JSON push payload into those broadcasts. The "MYHOME24" preferences hold the
 * account state that checkRegistrationStatus, onResume and openOutgoingCall read. A repeating
 * alarm restarts CheckPhoneStatusService, and the GCM helpers keep a registration id tied to the
 * app's version code.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TabActivity {

    /**
     * Request codes that tell onActivityResult which child activity returned; they only need to
     * differ from each other. REGISTER and RESTORE never start an activity here; they come back
     * inside the launcher result as its SECOND_REQUESTCODE extra.
     */
    static final int REGISTER_REQUEST_CODE = 123;
    static final int RESTORE_REQUEST_CODE = 654;
    static final int CALLOUT_REQUEST_CODE = 687;
    static final int CALLIN_REQUEST_CODE = 895;
    static final int LAUNCHER_REQUEST_CODE = 780;
    static final int VERIFY_SMS_REQUEST_CODE = 346;
    /**
     * Stays null until showMainView runs, and onActivityResult uses that null to decide whether
     * the tabs still have to be built.
     */
    public TabHost tabHost;

    private static final String TAG = "MainActivity";
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog so its result can be told apart from
     * the other child results.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9100;

    /**
     * Google Project Number
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private GoogleCloudMessaging gcm;
    /**
     * Application context kept for the background GCM task, so that task does not depend on this
     * activity's own context.
     */
    private Context context;

    /**
     * Written on the AsyncTask's worker thread in registerInBackground and then persisted by
     * storeRegistrationId.
     */
    private String regid;

    /**
     * Acts only when a "switchToTab" extra is present, and that extra must be a decimal tab index.
     * Indices follow the order in showMainView: for example, "3" selects Kontakte. A non-numeric
     * value makes parseInt throw NumberFormatException. An optional "innerTab" is forwarded in a
     * second broadcast so a nested tab host can switch as well.
     */
    private BroadcastReceiver updateTabHost = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String myTab = intent.getStringExtra("switchToTab");
            if( myTab != null ) {
                tabHost.setCurrentTab(Integer.parseInt(myTab));
                String innerTab = intent.getStringExtra("innerTab");
                if (innerTab != null && !innerTab.isEmpty()) {
                    Intent intent2 = new Intent("MYHOMEZONE24_UPDATE_CDR_TABHOST");
                    intent2.putExtra("switchToTab", innerTab);
                    sendBroadcast(intent2);
                }
            }
        }
    };

    /**
     * Expects a "callData" extra holding a HashMap<String, String> with at least "dst" and hands
     * it to openOutgoingCall; a JSONException from building the request is only printed.
     */
    private BroadcastReceiver openOutgoingCall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // If no Bundle, return this function
            if (extras.isEmpty()) {
                return;
            }
            // Unchecked cast: a callData extra of any other type fails here with
            // ClassCastException.
            HashMap<String, String> callData = (HashMap<String, String>) extras.get("callData");
            try {
                MainActivity.this.openOutgoingCall(callData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the "dialin" broadcast that handlePush builds, with src, callid and dst in
     * callData, and opens the incoming-call screen.
     */
    private BroadcastReceiver openIncomingCall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // If no Bundle, return this function
            if (extras.isEmpty()) {
                return;
            }
            HashMap<String, String> callData = (HashMap<String, String>) extras.get("callData");
            MainActivity.this.openIncomingCall(callData);
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is initialised before anything else runs, so failures later in onCreate
        // can be reported.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.main);
        Log.e(TAG, "onCreate()");

        // The receivers are registered before handlePush runs below, because handlePush reaches
        // them only by broadcast. The permission argument limits senders to holders of
        // C2D_MESSAGE.
        registerReceiver(updateTabHost, new IntentFilter("MYHOMEZONE24_UPDATETABHOST"),
                Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(openOutgoingCall, new IntentFilter("MYHOMEZONE24_OPENOUTGOINGCALL"),
                Manifest.permission.C2D_MESSAGE, null);
        registerReceiver(openIncomingCall, new IntentFilter("MYHOMEZONE24_OPENINCOMINGCALL"),
                Manifest.permission.C2D_MESSAGE, null);

        context = getApplicationContext();
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            registerC2DM();
        }

        // A registered user gets the tabs and the status-service alarm, and any push payload
        // delivered in the launch intent's "hz" extra is processed. Everyone else is sent to the
        // launcher.
        if( checkRegistrationStatus() ) {
            showMainView();

            // Start our service
            startPhoneStatusService();

            if( getIntent().hasExtra("hz") ) {
                String push = (String)getIntent().getExtras().get("hz");
                try {
                    handlePush(push);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            showLaunchView();
        }
    }

    /**
     * Only logs before deferring to the base class.
     */
    protected void onPause() {
        Log.e(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume()");

        // Check device for Play Services APK.
        checkPlayServices();

        // Runs after every return to this activity, including after onActivityResult. While
        // SMS_VERIFIED is false, the verification screen is reopened each time, and it reports
        // back under VERIFY_SMS_REQUEST_CODE.
        if( checkRegistrationStatus() ) {
            SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
            boolean isSmsVerified = pref.getBoolean("SMS_VERIFIED", false);

            if( !isSmsVerified ) {
                Intent intent = new Intent(this, SMSVerification.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, VERIFY_SMS_REQUEST_CODE);
            }
        } else {
            showLaunchView();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A recoverable error shows the resolution dialog and an
        // unrecoverable one finishes the activity, and both return false. onResume ignores the
        // return value, so there only the dialog or finish has an effect.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs; setIntent is not called, so getIntent keeps returning the original launch
        // intent.
        Log.e(TAG, "onNewIntent ---> intent=" + intent.toString());
    }

    protected void onStop() {
        Log.e(TAG, "onStop()");
        super.onStop();
    }

    // Start CheckPhoneStatusService
    public void startPhoneStatusService()
    {
        Log.i(TAG, "startPhoneStatusService()");

        // Request code 0 with flags 0 yields the same PendingIntent on every call, so scheduling
        // again replaces the earlier alarm instead of adding a second one.
        Intent serviceIntent = new Intent(this, CheckPhoneStatusService.class);
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, serviceIntent, 0);

        // 1000*15 = 15000 ms, and the first run is due 15 s from now; RTC alarms do not wake a
        // sleeping device, and inexact alarms may be shifted by the system.
        long interval = 1000*15;
        long firstStart = System.currentTimeMillis() + interval;

        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Restart CheckPhoneStatusService every 15 seconds
        am.setInexactRepeating(AlarmManager.RTC, firstStart, interval, servicePendingIntent);
    }

    /**
     * The payload must be a JSON object with an "action" field, and getString throws JSONException
     * if that or any field an action needs is missing. "dialin" requires src, callid and dst.
     * Actions not listed here, and "removenum", do nothing.
     */
    public void handlePush(String hzInfo) throws JSONException {
        JSONObject hz = new JSONObject(hzInfo);
        String status = hz.getString("action");

        switch(status){
            case "dialin":
                Intent i = new Intent("MYHOMEZONE24_OPENINCOMINGCALL");
                HashMap<String, String> detailInfo = new HashMap<String, String>();
                detailInfo.put("src", hz.getString("src"));
                detailInfo.put("callid", hz.getString("callid"));
                detailInfo.put("dst", hz.getString("dst"));
                i.putExtra("callData", detailInfo);
                // Restricts delivery of the call data to receivers inside this app's package.
                i.setPackage(getPackageName());
                sendBroadcast(i);
                break;
            case "missed":
            case "newvm":
                // Carries no switchToTab extra, so this activity's own receiver leaves the tab
                // unchanged.
                i = new Intent("MYHOMEZONE24_UPDATETABHOST");
                sendBroadcast(i);
                break;
            case "message":
                i = new Intent("MYHOMEZONE24_UPDATETABHOST");
                i.putExtra("switchToTab", "3");
                sendBroadcast(i);
                break;
            case "removenum":
                break;
        }
    }

    public void registerC2DM() {
        // Legacy C2DM registration request. The "app" extra is an empty broadcast PendingIntent
        // that identifies this package to the registration service.
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", SENDER_ID);
        startService(registrationIntent);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // Returns "" when no id is stored or when the stored version code differs from the
        // installed one.
        final SharedPreferences prefs = this.getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            // The package manager lookup for this app's own package name yields the versionCode
            // that storeRegistrationId saves next to the id.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // gcm.register blocks on the network, so it runs on the AsyncTask's worker thread.
        // onPostExecute logs the outcome on the UI thread. On IOException nothing is stored, and
        // only the error text is logged.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered";

                    // Called only after register returns an id; the id is persisted afterwards.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.e(TAG, "GCM: " + msg);
            }
        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The id and the version code are written in one editor, so getRegistrationId can detect
        // an app update. commit writes synchronously, and its boolean result is not checked.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    public void showLaunchView() {
        // The launcher's outcome comes back to onActivityResult under LAUNCHER_REQUEST_CODE.
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, LAUNCHER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are acted on, and each of them ends with the tabs shown once.
        if (resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "onActivityResult - resultCode -> RESULT_OK");

            if (requestCode == LAUNCHER_REQUEST_CODE) {
                Log.e(TAG, "onActivityResult - requestCode -> LAUNCHER_REQUEST_CODE");
                String messageString = "";
                // getInt yields 0 when SECOND_REQUESTCODE is absent. Any value other than REGISTER
                // or RESTORE leaves the toast text empty.
                int secRequestCode = data.getExtras().getInt("SECOND_REQUESTCODE");
                if (secRequestCode == MainActivity.REGISTER_REQUEST_CODE) {
                    messageString = "Willkommen bei MyHomeZone24!";
                }
                else if (secRequestCode == MainActivity.RESTORE_REQUEST_CODE) {
                    messageString = "Sie haben Ihren Account erfolgreich wiederhergestellt!";
                }
                Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
                // Started here because onCreate skips the alarm for users who were not yet
                // registered at launch.
                startPhoneStatusService();
            }
            else if (requestCode == CALLOUT_REQUEST_CODE) {

            }
            else if (requestCode == CALLIN_REQUEST_CODE) {

            }
            else if (requestCode == VERIFY_SMS_REQUEST_CODE) {
                Toast.makeText(this, "Mobilfunknummer Aktivierung - SMS Bestätigung erfolgreich!", Toast.LENGTH_LONG).show();
            }

            // TabHost.addTab appends, so building the tabs only while tabHost is null stops a
            // second OK result from duplicating the five tabs.
            if (tabHost == null) {
                showMainView();
            }
        }
    }

    public void showMainView() {

        Resources res = getResources(); // Resource object to get Drawables
        // Each tab hosts a whole activity. The order of the addTab calls fixes the indices 0–4
        // (Home, Telefon, Dienste, Kontakte, Listen) that the switchToTab extra refers to.
        tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, HomeActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("Home").setIndicator("Home", res.getDrawable(R.drawable.ic_tab_first)).setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, DialerActivity.class);
        spec = tabHost.newTabSpec("Telefon").setIndicator("Telefon", res.getDrawable(R.drawable.ic_tab_fifth)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ServiceTabActivity.class);
        spec = tabHost.newTabSpec("Dienste").setIndicator("Dienste", res.getDrawable(R.drawable.ic_tab_second)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ContactsActivity.class);
        spec = tabHost.newTabSpec("Kontakte").setIndicator("Kontakte", res.getDrawable(R.drawable.ic_tab_third)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, CDRTabActivity.class);
        spec = tabHost.newTabSpec("Listen").setIndicator("Listen", res.getDrawable(R.drawable.ic_tab_fourth)).setContent(intent);
        tabHost.addTab(spec);

        // Selecting index 3 first makes the TabHost start the Kontakte activity at once. Selecting
        // 0 afterwards leaves Home on screen.
        tabHost.setCurrentTab(3);
        tabHost.setCurrentTab(0);
    }

    /**
     * Produces an international number without a leading "+". Characters other than "+" and digits
     * are removed first, and prefixes are rewritten only when at least 9 characters remain. For
     * example, "0171 1234567" becomes "01711234567" and then "491711234567". "+49 171 1234567" and
     * "0049 171 1234567" both become "491711234567". "110" is too short and comes back as given.
     */
    public String formatPhoneNumberToInternational(String phoneNumber){
        String firstChar;
        // Unchanged input is returned if no prefix rule applies
        String formattedPhoneNumber = phoneNumber;
        String firstTwoChar;

        String trimmedPhoneNumber = phoneNumber.replaceAll("[^+0-9]", "");

        if (trimmedPhoneNumber.length() >= 9) {
            // Checking if the user wants to call from Deutsches Festnetz
            firstChar = trimmedPhoneNumber.substring(0, 1);
            firstTwoChar = trimmedPhoneNumber.substring(0, 2);
            if (firstChar.equals("+")) {
                formattedPhoneNumber = trimmedPhoneNumber.substring(1); // Number has internationals already -> strip + and leave number unchanged
            }
            else if (firstTwoChar.equals("00")) {
                formattedPhoneNumber = trimmedPhoneNumber.substring(2); // Number has internationals already -> strip 00 and leave number unchanged
                // Prepending "+" and then cutting the first character leaves the value unchanged,
                // so the "00" case returns the digits after the 00.
                formattedPhoneNumber = ("+" + formattedPhoneNumber).substring(1);

            }
            else if (firstChar.equals("0")) {
                formattedPhoneNumber = trimmedPhoneNumber.substring(1);
                formattedPhoneNumber = ("+49" + formattedPhoneNumber).substring(1); // Number has no internationals yet -> strip 0 and add +49
            }
        }
        return formattedPhoneNumber;
    }

    /**
     * The emergency numbers 110 and 112 are dialled directly with ACTION_CALL and never reach the
     * server. Any other dst is posted to dialout2.php together with the stored credentials, and
     * dst is formatted by formatPhoneNumberToInternational. A null dst throws NullPointerException
     * at equals.
     */
    public void openOutgoingCall(HashMap<String, String> callData) throws JSONException {
        String dstNum = callData.get("dst");

        if( dstNum.equals("110") || dstNum.equals("112") ) {
            Intent actionIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + dstNum));
            startActivity(actionIntent);
        } else {

            SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);

            JSONObject newObject = new JSONObject();

            // add the key pairs
            newObject.put("mobilenum", pref.getString("MYHOME24_MOBILENUM", null));
            newObject.put("custid", pref.getString("MYHOME24_CUSTID", null));
            newObject.put("sectoken", pref.getString("MYHOME24_SECTOKEN", null));
            newObject.put("src", pref.getString("MYHOME24_HZNUM", null));
            newObject.put("dst", formatPhoneNumberToInternational(callData.get("dst")));
            // "short" is copied into the request only when the caller supplied it.
            if(callData.containsKey("short")) {
                newObject.put("short", callData.get("short"));
            }
            newObject.put("resellerid", "5100");

            RequestParams params = new RequestParams();
            // The whole JSON object travels as the single form field "postData".
            params.put("postData", newObject.toString());

            ServerAPI.post("dialout2.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(throwable, errorResponse);
                }

                @Override
                public void onFailure(Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(throwable, errorResponse);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    super.onSuccess(response);

                    // Only a "status" field is inspected. "ok" dials the stored MYHOME24_HZNUM
                    // with a "+" in front, not dst, and "error" shows a toast. Any other value, or
                    // no status at all, does nothing.
                    String status = null;
                    if (response.has("status")) {
                        try {
                            status = response.get("status").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (status != null) {
                            if (status.equals("ok")) {

                                SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);
                                Intent actionIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+" + pref.getString("MYHOME24_HZNUM", null)));
                                startActivity(actionIntent);
                            } else if (status.equals("error")) {
                                Toast.makeText(getApplicationContext(), "Ein unbekannter Fehler ist aufgetreten - Versuchen Sie es später erneut!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(JSONArray response) {
                    super.onSuccess(response);
                }
            });
        }
    }


    public void openIncomingCall(HashMap<String, String> callData) {
        // The callData map travels as a Serializable extra. The result returns under
        // CALLIN_REQUEST_CODE, whose branch does nothing beyond building the tabs if they are
        // missing.
        Intent intent = new Intent(this, CallIncomingActivity.class);
        intent.putExtra("callData", callData);
        startActivityForResult(intent, CALLIN_REQUEST_CODE);
    }

    public boolean checkRegistrationStatus() {
        SharedPreferences pref = getSharedPreferences("MYHOME24", MODE_PRIVATE);

        // Registration means all four keys are present; an empty string still counts as present,
        // and only a missing key (null) fails the check.
        if( pref.getString("MYHOME24_HZNUM", null) == null ||
                pref.getString("MYHOME24_MOBILENUM", null) == null ||
                pref.getString("MYHOME24_CUSTID", null) == null ||
                pref.getString("MYHOME24_SECTOKEN", null) == null )
                return false;
        else
            return true;
    }

    @Override
    protected void onDestroy() {
        // Removes exactly the three receivers that onCreate registered.
        unregisterReceiver(openOutgoingCall);
        unregisterReceiver(openIncomingCall);
        unregisterReceiver(updateTabHost);
        super.onDestroy();
    }
}
