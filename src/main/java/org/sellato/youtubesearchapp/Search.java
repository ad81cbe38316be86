/*
 * Runs paged YouTube video searches through the YouTube Data API and turns each result into a
 * serializable VideoData row. The public search call stores the query, order, duration and date
 * bounds and clears the page token. searchNext reuses that stored state with the saved
 * nextPageToken, so search must be called first. Each page makes two requests, search.list for ids
 * and snippets and then videos.list for durations and details, and merges them by video id.
 * Failures come back as a single error VideoData instead of an exception, and serialization keeps
 * only the query state and rebuilds the client on read.
 */
package org.sellato.youtubesearchapp;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeRequest;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * contains functionality of finding Youtube links using Youtube API
 *
 */
public class Search implements Serializable {


    /**
     * Treated as the default order: when the chosen order equals this value, no order parameter is
     * sent.
     */
    public static final String DEFAULT_SEARCH_ORDER = "relevance";
    /**
     * property file name
     */
    private static final String PROPERTIES_FILENAME = "youtube.properties";
    /**
     * Total tries per request in executeQuery, counting the first, so 5 means up to four retries
     * after failures.
     */
    public static final int MAX_REQUEST_ATTEMPT_NUMBER = 5;
    /**
     * Page size asked of search.list; the videos.list follow-up asks for as many items as that
     * page returned.
     */
    public static final long MAX_RESULTS = 50;
    /**
     * Not written by writeObject; built in the constructor and again in readObject.
     */
    private YouTube youtube;
    /**
     * Video duration filter passed unchanged to setVideoDuration on every page request.
     */
    String duration;
    private Date publishedAfter;
    private Date publishedBefore;
    private String apiKey;
    /**
     * Token for the page after the last one fetched; null means no further page, and an empty or
     * failed page resets it to null.
     */
    private String nextPageToken;
    /**
     * Null until search is first called, and hasMore stays false while it is null.
     */
    private String searchedText;
    private String searchOrder;

    /**
     * Starts with no query stored, so hasMore is false and searchNext returns an empty list until
     * search is called.
     */
    public Search(String apiKey) {
        this.apiKey = apiKey;
        nextPageToken = null;
        this.searchedText = null;
        searchOrder = null;
        youtube = buildYoutube();
    }

