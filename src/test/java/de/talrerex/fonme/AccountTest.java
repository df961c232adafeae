/*
 * Drives the account screens against the running server. Each test opens activities the way the
 * host would, types into their fields, clicks by visible text, then checks toasts, stored
 * preferences and answers fetched from the server directly. SMS codes and mails are read back
 * through the operator inbox. A finished child's result is handed to each parent in turn, so the
 * parent's result handling runs. Tests needing an existing account create it at the server first
 * with registeredAccount.
 */
package de.talrerex.fonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Getting an account: register, city suggestions, SMS check, restore, recover the password. */
public class AccountTest extends FonmeTestBase {

    /**
     * Needs MainActivity started first, since startNext waits for the launcher intent it asks for.
     * Clicking row 0 of the register table is what requests RegistrationActivity.
     */
    private static RegistrationActivity openRegistration() {
        LauncherActivity launcher = startNext(LauncherActivity.class);
        clickRow(launcher.registerTableView, 0);
        return startNext(RegistrationActivity.class);
    }

    /**
     * Fills every field, so a refusal depends only on the argument varied, e.g. an empty name or a
     * zip and city given as a pair. Note that the surname argument goes into firstNameField.
     */
    private static void fillAndSend(RegistrationActivity registration, String surname, String zip, String city, String typedNumber) {
        registration.firstNameField.setText(surname);
        registration.lastNameField.setText("Muster");
        RegistrationActivity.streetField.setText("Hauptstr.");
        registration.streetNumberField.setText("5");
        registration.zipField.setText(zip);
        registration.cityField.setText(city);
        registration.phoneNumberField.setText(typedNumber);
        registration.emailField.setText("erika@example.org");
        registration.nicknameField.setText("Eri");
        registration.recoveryPasswordField.setText("geheim");
        click(registration, "Absenden");
    }

    /** "491701234567" typed the way a user would: "0170 1234567". */
    private static String typed(String mobilenum) {
        // The first two characters are dropped and replaced by "0", then a three-digit block and a
        // space follow. Every number from newMobileNumber fits this shape.
        return "0" + mobilenum.substring(2, 5) + " " + mobilenum.substring(5);
    }

    /** Waits for the code the SMS screen asked for, types it and confirms. */
    static SMSVerification confirmWithCode(SMSVerification verification, String mobilenum) {
        // The inbox is asked again on each round of waitFor, which fails the test after 10 seconds
        // without a text.
        waitFor(() -> !inbox(mobilenum).isEmpty());
        List<String> texts = inbox(mobilenum);
        // The newest text is used, since older codes for the same number may still be listed.
        // Every non-digit is stripped, so any other digit in the message would become part of the
        // code.
        verification.smsCodeTextField.setText(texts.get(texts.size() - 1).replaceAll("\\D", ""));
        click(verification, "Bestätigen");
        // Finishing is the sign the code was accepted; callers then pass the screen to
        // returnResult.
        waitFor(verification::isFinishing);
        return verification;
    }

