/*
 * Inflates every XML file in the module's layout folder under a themed application context,
 * looking up each resource id by reflection on R.layout from the file name. It then inflates
 * activity_main on its own to check that the drawer's header view and the version menu item's
 * action view contain their expected child views.
 */
package de.fentaro.unitedkiosk;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.support.design.widget.NavigationView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.unitedkiosk.gg.kutterundkueste.R;

/** Throwaway check: every layout of src/main/res/layout inflates under the app's AppCompat theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // only the resources are under test, not the app's start-up
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // Wrapping the application in the no-action-bar style lets theme attributes referenced by
        // the layouts resolve during inflation.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.AppTheme_NoActionBar);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The relative path resolves against the test's working directory; listFiles returns null
        // when the folder is not found there, which the next assertion reports.
        File[] files = new File("src/main/res/layout").listFiles();
        assertNotNull(files);
        for (File file : files) {
            String name = file.getName().replace(".xml", "");
            // "activity_main.xml" becomes the field name "activity_main"; a file with no matching
            // R.layout field makes getField throw NoSuchFieldException.
            int id = R.layout.class.getField(name).getInt(null);
            try {
                // A throwaway parent with attachToRoot false lets the root's layout parameters be
                // read without attaching the view.
                assertNotNull(name, inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }

        View main = inflater.inflate(R.layout.activity_main, null);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Inflating the menu adds its items so findItem can locate the version entry below.
        nav.inflateMenu(R.menu.menu_drawer);
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.myAcountLayout));
        assertNotNull(nav.getMenu().findItem(R.id.drawer_menu_version).getActionView().findViewById(R.id.tvVersionName));
    }
}
