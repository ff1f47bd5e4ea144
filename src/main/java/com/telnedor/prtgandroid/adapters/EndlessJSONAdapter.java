/*
 * Loads a JSON list page by page for an endless-scrolling list and hands each page to a wrapped
 * BaseJSONAdapter. In the background, cacheInBackground builds the page URL and gets the response
 * from the shared timed cache when reads are allowed, or else over the network. It deserializes
 * the array under mArrayTag into mAppendList, and appendCachedData then passes that list to the
 * wrapped adapter. The page counter mStart and mAppendList carry state between these two calls.
 * setDeserializer must run before loading for a custom deserializer to be used.
 */
package com.telnedor.prtgandroid.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.cache.PRTGTimedCache;
import com.telnedor.prtgandroid.events.ErrorAlertEvent;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EndlessJSONAdapter<T> extends EndlessAdapter {
    /**
     * The wrapped adapter receives every page, and its count decides whether more pages remain.
     */
    private BaseJSONAdapter mAdapter;
    private View mPendingView = null;
    /**
     * Zero-based page index, advanced only after a non-empty page in appending mode.
     */
    private int mStart = 0;
    private String mUrl;
    /**
     * Holds the last page between cacheInBackground and appendCachedData; each load replaces it
     * rather than merging.
     */
    private List<T> mAppendList;
    private boolean mKeepOnAppending;
    private String mArrayTag;
    /**
     * Stays null when the first constructor is used, which turns off both cache reads and cache
     * writes.
     */
    private PRTGTimedCache<String, String> mCache = null;
    /**
     * Gates only reads; results are still written whenever a cache is present.
     */
    private boolean mCacheRead;
    private Type mCollectionType;
    private JsonDeserializer<T> mDeserializer;
    private Class mDeserializerClass;

    public EndlessJSONAdapter(BaseJSONAdapter adapter, String url, String arrayTag, boolean keepOnAppending, Type type) {
        super(adapter, true);
        mUrl = url;
        mAdapter = adapter;
        mArrayTag = arrayTag;
        mKeepOnAppending = keepOnAppending;
        mAppendList = new ArrayList<T>();
        mCollectionType = type;
    }

    public EndlessJSONAdapter(BaseJSONAdapter adapter, String url, String arrayTag, boolean keepOnAppending, PRTGDroid app, Type type) {
        this(adapter, url, arrayTag, keepOnAppending, type);
        mCache = app.getJsonCache();
    }

    public EndlessJSONAdapter(BaseJSONAdapter adapter, String url, String arrayTag, boolean keepOnAppending, PRTGDroid app, boolean cacheRead, Type type) {
        this(adapter, url, arrayTag, keepOnAppending, app, type);
        mCacheRead = cacheRead;
    }

    public void setDeserializer(Class typeAdapterClass, JsonDeserializer<T> deserializer) {
        mDeserializerClass = typeAdapterClass;
        mDeserializer = deserializer;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        try {
            String result = null;
            String url;
            if (mKeepOnAppending) {
                // Pages hold 20 items, so mStart 2 asks for count=20&start=40. mUrl must already
                // carry a query string, since this appends with '&'.
                url = mUrl + "&count=20&start=" + (mStart * 20);
            } else {
                url = mUrl;
            }

            if (mCache != null && mCacheRead) {
                result = mCache.get(url);
            }
            // A cache miss or a disabled read falls through to the network, and the fresh response
            // is stored under the same paged URL with a lifetime argument of 60.
            if (result == null) {
                result = NetworkWrapper.fetch(url);
                if (mCache != null) {
                    mCache.put(url, result, 60);
                }
            }
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(result).getAsJsonObject();

            Gson gson;
            if (mDeserializer != null) {
                // Registers the deserializer for the class given to setDeserializer; without one,
                // Gson maps fields by reflection.
                gson = new GsonBuilder().registerTypeAdapter(mDeserializerClass, mDeserializer).create();
            } else {
                gson = new Gson();
            }

            mAppendList = gson.fromJson(obj.get(mArrayTag), mCollectionType);

            if (mAppendList != null && !mAppendList.isEmpty() && mKeepOnAppending) {
                mStart++;

                int treesize = obj.get("treesize").getAsInt();

                // getCount still excludes this page, because the page is appended afterwards.
                // Example: treesize 50, a page of 20 and 20 shown gives 30 > 20, so more pages
                // follow; a later page of 10 with 40 shown gives 40 > 40, so loading stops.
                return treesize - mAppendList.size() > mAdapter.getCount();
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            ErrorAlertEvent event = new ErrorAlertEvent();
            event.message = e.getLocalizedMessage();
            EventBus.getDefault().post(event);
            throw e;
        }
    }

    @Override
    protected void appendCachedData() {
        mAdapter.appendItems(mAppendList);
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        // Inflated once and reused for every later pending row.
        if (mPendingView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            mPendingView = inflater.inflate(R.layout.endless_list_placeholder, null);
        }
        return mPendingView;
    }
}