    @Test
    public void registrationWithSmsCheckEndsInTheWelcomeAndTheTabs() throws Exception {
        String mobilenum = newMobileNumber();
        MainActivity main = start(MainActivity.class);
        LauncherActivity launcher = startNext(LauncherActivity.class);
        clickRow(launcher.registerTableView, 0);
        RegistrationActivity registration = startNext(RegistrationActivity.class);
        click(registration, "Geburtsdatum");
        // The date picker is added through a pending transaction; running it now lets
        // findFragmentByTag find it.
        registration.getSupportFragmentManager().executePendingTransactions();
        RegistrationActivity.DatePickerFragment picker =
                (RegistrationActivity.DatePickerFragment) registration.getSupportFragmentManager().findFragmentByTag("datePicker");
        // Called directly as the dialog would, with null for the picker view. Months count from
        // zero, so 2 gives the March date checked below.
        picker.onDateSet(null, 1980, 2, 7);
        assertEquals("07.03.1980", ((TextView) registration.findViewById(R.id.registerBirthdayButton)).getText().toString());

        fillAndSend(registration, "Erika", "10115", "Berlin", typed(mobilenum));
        SMSVerification verification = confirmWithCode(startNext(SMSVerification.class), mobilenum);
        // Results go back innermost first. Registration gets the SMS result, the launcher gets
        // registration's, then main gets the launcher's, after which the welcome toast and tabs
        // are checked.
        returnResult(registration, SMSVerification.class, verification);
        returnResult(launcher, RegistrationActivity.class, registration);
        returnResult(main, LauncherActivity.class, launcher);

        assertEquals("Willkommen bei MyHomeZone24!", ShadowToast.getTextOfLatestToast());
        assertEquals(MAIN_TABS, tabTags(main));
        SharedPreferences prefs = context.getSharedPreferences("MYHOME24", 0);
        // A ring to the stored hz number lets the scheduled check find an incoming call. This
        // shows that registration left both the alarm and a live number behind.
        ring(new JSONObject().put("hznumber", prefs.getString("MYHOME24_HZNUM", null)), "4940111222");
        runScheduledPhoneCheck();
        startNext(CallIncomingActivity.class);
        assertEquals(mobilenum, prefs.getString("MYHOME24_MOBILENUM", null));
        // The birthday is stored as year-month-day, while the button shows day.month.year.
        assertEquals("1980-03-07", context.getSharedPreferences("MYHOME24_MEMBER", 0).getString("birth", null));
        assertTrue(prefs.getString("MYHOME24_HZNUM", "").matches("49\\d{9}"));
        JSONObject credentials = new JSONObject().put("custid", prefs.getString("MYHOME24_CUSTID", null))
                .put("sectoken", prefs.getString("MYHOME24_SECTOKEN", null));
        // The stored custid and sectoken are checked at the server directly, outside the app's
        // client.
        assertEquals("ok", new JSONObject(api("loadSettings2.php", credentials)).getString("status"));
    }

    @Test
    public void registrationFaultsAreShownAndACitySuggestionIsSentBack() throws Exception {
        String mobilenum = newMobileNumber();
        start(MainActivity.class);
        RegistrationActivity registration = openRegistration();

        // firstNameField holds what the server calls the surname, so an empty one is reported with
        // that word.
        fillAndSend(registration, "", "10115", "Berlin", typed(mobilenum));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("surname"));

        // This zip with this city is answered with suggestions instead of an SMS check, opening
        // the selection screen whose title names the zip.
        fillAndSend(registration, "Erika", "60311", "Offenbach", typed(mobilenum));
        RegistrationSelectSuggestionActivity select = startNext(RegistrationSelectSuggestionActivity.class);
        assertTrue(((TextView) select.findViewById(R.id.selectTitleView)).getText().toString().contains("60311"));
        pickFirstSuggestion(registration, select);
        assertEquals("Frankfurt am Main", registration.cityField.getText().toString());

