/*
 * Searches videos for the typed query and shows the results in a grid that pages in more results
 * as the user scrolls. A query from the search view, the go button or an ACTION_SEARCH intent
 * reaches performSearch(String). That method shows a loading adapter and runs a fresh Search on a
 * background thread. The result is posted back to the UI thread and displayed only if that thread
 * is still the current one. PlaylistAdapter asks the activity's Search for the next page when its
 * last item is drawn, and addResults appends that page, trimming the list at a fixed cap. The
 * duration spinner, the sort-order popup and the two date buttons set the filters that each search
 * reads; the search, results and dates are kept across recreation through the saved-instance
 * Bundle.
 */
package org.sellato.youtubesearchapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.sellato.youtubesearchapp.Search.VideoData;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class YoutubeSearchActivity extends FragmentActivity {
	
	/**
	 * Cap on videos held in the list; when a new page would exceed it, addResults drops the oldest
	 * half (250) before appending.
	 */
	private static final int MAXIMUM_NUMBER_OF_VIDEOS = 500;
	private static final String APP_PACKAGE_NAME = "org.sellato.youtubesearchapp";
	
	/**
	 * Position in the spinner, whose texts come from splitting R.string.video_size on "/"; the
	 * same position indexes R.array.video_size_keywords to get the keyword sent with a search.
	 */
	private int durationIndex;
	/**
	 * A keyword from R.array.search_order_keywords; performSearch finds its index there and shows
	 * the text at the same index of R.string.search_order.
	 */
	private String searchOrder = Search.DEFAULT_SEARCH_ORDER;
		
	/**
	 * Supplies searchNext() paging for the adapter; it is replaced by each search's own Search
	 * only when that search's results are displayed.
	 */
	private Search search;
	/**
	 * Each PlaylistAdapter constructor replaces this list with its own copy, and every adapter
	 * reads this field, so it always holds the most recently built adapter's data.
	 */
	ArrayList<VideoData> videoDataList;
	/**
	 * The search thread whose result may still be displayed; null once results are shown or while
	 * a new search is being set up, which onResume reads as "no search pending".
	 */
	private Thread currentSearchThread;
	/**
	 * The date button whose picker dialog is open, cleared after a date is applied so a later
	 * callback changes nothing.
	 */
	Button datePickerButton;
	SharedPreferences sharedPref;

	/**
	 * A null bound means unbounded: the first button then reads "forever" and the last reads
	 * "today"; set bounds are a start of day and an end of day.
	 */
	private Date firstDate;
	private Date lastDate;
	/**
	 * Layout resource for video items, chosen from the "pref_small_images" preference.
	 */
	private int itemLayout;

	
	/**
	 * Preferences are read before setContentView so the item layout is known when the first
	 * adapter inflates views. A restored Bundle brings back the Search, the dates with their
	 * button texts, and the result list; otherwise a new Search is made with an empty list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		setItemLayoutFromPreferences();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);

		setContentView(R.layout.activity_youtube_search);
		Spinner duration = getDurationView();
		String[] videoSizeTexts = getText(R.string.video_size).toString().split("/");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, videoSizeTexts);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		duration.setAdapter(dataAdapter);
		if(savedInstanceState != null)
			search = (Search) savedInstanceState.getSerializable(Search.class.getName());
		if (search == null) {
			// Default spinner position for a fresh start.
			durationIndex = 3;
			search = new Search(getString(R.string.google_api_key));
			videoDataList = new ArrayList<>();
		} else {
			durationIndex = Arrays.asList(getResources().getStringArray(R.array.video_size_keywords)).indexOf(search.duration);
			lastDate = (Date) savedInstanceState.getSerializable(Search.class.getName() + ".lastDate");
			if(lastDate != null){
				setDatePickerButtonText(getLastDatePickerButton(), lastDate);
			}
			firstDate = (Date) savedInstanceState.getSerializable(Search.class.getName() + ".firstDate");
			if(firstDate != null){
				setDatePickerButtonText(getFirstDatePickerButton(), firstDate);
			}
			videoDataList = (ArrayList<VideoData>) savedInstanceState.getSerializable(VideoData.class.getName());
		}
		duration.setSelection(durationIndex);
		duration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selections equal to the stored index are ignored, so re-reporting the current
				// position does not start a search; a change searches only when there is query
				// text.
				if(position != durationIndex){
					durationIndex = position;
					if(!getQueryText().isEmpty()){
						performSearch();
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final SearchView searchView = getQueryView();
		searchView.setSubmitButtonEnabled(true);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false);
		// With restored results, focus is dropped after the view is laid out so the keyboard does
		// not cover the grid.
		if(videoDataList.size() > 0)
			searchView.post(new Runnable() {
				
				@Override
				public void run() {
					searchView.clearFocus();
				}
			});
		final GridView gridView = getGridView();
		gridView.setAdapter(new PlaylistAdapter(videoDataList));
		gridView.setOnTouchListener(new View.OnTouchListener() {

			@Override public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				// Returning false leaves the event to the grid, so scrolling and clicks still work
				// after the keyboard is hidden.
				return false;
			}
		});
		// Releasing past the left edge of the last-date button shifts the range one span earlier.
		// Releasing after a press longer than LONG_CLICK_TIMEOUT_MS clears the bound back to
		// "today". Any other event is left unhandled so a normal click still reaches the button.
		getLastDatePickerButton().setOnTouchListener(new View.OnTouchListener() {
			
			@Override public boolean onTouch(View v, MotionEvent event) {
				boolean handled;
				int action = event.getAction();
				if ( action == MotionEvent.ACTION_UP && event.getX() < 0) {
					changeDates(-1);
					handled = true;
				} else if ( action == MotionEvent.ACTION_UP && System.currentTimeMillis() - downEventTime > LONG_CLICK_TIMEOUT_MS) {
					((Button)v).setText(getText(R.string.today));
					lastDate = null;
					handled = true;
				} else {
					handled = false;
					if ( action == MotionEvent.ACTION_DOWN){
						downEventTime = System.currentTimeMillis();
					}
				}
				return handled;
			}
		});
		// Mirror of the last-date handler: releasing past the right edge shifts the range one span
		// later, and a long press clears the bound to "forever".
		getFirstDatePickerButton().setOnTouchListener(new View.OnTouchListener() {
			
			@Override public boolean onTouch(View v, MotionEvent event) {
				boolean handled;
				int action = event.getAction();
				if ( action == MotionEvent.ACTION_UP && event.getX() > v.getWidth()) {
					changeDates(+1);
					handled = true;
				} else  if ( action == MotionEvent.ACTION_UP && System.currentTimeMillis() - downEventTime > LONG_CLICK_TIMEOUT_MS) {
					((Button)v).setText(getText(R.string.forever));
					firstDate = null;
					handled = true;
				} else {
					handled = false;
					if ( action == MotionEvent.ACTION_DOWN){
						downEventTime = System.currentTimeMillis();
					}
				}
				return handled;
			}
		});
		getGoButton().setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				selectSortOrder(v);
				return true;
			}
		});
		// Handles the intent that started the activity, so a search launched from outside runs
		// immediately.
		handleIntent(getIntent());
	}


	private void setDatePickerButtonText(Button datePickerButton, final Date date) {
		// Short date style of the default locale.
		final String dateShort = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
		datePickerButton.setText(dateShort);
	}


	/**
	 * Shows the sort-order texts in a popup under the anchor; the clicked position picks the
	 * keyword at the same index. A new search runs only when the order actually changes and a
	 * query is present.
	 */
	public void selectSortOrder(View anchor) {
		final ListPopupWindow lpw = new ListPopupWindow(this);
		String[] searchOrderTexts = getText(R.string.search_order).toString().split("/");
		lpw.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, searchOrderTexts));
		lpw.setAnchorView(anchor);
		lpw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		lpw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		lpw.setVerticalOffset(1);
		// Shifts the popup left by the combined width of the two date buttons.
		lpw.setHorizontalOffset(- getFirstDatePickerButton().getWidth() - getLastDatePickerButton().getWidth());
		lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
		        final CharSequence[] searchOrders = getResources().getTextArray(R.array.search_order_keywords);
				final String previousSearchOrder = searchOrder;
		        searchOrder = searchOrders[position].toString();
				lpw.dismiss();
				if(!searchOrder.equals(previousSearchOrder)){
					if(!getQueryText().isEmpty()){
						performSearch();
					}
				}
			}
		});
		lpw.show();
	}


	/**
	 * Moves the date range by its own length, back for sign -1 and forward for +1, then searches.
	 * An unset last bound becomes the end of today, and an unset first bound makes the range the
	 * single day of the last bound.
	 */
	private void changeDates(final int sign) {
		final Date latestValidDate = getLatestValidTime();
		if(lastDate == null){
			this.lastDate = latestValidDate;
		}
		
		if(firstDate == null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(lastDate);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			firstDate = calendar.getTime();
		} else {
			long startTime = firstDate.getTime();
			long endTime = lastDate.getTime();
			// Whole days in the range minus one. From a Monday at 00:00 to a Wednesday at
			// 23:59:59.999 is 71 full hours; (71 - 2) / 24 gives 2. A single day gives (23 - 2) /
			// 24 = 0. The 2-hour margin keeps a 25-hour day from rounding the result up.
			int diffDays = (int) (((endTime - startTime) / 3600000 - 2) / 24);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(lastDate);
			// Shifts by the whole range length: with diffDays 2 and sign -1, a Monday–Wednesday
			// range moves back three days to end on Sunday, and firstDate becomes Friday.
			calendar.add(Calendar.DAY_OF_MONTH, (diffDays + 1) * sign);
			lastDate = calendar.getTime();
			// Clamped to the end of today, and firstDate is computed after the clamp, so a forward
			// shift stops at today while keeping the range length.
			if(lastDate.compareTo(latestValidDate) > 0)
				lastDate = latestValidDate;
			calendar.setTime(lastDate);
			calendar.add(Calendar.DAY_OF_MONTH, -diffDays);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			firstDate = calendar.getTime();
		}

		setDatePickerButtonText(getLastDatePickerButton(), lastDate);

		setDatePickerButtonText(getFirstDatePickerButton(), firstDate);

		performSearch();
	}

	@NonNull
	private Date getLatestValidTime() {
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}


	private Button getLastDatePickerButton() {
		return findViewById(R.id.lastDatePicker);
	}


	private Button getFirstDatePickerButton() {
		return findViewById(R.id.firstDatePicker);
	}

	/**
	 * Search intents delivered to the running activity go through the same path as the launching
	 * one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	    handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      final String query = intent.getStringExtra(SearchManager.QUERY);
	      // The query is shown without submitting it (false); the search is started directly on
	      // the next line.
	      getQueryView().setQuery(query, false);
	      performSearch(query);
	    }
	}

	private SearchView getQueryView() {
		return findViewById(R.id.query);
	}


	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * On first run, picks the item layout preference from the screen size. With results shown, the
	 * keyboard is kept hidden. If no search is pending and the layout preference changed, for
	 * example in SettingsActivity, the same adapter is set again so the grid rebuilds its items in
	 * the new layout.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initializeLayoutOnFirstRun();
		if(!videoDataList.isEmpty()){
			getWindow().setSoftInputMode(
				    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			if(currentSearchThread == null){
				int oldItemLayout = itemLayout;
				setItemLayoutFromPreferences();
				if(oldItemLayout != itemLayout && videoDataList != null){
					GridView gridView = getGridView();
					gridView.setAdapter(gridView.getAdapter());
				}
			}
		}
	}
	@Override
	public void onBackPressed()
	{
	    // Sends the task to the background instead of finishing; the exit menu item is what
	    // finishes the activity.
	    moveTaskToBack(true);
	}

	/**
	 * Keys match those read in onCreate; the dates are stored separately because the Search does
	 * not carry them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(Search.class.getName(), search);
		outState.putSerializable(VideoData.class.getName(), videoDataList);
		outState.putSerializable(Search.class.getName() + ".firstDate", firstDate);
		outState.putSerializable(Search.class.getName() + ".lastDate", lastDate);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_search, menu);
		return true;
	}
	
    /**
     * Deletes all saved recent queries used as search suggestions.
     */
    public void clearSearchQueries(MenuItem item) {
    	SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
    			MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
    	suggestions.clearHistory();
    }


	public void performSearch(View view) {
		performSearch();
	}


	public void performSearch() {
		performSearch(getQueryText());
	}


	@NonNull
	private String getQueryText() {
		final SearchView searchView = getWindow().findViewById(R.id.query);
		return searchView.getQuery().toString();
	}

	/**
	 * Records the query as a recent suggestion and stops pending image loads. It shows the loading
	 * item, toasts the sort order and starts a thread running a new Search. Because the result is
	 * posted to the UI thread, which is busy in this method, it cannot be handled before
	 * currentSearchThread is assigned below.
	 */
	private void performSearch(final String query) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
		suggestions.saveRecentQuery(query, null);
		
		final String duration = getResources().getStringArray(R.array.video_size_keywords)[durationIndex];
		hideKeyboard();
		ImageLoader.getInstance().stop();
		final GridView gridView = getGridView();
		// Cleared before the loading adapter replaces the grid, so a result posted by an older
		// thread fails the identity check below.
		currentSearchThread = null;
		gridView.setAdapter(loading());
		List<String> searchOrders = Arrays.asList(getResources().getStringArray(R.array.search_order_keywords));
		int searchOrderIndex = searchOrders.indexOf(searchOrder);
		String searchOrderText = getText(R.string.search_order).toString().split("/")[searchOrderIndex];
		final String message = MessageFormat.format(getText(R.string.sortedOn).toString(), searchOrderText);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		
		// Copied so the thread uses the order chosen when the search started, even if the user
		// changes it meanwhile.
		final String searchOrder = this.searchOrder;
		// Each search has its own Search, made the activity's when its results are shown, so a
		// superseded thread cannot change the paging of the current results.
		final Search search = new Search(getString(R.string.google_api_key));
		final Thread searchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Thread thisThread = Thread.currentThread();
					// On any exception the stack trace is printed and nothing is posted, so the
					// grid keeps showing the loading item.
					final ArrayList<VideoData> resultList = search.search(query, searchOrder, duration, firstDate, lastDate);
					gridView.post(new Runnable() {
						@Override
						public void run() {
							// Only the latest search may install its results and its Search, which
							// the adapter then uses for paging.
							if (currentSearchThread == thisThread) {
								YoutubeSearchActivity.this.search = search;
								// Re-read so a layout preference changed while searching applies
								// to the new items.
								setItemLayoutFromPreferences();
								gridView.setAdapter(new PlaylistAdapter(resultList));
								currentSearchThread = null;
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		searchThread.start();
		currentSearchThread = searchThread;
	}


	private View getGoButton() {
		return  findViewById(R.id.go);
	}


	private Spinner getDurationView() {
		return findViewById(R.id.duration);
	}

	private GridView getGridView(){
		return findViewById(R.id.youtube_listview);
	}
	private void hideKeyboard() {
		final SearchView searchView = getQueryView();
		if(searchView.hasFocus()){
			searchView.clearFocus();
		}
	}

	/**
	 * Shows the HTML help string in a WebView inside a dialog.
	 */
	public void displayHelp(MenuItem item) {
		CharSequence help = getText(R.string.help);
		WebView webView = new WebView(this);
		webView.loadDataWithBaseURL(null, help.toString(), "text/html", "utf-8", null);
		new AlertDialog.Builder(this).setView(webView).show();
	}
	public void exit(MenuItem item) {
		finish();
	}

	public void rateUs(MenuItem item) {
		// Opens this app's page through a market: URI.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PACKAGE_NAME)));
	}

	public void openPreferences(MenuItem item) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent );
	}

	/**
	 * Applies a picked date to the button recorded in datePickerButton: a first bound at 00:00:00
	 * of the day, a last bound at 23:59:59.999. If the new bound crosses the other one, the other
	 * is moved to the same day, so picking a first day after the last day makes both the same day.
	 * No search is started here.
	 */
	private void onDateSet(int year, int month, int day) {
		if(datePickerButton != null){
			String dateShort;
			switch(datePickerButton.getId()){
				case R.id.firstDatePicker:
				{
					Calendar c = Calendar.getInstance();
					c.set(year, month, day, 0, 0, 0);
					firstDate = c.getTime();
					dateShort = DateFormat.getDateInstance(DateFormat.SHORT).format(firstDate);
					if(lastDate != null && lastDate.getTime() < firstDate.getTime()){
						c.set(year, month, day, 23, 59, 59);
						c.set(Calendar.MILLISECOND, 999);
						lastDate = c.getTime();
						getLastDatePickerButton().setText(dateShort);
					}
					break;
				}
				case R.id.lastDatePicker:
				{
					Calendar c = Calendar.getInstance();
					c.set(year, month, day, 23, 59, 59);
					c.set(Calendar.MILLISECOND, 999);
					lastDate = c.getTime();
					dateShort = DateFormat.getDateInstance(DateFormat.SHORT).format(lastDate);
					if(firstDate != null && firstDate.getTime() > lastDate.getTime()){
						c.set(year, month, day, 0, 0, 0);
						firstDate = c.getTime();
						getFirstDatePickerButton().setText(dateShort);
					}
					break;
				}
				default:
					dateShort = null;
			}
			datePickerButton.setText(dateShort);	
			// Posted so the hint toast appears after the dialog has been dismissed.
			datePickerButton.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(YoutubeSearchActivity.this, getText(R.string.longClickToReset), Toast.LENGTH_SHORT).show();
				}
			});
			datePickerButton = null;
		}
	}
	
	/**
	 * Grid adapter over the activity's videoDataList. It can add one trailing loading item, and it
	 * offsets item ids by the number of videos trimmed from the front so ids stay stable when the
	 * list is shortened.
	 */
	class PlaylistAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private int removedVideosNumber;
		private boolean mIsLoading;

		PlaylistAdapter(final List<VideoData> playlist) {  
			// Sized to the cap; the passed list is copied, so later appends never touch the
			// caller's list.
			videoDataList = new ArrayList<>(MAXIMUM_NUMBER_OF_VIDEOS);
			videoDataList.addAll(playlist); 
			mInflater = getLayoutInflater();
			removedVideosNumber = 0;
			mIsLoading = false;
		}
		
        /**
         * Notifies only on a real change, since notifying adds or removes the trailing loading
         * item.
         */
        public void setIsLoading(final boolean isLoading){
        	if(mIsLoading != isLoading){
        		mIsLoading = isLoading;
        		notifyDataSetChanged();
        	}
        }
        

		// An empty list still shows one item: the loading or the "no items found" view
		@Override
		public int getCount() {
			// Empty gives 1, for the loading or "no items found" view; 20 videos while loading
			// give 21.
			return videoDataList.size() == 0 ? 1 : videoDataList.size() + (mIsLoading ? 1 : 0);
		}

		@Override
		public VideoData getItem(int position) {
			return videoDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position just past the videos is the loading item and gets id -1; other ids add
			// the trimmed count, so a video keeps its id after a trim.
			return videoDataList.size() == position ? -1 : position + removedVideosNumber;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public View getView(int position, View videoItemView, ViewGroup viewGroup) {
			if(mIsLoading && position == getCount() - 1){
				return mInflater.inflate(R.layout.youtube_video_list_item_loading, null, false);
			}
			if(!mIsLoading && videoDataList.size() == 0 && position == 0){
				return mInflater.inflate(R.layout.youtube_video_no_items_found, null, false);
			}
			// Loading and "no items found" views carry no tag, so they are never reused as video
			// rows.
			if (videoItemView == null || videoItemView.getTag() == null) {
				videoItemView = createVideoItemView();
			} 
				
			final ViewParts viewParts = (ViewParts) videoItemView.getTag();
			final VideoData item = getItem(position);
			// A reused row already showing this video is not rebound, which avoids reloading its
			// thumbnail.
			if(!item.videoId.equals(viewParts.videoId)){
				viewParts.setValues(item, YoutubeSearchActivity.this);
			}
			// Drawing the last video while more pages exist starts a background fetch.
			// setIsLoading(true) adds the loading item, and because it blocks this branch, no
			// second fetch starts until addResults clears the flag. A failed fetch leaves the
			// loading item in place.
			if(!mIsLoading && position == getCount() - 1 && search.hasMore()){
				new Thread(new Runnable() {
					 final GridView gridView = getGridView();
					@Override
					public void run() {
						try {
							final List<VideoData> resultList = search.searchNext();
							gridView.post(new Runnable() {
								@Override
								public void run() {
									addResults(resultList);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				setIsLoading(true);
			}
			return videoItemView;
		}

		/**
		 * Inflates the current item layout and stores its subviews in the view's tag so getView
		 * can rebind recycled rows.
		 */
		private View createVideoItemView() {
			final int itemLayout = getItemLayout();
			View videoItemView = mInflater.inflate(itemLayout, null, false);
			ViewParts viewParts = new ViewParts();
			viewParts.title = videoItemView.findViewById(R.id.video_title);
			viewParts.duration = videoItemView.findViewById(R.id.video_duration);
			viewParts.description = videoItemView.findViewById(R.id.video_description);
			viewParts.thumbnail = videoItemView.findViewById(R.id.video_thumbnail);
			videoItemView.setTag(viewParts);
			return videoItemView;
		}
		
		class ViewParts {
			String videoId;	
			TextView title;
			TextView duration;
			TextView description;
			ImageButton thumbnail;

			/**
			 * Fills the row and wires its clicks. The texts open a larger copy in a dialog, the
			 * thumbnail opens the video, and a long press on it copies the URL and/or offers a
			 * player chooser depending on the preferences.
			 */
			private void setValues(final VideoData item, final Activity activity) {
				videoId = item.videoId;
				title.setText(titleOf(item));
				duration.setText(item.publishedAt + (item.duration != null ? " (" + item.duration +")" : ""));
				description.setText(item.description);

				final View.OnClickListener displayText = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A fresh item view is built only to reuse its description container for
						// the dialog, filled with this row's texts at larger sizes.
						View videoItemView = createVideoItemView();
						ViewParts viewParts = (ViewParts) videoItemView.getTag();
						viewParts.setTextMessages(ViewParts.this);
						viewParts.title.setTextSize(18);
						viewParts.duration.setTextSize(14);
						viewParts.description.setTextSize(14);
						View descriptionView = videoItemView.findViewById(R.id.description);
						((ViewGroup) descriptionView.getParent()).removeView(descriptionView);
						ScrollView scrollView = new ScrollView(YoutubeSearchActivity.this.getApplicationContext());
						scrollView.setPadding(5, 5, 5, 5);
						scrollView.addView(descriptionView);
						new AlertDialog.Builder(activity).setView(scrollView).show();
					}
				};
				title.setOnClickListener(displayText);
				duration.setOnClickListener(displayText);
				description.setOnClickListener(displayText);
				if(!item.thumbnailUrl.isEmpty()){
					ImageLoader.getInstance().displayImage(item.thumbnailUrl, thumbnail);
				}
				thumbnail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							activity.startActivity(createIntent(item));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(YoutubeSearchActivity.this, getText(R.string.noYoutube), Toast.LENGTH_SHORT).show();
						}
					}
				});
				thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						{
							// The two long-press preferences are independent, so one press may
							// both copy the URL and open the chooser.
							final boolean prefCopyOnLongClick = sharedPref.getBoolean("pref_copy_on_long_click", false);
							if(prefCopyOnLongClick) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

								ClipData clip = ClipData.newPlainText(getText(R.string.videoUrl), url(item));
								clipboard.setPrimaryClip(clip);

							}
						}
						try {
							final boolean prefSelectAppOnLongClick = sharedPref.getBoolean("pref_select_app_on_long_click", false);
							if(prefSelectAppOnLongClick) {
								Intent intent = createIntent(item);
								activity.startActivity(Intent.createChooser(intent, getText(R.string.selectPlayer)));
							}
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(YoutubeSearchActivity.this, getText(R.string.noYoutube), Toast.LENGTH_SHORT).show();
						}
						// Consuming the long press keeps the short click from also opening the
						// video.
						return true;
					}

				});
			}

			private Intent createIntent(final VideoData item) {
				return new Intent(Intent.ACTION_VIEW, Uri.parse(this.url(item)));
			}

			private String url(VideoData item) {
				return  "http://www.youtube.com/watch?v=" + item.videoId;
			}

			private void setTextMessages(ViewParts prototype) {
				title.setText(prototype.title.getText());
				duration.setText(prototype.duration.getText());
				description.setText(prototype.description.getText());
			}

			private String titleOf(final VideoData item) {
				// Adds the channel in parentheses only when one is present.
				return item.channelTitle.isEmpty() ? item.title : item.title +  " (" + item.channelTitle + ")";
			}
		}

		private boolean isEmpty(final String s) {
			return s == null || s.length() == 0;
		}
		
		public void addResults(List<VideoData> resultList) {
			// A page that arrives after a new search has replaced this adapter belongs to the old
			// query and is dropped.
			if(getGridView().getAdapter() != this)
				return;
			// Example: 480 videos plus a page of 50 exceed 500. The oldest 250 are dropped,
			// leaving 230, and the page is retried on a later post: 230 + 50 = 280 fit and loading
			// ends. A video that was at position 300 with id 300 is now at position 50 with id 50
			// + 250.
			if (videoDataList.size() + resultList.size() - MAXIMUM_NUMBER_OF_VIDEOS > 0) {
				final int removedVideosNumber = MAXIMUM_NUMBER_OF_VIDEOS / 2;
				// subList is a view of the old list, so it is copied into the new list before the
				// field is replaced.
				List<VideoData> keptVideos = videoDataList.subList(removedVideosNumber, videoDataList.size());
				videoDataList = new ArrayList<>(MAXIMUM_NUMBER_OF_VIDEOS);
				videoDataList.addAll(keptVideos);
				this.removedVideosNumber += removedVideosNumber;
				notifyDataSetChanged();
				getGridView().post(new Runnable() {
					@Override
					public void run() {
						addResults(resultList);
					}
				});
			} else {
				videoDataList.addAll(resultList);
				setIsLoading(false);
			}
		}
	}
	
	/**
	 * Press duration after which a release on a date button clears that bound.
	 */
	public static final int LONG_CLICK_TIMEOUT_MS = 800;
	

	/**
	 * Date dialog that reports the picked date to the activity set through setActivity, starting
	 * from the calendar given by setCalendar.
	 */
	public static class DatePickerFragment extends DialogFragment
	            implements DatePickerDialog.OnDateSetListener {
	    private YoutubeSearchActivity youtubeSearchActivity;
		private Calendar calendar;
	

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Restore the calendar when the fragment has been recreated
	    	if(calendar == null)
	    		calendar = (Calendar) savedInstanceState.getSerializable("calendar");
	    	// Calendar months are zero-based, as DatePickerDialog expects, so they pass through
	    	// unchanged.
	    	final int year = calendar.get(Calendar.YEAR);
	        final int month = calendar.get(Calendar.MONTH);
	        final int day = calendar.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }
	    
	    @Override
	    public void onSaveInstanceState(Bundle outState) {
	    	super.onSaveInstanceState(outState);
	    	// Saved so onCreateDialog can rebuild the dialog at the same date.
	    	outState.putSerializable("calendar", calendar);
	    }

	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	if(youtubeSearchActivity != null)
	    		youtubeSearchActivity.onDateSet(year, month, day);
	    	
	    }

		public void setActivity(YoutubeSearchActivity youtubeSearchActivity) {
			this.youtubeSearchActivity = youtubeSearchActivity;
		}

		public void setCalendar(Calendar calendar) {
			this.calendar = calendar;
		}
	}
	/**
	 * Time of the last ACTION_DOWN on either date button, compared at ACTION_UP to detect a long
	 * press.
	 */
	private long downEventTime = 0;

	/**
	 * Remembers the tapped button so onDateSet knows which bound to change, and opens the picker
	 * at that bound's date.
	 */
	public void showDatePickerDialog(View view){
		datePickerButton = (Button) view;
		DatePickerFragment newFragment = new DatePickerFragment();
		newFragment.setActivity(this);
		newFragment.setCalendar(calendarOf(datePickerButton));
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Falls back to the current date when the bound is unset or the button is neither date button.
	 */
	private Calendar calendarOf(Button datePickerButton) {
		Calendar calendar = Calendar.getInstance();
		switch(datePickerButton.getId()){
			case R.id.firstDatePicker:
				if (firstDate != null) {
					calendar.setTime(firstDate);
				}
				break;
			case R.id.lastDatePicker:
				if (lastDate != null) {
					calendar.setTime(lastDate);
				}
				break;
		}
		return calendar;
	}

	/**
	 * Empty adapter showing only the loading item; building it also empties the activity's
	 * videoDataList.
	 */
	public ListAdapter loading() {
		final PlaylistAdapter playlistAdapter = new PlaylistAdapter(Collections.<VideoData> emptyList());
		playlistAdapter.setIsLoading(true);
		return playlistAdapter;
	}

	private int getItemLayout(){
		return itemLayout;
	}

	/**
	 * Compact items when "pref_small_images" is true, big items otherwise or when it is unset.
	 */
	private void setItemLayoutFromPreferences() {
		itemLayout = sharedPref.getBoolean("pref_small_images", false)  
				?  R.layout.youtube_video_list_item_compact
				:  R.layout.youtube_video_list_item_big;
	}
	public static class SettingsActivity extends PreferenceActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}


	/**
	 * Runs once, on the first resume. It sets "pref_small_images" when the physical diagonal is
	 * under 7 inches, for example 2.5 by 4.5 inches gives about 5.15. Later results pick the
	 * choice up because setItemLayoutFromPreferences runs before each result adapter is built.
	 */
	private void initializeLayoutOnFirstRun() {
		boolean firstrun = sharedPref.getBoolean("firstrun", true);
		if(firstrun){
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("firstrun", false);

			WindowManager w = getWindowManager();
			Display d = w.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			d.getMetrics(metrics);
			float widthInches = metrics.widthPixels / metrics.xdpi;
			float heightInches = metrics.heightPixels / metrics.ydpi;
			double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches
					* heightInches);

			editor.putBoolean("pref_small_images", diagonalInches < 7);
			editor.commit();
		}
	}

}
