/*
 * Tests Search on its own, without the activity: how an ISO 8601 duration from a video's details
 * becomes a clock-style string, how paging stops after the last page, including across Java
 * serialization, and how a refused request comes back as one error entry with no further pages. It
 * extends the base class so real requests go to the local API server.
 */
package org.sellato.youtubesearchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoContentDetails;
import com.google.api.services.youtube.model.VideoSnippet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/** The rules the search jobs rest on: duration formatting, paging and errors. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends StandInTest {

    /**
     * Builds a minimal search result and video around the given ISO duration and returns the
     * duration string VideoData derives from it.
     */
    static String formatted(String isoDuration) throws Exception {
        SearchResult result = new SearchResult().setId(new ResourceId().setVideoId("v"))
                .setSnippet(new SearchResultSnippet().setTitle("t").setPublishedAt(new DateTime(0))
                        .setThumbnails(new ThumbnailDetails().setHigh(new Thumbnail().setUrl("u"))));
        Video video = new Video().setContentDetails(new VideoContentDetails().setDuration(isoDuration))
                .setSnippet(new VideoSnippet());
        return new Search.VideoData(result, video).duration;
    }

    @Test
    public void durationsAreFormattedAsHoursMinutesSeconds() throws Exception {
        // Hours appear only when present and then pad minutes and seconds to two digits; minutes
        // always appear, so 45 seconds is 0:45 and one hour nine seconds is 1:00:09.
        assertEquals("1:05:03", formatted("PT1H5M3S"));
        assertEquals("4:07", formatted("PT4M7S"));
        assertEquals("0:45", formatted("PT45S"));
        assertEquals("2:00:00", formatted("PT2H"));
        assertEquals("1:00:09", formatted("PT1H9S"));
        assertEquals("12:00", formatted("PT12M"));
        // A value with a day part is returned as it came.
        assertEquals("P1DT2H", formatted("P1DT2H"));
    }

    @Test
    public void searchNextStopsAfterTheLastPage() throws Exception {
        Search search = new Search("key");
        // A new Search has no pages to fetch before its first search.
        assertFalse(search.hasMore());
        // Ordered by title, the first page of two for "space" with the long filter starts with the
        // moon documentary, and more pages remain.
        List<Search.VideoData> first = search.search("space", "title", "long", null, null);
        assertEquals("Moon landing documentary", first.get(0).title);
        assertEquals(2, first.size());
        assertTrue(search.hasMore());
        // kept across a rotation: the query state is written, the client rebuilt on reading
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(search);
        search = (Search) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(search.hasMore());
        // The next page holds the last video alone, after which hasMore is false and a further
        // searchNext returns an empty list rather than failing.
        List<Search.VideoData> last = search.searchNext();
        assertEquals(1, last.size());
        assertEquals("Space station tour", last.get(0).title);
        assertFalse(search.hasMore());
        assertTrue(search.searchNext().isEmpty());
    }

    @Test
    public void refusedRequestGivesOneErrorEntryAndNoMorePages() {
        Search search = new Search("");
        // This request is refused with 400 Bad Request, which Search turns into a single entry
        // carrying the status in its description and no duration.
        List<Search.VideoData> error = search.search("space", Search.DEFAULT_SEARCH_ORDER, "any", null, null);
        assertEquals(1, error.size());
        assertTrue(error.get(0).description, error.get(0).description.contains("400 Bad Request"));
        assertNull(error.get(0).duration);
        // A refused first page leaves nothing to page through, so hasMore is false and searchNext
        // returns empty.
        assertFalse(search.hasMore());
        assertTrue(search.searchNext().isEmpty());
    }
}
