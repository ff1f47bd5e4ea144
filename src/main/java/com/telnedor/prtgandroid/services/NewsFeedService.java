/*
 * Refreshes the stored news list from a blog RSS feed chosen by the device language. onHandleWork
 * downloads the feed, turns each item into ContentValues with parse, and replaces all rows at the
 * news content URI. After the attempt, whether it succeeded or not, it saves the current time
 * under "news_updated".
 */
package com.telnedor.prtgandroid.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.format.Time;
import android.util.Xml;

import androidx.core.app.JobIntentService;

import com.telnedor.prtgandroid.database.contentvalues.NewsContentValues;
import com.telnedor.prtgandroid.provider.NewsContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class NewsFeedService extends JobIntentService {

    public static int JOB_ID = 67302;

    @Override
    public void onHandleWork(Intent intent) {
        try {
            String url = "http://www.vendor.example/blog/feed/";
            // Only the language code is compared. For example, a device set to "pt" gets the br
            // feed, and any language other than de, es, fr, it or pt keeps the default feed.
            String locale = Locale.getDefault().getLanguage().toLowerCase();
            if (locale.equals("de")) {
                url = "http://www.de.vendor.example/blog/feed/";
            } else if (locale.equals("es")) {
                url = "http://www.es.vendor.example/blog/feed/";
            } else if (locale.equals("fr")) {
                url = "http://www.fr.vendor.example/blog/feed/";
            } else if (locale.equals("it")) {
                url = "http://www.it.vendor.example/blog/feed/";
            } else if (locale.equals("pt")) {
                url = "http://www.br.vendor.example/blog/feed/";
            }
            String response = NetworkWrapper.fetch(url, 1);
            List<ContentValues> results = parse(response);
            ContentValues[] cvArray = new ContentValues[results.size()];

            cvArray = results.toArray(cvArray);
            ContentResolver resolver = getContentResolver();
            // Deleting everything before inserting makes the stored news exactly the latest feed.
            resolver.delete(NewsContentProvider.NEWS_URI, null, null);
            resolver.bulkInsert(NewsContentProvider.NEWS_URI, cvArray);

        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // ALWAYS DO THIS
        Time now = new Time();
        now.setToNow();

        SettingsWrapper.Editor newsExtra = SettingsWrapper.Editor.newEditor(getApplicationContext());

        // Stores the time of this run in milliseconds, so the timestamp records the last attempt
        // rather than the last success.
        newsExtra.writeLong("news_updated", now.toMillis(false)).commit();
    }

    /**
     * Walks the XML with a pull parser and returns one ContentValues per item element holding
     * title, link, description, guid and pubDate. Tag names are matched without regard to case.
     * Child tags count only once an item has started, so channel-level title and link are skipped.
     * Any parse error is logged and the entries collected so far are returned.
     */
    public List<ContentValues> parse(String xmlData) {
        XmlPullParser parser;
        parser = Xml.newPullParser();

        ContentValues item = null;
        List<ContentValues> blogEntries = null;

        try {
            boolean done = false;
            parser.setInput(new StringReader(xmlData));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The list is created only on START_DOCUMENT; if setInput throws first,
                        // the method returns null.
                        blogEntries = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("item")) {
                            item = new ContentValues();
                        } else if (item != null) {
                            if (name.equalsIgnoreCase("title")) {
                                // nextText consumes the element's text and moves to its end tag,
                                // so the END_TAG case never sees these child tags.
                                item.put(NewsContentValues.COLUMN_TITLE, parser.nextText());
                            } else if (name.equalsIgnoreCase("link")) {
                                item.put(NewsContentValues.COLUMN_LINK, parser.nextText());
                            } else if (name.equalsIgnoreCase("description")) {
                                item.put(NewsContentValues.COLUMN_DESCRIPTION, parser.nextText());
                            } else if (name.equalsIgnoreCase("guid")) {
                                item.put(NewsContentValues.COLUMN_GUID, parser.nextText());
                            } else if (name.equalsIgnoreCase("pubdate")) {
                                item.put(NewsContentValues.COLUMN_PUB_DATE, parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("item") && item != null && blogEntries != null) {
                            blogEntries.add(item);
                        } else if (name.equalsIgnoreCase("channel")) {
                            // Stops at the end of the channel, ignoring anything after it.
                            done = true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blogEntries;
    }
}
