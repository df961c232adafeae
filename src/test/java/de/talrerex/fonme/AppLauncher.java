/*
 * Prints the first screen a user would see, together with its visible texts. Unlike the other
 * tests it asserts nothing; its output is the result.
 */
package de.talrerex.fonme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/**
 * Starts the app as the host would: MainActivity, then the activity MainActivity asked for (or
 * its current tab's), and prints which screen is shown and the texts on it. Run it with
 * `mvn test -Dtest=AppLauncher`; the build starts the server stand-in.
 */
public class AppLauncher extends FonmeTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = start(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        String how = "MainActivity opened";
        // No started activity means MainActivity kept the user on its tabs, so the current tab's
        // content intent names the screen instead.
        if (next == null || next.getComponent() == null) {
            next = shadowOf(shadowOf(main.tabHost).getCurrentTabSpec()).getContentAsIntent();
            how = "MainActivity shows the tab of";
        }
        // The class is looked up from the intent's component name, so any activity the app asks
        // for can be shown without listing it here.
        Activity screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        // Gives pending server replies time to arrive, so the printed texts include loaded data.
        settle();
        System.out.println(how + " " + screen.getClass().getSimpleName());
        System.out.println("Texts: " + texts(screen.getWindow().getDecorView()));
    }
}
