/*
 * Tests of the "More" list and each screen that it opens, in order: personal settings, service
 * settings, price list, help, hotline detail, feedback, imprint and terms. The page screens are
 * checked against the bundled asset HTML they load. The settings and feedback screens are driven
 * through their forms, and the results are checked in three places: toasts, the shared
 * preferences, and the server as seen through direct API calls. Address changes go through a
 * server suggestion step. A new mobile number must first be confirmed with an SMS code before the
 * settings screen finishes.
 */
package de.talrerex.fonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The "More" list: settings, service settings, price list, help, imprint, terms, hotline, feedback. */
public class MoreTest extends FonmeTestBase {

    /**
     * This reads the URL last loaded into the page's WebView, which the pages set to a bundled
     * asset.
     */
    private static String loadedPage(Activity page) {
        return shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void everyRowOpensItsScreenAndThePagesLoadTheBundledFiles() throws Exception {
        registeredAccount();
        MoreListActivity more = start(MoreListActivity.class);
        // The order of this array must match the order of the rows in the More list, because row i
        // is clicked and the next started activity is expected to be screens[i].
        Class<?>[] screens = { MySettingsActivity.class, MyHomezoneSettingsActvity.class, PricetableAndServicesActivity.class,
                InfoActivity.class, ServiceDetailActivity.class, FeedbackActivity.class, ImpressActivity.class, TermsPrivacyTabActivity.class };
        Activity[] opened = new Activity[screens.length];
        for (int i = 0; i < screens.length; i++) {
            clickRow(more.tableView, i);
            opened[i] = startNext(screens[i].asSubclass(Activity.class));
        }

        // Index 2 is the price list, which shows plain text instead of a web page.
        assertTrue(((TextView) opened[2].findViewById(R.id.content_text)).getText().toString().startsWith("Preisliste und Dienste"));
        assertEquals("file:///android_asset/faq.html", loadedPage(opened[3]));
        // Index 4 is the hotline row; it opens the generic service detail screen with service 9002
        // passed as an extra.
        assertEquals("9002", ((HashMap<?, ?>) opened[4].getIntent().getSerializableExtra("detail")).get("phoneNumber"));
        assertEquals("file:///android_asset/impress.html", loadedPage(opened[6]));
        TabHost terms = opened[7].findViewById(android.R.id.tabhost);
        // The terms screen's tabs hold intents rather than started activities, so each tab's
        // activity is started here with its own intent.
        Intent agb = shadowOf(shadowOf(terms).getSpecByTag("AGB")).getContentAsIntent();
        Intent privacy = shadowOf(shadowOf(terms).getSpecByTag("Datenschutz")).getContentAsIntent();
        assertEquals("file:///android_asset/agb.html", loadedPage(start(TermsActivity.class, agb)));
        assertEquals("file:///android_asset/privacy.html", loadedPage(start(PrivacyActivity.class, privacy)));
        // Opening each asset throws if the file is not packaged, so this proves the loaded URLs
        // point at real files.
        for (String page : new String[] { "faq.html", "impress.html", "agb.html", "privacy.html" }) {
            context.getAssets().open(page).close();
        }
    }

    @Test
    public void personalSettingsShowTheProfileAndStoreAChange() throws Exception {
        JSONObject account = registeredAccount();
        MySettingsActivity settings = start(MySettingsActivity.class);
        assertEquals("+" + account.getString("mobilenum"), settings.phoneNumberField.getText().toString());
        // The stored birthday is shown as day.month.year.
        assertEquals("07.03.1980", ((TextView) settings.findViewById(R.id.registerBirthdayButton)).getText().toString());

        settings.streetField.setText("Nebenweg");
        settings.zipField.setText("60311");
        settings.cityField.setText("Offenbach");
        click(settings, "Absenden");
        // The entered city does not match the ZIP code, so the server offers suggestions; picking
        // the first one replaces the city with Frankfurt am Main.
        AccountTest.pickFirstSuggestion(settings, startNext(RegistrationSelectSuggestionActivity.class));
        assertEquals("Frankfurt am Main", settings.cityField.getText().toString());
        // A second submit is needed after the suggestion is applied; only this one saves the
        // change.
        click(settings, "Absenden");

        waitFor(settings::isFinishing);
        assertEquals("Änderungen erfolgreich vorgenommen!", ShadowToast.getTextOfLatestToast());
        SharedPreferences member = context.getSharedPreferences("MYHOME24_MEMBER", 0);
        assertEquals("Nebenweg", member.getString("street", null));
        assertEquals("Frankfurt am Main", member.getString("city", null));
        // Recovering the account from the server returns the new street, which proves the change
        // was sent and not only stored locally.
        assertEquals("Nebenweg", new JSONObject(api("AccountRecovery2.php", new JSONObject()
                .put("mobilenum", account.getString("mobilenum")).put("recoverypw", "geheim"))).getString("street"));

        // Without a stored birthday, the date picker starts in the current year.
        member.edit().remove("birth").commit();
        start(MySettingsActivity.class).findViewById(R.id.registerBirthdayButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getDatePicker().getYear());
    }

    @Test
    public void aChangedMobileNumberIsCheckedBySmsFirst() throws Exception {
        registeredAccount();
        String newNumber = newMobileNumber();
        MySettingsActivity settings = start(MySettingsActivity.class);

        // A number this short is refused by the server, and its error text is shown as a toast.
        settings.phoneNumberField.setText("0170 12");
        click(settings, "Absenden");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("mobilenum / ist zu kurz"));

        settings.phoneNumberField.setText("+" + newNumber);
        click(settings, "Absenden");
        // A changed mobile number must be confirmed by SMS code first, and the settings screen
        // stays open until the verification result comes back.
        SMSVerification verification = AccountTest.confirmWithCode(startNext(SMSVerification.class), newNumber);
        assertFalse(settings.isFinishing());
        returnResult(settings, SMSVerification.class, verification);

        assertTrue(settings.isFinishing());
        assertEquals("Änderungen erfolgreich vorgenommen!", ShadowToast.getTextOfLatestToast());
        // The confirmed number is stored without the leading "+", in the same form newMobileNumber
        // returns it.
        assertEquals(newNumber, context.getSharedPreferences("MYHOME24", 0).getString("MYHOME24_MOBILENUM", null));
        assertEquals("ok", new JSONObject(api("AccountRecovery2.php", new JSONObject()
                .put("mobilenum", newNumber).put("recoverypw", "geheim"))).getString("status"));
    }

