package com.telnedor.prtgandroid.provider;

import android.net.Uri;

import com.telnedor.prtgandroid.database.contentvalues.NewsContentValues;

/**
 * The stored news items (table news), which the news feed service replaces on each update.
 */
public class NewsContentProvider extends TableContentProvider {

    public final static String AUTHORITY = "com.telnedor.prtgandroid.provider.news";

    public final static Uri NEWS_URI = Uri.parse("content://" + AUTHORITY + "/news");

    public NewsContentProvider() {
        super(NewsContentValues.TABLE);
    }
}
