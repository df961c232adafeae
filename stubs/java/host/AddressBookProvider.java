/*
 * Stand-in for the device's address book (the host's contacts provider, authority
 * com.android.contacts), which Robolectric lacks. Used only by tests and the launcher, never by
 * app code: they register it with Robolectric.setupContentProvider and fill it with contacts.
 * It answers the queries the app makes: all contacts, one contact's structured name or
 * organization, and one contact's phone numbers.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

public class AddressBookProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int NAMES = 2;
    private static final int PHONES = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "data", NAMES);
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
    }

    /** One row per contact: given name, family name, company; numbers as {contact index, number, type}. */
    private final ArrayList<String[]> names = new ArrayList<String[]>();
    private final ArrayList<String[]> numbers = new ArrayList<String[]>();

    /** Adds a contact and returns its id. */
    public long addContact(String givenName, String familyName) {
        names.add(new String[] { givenName, familyName, null });
        return names.size();
    }

    /** Gives the contact with this id an organization row naming its company. */
    public void addCompany(long contactId, String company) {
        names.get((int) contactId - 1)[2] = company;
    }

    /** Adds a number of the given Phone.TYPE_… to the contact with this id. */
    public void addNumber(long contactId, String number, int type) {
        numbers.add(new String[] { String.valueOf(contactId), number, String.valueOf(type) });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: {
                MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
                for (int i = 0; i < names.size(); i++) {
                    String id = String.valueOf(i + 1);
                    cursor.addRow(new Object[] { id, displayName(names.get(i)), numbersOf(id).isEmpty() ? 0 : 1 });
                }
                return cursor;
            }
            case NAMES: {
                // selection: mimetype = ? AND contact_id = ?
                MatrixCursor cursor = new MatrixCursor(new String[] { StructuredName.DISPLAY_NAME, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME });
                // Reads selectionArgs by position, mimetype first and then contact id, and never
                // reads selection, whereas the real provider evaluates the selection as SQL.
                int index = Integer.parseInt(selectionArgs[1]) - 1;
                if (StructuredName.CONTENT_ITEM_TYPE.equals(selectionArgs[0]) && index >= 0 && index < names.size()) {
                    String[] name = names.get(index);
                    cursor.addRow(new Object[] { displayName(name), name[0], name[1] });
                }
                if (Organization.CONTENT_ITEM_TYPE.equals(selectionArgs[0]) && index >= 0 && index < names.size()) {
                    cursor = new MatrixCursor(new String[] { Organization.COMPANY });
                    if (names.get(index)[2] != null) {
                        cursor.addRow(new Object[] { names.get(index)[2] });
                    }
                }
                return cursor;
            }
            case PHONES: {
                // selection: contact_id = <id>
                MatrixCursor cursor = new MatrixCursor(new String[] { Phone.NUMBER, Phone.TYPE });
                // Takes everything after the first '=' as the contact id, so "contact_id = ?" or a
                // selection with further clauses matches no numbers, unlike the real provider.
                for (String[] number : numbersOf(selection.substring(selection.indexOf('=') + 1).trim())) {
                    cursor.addRow(new Object[] { number[1], number[2] });
                }
                return cursor;
            }
            default:
                return null;
        }
    }

    private static String displayName(String[] name) {
        return name[1] == null ? name[0] : name[0] + " " + name[1];
    }

    private ArrayList<String[]> numbersOf(String contactId) {
        ArrayList<String[]> result = new ArrayList<String[]>();
        for (String[] number : numbers) {
            if (number[0].equals(contactId)) {
                result.add(number);
            }
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused here, whereas the real contacts provider accepts inserts, updates and
        // deletes.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
