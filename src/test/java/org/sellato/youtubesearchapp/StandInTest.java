package org.sellato.youtubesearchapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import youtubestub.YoutubeApiStandIn;

/** Starts the API stand-in with pages of two videos and points Search at it. */
public abstract class StandInTest {
    static YoutubeApiStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new YoutubeApiStandIn(0, 2);
        System.setProperty("youtube.rootUrl", standIn.rootUrl());
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
        System.clearProperty("youtube.rootUrl");
    }

    static ActivityController<YoutubeSearchActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(YoutubeSearchActivity.class, launcher).setup();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 1000; tries++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    HttpServer gate;
    final CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);

    /**
     * Points Search at a front that redirects each request to the stand-in, after holding those
     * whose query string contains {@code held} until {@code release} opens; {@code arrived} opens
     * when the first comes.
     */
    void gate(String held) throws IOException {
        gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.createContext("/", exchange -> {
            if (exchange.getRequestURI().getRawQuery().contains(held)) {
                arrived.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.getResponseHeaders().set("Location", standIn.rootUrl() + exchange.getRequestURI().toString().substring(1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        gate.start();
        System.setProperty("youtube.rootUrl", "http://127.0.0.1:" + gate.getAddress().getPort() + "/");
    }

    /** Opens and stops the front, if a test started one, and points Search back at the stand-in. */
    @After
    public void useStandIn() {
        if (gate != null) {
            release.countDown();
            gate.stop(0);
        }
        System.setProperty("youtube.rootUrl", standIn.rootUrl());
    }

    /** Waits, without running what they post, until at most {@code left} threads run the activity's code. */
    static void awaitSearchThreads(long left) throws InterruptedException {
        for (int tries = 0; Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(YoutubeSearchActivity.class.getName()))).count() > left;
                tries++, Thread.sleep(20))
            assertTrue("timed out", tries < 1000);
    }

    static GridView grid(YoutubeSearchActivity activity) {
        return activity.findViewById(R.id.youtube_listview);
    }

    /** Waits until the search that has just started replaces the loading row with its results. */
    static void awaitResults(YoutubeSearchActivity activity) throws InterruptedException {
        ListAdapter loading = grid(activity).getAdapter();
        waitFor(() -> grid(activity).getAdapter() != loading);
    }

    /** Types the query and presses Go. */
    static void go(YoutubeSearchActivity activity, String query) {
        ((SearchView) activity.findViewById(R.id.query)).setQuery(query, false);
        activity.findViewById(R.id.go).performClick();
    }

    static void search(YoutubeSearchActivity activity, String query) throws InterruptedException {
        go(activity, query);
        awaitResults(activity);
    }

    /** Searches, then shows every row until all pages are loaded. */
    static List<String> searchAll(YoutubeSearchActivity activity, String query) throws InterruptedException {
        search(activity, query);
        waitFor(() -> !rows(activity).contains("loading"));
        return rows(activity);
    }

    /** Each row as "title | date (duration) | description", "loading", or the message's text. */
    static List<String> rows(YoutubeSearchActivity activity) {
        GridView grid = grid(activity);
        ListAdapter adapter = grid.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(text(adapter.getView(i, null, grid)));
        return rows;
    }

    static String text(View row) {
        TextView title = row.findViewById(R.id.video_title);
        if (title != null)
            return title.getText() + " | " + ((TextView) row.findViewById(R.id.video_duration)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.video_description)).getText();
        TextView message = row.findViewById(R.id.message);
        return message != null ? message.getText().toString() : "loading";
    }
}
