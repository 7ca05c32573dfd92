/*
 * Stores recent search queries as suggestions under AUTHORITY; DATABASE_MODE_QUERIES keeps one
 * line per query.
 */
package me.solvadex.togoto.services;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "me.solvadex.togoto.services.SuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
