/*
 * Checks the launcher screen's views and options menu, what each menu action does, the settings
 * screen, the first-run value of the small-images setting on a phone and on a tablet, and that
 * every generated R field names the resource it belongs to. Activities come from
 * StandInTest.launch, but this class does not extend it, so no local API server is started and no
 * test here runs a search. Menus are built off-screen by the menu helper and their actions fired
 * by item id.
 */
package org.sellato.youtubesearchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/** Jobs 1 and 10, the settings screen and the first run of job 8, and the pinned resource ids. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Builds a throwaway menu from a PopupMenu anchored to Go and lets the activity inflate its
     * options into it, so items can be fired by id without an action bar.
     */
    static Menu menu(YoutubeSearchActivity activity) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.go)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void launcherStartsSearchScreenWithItsViewsAndMenu() {
        YoutubeSearchActivity activity = StandInTest.launch().get();
        assertTrue(activity.findViewById(R.id.query) instanceof SearchView);
        assertEquals("Forever", ((Button) activity.findViewById(R.id.firstDatePicker)).getText().toString());
        assertEquals("Today", ((Button) activity.findViewById(R.id.lastDatePicker)).getText().toString());
        assertEquals("Go", ((Button) activity.findViewById(R.id.go)).getText().toString());
        Spinner duration = activity.findViewById(R.id.duration);
        // The duration spinner has four entries and starts on "Any duration".
        assertEquals(4, duration.getCount());
        assertEquals("Any duration", duration.getSelectedItem());
        assertTrue(activity.findViewById(R.id.youtube_listview) instanceof GridView);
        Menu menu = menu(activity);
        // Five items in all, of which the test names only two; the others are reached by id in the
        // next tests.
        assertEquals(5, menu.size());
        assertEquals("Clear search history", menu.findItem(R.id.action_clearHistory).getTitle().toString());
        assertEquals("Exit", menu.findItem(R.id.action_exit).getTitle().toString());
    }

    @Test
    public void menuShowsHelpOpensStorePageAndExits() {
        YoutubeSearchActivity activity = StandInTest.launch().get();
        Menu menu = menu(activity);

        // Idling the main looper runs whatever the help action posted before the latest dialog is
        // read.
        menu.performIdentifierAction(R.id.action_help, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        // The help dialog's view is a WebView filled through loadDataWithBaseURL, whose HTML must
        // hold the Filters heading.
        WebView page = (WebView) shadowOf(help).getView();
        assertTrue(((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(page)).getLastLoadDataWithBaseURL().data.contains("<h3>Filters</h3>"));

        // The rate action opens the store page for the app's package as an ACTION_VIEW on a market
        // URL.
        menu.performIdentifierAction(R.id.action_rate, 0);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=org.sellato.youtubesearchapp", rate.getDataString());

        // Checked first so the assertion after Exit shows that the action itself finished the
        // activity.
        assertFalse(activity.isFinishing());
        menu.performIdentifierAction(R.id.action_exit, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensSettingsWithTheThreePreferences() {
        YoutubeSearchActivity activity = StandInTest.launch().get();
        // The menu action only starts an intent; the settings activity is then built from that
        // same intent to inspect its screen.
        menu(activity).performIdentifierAction(R.id.action_preferences, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeSearchActivity.SettingsActivity.class.getName(), intent.getComponent().getClassName());
        YoutubeSearchActivity.SettingsActivity settings =
                Robolectric.buildActivity(YoutubeSearchActivity.SettingsActivity.class, intent).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Exactly three preferences: copy on long click, choose the app on long click, and small
        // images.
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("Copy on long click", screen.findPreference("pref_copy_on_long_click").getTitle().toString());
        assertNotNull(screen.findPreference("pref_select_app_on_long_click"));
        assertNotNull(screen.findPreference("pref_small_images"));
    }

    @Test
    public void firstRunPicksSmallImagesOnAPhone() {
        YoutubeSearchActivity activity = StandInTest.launch().get();
        // Passing false as the fallback means a true here can only come from the activity writing
        // the setting on its first run on Robolectric's default screen.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_small_images", false));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void firstRunKeepsBigImagesOnATablet() {
        YoutubeSearchActivity activity = StandInTest.launch().get();
        // The fallback is true here, so reading false proves the activity stored false on this
        // screen.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_small_images", true));
    }

    @Test
    public void everyPinnedIdNamesItsOwnResource() throws Exception {
        // Walks every nested class of R by reflection and checks that each field's int resolves to
        // a resource whose type name equals the class's simple name and whose entry name equals
        // the field's name.
        Resources resources = StandInTest.launch().get().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            // styleable, attr and dimen classes are passed over whole, and the next check passes
            // over fields with the three listed prefixes.
            if (type == R.styleable.class || type == R.attr.class || type == R.dimen.class)
                continue;
            for (Field field : type.getFields()) {
                String name = field.getName();
                if (name.startsWith("app_store_") || name.startsWith("AppThemeButton") || name.startsWith("AppThemeSpinner"))
                    continue;
                int id = field.getInt(null);
                assertEquals(name, type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(name, resources.getResourceEntryName(id));
                checked++;
            }
        }
        // Pins how many ids were checked, so adding or removing a checked resource makes this fail
        // until the count is updated.
        assertEquals(56, checked);
    }
}
