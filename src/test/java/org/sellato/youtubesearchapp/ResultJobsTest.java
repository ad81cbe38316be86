/*
 * Checks what a shown video row does on click and long click, how the small-images setting picks
 * the row layout when the activity comes back, and what survives a recreated activity. Each test
 * launches the activity, runs a search against the local API server the base class starts, and
 * reads rows built straight from the grid's adapter. setPreference changes a checkbox through a
 * running settings activity, so the value reaches the same default shared preferences the search
 * activity reads. Row text is compared in the "title | date (duration) | description" form that
 * the base class's text helper builds.
 */
package org.sellato.youtubesearchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 7, 8 and 11 of JOBS.md: actions on a shown video, item layouts from the settings, kept state. */
@RunWith(RobolectricTestRunner.class)
public class ResultJobsTest extends StandInTest {
    /**
     * Expected text of the moon video's row, where the title view shows the title followed by its
     * channel in parentheses.
     */
    static final String MOON = "Moon landing documentary (Space Channel) | 7/4/22 (2:00:00) | The story of the first moon landing.";

    static final String STATION = "Space station tour (Space Channel) | 5/17/23 (32:15) | A walk through the modules of the station.";

    /**
     * Builds row 0 fresh from the adapter with no recycled view, so it reflects the adapter's
     * current layout without waiting for the grid to lay out its children.
     */
    static View firstRow(YoutubeSearchActivity activity) {
        return grid(activity).getAdapter().getView(0, null, grid(activity));
    }

    /**
     * Runs a full settings activity and checks or unchecks the box, which stores the value the
     * same way a user's tap would; the key must name a CheckBoxPreference on that screen, or
     * findPreference returns null and the call fails.
     */
    static void setPreference(YoutubeSearchActivity activity, String key, boolean on) {
        YoutubeSearchActivity.SettingsActivity settings = Robolectric.buildActivity(
                YoutubeSearchActivity.SettingsActivity.class, new Intent(activity, YoutubeSearchActivity.SettingsActivity.class)).setup().get();
        ((CheckBoxPreference) settings.getPreferenceScreen().findPreference(key)).setChecked(on);
    }

    @Test
    public void thumbnailPlaysTextOpensDialogLongPressCopiesOrChoosesAsSet() throws Exception {
        YoutubeSearchActivity activity = launch().get();
        search(activity, "moon");
        View row = firstRow(activity);
        View thumbnail = row.findViewById(R.id.video_thumbnail);

        // With Robolectric's default, startActivity just records the intent, so the plain click
        // can be read back as an ACTION_VIEW on the watch URL.
        thumbnail.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://www.youtube.com/watch?v=vid0000005", play.getDataString());
        // Makes startActivity check that some activity resolves the intent; none is registered
        // here, so the second click falls back to the toast instead of starting anything.
        shadowOf(activity.getApplication()).checkActivities(true);
        thumbnail.performClick();
        assertEquals("No application can play this video", ShadowToast.getTextOfLatestToast());
        // Switched back off so the chooser started further down is recorded rather than refused.
        shadowOf(activity.getApplication()).checkActivities(false);

        // A tap on the description opens a dialog whose view shows the row's full text.
        row.findViewById(R.id.video_description).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(MOON, text(shadowOf(dialog).getView()));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With both long-click settings off, the long click still reports itself handled but
        // neither copies nor starts anything.
        setPreference(activity, "pref_copy_on_long_click", false);
        setPreference(activity, "pref_select_app_on_long_click", false);
        assertTrue(thumbnail.performLongClick());
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With both on, one long click does both: the watch URL goes to the clipboard and a "Play
        // with" chooser wraps the same view intent as the plain click.
        setPreference(activity, "pref_copy_on_long_click", true);
        setPreference(activity, "pref_select_app_on_long_click", true);
        thumbnail.performLongClick();
        assertEquals("http://www.youtube.com/watch?v=vid0000005", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Play with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(play.getDataString(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void smallImagesSettingSwitchesItemLayoutOnReturn() throws Exception {
        // The controller is kept so the test can drive the activity through stop and restart
        // itself.
        ActivityController<YoutubeSearchActivity> controller = launch();
        YoutubeSearchActivity activity = controller.get();
        search(activity, "moon");
        // On a first run on a phone the small-images setting is on, which gives a horizontal row.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) firstRow(activity)).getOrientation());

        // The activity is stopped before the setting changes and resumed after, so the new layout
        // must come from what it does on coming back, not from a fresh launch.
        controller.pause().stop();
        setPreference(activity, "pref_small_images", false);
        controller.restart().start().resume();
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) firstRow(activity)).getOrientation());
        assertEquals(MOON, text(firstRow(activity)));
    }

    @Test
    public void rotationKeepsResultsDatesDurationAndPaging() throws Exception {
        ActivityController<YoutubeSearchActivity> controller = launch();
        YoutubeSearchActivity activity = controller.get();
        // Months are zero-based as in Calendar, so this picks January 1, 2021 and the next line
        // June 1, 2024.
        SearchJobsTest.pickDate(activity, R.id.firstDatePicker, 2021, 0, 1);
        SearchJobsTest.pickDate(activity, R.id.lastDatePicker, 2024, 5, 1);
        ((Spinner) activity.findViewById(R.id.duration)).setSelection(2);
        // hidden, the grid shows no row, so the next page is not fetched before the rotation
        grid(activity).setVisibility(View.GONE);
        // With duration entry 2 and this window, the first page holds two videos, the station tour
        // first.
        search(activity, "space");
        assertEquals(2, grid(activity).getAdapter().getCount());
        assertEquals(STATION, text(firstRow(activity)));

        // recreate() destroys and rebuilds the activity as a rotation would; the new instance must
        // show the same dates and duration, and its paging must still fetch the next page, which
        // adds MOON as a third row after STATION and LAUNCH.
        YoutubeSearchActivity rotated = controller.recreate().get();
        assertEquals(SearchJobsTest.shortDate(2021, 0, 1), SearchJobsTest.text(rotated, R.id.firstDatePicker));
        assertEquals(SearchJobsTest.shortDate(2024, 5, 1), SearchJobsTest.text(rotated, R.id.lastDatePicker));
        assertEquals(2, ((Spinner) rotated.findViewById(R.id.duration)).getSelectedItemPosition());
        waitFor(() -> !rows(rotated).contains("loading"));
        assertEquals(Arrays.asList(STATION, SearchJobsTest.LAUNCH, MOON), rows(rotated));

        // The back key must leave the recreated activity running.
        rotated.onBackPressed();
        assertFalse(rotated.isFinishing());
    }
}
