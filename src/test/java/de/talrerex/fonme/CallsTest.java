/*
 * Exercises the calling paths against the running server. The test plays the network through
 * operator events and reads the server's call records back to see what the app reported. Calls the
 * app dials are caught as ACTION_CALL intents, and screens it opens are started by the host
 * helpers. The phone-status check is run by hand through checkPhoneStatus rather than by its
 * alarm. Broadcasts and pushes go through the application context, so the app's receivers handle
 * them.
 */
package de.talrerex.fonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TabHost;
import android.widget.TextView;

import host.AddressBookProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Dialer, outgoing and incoming calls, phone-status polling, push messages and deep links. */
public class CallsTest extends FonmeTestBase {

    /**
     * Indexed by digit value, so KEYS[c - '0'] is the button for digit c; e.g. '7' - '0' is 7.
     */
    private static final int[] KEYS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

    /**
     * The server's records for the account; each test reads index 0 after a single call.
     */
    private static JSONArray callRecords(JSONObject account) throws Exception {
        return new JSONArray(api("loadCDRs2.php", credentials(account)));
    }

    @Test
    public void dialerBuildsTheNumberAndDialsOutThroughTheServer() throws Exception {
        JSONObject account = registeredAccount();
        DialerActivity dialer = start(DialerActivity.class);
        TextView number = dialer.findViewById(R.id.number_tv);

        for (char digit : "0301234567".toCharArray()) {
            dialer.findViewById(KEYS[digit - '0']).performClick();
        }
        // Removes the last digit, so ten typed digits leave the nine checked below.
        click(dialer, "Löschen");
        assertEquals("030123456", number.getText().toString());
        click(dialer, "Anrufen");
        CallOutgoingActivity outgoing = startNext(CallOutgoingActivity.class);

        assertEquals("030123456", rowText(outgoing.contactTableView, 0));
        // The phone dials the account's hz number with a "+", not the typed one. The typed target
        // goes to the server and appears as the record's dst.
        assertEquals(Uri.parse("tel:+" + account.getString("hznumber")), awaitCall().getData());
        assertTrue(outgoing.isFinishing());
        JSONObject record = callRecords(account).getJSONObject(0);
        assertEquals("DIALOUT", record.getString("disposition"));
        // The leading 0 of 030123456 is replaced by 49, giving 4930123456.
        assertEquals("4930123456", record.getString("dst"));

        // A long press on delete clears the whole number.
        dialer.findViewById(R.id.delete_btn).performLongClick();
        assertEquals("", number.getText().toString());
        // With the number cleared, this opens the call lists on the "Out" tab.
        click(dialer, "Wahlwiederholung");
        CDRTabActivity lists = startNext(CDRTabActivity.class);
        assertEquals("Out", shadowOf((TabHost) lists.findViewById(android.R.id.tabhost)).getCurrentTabSpec().getTag());
    }

