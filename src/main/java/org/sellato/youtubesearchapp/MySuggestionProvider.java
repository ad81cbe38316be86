/*
 * Keeps recent search queries as suggestions under a fixed authority, set up in the constructor in
 * query-only database mode.
 */
package org.sellato.youtubesearchapp;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "org.sellato.youtubesearchapp.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {

        setupSuggestions(AUTHORITY, MODE);
    }
}
