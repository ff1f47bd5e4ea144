/*
 * Wraps another list adapter and adds a trailing placeholder row that, when bound, loads the next
 * page of JSON from a URL on a background thread. cacheInBackground builds the paged URL, reads it
 * from the timed cache or the network, parses the named array into mAppendList and advances mStart
 * and mCount from the reply's treesize. BackgroundTask then applies the result on the main thread,
 * either appending or replacing the wrapped items, and asks the wrapped adapter to redraw.
 * Observer registration is passed to the wrapped adapter, so its change notifications reach the
 * RecyclerView that shows this adapter.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.cache.PRTGTimedCache;
import com.telnedor.prtgandroid.events.ErrorAlertEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EndlessAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private BaseWrappedAdapter mWrappedAdapter;
    private List<T> mAppendList;
    private String mUrl;
    private String mArrayTag;
    /**
     * While true, getItemCount reports one extra row for the placeholder, and binding it may start
     * the next load.
     */
    private AtomicBoolean mHasMoreData = new AtomicBoolean (true);
    /**
     * Offset of the next page; it grows by mCount after each normal load and is returned to 0 by
     * clear.
     */
    private int mStart = 0;
    /**
     * Size of the next page, at most 20 and taken from treesize minus mStart after each load.
     */
    private int mCount = 20;
    private PRTGTimedCache<String, String> mCache = null;
    private Class mDeserializerClass;
    private JsonDeserializer<T> mDeserializer;
    private boolean mLoadImmediately = true;
    private Type mCollectionType;
    /**
     * When false, the cache is never read, but fetched replies are still stored in it.
     */
    private boolean mCacheRead;
    /**
     * Guards against starting a second load while one is in progress; only onPostExecute sets it
     * back to false.
     */
    private boolean mLoading = false;

    public EndlessAdapter(
            BaseWrappedAdapter adapter,
            String url,
            String arrayTag,
            PRTGDroid prtgDroid,
            boolean cacheRead,
            Type collectionType) {
        mWrappedAdapter = adapter;
        mUrl = url;
        mHasMoreData.set(true);
        this.mArrayTag = arrayTag;
        mAppendList = new ArrayList<T>();
        mCollectionType = collectionType;
        mCache = prtgDroid.getJsonCache();
        this.mCacheRead = cacheRead;
    }

    public void appendItems() {
        mWrappedAdapter.appendItems(mAppendList);
    }

    /**
     * Runs off the main thread and only prepares mAppendList and the paging state; the wrapped
     * adapter is changed later by BackgroundTask. Returns whether more pages remain. Example with
     * treesize 45: the first call requests count=20&start=0, sets mStart 20 and mCount 20, and
     * 45-20 > 0 returns true; the second gives mStart 40 and mCount 5, and 25 > 20 is true; the
     * third requests count=5&start=40, and 45-5 > 40 is false, which ends paging.
     */
    public boolean cacheInBackground(boolean silentRefresh) throws IOException {
        try {
            String url;
            if (silentRefresh) {
                // for silentrefresh, we only need a request for the current data
                // request data for max count between the scroll position (mStart) and default page size (20)
                url = mUrl + "&count=" + Math.max(mStart, 20);
            } else {
                if (!mHasMoreData.get()) {
                    // Once paging has ended, the base URL is requested with no count or start.
                    url = mUrl;
                } else {
                    // regular case for endless scrolling. mStart is scroll position and mCount the number of elements left
                    url = mUrl + "&count=" + mCount + "&start=" + mStart;
                }
            }
            String cachedData = null;
            // A silent refresh always skips the cache so that it sees current data.
            if (mCache!= null && mCacheRead && !silentRefresh) {
                cachedData = mCache.get(url);
            }
            if (null == cachedData) {
                cachedData = PRTGDroid.getInstance().getCoreNetwork().fetch(url);
                if (null != mCache) {
                    // The fetched reply is stored under the exact paged URL, so each page is
                    // cached apart from the others.
                    mCache.put(url, cachedData, 60);
                }
            }
            JsonParser parser = new JsonParser();
            JsonObject rootObject = parser.parse(cachedData).getAsJsonObject();
            Gson gson;

            // A custom deserializer is used only after setDeserializer has been called; otherwise
            // plain Gson maps the array.
            if (null != mDeserializer) {
                gson = new GsonBuilder()
                        .registerTypeAdapter(mDeserializerClass, mDeserializer)
                        .create();
            } else {
                gson = new Gson();
            }
            mAppendList = gson.fromJson(rootObject.get(mArrayTag), mCollectionType);

        /* 'treesize' in the reply tells us how many items there are in total. Use this
        to set mHasMoreData and prepare request parameters for the next page */
            if (!mAppendList.isEmpty() && mHasMoreData.get()) {
                if (!silentRefresh) {
                    mStart += mCount;
                }
                // treesize is read only when the array was non-empty and paging was still on.
                int treesize = rootObject.get("treesize").getAsInt();

                mCount = Math.min(20, treesize - mStart);
                if (silentRefresh) {
                    if (treesize > mAppendList.size()) {
                        return true;
                    }
                } else {
                    // The wrapped count does not yet hold this page, because appendItems runs
                    // later in onPostExecute, so this compares what remains after this page with
                    // what is already shown.
                    if (treesize - mAppendList.size() > mWrappedAdapter.getItemCount()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            ErrorAlertEvent alertEvent = new ErrorAlertEvent();
            alertEvent.message = e.getLocalizedMessage();
            EventBus.getDefault().post(alertEvent);
            throw e;
        }
    }

    public void clear() {
        mStart = 0;
        mCount = 20;
        mAppendList.clear();
        mWrappedAdapter.clearItems();

        mHasMoreData.set(true);
        // After clear the placeholder no longer loads by itself; a load must be started with
        // runBackgroundTask or re-enabled with setLoadImmediately.
        mLoadImmediately = false;
        // The wrapped adapter's observers are the RecyclerView's own observers, so this refresh
        // reaches the list.
        mWrappedAdapter.notifyDataSetChanged();
    }

    // most calls are delegated to mWrappedAdapter
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        mWrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        mWrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public int getItemCount() {
        // The extra row is the placeholder at index equal to the wrapped count.
        if (mHasMoreData.get()) {
            return mWrappedAdapter.getItemCount() + 1;
        } else {
            return mWrappedAdapter.getItemCount();
        }
    }

    @Override
    public long getItemId(int position) {
        return mWrappedAdapter.getItemId(position);
    }

    public static final class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        public PlaceholderViewHolder(View view) {
            super(view);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The position just past the wrapped items is the placeholder, and it uses a resource id
        // as its view type.
        if (position == mWrappedAdapter.getItemCount()) {
            return R.id.endless_adapter_placeholder;
        }
        return mWrappedAdapter.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Real rows and a lingering last row after paging ends go to the wrapped adapter; binding
        // the placeholder starts a normal load when allowed.
        if (position != mWrappedAdapter.getItemCount() || !mHasMoreData.get()) {
            mWrappedAdapter.onBindViewHolder(holder, position);
        } else if (mLoadImmediately && !mLoading) {
            runBackgroundTask(false);
        }
    }

    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.id.endless_adapter_placeholder) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.endless_list_placeholder, parent, false);
            return new PlaceholderViewHolder(view);
        }
        return mWrappedAdapter.createViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        mWrappedAdapter.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        mWrappedAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        mWrappedAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        mWrappedAdapter.setHasStableIds(hasStableIds);
    }



    public void onDataReady() {
        mWrappedAdapter.notifyDataSetChanged();
    }

    /**
     * Its return value becomes the new mHasMoreData after a failed load, so returning false
     * removes the placeholder.
     */
    public boolean onException(Exception exception){
        return false;
    }

    public void replaceItems() {
        mWrappedAdapter.clearItems();
        mWrappedAdapter.appendItems(mAppendList);
    }

    /**
     * Static, and it holds the adapter only through its field; doInBackground runs
     * cacheInBackground on a pool thread, and onPostExecute applies the result on the main thread.
     */
    public static class BackgroundTask extends AsyncTask<Void, Void, Exception> {
        EndlessAdapter mAdapter;
        boolean mResult;
        boolean mSilentRefresh;

        public BackgroundTask(EndlessAdapter adapter, boolean silentRefresh) {
            mAdapter = adapter;
            mSilentRefresh = silentRefresh;
        }

        @Override
        public Exception doInBackground(Void... voids) {
            try {
                mResult = mAdapter.cacheInBackground(mSilentRefresh);
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        public void onPostExecute(Exception exception) {
            mAdapter.mLoading = false;
            // The value from cacheInBackground sets paging first; on failure it is replaced below
            // by onException's answer.
            mAdapter.setHasMoreData(mResult);
            if (null == exception) {
                if (mSilentRefresh) {
                    // A silent refresh fetches everything up to the scroll position, so it
                    // replaces the whole list instead of appending to it.
                    mAdapter.replaceItems();
                } else {
                    mAdapter.appendItems();
                }
            } else {
                mAdapter.setHasMoreData(mAdapter.onException(exception));
            }
            mAdapter.onDataReady();
        }

    }

    public void runBackgroundTask(boolean silentRefresh) {
        // Starting a load turns automatic loading back on, so a later placeholder bind can fetch
        // the following page.
        mLoadImmediately = true;
        mLoading = true;
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting behind them on the serial executor.
        new BackgroundTask(this, silentRefresh).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void setHasMoreData(boolean bValue) {
        mHasMoreData.set(bValue);
    }

    public void setDeserializer(Class deserializerClass, JsonDeserializer<T> deserializer) {
        mDeserializerClass = deserializerClass;
        mDeserializer = deserializer;
    }

    public void setLoadImmediately(boolean loadImmediately) {
        mLoadImmediately = loadImmediately;
    }
}
