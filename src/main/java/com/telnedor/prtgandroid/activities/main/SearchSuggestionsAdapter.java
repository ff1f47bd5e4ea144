/*
 * Offers search suggestions as the user types. The filter queries the SearchResultsProvider
 * content provider for stored queries that begin with the typed text, and a chosen row is turned
 * back into its query string. The adapter starts with no cursor, and each filter pass returns a
 * fresh cursor for it to show.
 */
package com.telnedor.prtgandroid.activities.main;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.widget.FilterQueryProvider;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.provider.SearchResultsProvider;

public class SearchSuggestionsAdapter extends SimpleCursorAdapter {

    public SearchSuggestionsAdapter(final Context context, String[] from, int[] to) {
        super(context, R.layout.simple_list_item_1, null, from, to, 0);

        // Completion text comes from the query column, so choosing a suggestion fills in the
        // stored query, not the row id.
        setCursorToStringConverter(new CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                final int columnIndex = cursor.getColumnIndex("query");

                return cursor.getString(columnIndex);
            }
        });

        // _ID is included because cursor adapters need an _id column to work.
        final String[] projection = new String[] {
                BaseColumns._ID, "query"
        };

        this.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                // The trailing % makes the LIKE a prefix match: typing cpu selects every row whose
                // query begins with cpu, sorted alphabetically.
                String[] selectionArguments = new String[] {
                    charSequence + "%"
                };

                return context.getContentResolver()
                              .query(
                                      SearchResultsProvider.RESULTS_URI,
                                      projection,
                                      "query LIKE ?",
                                      selectionArguments, "query ASC"
                                    );
            }
        });
    }
}