        // Sending again with the suggested city passes, and that city is what ends up in the
        // member preferences.
        click(registration, "Absenden");
        startNext(SMSVerification.class);
        assertEquals("Frankfurt am Main", context.getSharedPreferences("MYHOME24_MEMBER", 0).getString("city", null));
    }

    /**
     * Selects row 0, confirms it and hands the selection screen's result back to the form, which
     * then fills in the city.
     */
    static void pickFirstSuggestion(Activity form, RegistrationSelectSuggestionActivity select) {
        ListView list = select.getListView();
        // A null view and id 0 are enough; the list's item click handling gets position 0.
        list.performItemClick(null, 0, 0);
        click(select, "Übernehmen");
        returnResult(form, RegistrationSelectSuggestionActivity.class, select);
    }

    @Test
    public void theSmsCheckOnResumeRefusesAWrongCodeAndThenShowsTheTabsOnce() throws Exception {
        // The account exists at the server but is marked unverified locally, so MainActivity asks
        // for the SMS screen when started.
        JSONObject account = registeredAccount();
        context.getSharedPreferences("MYHOME24", 0).edit().putBoolean("SMS_VERIFIED", false).commit();
        MainActivity main = start(MainActivity.class);
        SMSVerification verification = startNext(SMSVerification.class);

        // A non-numeric code is refused, and the screen stays open for a second try.
        verification.smsCodeTextField.setText("wrong");
        click(verification, "Bestätigen");

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Der Code ist falsch. Bitte prüfen Sie die SMS.", ShadowToast.getTextOfLatestToast());
        assertFalse(verification.isFinishing());

        // Uses the same screen after the refusal, reading the newest text for the account's
        // number.
        confirmWithCode(verification, account.getString("mobilenum"));
        returnResult(main, SMSVerification.class, verification);
        assertEquals("Mobilfunknummer Aktivierung - SMS Bestätigung erfolgreich!", ShadowToast.getTextOfLatestToast());
        // Comparing the whole list also catches tabs being added twice.
        assertEquals(MAIN_TABS, tabTags(main));
    }

    @Test
    public void restoreStoresTheAccountAndAWrongPasswordShowsTheServersText() throws Exception {
        JSONObject account = registeredAccount();
        // Clearing the main preferences removes the stored account while the server keeps it, so
        // MainActivity asks for the launcher.
        context.getSharedPreferences("MYHOME24", 0).edit().clear().commit();
        MainActivity main = start(MainActivity.class);
        LauncherActivity launcher = startNext(LauncherActivity.class);
        clickRow(launcher.restoreTableView, 0);
        RestoreActivity restore = startNext(RestoreActivity.class);

        // The number is entered with a leading "+" before its digits.
        restore.phoneNumberField.setText("+" + account.getString("mobilenum"));
        restore.passwordField.setText("falsch");
        click(restore, "Wiederherstellen");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Mobilfunknummer oder Passwort ist falsch.", ShadowToast.getTextOfLatestToast());

        restore.passwordField.setText("geheim");
        click(restore, "Wiederherstellen");
        // Finishing means the password was accepted and the account was stored.
        waitFor(restore::isFinishing);
        returnResult(launcher, RestoreActivity.class, restore);
        returnResult(main, LauncherActivity.class, launcher);

        assertEquals("Sie haben Ihren Account erfolgreich wiederhergestellt!", ShadowToast.getTextOfLatestToast());
        assertEquals(MAIN_TABS, tabTags(main));
        // A ring and a status check confirm that the restored hz number is the one the app uses.
        ring(account, "4940111222");
        runScheduledPhoneCheck();
        startNext(CallIncomingActivity.class);
        SharedPreferences prefs = context.getSharedPreferences("MYHOME24", 0);
        assertEquals(account.getString("hznumber"), prefs.getString("MYHOME24_HZNUM", null));
        // A restore marks the number verified, so no SMS check follows.
        assertTrue(prefs.getBoolean("SMS_VERIFIED", false));
        assertEquals("Muster", context.getSharedPreferences("MYHOME24_MEMBER", 0).getString("lastname", null));
    }

    @Test
    public void recoverPasswordChecksInputAndAnswersByEmailOrUnknown() throws Exception {
        JSONObject account = registeredAccount();
        // Started alone, without main or the launcher, since only the password path is tested.
        RestoreActivity restore = start(RestoreActivity.class);
        click(restore, "Passwort vergessen?");
        RecoverActivity recover = startNext(RecoverActivity.class);
        TextView number = recover.findViewById(R.id.mobilenumber_et);
        TextView zip = recover.findViewById(R.id.zip_et);

        number.setText(account.getString("mobilenum"));
        click(recover, "Passwort anfordern");
        // Checked straight after the click, without waiting for a reply, and the screen stays
        // open.
        assertEquals(context.getString(R.string.recover_input_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(recover.isFinishing());

        zip.setText("10115");
        click(recover, "Passwort anfordern");
        // The screen finishes right after sending, before the answer arrives; the answer's toast
        // is awaited next.
        assertTrue(recover.isFinishing());
        waitFor(() -> context.getString(R.string.recover_state_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The mail goes to the address registeredAccount stored, built from the mobile number, and
        // exactly one must have been sent.
        List<String> mails = inbox(account.getString("mobilenum") + "@example.org");
        assertEquals(1, mails.size());
        assertTrue(mails.get(0).startsWith("Ihr neues Fonme-Passwort"));

        // A fresh number that was never registered, with a valid zip, gets the unknown-account
        // answer.
        RecoverActivity again = start(RecoverActivity.class);
        ((TextView) again.findViewById(R.id.mobilenumber_et)).setText(newMobileNumber());
        ((TextView) again.findViewById(R.id.zip_et)).setText("10115");
        click(again, "Passwort anfordern");
        waitFor(() -> context.getString(R.string.recover_state_unknown).equals(ShadowToast.getTextOfLatestToast()));
    }
}
