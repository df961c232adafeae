/*
 * Tests of the services, contacts and call-list tabs. Service lists are opened with a list type
 * extra and waited on until they fill; their rows, sections and detail screens are checked against
 * the server's service catalogue. Calls started from a detail screen, a contact or a call list are
 * seen through the most recent outgoing-call broadcast and its call data map. The contacts and
 * call-list tests fill a fake address book first, so that numbers resolve to names. The call lists
 * are checked per filter tab, for how the home counts reset after viewing, and for clearing
 * through the menu.
 */
package de.talrerex.fonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import at.bartinger.list.item.EntryItem;
import at.bartinger.list.item.Item;
import at.bartinger.list.item.SectionItem;
import host.AddressBookProvider;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tabs Dienste, Kontakte and Listen: services, contacts and call lists. */
public class TabsTest extends FonmeTestBase {

    /**
     * The list fills asynchronously, so this waits until at least one row exists before returning.
     */
    private static ServiceListActivity serviceList(String listType) {
        ServiceListActivity list = start(ServiceListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ServiceListActivity.class).putExtra("tab", listType));
        waitFor(() -> list.tableView1.getChildCount() > 0);
        return list;
    }

    /**
     * This collects the text of every child row of a table view, in order.
     */
    private static List<String> rows(View table) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < ((ViewGroup) table).getChildCount(); i++) {
            rows.add(rowText(table, i));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> lastCallData() {
        // Broadcasts are searched from the newest down, so the data of the most recent call wins.
        List<Intent> sent = host().getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("MYHOMEZONE24_OPENOUTGOINGCALL".equals(sent.get(i).getAction())) {
                // The outgoing-call broadcast must name this package explicitly, so that no other
                // app can receive the call data.
                assertEquals("the call data goes to this app alone", "de.talrerex.fonme", sent.get(i).getPackage());
                return (HashMap<String, String>) sent.get(i).getSerializableExtra("callData");
            }
        }
        throw new AssertionError("no outgoing call broadcast");
    }

    @Test
    public void allServicesAreListedByNumberAndADetailCallsThroughTheServer() throws Exception {
        JSONObject account = registeredAccount();
        start(MainActivity.class);
        ServiceListActivity all = serviceList("2");

        List<String> rows = rows(all.tableView1);
        // Tab "2" lists all 12 services, ordered by service number starting at 9001.
        assertEquals(12, rows.size());
        assertEquals("Mailbox (9001) | Gratis / Fonme", rows.get(0));
        assertEquals("Kunden-Hotline (9002) | Gratis / Fonme", rows.get(1));
        assertEquals("Wetterdienst (9100) | 0,49 € pro Min / Information", rows.get(2));
        assertEquals("Taxiruf (9200) | 0,50 € pro Anruf / Mobilität", rows.get(5));

        // Row 11 is the last service; its detail is loaded from the server and returns on a later
        // looper pass.
        clickRow(all.tableView1, 11);
        ServiceDetailActivity detail = startNext(ServiceDetailActivity.class);
        TextView title = detail.findViewById(R.id.serviceTitleView);
        waitFor(() -> {
            // The main looper clock is moved forward 500 ms on each poll, so that delayed posts
            // carrying the loaded detail can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return title.getText().length() > 0;
        });
        assertEquals("Ärztlicher Bereitschaftsdienst", title.getText().toString());
        // Index 2 of the compound drawables is the right-hand one, which holds the status flag.
        Drawable flag = title.getCompoundDrawables()[2];
        assertEquals(R.drawable.flag_green, shadowOf(flag).getCreatedFromResId());
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadData().data.contains("Hilfe au&szlig;erhalb der Sprechzeiten."));

        click(detail, "Anrufen");
        awaitCall();
        // Calling from the detail screen dials the service's number, 9500, and the server records
        // the call under that same destination.
        assertEquals("9500", lastCallData().get("dst"));
        assertEquals("9500", new JSONArray(api("loadCDRs2.php", credentials(account))).getJSONObject(0).getString("dst"));
    }

    @Test
    public void categoriesGetOneSectionEachAndFreeShowsOnlyFreeServices() throws Exception {
        registeredAccount();
        ServiceListActivity categories = serviceList("3");
        TextView[] titles = { categories.sectionTitleView1, categories.sectionTitleView2, categories.sectionTitleView3,
                categories.sectionTitleView4, categories.sectionTitleView5, categories.sectionTitleView6 };
        StringBuilder sections = new StringBuilder();
        for (TextView title : titles) {
            sections.append(title.getText()).append(';');
        }
        // Each of the six categories gets a section, sorted by name.
        assertEquals("Essen;Fonme;Gesundheit;Information;Mobilität;Unterhaltung;", sections.toString());
        // The seventh section view is not needed and is hidden.
        assertEquals(View.GONE, categories.sectionTitleView7.getVisibility());
        // In category rows the number comes before the name, which is the reverse of the
        // all-services rows.
        assertEquals("9002 Kunden-Hotline | Gratis / Fonme", rowText(categories.tableView2, 0));
        clickRow(categories.tableView2, 0);
        ServiceDetailActivity detail = startNext(ServiceDetailActivity.class);
        assertEquals("9002", ((HashMap<?, ?>) detail.getIntent().getSerializableExtra("detail")).get("phoneNumber"));

        List<String> free = rows(serviceList("4").tableView1);
        // Tab "4" keeps only the 6 free services.
        assertEquals(6, free.size());
        for (String row : free) {
            assertTrue(row, row.contains("| Gratis /"));
        }
    }

    /**
     * This returns a section's title or an entry's title for each adapter item, in list order.
     */
    private static List<String> entries(ListView list) {
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Item item = (Item) list.getAdapter().getItem(i);
            entries.add(item.isSection() ? ((SectionItem) item).title : ((EntryItem) item).title);
        }
        return entries;
    }

    @Test
    public void contactsAreListedUnderLettersAndANumberIsCalled() throws Exception {
        AddressBookProvider addressBook = addressBook();
        long anna = addressBook.addContact("Anna", "Berg");
        addressBook.addCompany(anna, "Bergbau AG");
        addressBook.addNumber(anna, "0170 7654321", Phone.TYPE_MOBILE);
        addressBook.addNumber(anna, "030 7654321", Phone.TYPE_HOME);
        addressBook.addNumber(addressBook.addContact("Zoe", "Adler"), "0171 1111111", Phone.TYPE_MOBILE);

        ContactsActivity contacts = start(ContactsActivity.class);
        // Contacts are sorted by last name under letter sections, so Adler goes under A before
        // Berg under B.
        assertEquals("[A, Zoe Adler, B, Anna Berg]", entries(contacts.getListView()).toString());
        // Position 3 is Anna Berg, after the A section, Zoe Adler and the B section.
        contacts.getListView().performItemClick(null, 3, 3);
        ContactsDetailsActivity details = startNext(ContactsDetailsActivity.class);

        assertEquals("[Vorname | Anna, Nachname | Berg, Firma | Bergbau AG]", rows(details.contactTableView).toString());
        // National numbers are shown in international form; for example, 0170 7654321 becomes
        // +491707654321.
        assertEquals("[Mobil | +491707654321, Privat | +49307654321]", rows(details.numbersTableView).toString());
        clickRow(details.numbersTableView, 0);
        // The call data carries the number without the "+", together with the contact's name.
        assertEquals("491707654321", lastCallData().get("dst"));
        assertEquals("Anna Berg", lastCallData().get("name"));
    }

    @Test
    public void theAddressBookIsImportedAgainOnlyAfterThreeDays() {
        AddressBookProvider addressBook = addressBook();
        addressBook.addNumber(addressBook.addContact("Anna", "Berg"), "0170 7654321", Phone.TYPE_MOBILE);
        // Two items means one section and one contact: the first start imports the address book.
        assertEquals(2, start(ContactsActivity.class).getListView().getAdapter().getCount());

        addressBook.addNumber(addressBook.addContact("Zoe", "Adler"), "0171 1111111", Phone.TYPE_MOBILE);
        // Zoe is added after the first import, but the second start does not import again, so the
        // count stays at 2.
        assertEquals(2, start(ContactsActivity.class).getListView().getAdapter().getCount());

        // The sync date is set four days back, which is past the three-day limit, so the next
        // start imports again and shows 2 sections with 2 contacts.
        String fourDaysAgo = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L));
        context.getSharedPreferences("MYHOME24", 0).edit().putString("MYHOME24_ADDESSBOOK_SYNCDATE", fourDaysAgo).commit();
        assertEquals(4, start(ContactsActivity.class).getListView().getAdapter().getCount());
    }

    private static CDRListActivity callList(String tab) {
        return start(CDRListActivity.class, new Intent(RuntimeEnvironment.getApplication(), CDRListActivity.class).putExtra("tab", tab));
    }

    @Test
    public void callListsFilterMarkReadCallBackAndClear() throws Exception {
        JSONObject account = registeredAccount();
        AddressBookProvider addressBook = addressBook();
        addressBook.addNumber(addressBook.addContact("Anna", "Berg"), "0170 7654321", Phone.TYPE_MOBILE);
        // Starting the contacts screen imports Anna's number, so the call lists can show her name
        // in place of Unbekannt.
        start(ContactsActivity.class);
        // Four kinds of call are created: an outgoing call to Anna, a rejected incoming call, a
        // missed call and a voicemail.
        api("dialout2.php", credentials(account).put("dst", "491707654321"));
        api("dialin2.php", credentials(account).put("callid", ring(account, "4940111222")).put("action", "reject"));
        missedCall(account, "4940333444");
        voicemail(account, "4940555666");
        // A controller is kept, so that the same home screen can later be paused and resumed.
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        waitFor(() -> "1 neue Nachricht".equals(rowText(home.hzVMTableView, 0)) && "1 verpasster Anruf".equals(rowText(home.hzMissedCallsTableView, 0)));

        CDRListActivity all = callList("1");
        List<String> rows = rows(all.tableView);
        assertEquals(4, rows.size());
        assertEquals(1, rows.stream().filter(row -> row.startsWith("Anna Berg | +491707654321")).count());
        assertEquals(3, rows.stream().filter(row -> row.startsWith("Unbekannt | +4940")).count());
        // Tab "2" shows none of these four calls.
        assertEquals(0, callList("2").tableView.getChildCount());
        String[] single = { "3:Anna Berg | +491707654321", "4:Unbekannt | +4940333444", "5:Unbekannt | +4940111222", "6:Unbekannt | +4940555666" };
        for (String expected : single) {
            // The digit before the colon is the list tab, and the text after it is the expected
            // start of that tab's only row.
            List<String> filtered = rows(callList(expected.substring(0, 1)).tableView);
            assertEquals(1, filtered.size());
            assertTrue(filtered.get(0), filtered.get(0).startsWith(expected.substring(2)));
        }

        // Opening the lists marked the calls as read, so resuming the home screen shows the zero
        // wording.
        homeScreen.pause().resume();
        assertEquals("Keine Nachrichten", rowText(home.hzVMTableView, 0));
        assertEquals("Keine Anrufe", rowText(home.hzMissedCallsTableView, 0));

        CDRListActivity mailbox = callList("6");
        clickRow(mailbox.tableView, 0);
        // A mailbox entry calls back the mailbox number, not the caller's number.
        assertEquals("#9999", lastCallData().get("dst"));
        CDRListActivity outgoing = callList("3");
        clickRow(outgoing.tableView, 0);
        assertEquals("491707654321", lastCallData().get("dst"));
        assertEquals("Anna Berg", lastCallData().get("name"));

        CDRTabActivity lists = start(CDRTabActivity.class);
        shadowOf(lists).clickMenuItem(R.id.opt_myhomezone_cdr_delete);
        // The main looper is idled so that the refresh posted by the delete runs; it empties every
        // open list, not only the one shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, all.tableView.getChildCount());
        assertEquals(0, mailbox.tableView.getChildCount());
    }
}