    private static ToggleButton toggle(Activity settings, int id) {
        return settings.findViewById(id);
    }

    @Test
    public void serviceSettingsCheckThePinAndKeepWhatWasSaved() throws Exception {
        JSONObject account = registeredAccount();
        MyHomezoneSettingsActvity settings = start(MyHomezoneSettingsActvity.class);
        // settle lets the asynchronous load of the current settings finish before the toggles are
        // read and changed.
        settle();
        assertFalse(toggle(settings, R.id.vmAlwaysToggle).isChecked());
        toggle(settings, R.id.vmAlwaysToggle).setChecked(true);
        toggle(settings, R.id.anonymToggle).setChecked(true);

        // The mailbox PIN must be exactly 4 digits, so "12" is refused before anything is sent.
        settings.mailboxField.setText("12");
        click(settings, "Speichern");
        assertEquals("Der Mailbox-Pin darf nur 4 Zeichen lang sein und muss aus Zahlen bestehen", ShadowToast.getTextOfLatestToast());
        settle();
        // The server still reports redirAll as 0, so the refused save did not send the toggle
        // changes.
        assertEquals(0, new JSONObject(api("loadSettings2.php", credentials(account))).getInt("redirAll"));

        settings.mailboxField.setText("1234");
        click(settings, "Speichern");
        waitFor(() -> "Einstellungen erfolgreich gespeichert!".equals(ShadowToast.getTextOfLatestToast()));

        MyHomezoneSettingsActvity reopened = start(MyHomezoneSettingsActvity.class);
        // A newly opened screen loads the settings from the server, so the toggles that were set
        // come back, and untouched ones such as busy stay off.
        waitFor(() -> toggle(reopened, R.id.vmAlwaysToggle).isChecked());
        assertTrue(toggle(reopened, R.id.anonymToggle).isChecked());
        assertFalse(toggle(reopened, R.id.vmBusyToggle).isChecked());
    }

    private static int listed(FeedbackListActivity list) {
        return list.getListView().getAdapter().getCount();
    }

    @Test
    public void feedbackIsSentListedWithOperatorMessagesAndCleared() throws Exception {
        JSONObject account = registeredAccount();
        FeedbackActivity feedback = start(FeedbackActivity.class);

        // Pressing send with an empty field shows no toast and sends nothing.
        click(feedback, "Absenden");
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        feedback.feedbackField.setText("Bitte mehr Dienste");
        click(feedback, "Absenden");
        waitFor(() -> "Vielen Dank für Ihr Feedback!".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful send the field is cleared, so the same text is not sent twice.
        assertEquals("", feedback.feedbackField.getText().toString());
        // This injects a reply from the operator side, so that the list holds one message each
        // way.
        operator("event", "message", "hznumber", account.getString("hznumber"), "text", "Neue Dienste kommen bald!");

        click(feedback, "Nachrichten");
        FeedbackListActivity list = startNext(FeedbackListActivity.class);
        waitFor(() -> listed(list) == 2);
        ListView entries = list.getListView();
        // The two entries are joined into one string, so the checks below do not depend on the
        // order of the list.
        String shown = entries.getAdapter().getItem(0).toString() + entries.getAdapter().getItem(1).toString();
        assertTrue(shown, shown.contains("sender=Eri schrieb:") && shown.contains("message=Bitte mehr Dienste"));
        assertTrue(shown, shown.contains("sender=Fonme schrieb:") && shown.contains("message=Neue Dienste kommen bald!"));

        // The delete menu item empties the list at once, with no confirmation step.
        shadowOf(list).clickMenuItem(R.id.opt_myhomezone_feedback_delete);
        assertEquals(0, listed(list));
    }

    @Test
    public void feedbackTheServerRefusesStaysInTheField() throws Exception {
        registeredAccount();
        FeedbackActivity feedback = start(FeedbackActivity.class);
        EditText field = feedback.feedbackField;

        // A field that holds only whitespace gets past the client check that stops empty input,
        // but the server refuses it, and the text is kept for another try.
        field.setText("   ");
        click(feedback, "Absenden");

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Fehler beim Verschicken!", ShadowToast.getTextOfLatestToast());
        assertEquals("   ", field.getText().toString());
    }
}