    /**
     * Writes the seven query fields in a fixed order that readObject must read back in the same
     * order; the YouTube client is not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(apiKey);
        out.writeObject(nextPageToken);
        out.writeObject(searchedText);
        out.writeObject(searchOrder);
        out.writeObject(publishedAfter);
        out.writeObject(publishedBefore);
        out.writeObject(duration);
    }

    /**
     * Reads the fields in the order writeObject wrote them, then builds a new client because none
     * was stored.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.apiKey = (String) in.readObject();
        this.nextPageToken = (String) in.readObject();
        this.searchedText = (String) in.readObject();
        this.searchOrder = (String) in.readObject();
        this.publishedAfter = (Date) in.readObject();
        this.publishedBefore = (Date) in.readObject();
        duration = (String) in.readObject();
        this.youtube = buildYoutube();
    }

    private void readObjectNoData() throws ObjectStreamException {}

    /**
     * builds {@link YouTube} object
     *
     * @return {@link YouTube} object
     */
    private YouTube buildYoutube() {
        // The root URL comes from the youtube.rootUrl system property if set, else the library
        // default; the API key is added per query in search rather than here.
        return new YouTube.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
            }
        }).setRootUrl(System.getProperty("youtube.rootUrl", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName("org.sellato.youtubesearchapp").build();
    }

    /**
     * Starts a new query by storing every criterion and clearing the page token so the first page
     * is fetched; a null date leaves that bound out of the request.
     */
    public ArrayList<VideoData> search(String searchedText, String searchOrder, String duration, Date firstDate, Date lastDate) {
        this.searchedText = searchedText;
        this.searchOrder = searchOrder;
        this.duration = duration;
        nextPageToken = null;
        publishedAfter = firstDate;
        publishedBefore = lastDate;
        return search();
    }

    /**
     * Fetches the next page with the stored criteria, or returns an empty list without any request
     * when hasMore is false.
     */
    public ArrayList<VideoData> searchNext() {
        return hasMore() ? search() : new ArrayList<>();
    }

    /**
     * Fetches one page from the stored fields and updates nextPageToken; any error becomes a
     * one-item list whose description holds the message and the exception class name.
     */
    private ArrayList<VideoData> search() {
        ArrayList<VideoData> videos;
        try {
            YouTube.Search.List searchQuery = youtube.search().list("id,snippet");
            searchQuery.setKey(apiKey);
            searchQuery.setMaxResults(MAX_RESULTS);
            searchQuery.setQ(searchedText);
            searchQuery.setVideoDuration(duration);
            if(nextPageToken != null)
                searchQuery.setPageToken(nextPageToken);
            if(publishedBefore != null)
                searchQuery.setPublishedBefore(new DateTime(publishedBefore));
            if(publishedAfter != null)
                searchQuery.setPublishedAfter(new DateTime(publishedAfter));
            // A null order or one equal to DEFAULT_SEARCH_ORDER leaves the parameter out.
            if(searchOrder != null && ! searchOrder.equals(DEFAULT_SEARCH_ORDER))
                searchQuery.setOrder(searchOrder);
            searchQuery.setType("video");
            // Limits the response to the fields VideoData reads, with only the high thumbnail URL.
            searchQuery.setFields("nextPageToken,items(id/videoId,snippet(channelTitle,title,description,thumbnails/high/url,publishedAt))");
            SearchListResponse searchResponse = executeQuery(searchQuery);
            final List<SearchResult> searchResultList = searchResponse.getItems();
            // An empty page clears the token even if the response carries one, which ends paging
            // through hasMore.
            if(searchResultList.size() > 0)
                nextPageToken = searchResponse.getNextPageToken();
            else
                nextPageToken = null;

            /**
             * Merge video IDs
             */
            StringBuilder videoIds = new StringBuilder();
            // Joins ids with commas, e.g. a, b, c become a,b,c, so one videos.list call covers the
            // whole page.
            for (SearchResult searchResult : searchResultList) {
                if(videoIds.length() > 0)
                    videoIds.append(",");
                videoIds.append(searchResult.getId().getVideoId());
            }

            /**
             * Call the YouTube Data API's youtube.videos.list method to
             * retrieve the resources that represent the specified videos.
             */
            if (searchResultList.size() > 0) {
                // Second request fetches the duration, which search results do not carry, plus the
                // video's description and channel title.
                YouTube.Videos.List videoQuery = youtube.videos().list("contentDetails,snippet");
                videoQuery.
                        setFields("items(id,contentDetails/duration,snippet(description,channelTitle))")
                                .setId(videoIds.toString())
                                .setMaxResults((long) searchResultList.size())
                                .setKey(apiKey);
                VideoListResponse videoListResponse = executeQuery(videoQuery);
                final List<Video> videoList = videoListResponse.getItems();
                // Lookup by id lets each search result find its detail even if videos.list returns
                // items in another order or omits some; a missing id gives null and VideoData
                // falls back to snippet data.
                HashMap<String, Video> videosById = new HashMap<String, Video>();
                for (Video video : videoList) {
                    videosById.put(video.getId(), video);
                }
                // Output keeps the search order and has exactly one entry per search result.
                videos = new ArrayList<VideoData>(searchResultList.size());
                for(SearchResult searchResult : searchResultList)
                    videos.add(new VideoData(searchResult, videosById.get(searchResult.getId().getVideoId())));
            }
            else {
                videos = new ArrayList<VideoData>(0);
            }
        } catch (Throwable e) {
            // Clearing the token makes hasMore false so searchNext does not repeat the failed
            // page; catching Throwable also turns runtime errors into an error row.
            nextPageToken = null;
            videos = errorMessage(e.getMessage() + " " + e.getClass().getName());
        }
        return videos;
    }

    /**
     * Retries only IOException, with a 200 ms pause between tries, and rethrows the last exception
     * when the final attempt fails; an interrupt only ends that pause early.
     */
    private <T> T executeQuery(YouTubeRequest<T> query) throws IOException {
        int i = 0;
        T response = null;
        while (i < MAX_REQUEST_ATTEMPT_NUMBER) {
            try {

                response = query.execute();
                break;
            } catch (IOException e) {
                // With 5 attempts, failures one to four pause and retry, and the fifth is
                // rethrown.
                if (++i >= MAX_REQUEST_ATTEMPT_NUMBER)
                    throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                }
            }
        }
        return response;
    }

    /**
     * Wraps a message in the error form of VideoData so callers get the same list type for errors
     * as for results.
     */
    private ArrayList<VideoData> errorMessage(String message) {
        ArrayList<VideoData> videos = new ArrayList<VideoData>(1);
        videos.add(new VideoData(message));
        return videos;
    }

    /**
     * True only after a search and while the last page returned a token.
     */
    public boolean hasMore() {
        return searchedText != null && nextPageToken != null;
    }

    /**
     * One list row, either a found video or an error; an error row has empty strings everywhere
     * except the description, and a null duration.
     */
    static class VideoData implements Serializable {
        final String title;
        final String thumbnailUrl;
        final String publishedAt;
        final String videoId;
        final String description;
        final String channelTitle;
        final String duration;
        /**
         * Matches ISO 8601 durations with optional hours, minutes and seconds; a value with a day
         * part such as P1DT2H does not match and is kept as given.
         */
        static Pattern durationPattern = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");


        VideoData(String error) {
            description = error;
            publishedAt = "";
            thumbnailUrl = "";
            videoId = "";
            channelTitle = "";
            title = "";
            duration = null;
        }

        /**
         * Title, thumbnail, date and id come from the search snippet; description, channel and
         * duration come from the video when one is given.
         */
        VideoData(SearchResult searchResult, Video video) throws IOException {
            final SearchResultSnippet snippet = searchResult.getSnippet();
            this.title = snippet.getTitle();
            this.thumbnailUrl = snippet.getThumbnails().
                    getHigh().
                    getUrl();
            // getValue gives epoch milliseconds, formatted below in the device's default short
            // date style.
            Date date = new Date(snippet.getPublishedAt().getValue());
            publishedAt = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
            this.videoId = searchResult.getId().getVideoId();
            if (video != null) {
                final String durationIsoString = video.getContentDetails().getDuration();
                VideoSnippet videoSnippet = video.getSnippet();
                description = videoSnippet.getDescription();
                channelTitle = videoSnippet.getChannelTitle();
                final Matcher durationMatcher = durationPattern.matcher(durationIsoString);
                // Builds H:MM:SS or M:SS: PT1H5M3S gives 1:05:03, PT4M7S gives 4:07, PT2H gives
                // 2:00:00, PT45S gives 0:45, and a bare PT gives 0:00.
                if(durationMatcher.matches()) {
                    StringBuilder durationBuilder = new StringBuilder();
                    final String hours = durationMatcher.group(1);
                    if(hours != null)
                        durationBuilder
                                .append(String.format("%d:", Integer.parseInt(hours)));
                    final String minutes = durationMatcher.group(2);
                    if(minutes != null)
                        if(hours != null)
                            durationBuilder
                            .append(String.format("%02d:", Integer.parseInt(minutes)));
                        else
                            durationBuilder
                            .append(String.format("%d:", Integer.parseInt(minutes)));
                    else if(hours != null)
                        durationBuilder
                                .append("00:");
                    else
                        durationBuilder
                                .append("0:");
                    final String seconds = durationMatcher.group(3);
                    if(seconds != null)
                        durationBuilder
                                .append(String.format("%02d", Integer.parseInt(seconds)));
                    else
                        durationBuilder
                            .append("00");
                    duration = durationBuilder.toString();
                } else
                    duration = durationIsoString;
            } else {
                // With no detail record, the channel and description come from the search snippet
                // and no duration is shown.
                channelTitle = snippet.getChannelTitle();
                description = snippet.getDescription();
                duration = null;
            }
        }

    }
}
