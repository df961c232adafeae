/*
 * Tests of the home screen, which shows the own fixed-line number and counts of new voicemails and
 * missed calls. The post actions open from the number row and lead either to a feed dialog or to
 * the SMS recommendation screen. Each test first sets up server state through the base-class
 * helpers, such as a registered account and injected calls. It then starts the activities, drives
 * them by clicking rows and buttons, and checks toasts, row texts and the messages that arrive in
 * the recipients' inboxes.
 */
package de.talrerex.fonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import at.bartinger.list.item.EntryItem;
import at.bartinger.list.item.Item;
import host.AddressBookProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home screen, post actions, the SMS recommendation and the Facebook post. */
public class HomeTest extends FonmeTestBase {

    /**
     * Both count rows are filled asynchronously, so the test polls until both texts match at the
     * same time rather than reading them once.
     */
    private static void waitForRows(HomeActivity home, String voicemails, String missed) {
        waitFor(() -> voicemails.equals(rowText(home.hzVMTableView, 0)) && missed.equals(rowText(home.hzMissedCallsTableView, 0)));
    }

    @Test
    public void homeShowsTheNumberAndCountsNewVoicemailsAndMissedCalls() throws Exception {
        // Two missed calls and one voicemail are created on the server before the home screen
        // starts, so the first load must already show them.
        JSONObject account = registeredAccount();
        missedCall(account, "4940111222");
        missedCall(account, "4940333444");
        voicemail(account, "4940555666");

        HomeActivity home = start(HomeActivity.class);

        // The number row shows the account's number with a leading "+" that the stored value
        // lacks.
        assertEquals("+" + account.getString("hznumber"), rowText(home.hzNumberTableView, 0));
        waitForRows(home, "1 neue Nachricht", "2 verpasste Anrufe");
    }

    @Test
    public void countWordingFollowsNoneOneAndMany() throws Exception {
        JSONObject account = registeredAccount();
        HomeActivity home = start(HomeActivity.class);
        // With nothing on the server, both rows use the zero wording, which is different from the
        // count wording.
        waitForRows(home, "Keine Nachrichten", "Keine Anrufe");

        missedCall(account, "4940111222");
        voicemail(account, "4940333444");
        voicemail(account, "4940555666");
        // This broadcast makes the already open home screen load the counts again; without it the
        // rows would keep the zero wording.
        home.sendBroadcast(new Intent("MYHOMEZONE24_UPDATECDR"));

        // Singular and plural each get their own wording: 2 voicemails take the plural form, and 1
        // missed call takes the singular.
        waitForRows(home, "2 neue Nachrichten", "1 verpasster Anruf");
    }

    @Test
    public void theCountRowsSwitchToTheListsAndTheirInnerTab() throws Exception {
        registeredAccount();
        // MainActivity and CDRTabActivity are started first, so a row click has a tab host and
        // inner tabs that it can switch.
        MainActivity main = start(MainActivity.class);
        CDRTabActivity lists = start(CDRTabActivity.class);
        HomeActivity home = start(HomeActivity.class);

        clickRow(home.hzVMTableView, 0);
        settle();
        // Index 4 is the fifth main tab, which holds the call lists.
        assertEquals(4, main.tabHost.getCurrentTab());
        assertEquals("Mailbox", shadowOf((TabHost) lists.findViewById(android.R.id.tabhost)).getCurrentTabSpec().getTag());

        clickRow(home.hzMissedCallsTableView, 0);
        settle();
        assertEquals(4, main.tabHost.getCurrentTab());
        assertEquals("Missed", shadowOf((TabHost) lists.findViewById(android.R.id.tabhost)).getCurrentTabSpec().getTag());
    }

    /**
     * The post actions dialog is shown through the fragment manager, so pending transactions must
     * run before the latest dialog exists.
     */
    private static AlertDialog openPostActions(HomeActivity home) {
        clickRow(home.hzNumberTableView, 0);
        home.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void postActionsRecommendBySmsOrPostOnFacebook() throws Exception {
        registeredAccount();
        HomeActivity home = start(HomeActivity.class);

        // Item 1 opens the feed dialog, whose post and cancel controls are found by view tag, not
        // by id.
        shadowOf(openPostActions(home)).clickOnItem(1);
        Dialog feed = ShadowDialog.getLatestDialog();
        feed.findViewById(android.R.id.content).findViewWithTag("post").performClick();
        assertEquals("Nachricht erfolgreich abgeschickt", ShadowToast.getTextOfLatestToast());

        shadowOf(openPostActions(home)).clickOnItem(1);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewWithTag("cancel").performClick();
        assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());

        // Item 0 leads to the SMS recommendation screen instead of a dialog.
        shadowOf(openPostActions(home)).clickOnItem(0);
        startNext(SMSRecommendActivity.class);
    }

