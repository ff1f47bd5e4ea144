/*
 * Presenter for one channel's detail screen. onCreate reads the object id, channel id, channel
 * name and channel filter from the bundle, then builds a hide list and four bitmap cache keys.
 * bindScreen either replays stored table data or zips two table requests off the main thread.
 * dataLoaded then fills the last-value rows and the gauge, and fetches four graph bitmaps if graph
 * loading is on. setGraphSize and shouldLoadGraphs only store values that are read when data
 * arrives. graphClick opens a graph activity or an SVG dialog, depending on the account's server
 * version.
 */
package com.telnedor.prtgandroid.fragments.channeldetails;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseBooleanArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.graph.GraphActivity;
import com.telnedor.prtgandroid.events.ErrorAlertEvent;
import com.telnedor.prtgandroid.framework.BasePresenter;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreNetwork;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.SparseBooleanArrayParcelable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class ChannelDetailsPresenterImpl extends BasePresenter<ChannelDetailsFragment> implements ChannelDetailsPresenter {

    private int mObjId;
    private String mSensorName;
    private int mChannelId;
    private String mChannelName = null;
    /**
     * Grows in onCreate by ",id" for each channel flagged false in mChannelList, so it is either
     * empty or starts with a comma. It is appended after "&hide=" in every graph URL.
     */
    private String mChannelHideList = "";

    /**
     * Maps channel id to a visible flag. Without a filter in the bundle, it holds only the current
     * channel, set to true.
     */
    private SparseBooleanArray mChannelList;

    /**
     * The four keys differ only in their last digit (1 to 4). onNext matches an incoming key
     * against them to find which graph slot (0 to 3) receives the bitmap.
     */
    private String mLiveBitmapKey;
    private String mTwoDayBitmapKey;
    private String mThirtyDayBitmapKey;
    private String mYearBitmapKey;

    private int mGraphWidth;
    private int mGraphHeight;

    //
    // dependencies
    //
    private final Account mAccount = PRTGDroid.getInstance().getAccount();
    private final CoreNetwork mCoreNetwork = PRTGDroid.getInstance().getCoreNetwork();

    private boolean mDarkTheme;
    /**
     * Last zipped result, kept so that a later bindScreen can fill a new fragment without another
     * network request.
     */
    Map<String, JsonObject> mObjectMap = null;
    /**
     * Defaults to false, so graphs are skipped unless shouldLoadGraphs(true) ran before data
     * arrives.
     */
    private boolean mLoadGraphs;

    private List<Pair<String, String>> buildBitmapList() {

        ArrayList<Pair<String, String>> bitmapList = new ArrayList<>(4);
        // Width and height are the values last passed to setGraphSize (0 until then). All four
        // graphs share this base and differ only in graphid 0 to 3.
        String baseUrl = PRTGDroid.getInstance().getCoreAPI().getGraph(mObjId, mGraphWidth, mGraphHeight, false, mDarkTheme) + "&hide=" + mChannelHideList;

        bitmapList.add(new Pair<>(mLiveBitmapKey, baseUrl + "&graphid=0&graphtitle=Live%20Data"));
        bitmapList.add(new Pair<>(mTwoDayBitmapKey, baseUrl + "&graphid=1&graphtitle=Graph%20One"));
        bitmapList.add(new Pair<>(mThirtyDayBitmapKey, baseUrl + "&graphid=2&graphtitle=Graph%20Two"));
        bitmapList.add(new Pair<>(mYearBitmapKey, baseUrl + "&graphid=3&graphtitle=Graph%20Three"));

        return bitmapList;
    }

    // called when data is loaded into the object map
    // fromCache is true when the data was kept from an earlier load
    private void dataLoaded(Map<String, JsonObject> data, boolean fromCache) {
        boolean hasValues = false;

        // The "values" entry wraps the table response; the row array sits under its own "values"
        // key.
        JsonObject obj = data.get("values");
        if (obj != null) {
            JsonArray values = obj.getAsJsonArray("values");
            if (values != null) {
                hasValues = true;
                setLastValues(values);
                mScreen.showLastValues();
            }
        }
        if (!hasValues) {
            mScreen.hideLastValues();
        }

        JsonObject channel = null;
        JsonObject tmp = data.get("channels");

        // A missing channels table returns early. That also skips graph loading and the final
        // mScreen.show() below.
        if (tmp == null) {
            mScreen.hideGauge();
            return;
        } else {
            JsonArray channels = tmp.get("channels").getAsJsonArray();
            int channelCount = channels.size();

            // Stops at the first channel entry whose info data holds an item with the current
            // channel id. That item drives the gauge.
            for (int i = 0; i < channelCount; i++) {
                JsonObject datum = channels.get(i).getAsJsonObject();
                channel = findChannelIfPossible(datum);
                if (channel != null) {
                    break;
                }
            }
            if (channel == null) {
                mScreen.hideGauge();
            } else {
                mScreen.setGauge(channel);
            }
        }

        if (mLoadGraphs) {
            List<Pair<String, String>> bitmapList = buildBitmapList();

            // fromCache is true when dataLoaded is replaying stored data after a rebind, and false
            // right after a network load. It is passed straight to getBitmaps.
            mRxSubscriptions.add(mCoreNetwork.getBitmaps(bitmapList, fromCache).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Subscriber<Pair<String, Bitmap>>() {
                        @Override
                        public void onCompleted() {
                            // onCompleted runs once after every emitted bitmap has been delivered
                            // through onNext, so the graphs are set before the screen is shown.
                            mScreen.showBitmaps();
                            // all graphs are loaded, draw overall screen
                            mScreen.show();
                        }

                        @Override
                        public void onError(Throwable e) {
                            EventBus.getDefault().post(new ErrorAlertEvent(e.getMessage()));
                        }

                        @Override
                        public void onNext(Pair<String, Bitmap> pair) {
                            // Keys that match none of the four cache keys leave index at -1 and
                            // are ignored.
                            int index = -1;

                            if (pair.first.equals(mLiveBitmapKey)) {
                                index = 0;
                            } else if (pair.first.equals(mTwoDayBitmapKey)) {
                                index = 1;
                            } else if (pair.first.equals(mThirtyDayBitmapKey)) {
                                index = 2;
                            } else if (pair.first.equals(mYearBitmapKey)) {
                                index = 3;
                            }

                            // mScreen can become null if the fragment unbinds while bitmaps are
                            // still arriving.
                            if (index >= 0 && mScreen != null) {
                                mScreen.setGraph(index, pair.second);
                            }
                        }
                    }));
        } else {
            // not loading graphs, so immediately draw screen without them
            mScreen.show();
        }
    }

    /**
     * Returns null when the datum has no "info", when info has no "data", or when no data item has
     * an "id" equal to mChannelId.
     */
    private JsonObject findChannelIfPossible(JsonObject datum) {
        if (!datum.has("info")) {
            return null;
        }
        JsonObject info = datum.get("info").getAsJsonObject();
        JsonObject channel = null;
        if (info != null && info.has("data")) {
            JsonArray dataArray = info.get("data").getAsJsonArray();
            final int count = dataArray.size();

            for (int i = 0; i < count; i++) {
                JsonObject obj = dataArray.get(i).getAsJsonObject();
                if (obj.has("id") && obj.get("id").getAsInt() == mChannelId) {
                    channel = obj;
                    break;
                }
            }
        }
        return channel;
    }

    /**
     * Fills at most five date/value row pairs in the order the rows arrive. Rows without a column
     * named by mChannelName are skipped, and leftover slots are hidden. Example: three matching
     * rows fill slots 1 to 3, and the last loop hides slots 4 and 5.
     */
    private void setLastValues(JsonArray values) {
        int valueCount = 0;

        // Five slots each, matching count=5 in the values request made by startLoading.
        final int[] dateId = {R.id.date1, R.id.date2, R.id.date3, R.id.date4, R.id.date5};
        final int[] valueId = {R.id.lastValue1, R.id.lastValue2, R.id.lastValue3, R.id.lastValue4, R.id.lastValue5};

        final int numValues = values.size();

        for (int i = 0; i < numValues; i++) {
            JsonObject object = values.get(i).getAsJsonObject();
            if (!object.has(mChannelName)) {
                continue;
            }
            String value = object.get(mChannelName).getAsString();

            // An empty value is shown as "-", so the row still appears with its date.
            if (Utilities.isEmpty(value)) {
                value = "-";
            }

            mScreen.setLastValue(dateId[valueCount], object.get("datetime").getAsString(), valueId[valueCount], value);
            valueCount++;
        }

        for (int i = valueCount; i < 5; i++) {
            mScreen.hideLastValue(dateId[i], valueId[i]);
        }
    }

    private void startLoading() {
        // Channel table for this object; its info=treejson column is what findChannelIfPossible
        // searches.
        Observable<JsonObject> channelTable = mCoreNetwork.getTable("channels", new String[]{"name", "lastvalue_", "info=treejson"}, mObjId, null, null);
        // Up to five rows of graph 0 values, each with datetime and value columns, used for the
        // last-values rows.
        Observable<JsonObject> tableValues = mCoreNetwork.getTable("values", new String[]{"datetime", "value_"}, mObjId, "usecaption=true&count=5&graphid=0", "-datetime");
        // zip emits a single map once both tables have produced a result. An error in either
        // request goes to onError instead.
        Observable<Map<String, JsonObject>> combined = Observable.zip(channelTable, tableValues, new Func2<JsonObject, JsonObject, Map<String, JsonObject>>() {
            @Override
            public Map<String, JsonObject> call(JsonObject chanObject, JsonObject valueObject) {
                Map<String, JsonObject> objMap = new HashMap<>();
                objMap.put("channels", chanObject);
                objMap.put("values", valueObject);
                return objMap;
            }
        });

        mRxSubscriptions.add(combined.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Map<String, JsonObject>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        EventBus.getDefault().post(new ErrorAlertEvent(e.getMessage()));
                    }

                    @Override
                    public void onNext(Map<String, JsonObject> data) {
                        // The copy is stored even when no screen is bound, so the next bindScreen
                        // replays it through dataLoaded with fromCache set to true.
                        mObjectMap = new HashMap<>(data); // store data for if new screen is attached
                        if (mScreen != null) {
                            dataLoaded(data, false);
                        }
                    }
                }));
    }

    //
    // lifecycle
    //
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // "id" and "channelid" are required. A bundle missing either makes creation fail with a
        // RuntimeException.
        if (bundle != null) {
            if (!bundle.containsKey("id")) {
                throw new RuntimeException("Missing OBJECT_ID");
            }
            mObjId = bundle.getInt("id");

            if (!bundle.containsKey("channelid")) {
                throw new RuntimeException("Missing CHANNEL_ID");
            }
            mChannelId = bundle.getInt("channelid");

            if (bundle.containsKey("channelname")) {
                mChannelName = bundle.getString("channelname");
            }

            if (bundle.containsKey("channelgraphfilter")) {
                // Same key that onSaveInstanceState writes, so a restored presenter keeps the
                // user's channel filter.
                mChannelList = (SparseBooleanArray) bundle.getParcelable("channelgraphfilter");
            } else {
                mChannelList = new SparseBooleanArray();
                mChannelList.put(mChannelId, true);
            }

            if (bundle.containsKey("sensorname")) {
                mSensorName = bundle.getString("sensorname");
            }

            mDarkTheme = bundle.getBoolean("darkTheme", false);
        }

        // Example: a filter {5: true, 7: false, 9: false} makes the hide list ",7,9". The visible
        // channel 5 adds nothing.
        int sz = mChannelList.size();
        for (int i = 0; i < sz; i++) {
            int chanId = mChannelList.keyAt(i);
            if (!mChannelList.get(chanId)) {
                mChannelHideList += "," + chanId;
            }
        }

        // Locale.US keeps the digits ASCII. Account 1, object 2040 and channel 3 give
        // "1_2040_3_1".
        mLiveBitmapKey = String.format(Locale.US, "%d_%d_%d_1", mAccount.mId, mObjId, mChannelId);
        mTwoDayBitmapKey = String.format(Locale.US, "%d_%d_%d_2", mAccount.mId, mObjId, mChannelId);
        mThirtyDayBitmapKey = String.format(Locale.US, "%d_%d_%d_3", mAccount.mId, mObjId, mChannelId);
        mYearBitmapKey = String.format(Locale.US, "%d_%d_%d_4", mAccount.mId, mObjId, mChannelId);
    }

    @Override
    public void bindScreen(ChannelDetailsFragment screen) {
        super.bindScreen(screen);
        // A rebound fragment reuses the stored tables, so a new network load starts only when none
        // have arrived yet.
        if (mObjectMap != null) { // we already have data from previous screen
            dataLoaded(mObjectMap, true);
        } else {
            startLoading();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the same keys onCreate reads, wrapping the filter so that it can be stored as a
        // Parcelable.
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putInt("id", mObjId);
            bundle.putInt("channelid", mChannelId);
            bundle.putString("channelname", mChannelName);
            bundle.putString("sensorname", mSensorName);
            bundle.putParcelable("channelgraphfilter", new SparseBooleanArrayParcelable(mChannelList));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void unbindScreen() {
        super.unbindScreen();
    }

    @Override
    public void setGraphSize(int width, int height) {
        // Only stored here; the values take effect the next time buildBitmapList runs inside
        // dataLoaded.
        mGraphWidth = width;
        mGraphHeight = height;
    }

    //
    // presenter implementation
    //
    @Override
    public void shouldLoadGraphs(boolean load) {
        mLoadGraphs = load;
    }

    @Override
    public void graphClick(int graphId, int width, int height) {
        // Servers at or above this version get the full GraphActivity with the channel filter and
        // the selected graph id.
        if (mAccount.isVersionHighEnough("14.4.14.3663")) {
            Intent intent = new Intent();
            intent.putExtra("objid", mObjId);
            intent.putExtra("title", "");
            intent.putExtra("channels", new SparseBooleanArrayParcelable(mChannelList));
            intent.putExtra("subtitle", mChannelName);
            intent.putExtra("graph_id", graphId);
            mScreen.startActivity(intent, GraphActivity.class);
        } else {
            // Older servers get a single SVG URL for the chosen graph, sized to the clicked view
            // and filtered by the same hide list.
            String url = PRTGDroid.getInstance().getCoreAPI().getGraphSvg(mObjId, width, height, true, mDarkTheme) + "&graphid=" + graphId + "&hide=" + mChannelHideList;
            mScreen.showGraphDialogFragment(url);
        }
    }
}