    @Test
    public void anOutgoingCallTheServerRefusesShowsTheError() throws Exception {
        registeredAccount();
        HashMap<String, String> callData = new HashMap<String, String>();
        // An empty destination, which the server refuses.
        callData.put("dst", "");

        // A HashMap is Serializable, so it travels as a serializable extra.
        CallOutgoingActivity outgoing = start(CallOutgoingActivity.class, new Intent(context, CallOutgoingActivity.class).putExtra("callData", callData));

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.unknown_err_try_later), ShadowToast.getTextOfLatestToast());
        // A refused call leaves the screen open, unlike the accepted call above, which finishes.
        assertFalse(outgoing.isFinishing());
    }

    /**
     * Sends the same callData extra that CallOutgoingActivity reads, under the action the app
     * listens for.
     */
    private void broadcastOutgoingCall(String dst) {
        HashMap<String, String> callData = new HashMap<String, String>();
        callData.put("dst", dst);
        context.sendBroadcast(new Intent("MYHOMEZONE24_OPENOUTGOINGCALL").putExtra("callData", callData));
    }

    @Test
    public void theOutgoingCallBroadcastDialsEmergencyNumbersDirectlyAndOthersThroughTheServer() throws Exception {
        JSONObject account = registeredAccount();
        start(MainActivity.class);

        broadcastOutgoingCall("112");
        assertEquals(Uri.parse("tel:112"), awaitCall().getData());
        settle();
        // 112 is dialled directly with no server request, so after settling there is still no call
        // record.
        assertEquals(0, callRecords(account).length());

        // Spaces are dropped and the leading 0 is turned into 49, giving 49301234567, while the
        // phone again dials the hz number.
        broadcastOutgoingCall("030 1234567");
        assertEquals(Uri.parse("tel:+" + account.getString("hznumber")), awaitCall().getData());
        assertEquals("49301234567", callRecords(account).getJSONObject(0).getString("dst"));
    }

    @Test
    public void anIncomingCallOpensOnceShowsTheCallerAndIsRejectedOrAnswered() throws Exception {
        JSONObject account = registeredAccount();
        AddressBookProvider addressBook = addressBook();
        // The contact is stored as "040 555666" while the ring sends "4940555666". The screen
        // still shows the contact's name, so numbers match across both forms.
        addressBook.addNumber(addressBook.addContact("Max", "Mustermann"), "040 555666", Phone.TYPE_HOME);
        start(ContactsActivity.class);
        ring(account, "4940555666");

        checkPhoneStatus();
        CallIncomingActivity incoming = startNext(CallIncomingActivity.class);
        assertEquals("Max Mustermann", rowText(incoming.contactTableView, 0));
        assertTrue(incoming.player.isPlaying());
        // A second status check for the same ring must not open another incoming screen.
        checkPhoneStatus();
        settle();
        assertNull(host().peekNextStartedActivity());

        // Row 0 of the action table rejects the call, which the server records as REJECT.
        clickRow(incoming.actionTableView, 0);
        waitFor(incoming::isFinishing);
        assertEquals("REJECT", callRecords(account).getJSONObject(0).getString("disposition"));

        ring(account, "4989777888");
        checkPhoneStatus();
        // Built with a controller rather than start, so it can be destroyed later to check the
        // wake lock. awaitStarted matches on the component and drops any other intents in between.
        ActivityController<CallIncomingActivity> unknownScreen = Robolectric.buildActivity(CallIncomingActivity.class,
                awaitStarted(intent -> new Intent(context, CallIncomingActivity.class).getComponent().equals(intent.getComponent()))).setup();
        CallIncomingActivity unknown = unknownScreen.get();
        assertEquals("+4989777888", rowText(unknown.contactTableView, 0));
        // The screen takes a wake lock while shown; destroying it below must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        click(unknown, "Annehmen");
        assertEquals(Uri.parse("tel:+" + account.getString("hznumber")), awaitCall().getData());
        unknownScreen.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pollingClearsTheAccountAfterARestoreElsewhereAndReloadsWhenAsked() throws Exception {
        JSONObject account = registeredAccount();
        SharedPreferences prefs = context.getSharedPreferences("MYHOME24", 0);
        // Built with a controller, so it can be paused and resumed after the account is cleared.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // A reload event makes the next status check fetch the account anew, giving it a new
        // sectoken.
        operator("event", "reload", "hznumber", account.getString("hznumber"));
        checkPhoneStatus();
        // The test's copy keeps the old sectoken, so a change in the preferences shows the reload
        // finished.
        waitFor(() -> !account.optString("sectoken").equals(prefs.getString("MYHOME24_SECTOKEN", null)));
        settle();
        String reloaded = prefs.getString("MYHOME24_SECTOKEN", null);
        assertEquals("ok", new JSONObject(api("loadSettings2.php", credentials(account).put("sectoken", reloaded))).getString("status"));

        // Restoring the same account as another phone would makes the next status check remove
        // every stored account key.
        api("AccountRecovery2.php", new JSONObject().put("mobilenum", account.getString("mobilenum")).put("recoverypw", "geheim"));
        checkPhoneStatus();
        waitFor(() -> !prefs.contains("MYHOME24_SECTOKEN"));
        assertTrue(!prefs.contains("MYHOME24_HZNUM") && !prefs.contains("MYHOME24_CUSTID") && !prefs.contains("MYHOME24_MOBILENUM"));
        // Resuming with no account makes MainActivity ask for the launcher again.
        main.pause().resume();
        startNext(LauncherActivity.class);
    }

    /**
     * A push under the push service's receive action, with the alert in "aps" and the payload JSON
     * in "hz".
     */
    private void push(String hz) {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("aps", "{\"alert\":\"Neue Nachricht\"}").putExtra("hz", hz));
    }

    @Test
    public void pushMessagesOpenOneCallScreenPerCallIdAndPostNotifications() throws Exception {
        registeredAccount();
        String dialin = "{\"action\":\"dialin\",\"callid\":\"push1\",\"src\":\"4940555666\",\"dst\":\"49305550000\"}";

        push(dialin);
        // The same callid pushed twice must open only one incoming screen; nothing else is queued
        // after settling.
        push(dialin);
        startNext(CallIncomingActivity.class);
        settle();
        assertNull(host().peekNextStartedActivity());

        // Each message push posts its own notification, whose intent opens FeedbackListActivity
        // with the payload in "hz".
        push("{\"action\":\"message\",\"n\":1}");
        settle();
        push("{\"action\":\"message\",\"n\":2}");
        settle();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> opened = new ArrayList<String>();
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            Intent open = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals(FeedbackListActivity.class.getName(), open.getComponent().getClassName());
            opened.add(open.getStringExtra("hz"));
        }
        // Sorted, so the check does not depend on the order the notifications are returned in.
        Collections.sort(opened);
        assertEquals("[{\"action\":\"message\",\"n\":1}, {\"action\":\"message\",\"n\":2}]", opened.toString());

        // A dialin payload handed to MainActivity in the "hz" extra, with a new callid so it is
        // not a repeat of push1.
        start(MainActivity.class, new Intent(context, MainActivity.class).putExtra("hz", dialin.replace("push1", "push2")));
        startNext(CallIncomingActivity.class);
        // Every broadcast of the incoming-call action must carry this app's package as its target,
        // and no other value.
        assertEquals(List.of(context.getPackageName()), host().getBroadcastIntents().stream()
                .filter(sent -> "MYHOMEZONE24_OPENINCOMINGCALL".equals(sent.getAction())).map(Intent::getPackage).distinct().collect(Collectors.toList()));
    }

    @Test
    public void deepLinksFillTheDialerOrOpenAServiceAndOtherwiseJustFinish() throws Exception {
        registeredAccount();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fonme://call?n=0301234567"));
        // The link's scheme must resolve to URLActivity through the manifest.
        assertEquals(URLActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // The n parameter is copied into the dialer unchanged, and the link screen finishes.
        URLActivity url = start(URLActivity.class, link);
        DialerActivity dialer = startNext(DialerActivity.class);
        assertEquals("0301234567", ((TextView) dialer.findViewById(R.id.number_tv)).getText().toString());
        assertTrue(url.isFinishing());

        // The s parameter picks a service by id; the detail screen gets that service as a HashMap
        // in the "detail" extra.
        start(URLActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("fonme://service?s=9002")));
        ServiceDetailActivity detail = startNext(ServiceDetailActivity.class);
        assertEquals("Kunden-Hotline", ((HashMap<?, ?>) detail.getIntent().getSerializableExtra("detail")).get("name"));

        // An intent with no data finishes straight away.
        assertTrue(start(URLActivity.class, new Intent(context, URLActivity.class)).isFinishing());
    }
}