    @Test
    public void smsRecommendationGoesToTypedAndPickedMobileNumbers() throws Exception {
        JSONObject account = registeredAccount();
        // Replacing the 49170 prefix makes the typed, picked and address-book numbers differ from
        // one another.
        String typed = newMobileNumber().replace("49170", "49171");
        String picked = newMobileNumber().replace("49170", "49172");
        AddressBookProvider addressBook = addressBook();
        addressBook.addNumber(addressBook.addContact("Anna", "Berg"), "+" + newMobileNumber().replace("49170", "49176"), Phone.TYPE_MOBILE);
        // A home number is not a mobile number, so Max must not show up in the contact picker.
        addressBook.addNumber(addressBook.addContact("Max", "Mustermann"), "030 1234567", Phone.TYPE_HOME);
        // Zoe's mobile is stored in national form. For example, 49172… becomes 0172…, so the
        // picker has to normalise it back to the same number.
        addressBook.addNumber(addressBook.addContact("Zoe", "Adler"), "0" + picked.substring(2), Phone.TYPE_MOBILE);
        SMSRecommendActivity sms = start(SMSRecommendActivity.class);
        EditText field = sms.findViewById(R.id.smsAddField);

        // A fixed-line number is refused with a toast and is not added.
        field.setText("030 1234567");
        click(sms, "Nummer hinzufügen");
        assertEquals("Nur Mobilfunknummern werden akzeptiert!", ShadowToast.getTextOfLatestToast());
        // substring(2, 5) takes the operator digits after 49. For example, 49171… gives "0171 "
        // followed by the rest, written the way a user would type it.
        field.setText("0" + typed.substring(2, 5) + " " + typed.substring(5));
        click(sms, "Nummer hinzufügen");
        field.setText("0175 9999999");
        click(sms, "Nummer hinzufügen");
        // Two numbers were accepted (the typed one and 0175 9999999), so the summary counts 2
        // messages.
        assertEquals("2 Nachrichten", rowText(sms.smsContactsTableView, 0));
        // The row order is not fixed, so the row that holds 0175 9999999 is found by its text
        // before it is clicked away.
        clickRow(sms.individualTableView, rowText(sms.individualTableView, 0).equals("0175 9999999") ? 0 : 1);
        assertEquals(1, sms.individualTableView.getChildCount());

        clickRow(sms.addContactsTableView, 0);
        SMSRecommendSelectContactActivity select = startNext(SMSRecommendSelectContactActivity.class);
        ListView list = select.getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Item item = (Item) list.getAdapter().getItem(i);
            titles.add(item.isSection() ? "[section]" : ((EntryItem) item).title);
        }
        // Only contacts with a mobile number are listed, each under its own section and sorted by
        // last name, so Adler comes before Berg.
        assertEquals("[[section], Zoe Adler, [section], Anna Berg]", titles.toString());
        // Position 1 is Zoe Adler's entry, right after the first section header.
        list.performItemClick(null, 1, 1);
        assertTrue(((EntryItem) list.getAdapter().getItem(1)).isSelected());
        click(select, "Übernehmen");
        returnResult(sms, SMSRecommendSelectContactActivity.class, select);
        // The recipients are now the typed number and Zoe's number, so the count is again 2.
        assertEquals("2 Nachrichten", rowText(sms.smsContactsTableView, 0));

        click(sms, "SMS senden");
        // The screen closes only after sending succeeds; the text then must reach both inboxes.
        waitFor(sms::isFinishing);
        assertEquals("Vielen Dank! Wir danken Ihnen dafür, dass Sie uns weiterempfehlen!", ShadowToast.getTextOfLatestToast());
        String recommendation = "Ich bin jetzt auch im Festnetz erreichbar: +" + account.getString("hznumber") + " - mit Fonme.";
        assertEquals(recommendation, inbox(typed).get(0));
        assertEquals(recommendation, inbox(picked).get(0));
    }

    /**
     * With no recipients, the send button only shows a warning and leaves the screen open.
     */
    @Test
    public void sendingWithoutRecipientsOnlyWarns() {
        SMSRecommendActivity sms = start(SMSRecommendActivity.class);

        click(sms, "SMS senden");

        assertEquals("Sie haben keinen Empfänger angegeben!", ShadowToast.getTextOfLatestToast());
        assertFalse(sms.isFinishing());
    }
}
