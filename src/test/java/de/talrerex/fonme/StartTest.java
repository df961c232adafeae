/*
 * Tests of the app's start: with no account, MainActivity hands over to the launcher with its
 * register and restore rows. With an account, it sets up five tabs backed by fixed activities and
 * schedules a phone status check. The remaining tests check the list type extras of the service
 * tabs, and that every resource number in R matches the number the packaged resources resolve to.
 */
package de.talrerex.fonme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

public class StartTest extends FonmeTestBase {

    @Test
    public void firstStartWithoutAccountOpensRegisterOrRestore() {
        MainActivity main = start(MainActivity.class);

        LauncherActivity launcher = startNext(LauncherActivity.class);
        assertEquals("Registrieren", rowText(launcher.registerTableView, 0));
        assertEquals("Wiederherstellen", rowText(launcher.restoreTableView, 0));
    }

    @Test
    public void registeredStartShowsTheFiveTabsAndSchedulesThePhoneStatusCheck() throws Exception {
        registeredAccount();

        MainActivity main = start(MainActivity.class);

        ShadowTabHost tabs = shadowOf(main.tabHost);
        // MAIN_TABS gives both the expected tab tags and their order, which is matched index by
        // index against the screens array below.
        assertEquals(MAIN_TABS, tabTags(main));
        Class<?>[] screens = { HomeActivity.class, DialerActivity.class, ServiceTabActivity.class, ContactsActivity.class, CDRTabActivity.class };
        for (int i = 0; i < screens.length; i++) {
            TabHost.TabSpec spec = tabs.getSpecByTag(MAIN_TABS.get(i));
            assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals(0, main.tabHost.getCurrentTab());
        runScheduledPhoneCheck();
    }

    @Test
    public void serviceTabsCarryTheirListTypes() {
        ServiceTabActivity services = start(ServiceTabActivity.class);

        ShadowTabHost tabs = shadowOf((TabHost) services.findViewById(android.R.id.tabhost));
        // The service list activity chooses its content from this string extra: "2", "3" or "4".
        assertEquals("2", shadowOf(tabs.getSpecByTag("Alle")).getContentAsIntent().getStringExtra("tab"));
        assertEquals("3", shadowOf(tabs.getSpecByTag("Kategorien")).getContentAsIntent().getStringExtra("tab"));
        assertEquals("4", shadowOf(tabs.getSpecByTag("Gratis")).getContentAsIntent().getStringExtra("tab"));
    }

    @Test
    public void everyShippedResourceKeepsItsNumberFromR() throws Exception {
        int shipped = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // The styleable and attr classes are skipped, since their int fields are not
                // resource IDs that getIdentifier could resolve.
                if (field.getType() != int.class || type == R.styleable.class || type == R.attr.class) {
                    continue;
                }
                int id = context.getResources().getIdentifier(field.getName(), type.getSimpleName(), context.getPackageName());
                // getIdentifier returns 0 for a name that is not in the packaged resources, and
                // such fields are not counted.
                if (id != 0) {
                    shipped++;
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                }
            }
        }
        // This fails if no resource was resolved at all, so the loop cannot pass without checking
        // anything.
        assertTrue(shipped > 0);
    }
}
