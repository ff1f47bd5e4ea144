package com.telnedor.prtgandroid.provider;

import android.net.Uri;

/**
 * The queries searched so far (table search_history), offered as search suggestions. A query
 * already stored is kept once.
 */
public class SearchResultsProvider extends TableContentProvider {

    public final static String AUTHORITY = "com.telnedor.prtgandroid.provider.search";

    public final static Uri RESULTS_URI = Uri.parse("content://" + AUTHORITY + "/results");

    public SearchResultsProvider() {
        super("search_history");
    }
}
