/*
 * Base class for the Robolectric tests. Under Robolectric, the app's startActivity only records
 * the intent, so helpers here pick recorded intents up and start them. Server replies arrive on
 * the main looper, so waitFor and settle alternate idling it with short sleeps. The HTTP helpers
 * post straight to the server, as the network operator or as another client. State carried between
 * calls lives in the shared preferences and in the shadow application's queue of started intents,
 * which awaitStarted consumes.
 */
package de.talrerex.fonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import host.AddressBookProvider;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: the host's part (starting activities, handing results back), waiting for
 * the server stand-in's replies, and the operator calls that play the telephone network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FonmeTestBase {

    /**
     * Read the same way as ServerAPI.BASE_URL, so the tests' own requests reach the server the app
     * talks to.
     */
    static final String SERVER = System.getProperty("fonme.server", "http://127.0.0.1:8765/");
    /**
     * Unseeded, so each run gets different mobile numbers.
     */
    private static final Random RANDOM = new Random();

    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void ringTone() {
        // the host's media info for the bundled ring tone
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void releaseHandlers() {
        // Cleared under its own lock, so each test starts with no handlers left from the previous
        // one.
        synchronized (ShadowAsyncHttpResponseHandler.HANDLERS) {
            ShadowAsyncHttpResponseHandler.HANDLERS.clear();
        }
    }

    /** Runs the main looper until the condition holds (replies arrive on it). */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds of wall time. Each round idles, checks, then sleeps 20 ms, so
        // the condition is checked at most about 500 times.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Replies posted to the main looper run only when it is idled, so the condition is
            // checked after each idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the server's reply");
            }
            pause();
        }
    }

    /** Lets every request sent so far be answered. */
    static void settle() {
        // Runs 25 rounds of idle plus a 20 ms sleep, about half a second, with nothing to end it
        // early. It suits checks that something did not happen.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so callers inside lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts body as form data and returns the whole reply. Any failure, including an HTTP error
     * status from getInputStream, becomes a RuntimeException.
     */
    static String httpPost(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the whole stream as one token. An empty
                // reply makes next() throw, which is wrapped like any other failure.
                return scanner.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The telephone network's part: form fields as name, value, name, value … */
    static String operator(String... fields) {
        StringBuilder body = new StringBuilder();
        try {
            // Fields must come in pairs; an odd count reads past the end and throws. Only values
            // are URL-encoded. E.g. ("event", "ring", "src", "4940") gives event=ring&src=4940.
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return httpPost("operator", body.toString());
    }

    /** An app request made by the test itself, e.g. what another phone of the account does. */
    static String api(String endpoint, JSONObject data) {
        try {
            // The JSON goes as the single form field postData, the same as ServerAPI's requests.
            return httpPost(endpoint, "postData=" + URLEncoder.encode(data.toString(), "UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static JSONObject credentials(JSONObject account) throws Exception {
        return new JSONObject().put("custid", account.getString("custid")).put("sectoken", account.getString("sectoken"));
    }

    /** A caller rings the account; answers the callid. */
    static String ring(JSONObject account, String src) throws Exception {
        // Posts a ring for the account's hz number and returns the callid the server assigned,
        // which the hangup and voicemail helpers need.
        return new JSONObject(operator("event", "ring", "hznumber", account.getString("hznumber"), "src", src)).getString("callid");
    }

    static void missedCall(JSONObject account, String src) throws Exception {
        // A ring followed by a hangup of that same callid.
        operator("event", "hangup", "callid", ring(account, src));
    }

    static void voicemail(JSONObject account, String src) throws Exception {
        // Answers the ring with action "vm" on the account's behalf.
        api("dialin2.php", credentials(account).put("callid", ring(account, src)).put("action", "vm"));
    }

    static List<String> inbox(String to) {
        JSONArray texts;
        try {
            // The reply is a JSON array of the texts sent to a number or mail address; an empty
            // array gives an empty list.
            texts = new JSONArray(operator("event", "inbox", "to", to));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < texts.length(); i++) {
            result.add(texts.optString(i));
        }
        return result;
    }

    static String newMobileNumber() {
        // 1000000 plus a value below 9000000 always has seven digits, so numbers run from
        // 491701000000 to 491709999999.
        return "49170" + (1000000 + RANDOM.nextInt(9000000));
    }

    /** An account made at the server and stored as a finished registration leaves it. */
    JSONObject registeredAccount() throws Exception {
        String mobilenum = newMobileNumber();
        JSONObject profile = new JSONObject()
                .put("mobilenum", mobilenum).put("gender", "f").put("surname", "Erika").put("lastname", "Muster")
                .put("street", "Hauptstr.").put("hnum", "5").put("zip", "10115").put("city", "Berlin")
                .put("birth", "1980-03-07").put("email", mobilenum + "@example.org").put("nickname", "Eri")
                .put("recoverypw", "geheim");
        // The server answers with the new account's hznumber, custid and sectoken.
        JSONObject account = new JSONObject(api("registerUser2.php", profile));
        // commit, not apply, so the values are written before any activity reads them.
        context.getSharedPreferences("MYHOME24", 0).edit()
                .putString("MYHOME24_HZNUM", account.getString("hznumber"))
                .putString("MYHOME24_MOBILENUM", mobilenum)
                .putString("MYHOME24_CUSTID", account.getString("custid"))
                .putString("MYHOME24_SECTOKEN", account.getString("sectoken"))
                .putBoolean("SMS_VERIFIED", true).commit();
        SharedPreferences.Editor member = context.getSharedPreferences("MYHOME24_MEMBER", 0).edit();
        // The same keys the tests read back after registering through the app; birth stays in
        // year-month-day form.
        for (String key : new String[] { "surname", "lastname", "street", "hnum", "zip", "city", "email", "nickname", "mobilenum", "recoverypw", "gender", "birth" }) {
            member.putString(key, profile.getString(key));
        }
        member.commit();
        // The server's reply plus mobilenum, so it carries everything credentials, ring and the
        // tests need.
        return account.put("mobilenum", mobilenum);
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // fully shown.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    static ShadowApplication host() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Waits until an activity is started whose intent matches; earlier other starts are dropped. */
    static Intent awaitStarted(Predicate<Intent> matches) {
        // An array slot lets the lambda hand the matching intent out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so non-matching ones are
            // lost. Screens must therefore be awaited in the order they are started.
            for (Intent intent = host().getNextStartedActivity(); intent != null; intent = host().getNextStartedActivity()) {
                if (matches.test(intent)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the call the app dials (ACTION_CALL). */
    static Intent awaitCall() {
        return awaitStarted(intent -> Intent.ACTION_CALL.equals(intent.getAction()));
    }

    /** The host starts the activity of this class that the app asked for. */
    static <T extends Activity> T startNext(Class<T> activityClass) {
        // Matches on class name only. Intents without a component, such as ACTION_CALL, are
        // skipped and dropped.
        Intent intent = awaitStarted(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activityClass.getName()));
        // Uses the intent as sent, extras included, so the new activity sees the same data.
        return start(activityClass, intent);
    }

    /**
     * The expected tab tags in order, compared with tabTags as one whole list.
     */
    static final List<String> MAIN_TABS = Arrays.asList("Home", "Telefon", "Dienste", "Kontakte", "Listen");

    /** The tags of the main screen's tabs, in their order. */
    static List<String> tabTags(MainActivity main) {
        List<String> tags = new ArrayList<String>();
        // Read from the shadow's private tabSpecs field, because TabHost offers no list of its
        // specs.
        for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf(main.tabHost), "tabSpecs")) {
            tags.add(spec.getTag());
        }
        return tags;
    }

    /** The host's alarm fires once: the scheduled phone-status check (every 15 s) runs. */
    static void runScheduledPhoneCheck() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Only the next scheduled alarm is looked at, so another alarm scheduled before it would
        // fail these checks.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("no phone-status check is scheduled", alarm);
        assertEquals(15000, alarm.getIntervalMs());
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CheckPhoneStatusService.class.getName(), check.getComponent().getClassName());
        // The alarm's intent is not fired; the service is run directly instead.
        checkPhoneStatus();
    }

    /** The host runs the phone-status check once. */
    static void checkPhoneStatus() {
        // A new service instance each time, started with flags 0 and start id 1. Replies to its
        // requests still need waitFor or settle.
        Robolectric.buildService(CheckPhoneStatusService.class).create().startCommand(0, 1);
    }

    /** The host's address book, as the contacts provider. */
    static AddressBookProvider addressBook() {
        // Registers the provider under the contacts authority, so the app's contact queries are
        // answered from it.
        return Robolectric.setupContentProvider(AddressBookProvider.class, "com.android.contacts");
    }

    /** The host hands a finished child's result back to the activity that started it. */
    static void returnResult(Activity parent, Class<? extends Activity> childClass, Activity child) {
        // Robolectric matches this intent against the parent's startActivityForResult calls to
        // find the request code; only the child's result code and data carry over.
        shadowOf(parent).receiveResult(new Intent(parent, childClass), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The texts of one row of a UITableView, joined by " | ". */
    static String rowText(View table, int row) {
        // A missing row gives null from getChildAt, and texts then returns an empty string.
        return texts(((ViewGroup) table).getChildAt(row));
    }

    /**
     * Works depth-first: a TextView gives its own text, a group joins its children's non-empty
     * texts with " | ", and any other view gives "". E.g. children "Max", "" and "Home" give "Max
     * | Home".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    result.append(result.length() == 0 ? "" : " | ").append(text);
                }
            }
        }
        return result.toString();
    }

    /** Clicks the view showing exactly this text, as a user would. */
    static void click(Activity activity, String text) {
        // The whole window is searched from the decor view. The first match in depth-first order
        // is clicked, so a text shown twice clicks its earliest view.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing shows " + text, view);
        view.performClick();
    }

    private static View find(View view, String text) {
        // An exact, case-sensitive match on the whole text. Buttons are TextViews, so their labels
        // match too.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the row's own view, not a child. A missing row gives null and throws
     * NullPointerException.
     */
    static void clickRow(View table, int row) {
        ((ViewGroup) table).getChildAt(row).performClick();
    }
}
