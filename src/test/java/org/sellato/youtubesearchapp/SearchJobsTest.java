/*
 * Drives searches through the activity's own views against the local API server: typed queries and
 * search intents, empty and refused results, the next page loaded behind a loading row, late
 * replies from superseded searches, the cap on held results, the duration and order filters, the
 * date window and its gestures, and saved suggestions. The activity fetches on background threads
 * and posts results to the main looper, so tests poll with waitFor, which idles the main looper
 * between checks. gate() holds chosen requests so a test can make an older reply arrive after a
 * newer search has finished. The static helpers here are reused by ResultJobsTest for dates and by
 * ScreenTest for the menu.
 */
package org.sellato.youtubesearchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 2 to 6 and 9 of JOBS.md, through YoutubeSearchActivity against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends StandInTest {
    /**
     * Rows the "rocket" query gives in relevance order: LAUNCH and LANDING on the first page, WORK
     * and GARDEN on the second; GARDEN matches only through "rockets" in its description.
     */
    static final String LAUNCH = "Rocket launch full coverage (Space Channel) | 3/10/24 (1:05:03) | The whole rocket launch, from countdown to orbit.";
    static final String LANDING = "Rocket landing in 45 seconds (Space Channel) | 11/20/23 (0:45) | A booster lands back on its pad.";
    static final String WORK = "How rockets work (Science Now) | 2/29/24 (8:20) | Newton laws and rocket engines explained.";
    static final String GARDEN = "Winter garden care (Garden Tips) | 2/14/21 (25:10) | Protecting rockets of kale and other plants from frost.";

    @Test
    public void typedQueryShowsSortedToastThenVideosWithThumbnails() throws Exception {
        YoutubeSearchActivity activity = launch().get();
        // go() does not wait, so the toast naming the order and the single loading row are both
        // seen before any reply.
        go(activity, "tomato");
        assertEquals("Sorted on Relevance", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("loading"), rows(activity));
        // Results replace the adapter, so waiting for a new adapter means the first page is in.
        awaitResults(activity);
        assertEquals(Arrays.asList(
                "How to plant tomatoes (Garden Tips) | 5/2/24 (4:07) | Planting tomatoes in spring, step by step.",
                "Tomato soup recipe (Cooking at Home) | 1/15/24 (12:30) | A quick soup with fresh tomatoes and basil."),
                rows(activity).subList(0, 2));
        // Thumbnails are fetched separately after the rows appear, so the test waits until the
        // first row's button has a drawable.
        ImageButton thumbnail = grid(activity).getChildAt(0).findViewById(R.id.video_thumbnail);
        waitFor(() -> thumbnail.getDrawable() != null);
    }

    @Test
    public void searchIntentThroughOnNewIntentShowsVideos() throws Exception {
        ActivityController<YoutubeSearchActivity> controller = launch();
        YoutubeSearchActivity activity = controller.get();
        // Kept so the test can tell when the intent's search has swapped in a new adapter.
        ListAdapter before = grid(activity).getAdapter();
        // A search intent delivered through onNewIntent runs the query as Go does and copies it
        // into the search field, as checked below.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "moon"));
        assertEquals("Sorted on Relevance", ShadowToast.getTextOfLatestToast());
        waitFor(() -> grid(activity).getAdapter() != before && !rows(activity).contains("loading"));
        assertEquals(Arrays.asList("Moon landing documentary (Space Channel) | 7/4/22 (2:00:00) | The story of the first moon landing."),
                rows(activity));
        assertEquals("moon", ((android.widget.SearchView) activity.findViewById(R.id.query)).getQuery().toString());
    }

    @Test
    public void noMatchShowsNoVideosRowAndRefusedRequestShowsErrorRow() throws Exception {
        YoutubeSearchActivity activity = launch().get();
        search(activity, "zebra");
        // A query that matches nothing gives a single message row instead of an empty grid.
        assertEquals(Arrays.asList("No videos found"), rows(activity));

        // Only activities launched after this use the refused path; the base class's @After points
        // Search back at the normal root.
        System.setProperty("youtube.rootUrl", standIn.rootUrl() + "refused/");
        YoutubeSearchActivity refused = launch().get();
        search(refused, "rocket");
        List<String> rows = rows(refused);
        assertEquals(1, rows.size());
        // The error row has empty title and duration fields and the HTTP status at the start of
        // its description.
        assertTrue(rows.get(0).startsWith(" |  | 404 Not Found"));
    }

    @Test
    public void searchThatEndsAfterANewerOneChangesNeitherItsRowsNorItsPaging() throws Exception {
        // Holds the zebra query's request at the front until release opens.
        gate("q=zebra");
        YoutubeSearchActivity activity = launch().get();
        go(activity, "zebra");
        // Once zebra's request is held, the rocket search starts while zebra is still waiting for
        // its reply.
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        go(activity, "rocket");
        // At most one activity thread left means rocket's search is done and only zebra's is still
        // blocked.
        awaitSearchThreads(1);
        release.countDown();
        // After release, wait until zebra's thread has ended too, so its late reply has been
        // posted.
        awaitSearchThreads(0);
        waitFor(() -> !rows(activity).contains("loading"));
        // All four rocket rows over both pages show that the late zebra reply replaced neither the
        // rows nor the paging.
        assertEquals(Arrays.asList(LAUNCH, LANDING, WORK, GARDEN), rows(activity));
    }

    @Test
    public void lastRowLoadsNextPageBehindLoadingRow() throws Exception {
        YoutubeSearchActivity activity = launch().get();
        search(activity, "rocket");
        ListAdapter adapter = grid(activity).getAdapter();
        // Building the last row starts fetching the next page, and a loading row is appended while
        // it runs.
        adapter.getView(1, null, grid(activity));
        assertEquals(Arrays.asList(LAUNCH, LANDING, "loading"), rows(activity));
        waitFor(() -> adapter.getCount() == 4);
        assertEquals(Arrays.asList(LAUNCH, LANDING, WORK, GARDEN), rows(activity));
        // Running what is still posted on the main looper adds no further row once the last page
        // is in.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void pageThatArrivesAfterANewSearchIsDropped() throws Exception {
        // Holds only next-page requests; a first page carries no page token and passes straight
        // through.
        gate("pageToken=");
        YoutubeSearchActivity activity = launch().get();
        search(activity, "rocket");
        // Showing row 1, the last row, starts fetching rocket's second page, which the front
        // holds.
        grid(activity).getAdapter().getView(1, null, grid(activity));
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        // The tomato search completes while rocket's page is still held.
        search(activity, "tomato");
        release.countDown();
        awaitSearchThreads(0);
        // Runs whatever the late page posted, which must not reach tomato's adapter.
        shadowOf(Looper.getMainLooper()).idle();
        // tomato's two videos alone, without rocket's second page
        assertEquals(2, grid(activity).getAdapter().getCount());
    }

    @Test
    public void addResultsHoldsAtMost500DroppingTheOldest250() {
        YoutubeSearchActivity activity = launch().get();
        List<Search.VideoData> held = new ArrayList<>();
        for (int i = 0; i < 480; i++)
            held.add(new Search.VideoData("video " + i));
        YoutubeSearchActivity.PlaylistAdapter adapter = activity.new PlaylistAdapter(held);
        grid(activity).setAdapter(adapter);
        List<Search.VideoData> page = new ArrayList<>();
        for (int i = 480; i < 530; i++)
            page.add(new Search.VideoData("video " + i));
        adapter.addResults(page);
        // Right after addResults the oldest 250 are already gone, 480 - 250 = 230, while the new
        // page is only appended through the main looper.
        assertEquals(230, adapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(280, adapter.getCount());
        assertEquals("video 250", adapter.getItem(0).description);
        assertEquals("video 529", adapter.getItem(279).description);
        // Item ids keep counting from the first video ever held, so the first kept row, video 250,
        // has id 250 rather than 0.
        assertEquals(250, adapter.getItemId(0));
    }

    @Test
    public void durationEntryRerunsQueryButNotWhileQueryIsEmpty() throws Exception {
        YoutubeSearchActivity activity = launch().get();
        Spinner duration = activity.findViewById(R.id.duration);
        ListAdapter idle = grid(activity).getAdapter();
        // With an empty query a new duration entry starts no search: the adapter stays the same
        // and no toast is shown.
        duration.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(idle, grid(activity).getAdapter());
        assertEquals(null, ShadowToast.getLatestToast());

        // Entry 2 keeps LAUNCH (1:05:03) and GARDEN (25:10) among the rocket videos.
        assertEquals(Arrays.asList(LAUNCH, GARDEN), searchAll(activity, "rocket"));
        ListAdapter all = grid(activity).getAdapter();
        // Changing entry with a query present reruns it; entry 0 keeps only LANDING (0:45).
        duration.setSelection(0);
        waitFor(() -> grid(activity).getAdapter() != all && !rows(activity).contains("loading"));
        assertEquals(Arrays.asList(LANDING), rows(activity));
    }

    @Test
    public void longPressOnGoChoosesOrderAndRerunsQuery() throws Exception {
        YoutubeSearchActivity activity = launch().get();
        assertEquals(Arrays.asList(LAUNCH, LANDING, WORK, GARDEN), searchAll(activity, "rocket"));
        ListAdapter relevance = grid(activity).getAdapter();
        // A long press on Go opens a popup list of orders, where item 1 is Date.
        activity.findViewById(R.id.go).performLongClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        assertEquals("Sorted on Date", ShadowToast.getTextOfLatestToast());
        waitFor(() -> grid(activity).getAdapter() != relevance && !rows(activity).contains("loading"));
        // Newest first: 3/10/24, 2/29/24, 11/20/23, 2/14/21.
        assertEquals(Arrays.asList(LAUNCH, WORK, LANDING, GARDEN), rows(activity));
    }

    /**
     * Month is zero-based as in Calendar. The looper is idled before reading the dialog so it is
     * showing, and after pressing OK so the button text and any rerun are posted.
     */
    static void pickDate(YoutubeSearchActivity activity, int buttonId, int year, int month, int day) {
        activity.showDatePickerDialog(activity.findViewById(buttonId));
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats the date in the default locale's short style, so comparisons with button text do not
     * depend on the locale.
     */
    static String shortDate(int year, int month, int day) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(year, month, day).getTime());
    }

    static String text(YoutubeSearchActivity activity, int buttonId) {
        return ((Button) activity.findViewById(buttonId)).getText().toString();
    }

    /**
     * Sends a down at x = 1 and an up at upX after a real sleep of heldMs; held past
     * LONG_CLICK_TIMEOUT_MS it acts as a long press, and an up left of the down with no hold acts
     * as a leftward swipe.
     */
    static void touch(View button, float upX, long heldMs) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(heldMs);
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_UP, upX, 1, 0));
    }

    @Test
    public void datePickerLimitsWindowLongPressResetsSwipeShiftsIt() throws Exception {
        YoutubeSearchActivity activity = launch().get();
        pickDate(activity, R.id.firstDatePicker, 2024, 0, 1);
        assertEquals(shortDate(2024, 0, 1), text(activity, R.id.firstDatePicker));
        // From 2024-01-01 only LAUNCH (3/10/24) and WORK (2/29/24) fall in the window.
        assertEquals(Arrays.asList(LAUNCH, WORK), searchAll(activity, "rocket"));

        // an end before the start pulls the start to the same day
        pickDate(activity, R.id.lastDatePicker, 2023, 10, 20);
        assertEquals(shortDate(2023, 10, 20), text(activity, R.id.lastDatePicker));
        assertEquals(shortDate(2023, 10, 20), text(activity, R.id.firstDatePicker));
        // The window is the single day 2023-11-20, so only LANDING fits.
        assertEquals(Arrays.asList(LANDING), searchAll(activity, "rocket"));
        // a start after the end pulls the end to the same day
        pickDate(activity, R.id.firstDatePicker, 2024, 1, 29);
        assertEquals(shortDate(2024, 1, 29), text(activity, R.id.lastDatePicker));
        // The window is now the single day 2024-02-29, so only WORK fits.
        assertEquals(Arrays.asList(WORK), searchAll(activity, "rocket"));

        // a long press resets the start to forever
        touch(activity.findViewById(R.id.firstDatePicker), 1, YoutubeSearchActivity.LONG_CLICK_TIMEOUT_MS + 100);
        assertEquals("Forever", text(activity, R.id.firstDatePicker));
        // The end stays 2024-02-29, so everything up to that day is kept and LAUNCH drops out.
        assertEquals(Arrays.asList(LANDING, WORK, GARDEN), searchAll(activity, "rocket"));

        // a window of 2024-02-01 to 2024-02-29 swiped back covers the 29 days before it
        pickDate(activity, R.id.firstDatePicker, 2024, 1, 1);
        pickDate(activity, R.id.lastDatePicker, 2024, 1, 29);
        ListAdapter before = grid(activity).getAdapter();
        touch(activity.findViewById(R.id.lastDatePicker), -50, 0);
        // Worked example: February 1 to 29 spans 29 days; shifted back, the window ends on January
        // 31, the day before the old start, and starts 29 days earlier on January 3.
        assertEquals(shortDate(2024, 0, 3), text(activity, R.id.firstDatePicker));
        assertEquals(shortDate(2024, 0, 31), text(activity, R.id.lastDatePicker));
        waitFor(() -> grid(activity).getAdapter() != before && !rows(activity).contains("loading"));
        // The swipe reruns the search, and no rocket video falls between January 3 and 31.
        assertEquals(Arrays.asList("No videos found"), rows(activity));
    }

    @Test
    public void searchesAreSavedAsSuggestionsAndClearHistoryEmptiesThem() throws Exception {
        YoutubeSearchActivity activity = launch().get();
        search(activity, "piano");
        // The URI the search field queries for suggestions from the app's suggestion provider.
        Uri suggestions = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Suggestions are saved asynchronously, so the test polls until the prefix "pia" finds the
        // saved "piano".
        waitFor(() -> count(activity, suggestions, "pia") == 1);

        ScreenTest.menu(activity).performIdentifierAction(R.id.action_clearHistory, 0);
        // An empty typed text would list every saved query, so a count of zero means the history
        // is gone.
        waitFor(() -> count(activity, suggestions, "") == 0);
    }

    static int count(YoutubeSearchActivity activity, Uri uri, String typed) {
        // Passes the typed text as the only selection argument; try-with-resources closes the
        // cursor even when the assertion fails.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, " ?", new String[]{typed}, null)) {
            assertNotNull(cursor);
            return cursor.getCount();
        }
    }
}
