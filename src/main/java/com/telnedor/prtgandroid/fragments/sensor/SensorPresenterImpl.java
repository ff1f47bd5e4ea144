/*
 * Presents one sensor's detail screen: it fetches the sensor's row and its channel gauges, fills
 * the screen, and optionally loads four graph images. It also turns taps and menu choices into
 * navigation, ActionService intents and widget-choice rows. onCreate builds the graph cache keys,
 * then either calls loadSensor or reuses a held sensor. loadSensor's completion derives the parent
 * ids, asks for the latest trap or syslog message, and calls setDetails, which may start
 * loadGraphs. The context-menu fields are set by the two onCreate...ContextMenu methods and read,
 * then reset, by onContextItemSelected, so those calls must come in that order.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.graph.GraphActivity;
import com.telnedor.prtgandroid.events.ErrorAlertEvent;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.fragments.HistoricDataFragment;
import com.telnedor.prtgandroid.fragments.LogsFragment;
import com.telnedor.prtgandroid.fragments.ObjectHistoryFragment;
import com.telnedor.prtgandroid.fragments.ObjectSettingsFragment;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;
import com.telnedor.prtgandroid.fragments.channeldetails.ChannelDetailsFragmentImpl;
import com.telnedor.prtgandroid.fragments.dialog.CommentDialogFragment;
import com.telnedor.prtgandroid.fragments.dialog.GraphDialogFragment;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.framework.BasePresenter;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.models.gauge.Gauge;
import com.telnedor.prtgandroid.models.gauge.GaugeFactory;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.services.ActionService;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.SensorJsonDeserializer;
import com.telnedor.prtgandroid.wrappers.SparseBooleanArrayParcelable;
import com.telnedor.prtgandroid.wrappers.typeadapter.BlanksAreZeroNumbersTypeAdapter;
import com.telnedor.prtgandroid.wrappers.typeadapter.SensorXRefTypeAdapter;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Most handlers read mSensor.name or mSensor.objid directly, so they rely on loadSensor having
 * completed at least once. doAction, getSubject and onCreateOptionsMenu first check mSensor for
 * null.
 */
public class SensorPresenterImpl extends BasePresenter<SensorFragment> implements SensorPresenter, UdpMessagesPresenter {
    private static final String TAG = "SensorPresenterImpl";

    /**
     * Channel gauges from the last successful load, kept sorted by ascending gauge id by
     * processChannels.
     */
    private ArrayList<Gauge> mChannels;
    /**
     * Cache keys for the four graph images, built in onCreate as accountId_objId_1 to _4.
     * buildBitmapList pairs each key with a URL, and loadGraphs maps an emitted key back to a
     * graph slot.
     */
    private String mLiveBitmapKey, mTwoDayBitmapKey, mThirtyDayBitmapKey, mYearBitmapKey;
    /**
     * mLoadGraphs picks between loading the graphs and showing graph buttons in setDetails.
     * mDarkTheme is passed to every graph URL.
     */
    private boolean mLoadGraphs, mDarkTheme;
    private Sensor mSensor;
    /**
     * The probe, group and device ids come from the sensor's probegroupdevice array and are the
     * targets of the parent links in onClick.
     */
    private int mGraphWidth, mGraphHeight, mObjId, mProbeId, mGroupId, mDeviceId;
    
    /**
     * Graph slot 0 to 3 whose context menu is open, or -1 when none is. onCreateGraphContextMenu
     * sets it and onContextItemSelected resets it.
     */
    private int mContextMenuGraphType = -1;

    /**
     * Gauge id whose context menu is open, or -1. onContextItemSelected checks this before the
     * graph type, so a gauge menu takes priority.
     */
    private int mContextMenuGaugeChannelId = -1;
    private String mContextMenuGaugeChannelName;

    /**
     * Raw sensor type values that mark receivers with messages. getSensorTypeForQuery maps them to
     * the TYPE_ values used in message queries.
     */
    private String SYSLOG_RECEIVER = "udpsyslog";
    private String SNMP_TRAP_RECEIVER = "udptrap";
    private String TYPE_SYSLOG = "syslog";
    private String TYPE_TRAP = "trap";

    /**
     * Each URL is the same getGraph base with a graphid of 0 to 3 appended, in the same order as
     * the four keys. So mLiveBitmapKey pairs with graphid 0 and mYearBitmapKey with graphid 3,
     * matching the slot indexes in loadGraphs.
     */
    private List<Pair<String, String>> buildBitmapList() {
        List<Pair<String, String>> bitmaps = new ArrayList<>(4);

        String liveUrl = PRTGDroid.getInstance().getCoreAPI()
                .getGraph(mObjId, mGraphWidth, mGraphHeight, false, mDarkTheme);

        bitmaps.add(new Pair<>(mLiveBitmapKey, liveUrl + "&graphid=0&graphtitle=Live%20Data"));
        bitmaps.add(new Pair<>(mTwoDayBitmapKey, liveUrl + "&graphid=1&graphtitle=Graph%20One"));
        bitmaps.add(new Pair<>(mThirtyDayBitmapKey, liveUrl + "&graphid=2&graphtitle=Graph%20Two"));
        bitmaps.add(new Pair<>(mYearBitmapKey, liveUrl + "&graphid=3&graphtitle=Graph%20Three"));

        return bitmaps;
    }

    @Override
    public void actionFinished() {
        refresh();
    }

    @Override
    public void channelClicked(int gaugeId, String channelName) {
        // Every known channel id maps to whether it is the tapped one. For example, channels 0, 1
        // and 2 with gaugeId 1 give {0:false, 1:true, 2:false}. This relies on mChannels being
        // loaded.
        SparseBooleanArray channels = new SparseBooleanArray();

        for (Gauge gauge : mChannels) {
            int channelId = gauge.getId();

            channels.put(channelId, channelId == gaugeId);
        }

        Bundle args = new ChannelDetailsFragmentImpl.Bundler()
                .withObjectId(mObjId)
                .withChannelId(gaugeId)
                .withChannelName(channelName)
                .withSensorName(mSensor.name)
                .withChannels(new SparseBooleanArrayParcelable(channels))
                .bundle();

        PRTGDroid.getInstance().getNavigationService().navigateTo(17, args);
    }

    @Override
    public void doAction(Context context, int type, int value, String message) {
        if (mSensor == null) {
            return;
        }

        Intent i = new Intent(context, ActionService.class);
        i.putExtra("action", type);

        String analyticsName = null;
        int progressDialogMessage = -1;

        switch (type) {
            case 0: // pause
                i.putExtra("user_message", message);
                i.putExtra("duration", value);
                analyticsName = "Sensor pause";
                progressDialogMessage = R.string.message_pausing;
                break;
            case 1: // resume
                analyticsName = "Sensor resume";
                progressDialogMessage = R.string.message_resuming;
                break;
            case 2: // scan now
                analyticsName = "Sensor scan now";
                progressDialogMessage = R.string.message_triggering_scan_now;
                break;
            case 3: // acknowledge
                i.putExtra("duration", value);
                i.putExtra("user_message", message);
                analyticsName = "Sensor acknowledge";
                progressDialogMessage = R.string.message_acknowledging;
                break;
            case 4: // priority change
                i.putExtra("priority", value);
                break;
        }

        if (analyticsName != null) {
            Utilities.sendAnalyticScreen(analyticsName);
        }

        i.putExtra("objid", mSensor.objid);
        i.putExtra("account", PRTGDroid.getInstance().getAccount());

        // Type 6 has no case in the switch above, so it sends only the common extras and shows the
        // favorite spinner.
        if (type == 6) {
            mScreen.showFavoriteSpinner();
        } else if (type == 4) {
            mScreen.showPrioritySpinner();
        } else {
            mScreen.showProgressDialog(progressDialogMessage);
        }

        context.startService(i);
    }

    public static class ChannelSorter implements Comparator<Gauge> {
        @Override
        public int compare(Gauge lhs, Gauge rhs) {
            return lhs.getId() - rhs.getId();
        }
    }

    @Override
    public String getSubject(Context context) {
        // Falls back to "Unknown" while no sensor has loaded, so sharing works before the first
        // load ends.
        return context.getString(R.string.share_subject_sensor,
                mSensor != null ? mSensor.name : "Unknown",
                PRTGDroid.getInstance().getAccount().mName);
    }

    @Override
    public String getUrl() {
        Account account = PRTGDroid.getInstance().getAccount();
        // For example, an account URI plus objid 1234 gives ".../sensor.htm?id=1234". With no
        // account, the result is an empty string.
        return account != null ? account.getUri() + "/sensor.htm?id=" + mObjId : "";
    }

    @Override
    public void graphClicked(Context context, int graphId, int width, int height) {
        // Graph ids 0 to 3 get a localized title. Any other id keeps the empty title.
        String title = "";

        switch (graphId) {
            case 0:
                title = context.getResources().getString(R.string.graph_live_data);
                break;
            case 1:
                title = context.getResources().getString(R.string.graph_one);
                break;
            case 2:
                title = context.getResources().getString(R.string.graph_two);
                break;
            case 3:
                title = context.getResources().getString(R.string.graph_three);
                break;
        }

        // Accounts whose server version passes this check open the graph in GraphActivity. Older
        // ones get an SVG URL shown in a dialog, with the title URL-encoded so spaces and symbols
        // survive in the query string.
        if (PRTGDroid.getInstance().getAccount().isVersionHighEnough("14.4.14.3663")) {
            Intent intent = new Intent(context, GraphActivity.class);

            intent.putExtra("objid", mObjId);
            intent.putExtra("title", title);
            intent.putExtra("subtitle", mSensor.name);
            intent.putExtra("graph_id", graphId);

            context.startActivity(intent);
        } else {
            String graph = PRTGDroid.getInstance().getCoreAPI()
                    .getGraphSvg(mObjId, width, height, true, mDarkTheme);
            graph = graph + "&graphid=" + graphId + "&graphtitle=" + Uri.encode(title);

            Bundle args = new GraphDialogFragment.Bundler()
                    .usingSvg(true)
                    .withHeight(height)
                    .withWidth(width)
                    .withUrl(graph)
                    .bundle();

            PRTGDroid.getInstance().getNavigationService().showDialog(0, args);
        }
    }

    /**
     * Subscribes on the io scheduler and delivers on the main thread, so setGraph runs on the UI
     * thread. The subscription goes into the inherited mRxSubscriptions.
     */
    private void loadGraphs(final boolean fromCacheFirst) {
        CoreNetwork network = PRTGDroid.getInstance().getCoreNetwork();

        Subscription bitmapSubscription = network.getBitmaps(buildBitmapList(), fromCacheFirst)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Pair<String, Bitmap>>() {
                    @Override
                    public void onCompleted() { }

                    // Errors are dropped, and graphs already set keep their images.
                    @Override
                    public void onError(Throwable e) { }

                    @Override
                    public void onNext(Pair<String, Bitmap> pair) {
                        // Keys not built by buildBitmapList stay at -1 and are ignored.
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

                        // The screen may be gone by the time an image arrives, so a null mScreen
                        // skips the update. The last argument is true only when the load did not
                        // ask for the cache first.
                        if (index >= 0 && mScreen != null) {
                            mScreen.setGraph(index, pair.second, !fromCacheFirst);
                        }
                    }
                });
        mRxSubscriptions.add(bitmapSubscription);
    }

    /**
     * Loads the channels and sensorxref tables for mObjId and zips them, so the screen is filled
     * only once both have arrived. Parsing runs inside the zip function on the io scheduler.
     * onNext stores the results and onCompleted fills the screen, so mSensor and mChannels are set
     * before setDetails runs. An error shows the error page with its retry; earlier values stay.
     */
    private void loadSensor(final boolean fromCacheFirst) {
        CoreNetwork network = PRTGDroid.getInstance().getCoreNetwork();
        PRTGDroid.getInstance().getCoreAPI();

        String[] channelColumns = new String[] {"name", "lastvalue_", "info=treejson"};
        String[] sensorColumns = new String[] {"objid", "name", "probe", "probegroupdevice=treejson", "group", "device", "sensor",
                "status", "message", "lastvalue", "priority", "favorite=treejson", "interval", "type", "lastcheck=htmllong",
                "lastup=htmllong", "lastdown=htmllong", "uptime", "downtime", "uptimetime", "downtimetime", "coverage"};
        // Both tables are keyed by mObjId. zip pairs the nth result of one table with the nth of
        // the other, so each merged map has matching channel and sensor data.
        Observable<JsonObject> channelsObservable = network.getTable("channels", channelColumns, mObjId, null, "probegroupdevice", fromCacheFirst);
        Observable<JsonObject> sensorsObservable = network.getTable("sensorxref", sensorColumns, mObjId, null, "probegroupdevice", fromCacheFirst);

        // processSensor throws when the sensorxref array is missing or empty. That exception ends
        // the stream through onError, so setDetails is not called.
        Observable<Map<String, Object>> combined = Observable.zip(channelsObservable, sensorsObservable, (JsonObject channels, JsonObject sensor) -> {
            Map<String, Object> merged = new HashMap<>();

            merged.put("channels", processChannels(channels));
            merged.put("sensorxref", processSensor(sensor));

            return  merged;
        });

        Subscription subscription = combined.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Map<String, Object>>() {
                    @Override
                    public void onCompleted() {
                        // A completed stream that never emitted leaves mSensor null, and then
                        // nothing is drawn.
                        if (mSensor == null) {
                            return;
                        }

                        if (mSensor.type_raw.equals(SYSLOG_RECEIVER) || mSensor.type_raw.equals(SNMP_TRAP_RECEIVER)) {
                            getTrapOrSyslogMessage();
                        }

                        //"probegroupdevice": [ 41, 43628, 44162, 44384, 44465 ]
                        if(mSensor.probegroupdevice.length >= 4) {
                            mProbeId = mSensor.probegroupdevice[1];

                            int probeGroupDeviceLength = mSensor.probegroupdevice.length;
                            mDeviceId = mSensor.probegroupdevice[probeGroupDeviceLength - 2];
                            mGroupId = mSensor.probegroupdevice[probeGroupDeviceLength - 3];
                        }

                        setDetails(fromCacheFirst);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the message text is posted on the EventBus. The fields keep the
                        // values of the last successful load.
                        EventBus.getDefault().post(new ErrorAlertEvent(e.getMessage()));
                    }

                    @Override
                    public void onNext(Map<String, Object> map) {
                        mSensor = (Sensor) map.get("sensorxref");
                        // Unchecked cast, matching the ArrayList that processChannels puts under
                        // "channels".
                        mChannels = (ArrayList<Gauge>) map.get("channels");
                    }
                });
        mRxSubscriptions.add(subscription);
    }

    /**
     * Expects mSensor and mChannels to be set. loadFromCache is passed on to loadGraphs unchanged.
     */
    private void setDetails(boolean loadFromCache) {
        if(mScreen == null) {
            return;
        }

        mScreen.setName(mSensor.name);
        mScreen.setStatusColor(mSensor.status_raw);
        mScreen.setSensor(mSensor, mDeviceId);
        mScreen.setChannels(mChannels);
        mScreen.show();

        if(mLoadGraphs) {
            mScreen.showGraphs();
            loadGraphs(loadFromCache);
        } else {
            mScreen.showGraphButtons();
        }

        // The options menu adds most of its items only once mSensor is non-null, so it is rebuilt
        // here after the data arrives.
        mScreen.invalidateOptionsMenu();
    }

    /**
     * Walks channels[i].info.data[j]. Each data element becomes a Gauge through GaugeFactory, and
     * only valid gauges are kept. Without a "channels" array the result is an empty list, and
     * entries whose info is missing or not an object are skipped.
     */
    private ArrayList<Gauge> processChannels(JsonObject sensor) {
        ArrayList<Gauge> gauges = new ArrayList<>();

        if (!sensor.has("channels")) {
            return gauges;
        }

        JsonArray channels = sensor.get("channels").getAsJsonArray();

        for (int i = 0, len = channels.size(); i < len; ++i) {
            JsonObject channel = channels.get(i).getAsJsonObject();

            if (!channel.has("info")) {
                continue;
            }

            JsonElement m = channel.get("info");

            if (m.isJsonObject()) {
                JsonObject object = m.getAsJsonObject();
                JsonElement data = object.get("data");

                if (data.isJsonArray()) {
                    JsonArray array = data.getAsJsonArray();

                    for (int j = 0; j < array.size(); j++) {
                        JsonObject gaugeInfo = array.get(j).getAsJsonObject();
                        Gauge gauge = GaugeFactory.gaugeFromJson(gaugeInfo);

                        if (gauge.isValid()) {
                            gauges.add(gauge);
                        }
                    }
                }
            }
        }

        // Sorting by id gives a stable channel order across reloads, whatever order the server
        // sends.
        Collections.sort(gauges, new ChannelSorter());

        return gauges;
    }

    /**
     * Only the first row of the sensorxref array is used. The Gson instance is built on each call
     * with adapters for String, int, Integer and Sensor, so every field of the row is decoded
     * through them.
     */
    private Sensor processSensor(JsonObject s) {
        JsonArray xref = s.getAsJsonArray("sensorxref");

        if (xref == null || xref.size() == 0) {
            throw new JsonParseException("SensorXRef not found");
        }

        JsonElement sensor = xref.get(0);
        JsonObject object = sensor.getAsJsonObject();
        Gson g = new GsonBuilder()
                .registerTypeAdapter(String.class, new SensorXRefTypeAdapter())
                .registerTypeAdapter(int.class, new BlanksAreZeroNumbersTypeAdapter())
                .registerTypeAdapter(Sensor.class, new SensorJsonDeserializer())
                .registerTypeAdapter(Integer.class, new BlanksAreZeroNumbersTypeAdapter())
                .create();

        return g.fromJson(object, Sensor.class);
    }

    /**
     * This fetches nothing itself. In the shown code, data is reloaded only from
     * loadingAnimationShown, retryClicked and syncEvent.
     */
    private void refresh() {
        mScreen.showLoading();
    }

    @Override
    public void onClick(Context context, int id, String action) {
        if(id == R.id.fab) {
            // Resume runs at once with no extra values. Pause and acknowledge first open a dialog
            // that gathers the duration and message.
            switch (action) {
                case "pause":
                    mScreen.showPauseDialog();
                    break;
                case "resume":
                    doAction(context, 1, 0, null);
                    break;
                case "acknowledge":
                    mScreen.showAcknowledgeDialog();
                    break;
            }
        } else if (id == R.id.parentProbeTextView) {
            // Probe and group both use parent type 0, which sendToParent opens as a probe/group
            // page. The device uses type 3, which opens its sensor list.
            sendToParent(context, 0, mProbeId);
        } else if (id == R.id.parentGroupTextView) {
            sendToParent(context, 0, mGroupId);
        } else if (id == R.id.parentDeviceTextView) {
            sendToParent(context, 3, mDeviceId);
        } else if (id == R.id.favoriteView) {
            doAction(context, 6, 0, "");
        } else if (id == R.id.moreMessagesButton) {
            // Requires mSensor to be loaded, because type_raw is read before any check.
            String type = getSensorTypeForQuery(mSensor.type_raw);

            // Only syslog and trap receivers have messages to show
            if(type.isEmpty()) {
                return;
            }

            Bundle b = new UdpMessagesFragment.Bundler()
                    .withType(type)
                    .withId(mSensor.objid)
                    .bundle();

            PRTGDroid.getInstance().
                    getNavigationService().navigateTo(24, b);
        }
    }

    /**
     * Looks up the parent's name by obj_id in the content provider. If no row or no cursor comes
     * back, the name stays empty. Types other than 0 and 3 navigate nowhere.
     */
    private void sendToParent(Context context, int type, int id) {
        String[] projection = new String[] { "name" };
        String sel = "obj_id = ?";
        String[] selArgs = new String[] { String.valueOf(id) };
        Cursor c = context.getContentResolver().query(PRTGContentProvider.PGD_PARENT_OBJECT_URI, projection, sel, selArgs, null);

        String name = "";

        if (c != null) {
            // Only the first matching row's name is used.
            if (c.moveToNext()) {
                name = c.getString(0);
            }

            c.close();
        }

        if (type == 3) {
            Bundle b = new SensorsListFragment.Bundler()
                    .withId(id)
                    .withName(name)
                    .showHeader(true)
                    .bundle();

            PRTGDroid.getInstance().getNavigationService().navigateTo(3, b);
        } else if (type == 0) {
            Bundle b = new ProbeGroupFragmentImpl.Bundler()
                    .withId(id)
                    .withName(name)
                    .bundle();

            PRTGDroid.getInstance().getNavigationService().navigateTo(0, b);
        }
    }

    @Override
    public void onContextItemSelected(Context context, int id) {
        Account account = PRTGDroid.getInstance().getAccount();

        // A gauge menu is handled before a graph menu. Because both menus share the same widget
        // item ids, this check decides which widget table the choice goes to.
        if (mContextMenuGaugeChannelId >= 0) {
            if (id == R.id.menu_use_channel_as_widget) {
                // Store the choice in the widget content provider
                ContentValues v = new ContentValues();
                // For example, channel "Ping" on sensor "Server A" is stored as "Ping (Server A)".
                v.put("channel_name", String.format("%s (%s)", mContextMenuGaugeChannelName, mSensor.name));
                v.put("sensor_id", mSensor.objid);
                v.put("channel_id", mContextMenuGaugeChannelId);
                v.put("account_id", account.mId);
                // A recent_suggestion of 0 marks this as a user choice. The context-menu builders
                // look for that value to decide whether to offer removal.
                v.put("recent_suggestion", 0);

                context.getContentResolver().insert(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, v);
            } else if (id == R.id.menu_do_not_use_channel_as_widget) {
                String where = "sensor_id = ? AND channel_id = ?";
                // Deletes by sensor and channel only, so a matching row is removed whatever
                // account it was stored under.
                String[] whereArgs = new String[] { String.valueOf(mSensor.objid), String.valueOf(mContextMenuGaugeChannelId) };

                context.getContentResolver().delete(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, where, whereArgs);
            } else if (id == R.id.menu_channel_settings) {
                Bundle b = new ObjectSettingsFragment.Bundler()
                        .withTitle(context.getString(R.string.channel_settings_title))
                        .withSubtitle(mContextMenuGaugeChannelName)
                        .withUrl(PRTGDroid.getInstance().getCoreAPI().getChannelEdit(mSensor.objid, mContextMenuGaugeChannelId))
                        .bundle();

                PRTGDroid.getInstance().getNavigationService().navigateTo(14, b);
            }
        } else if (mContextMenuGraphType >= 0) {
            if (id == R.id.menu_use_channel_as_widget) {
                // Store the choice in the widget content provider
                ContentValues v = new ContentValues();
                String title = "";

                if (mContextMenuGraphType == 0) {
                    title = context.getResources().getString(R.string.graph_live_data) +  " Graph";
                } else if (mContextMenuGraphType == 1) {
                    title = context.getResources().getString(R.string.graph_one) + " Graph";
                } else if (mContextMenuGraphType == 2) {
                    title = context.getResources().getString(R.string.graph_two) + " Graph";
                } else if (mContextMenuGraphType == 3) {
                    title = context.getResources().getString(R.string.graph_three) + " Graph";
                }

                // For example, sensor "Disk" with graph type 0 on account "Main" gives "Disk <live
                // data title> Graph (Main)".
                v.put("graph_widget_title", String.format("%s %s (%s)", mSensor.name, title, account.getName()));
                v.put("account_id", account.mId);
                v.put("graph_widget_objid", mObjId);
                v.put("graph_widget_type", 0);
                v.put("graph_widget_graph_type", mContextMenuGraphType);
                v.put("recent_suggestion", 0);

                context.getContentResolver().insert(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, v);
            } else if (id == R.id.menu_do_not_use_channel_as_widget) {
                String where = "graph_widget_graph_type= ? AND " +
                        "graph_widget_objid = ? AND " +
                        "account_id = ?";
                String[] whereArgs = new String[] { String.valueOf(mContextMenuGraphType), String.valueOf(mObjId), String.valueOf(account.mId) };

                context.getContentResolver().delete(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, where, whereArgs);
            }
        }

        // Resetting the fields means a later selection with no menu freshly built matches neither
        // branch and does nothing.
        mContextMenuGaugeChannelId = -1;
        mContextMenuGaugeChannelName = null;
        mContextMenuGraphType = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the state written by onSaveInstanceState. Missing ids default to -1 and the
        // graph size defaults to 0.
        if (savedInstanceState != null) {
                mObjId = savedInstanceState.getInt("id", -1);
                mProbeId = savedInstanceState.getInt("probe_id", -1);
                mGroupId = savedInstanceState.getInt("group_id", -1);
                mDeviceId = savedInstanceState.getInt("device_id", -1);
                mLoadGraphs = savedInstanceState.getBoolean("load_graphs", false);
                mGraphWidth = savedInstanceState.getInt("graph_width", 0);
                mGraphHeight = savedInstanceState.getInt("graph_height", 0);
                mDarkTheme = savedInstanceState.getBoolean("darkTheme", false);
        }

        Account account = PRTGDroid.getInstance().getAccount();
        // The keys are built after the restore, so they use the restored mObjId. Locale.US keeps
        // the digits ASCII, so for example account 7 and object 1234 always give "7_1234_1".
        mLiveBitmapKey = String.format(Locale.US, "%d_%d_1", account.mId, mObjId);
        mTwoDayBitmapKey = String.format(Locale.US, "%d_%d_2", account.mId, mObjId);
        mThirtyDayBitmapKey = String.format(Locale.US, "%d_%d_3", account.mId, mObjId);
        mYearBitmapKey = String.format(Locale.US, "%d_%d_4", account.mId, mObjId);

        // A presenter that still holds a sensor redraws from it, with graphs from the cache first,
        // instead of loading again.
        if(mSensor == null) {
            loadSensor(false);
        } else {
            if (mSensor.type_raw.equals(SYSLOG_RECEIVER) || mSensor.type_raw.equals(SNMP_TRAP_RECEIVER)) {
                getTrapOrSyslogMessage();
            }
            setDetails(true);
        }
    }

    @Override
    public void onCreateGaugeContextMenu(Context context, ContextMenu menu, int gaugeId, String gaugeText) {
        // Stored for onContextItemSelected, which acts on and then clears these values.
        this.mContextMenuGaugeChannelId = gaugeId;
        this.mContextMenuGaugeChannelName = gaugeText;

        String[] projection = new String[] { "_id", "recent_suggestion" };
        String where = "sensor_id= ? AND channel_id = ?";
        String[] whereArgs = new String[] { String.valueOf(mSensor.objid), String.valueOf(gaugeId) };

        Cursor c = context.getContentResolver().query(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, projection, where, whereArgs, null);

        boolean hasSuggested = false;

        while (c != null && c.moveToNext()) {
            // Any row for this sensor and channel with recent_suggestion 0 counts as already
            // chosen.
            hasSuggested |= c.getInt(1) == 0;
        }

        String str;
        int menuItem;

        // The menu offers a single toggle: removal when a choice exists, adding when none does.
        if (hasSuggested) {
            str = context.getString(R.string.menu_do_not_use_channel_as_widget);
            menuItem = R.id.menu_do_not_use_channel_as_widget;
        } else {
            str = context.getString(R.string.menu_use_channel_as_widget);
            menuItem = R.id.menu_use_channel_as_widget;
        }

        MenuItem menuItem1 = menu.add(131072, menuItem, 2, str);
        menuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem settingsItem =
                menu.add(
                        131072,
                        R.id.menu_channel_settings,
                        2,
                        R.string.title_activity_settings);

        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // The cursor is closed only after the rows were read and the menu was built.
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void onCreateGraphContextMenu(Context context, ContextMenu menu, int graphId) {
        // View ids are mapped to graph slots 0 to 3. An unknown view keeps the previous value,
        // which is -1 after a reset.
        if (graphId == R.id.liveGraph) {
            mContextMenuGraphType = 0;
        }

        if (graphId == R.id.twoDayGraph) {
            mContextMenuGraphType = 1;
        }

        if (graphId == R.id.thirtyDayGraph) {
            mContextMenuGraphType = 2;
        }

        if (graphId == R.id.yearGraph) {
            mContextMenuGraphType = 3;
        }

        String[] projection = new String[] { "_id", "recent_suggestion" };
        String where = "graph_widget_graph_type= ? AND " +
                "graph_widget_objid = ? AND " +
                "account_id = ?";
        // Graph choices are matched on slot, object and the current account id.
        String[] whereArgs = new String[] { String.valueOf(mContextMenuGraphType), String.valueOf(mObjId), String.valueOf(PRTGDroid.getInstance().getAccount().mId) };

        Cursor c = context.getContentResolver().query(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, projection, where, whereArgs, null);

        boolean hasSuggested = false;

        while (c != null && c.moveToNext()) {
            hasSuggested |= c.getInt(1) == 0;
        }

        String str;
        int menuItem;

        if (hasSuggested) {
            str = context.getString(R.string.menu_do_not_use_graph_as_widget);
            // The channel item ids are reused for the graph menu. onContextItemSelected tells the
            // two apart through mContextMenuGraphType.
            menuItem = R.id.menu_do_not_use_channel_as_widget;
        } else {
            str = context.getString(R.string.menu_use_graph_as_widget);
            menuItem = R.id.menu_use_channel_as_widget;
        }

        MenuItem menuItem1 = menu.add(131072, menuItem, 2, str);
        menuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        if (c != null) {
            c.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sensor and log menus are always added. Every other item waits for a loaded sensor.
        inflater.inflate(R.menu.sensor_options_menu, menu);
        inflater.inflate(R.menu.object_logs, menu);

        Account account = PRTGDroid.getInstance().getAccount();

        if(mSensor == null) {
            return;
        }

        if (!account.mReadOnly) {
            inflater.inflate(R.menu.object_settings, menu);
        }

        // Scan now needs an account that is not read-only and does not have the read-only
        // acknowledge permission. An account that may only acknowledge gets no scan.
        if (!account.mReadOnly && !account.mReadOnlyAllowAcknowledge) {
            inflater.inflate(R.menu.menu_scan_now, menu);
        }

        if (account.mIsAdmin) {
            inflater.inflate(R.menu.object_history, menu);
        }

        // Acknowledge needs a sensor whose isAcknowledged is true and an account that either has
        // write access or may acknowledge while read-only.
        if (mSensor.isAcknowledged() && (!account.mReadOnly || account.mReadOnlyAllowAcknowledge)) {
            inflater.inflate(R.menu.acknowledge, menu);
        }

        if (mSensor.isDown() && !account.mReadOnly && !account.mReadOnlyAllowAcknowledge) {
            inflater.inflate(R.menu.pause, menu);
        }

        inflater.inflate(R.menu.object_comments, menu);
    }

    @Override
    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        Bundle b;

        // Returns true for every item id listed here, including historic data when no sensor is
        // loaded, and false for any other id.
        switch (item.getItemId()) {
            case R.id.menu_object_settings: {
                b = new ObjectSettingsFragment.Bundler()
                        .withUrl(PRTGDroid.getInstance().getCoreAPI().getObjectEdit(mObjId))
                        .bundle();

                PRTGDroid.getInstance().getNavigationService().navigateTo(14, b);

                return true;
            }
            case R.id.menu_object_logs: {
                b = new LogsFragment.Bundler()
                        .withId(mObjId)
                        .withName(mSensor != null ? mSensor.name : "")
                        .bundle();

                PRTGDroid.getInstance().getNavigationService().navigateTo(7, b);

                return true;
            }
            case R.id.menu_historic_data: {
                if(mSensor != null) {
                    b = new HistoricDataFragment.Bundler().withId(mSensor.objid).bundle();

                    PRTGDroid.getInstance().getNavigationService().navigateTo(10, b);
                }

                return true;
            }
            case R.id.menu_acknowledge:
                mScreen.showAcknowledgeDialog();

                return true;
            case R.id.menu_pause:
                mScreen.showPauseDialog();

                return true;
            case R.id.menu_scan_now:
                doAction(context, 2, 0, null);

                return true;
            case R.id.menu_object_comments: {
                Utilities.sendAnalyticScreen("Comments dialog");

                Account account = PRTGDroid.getInstance().getAccount();
                CoreAPI api = PRTGDroid.getInstance().getCoreAPI();

                b = new CommentDialogFragment.Bundler()
                        .withId(mObjId)
                        .editable(!account.mReadOnly && !account.mReadOnlyAllowAcknowledge)
                        .withUrl(api.getObjectProperty(mObjId, "comments"))
                        .withPostUrl(api.postEditSettings())
                        .bundle();

                PRTGDroid.getInstance().getNavigationService().showDialog(1, b);

                return true;
            }
            case R.id.menu_refresh_button:
                refresh();

                // After refreshing, a ResetAlarmEvent is posted on the EventBus.
                EventBus.getDefault().post(new ResetAlarmEvent());

                return true;
            case R.id.menu_object_history: {
                Utilities.sendAnalyticScreen("Sensor object history");

                b = new ObjectHistoryFragment.Bundler()
                        .withId(mObjId)
                        .withName(mSensor.name)
                        .bundle();

                PRTGDroid.getInstance().getNavigationService().navigateTo(16, b);

                return true;
            }
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the same keys that onCreate reads back. mSensor and mChannels are not written, so
        // a presenter started from this state reloads through loadSensor.
        if(outState != null) {
            outState.putInt("id", mObjId);
            outState.putInt("probe_id", mProbeId);
            outState.putInt("group_id", mGroupId);
            outState.putInt("device_id", mDeviceId);
            outState.putBoolean("load_graphs", mLoadGraphs);
            outState.putInt("graph_width", mGraphWidth);
            outState.putInt("graph_height", mGraphHeight);
        }
    }

    @Override
    public void onTrapOrSyslogMessage(JsonObject message) {
        if(mScreen != null) {
            // Passes the raw sensor type so the screen knows whether the message is a trap or a
            // syslog entry.
            mScreen.showLatestMessage(mSensor.type_raw, message);
        }
    }

    @Override
    public void onResume() {
        // Redraws the header from the held sensor without a network call. Nothing happens before
        // the first load.
        if (mSensor != null) {
            mScreen.setName(mSensor.name);
            mScreen.setStatusColor(mSensor.status_raw);
        }
    }

    @Override
    public void retryClicked() {
        // Retry, sync and the loading animation all reload without using the cache first.
        loadSensor(false);
    }

    @Override
    public void syncEvent() {
        loadSensor(false);
    }

    @Override
    public void loadingAnimationShown() {
        loadSensor(false);
    }

    /**
     * Maps "udpsyslog" to "syslog" and "udptrap" to "trap". Any other type gives an empty string,
     * which callers treat as "no messages".
     */
    private String getSensorTypeForQuery(String str) {
        if (str.equals(SYSLOG_RECEIVER)) {
            return TYPE_SYSLOG;
        } else if (str.equals(SNMP_TRAP_RECEIVER)) {
            return TYPE_TRAP;
        }

        return "";
    }

    private void getTrapOrSyslogMessage() {
        CoreNetwork network = PRTGDroid.getInstance().getCoreNetwork();
        String type = getSensorTypeForQuery(mSensor.type_raw);

        // Only syslog and trap receivers have messages to query
        if(type.isEmpty()) {
            return;
        }

        // The end of the query window is one month after the current time, formatted with
        // Locale.US, so messages up to now fall inside it.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 1);

        String endDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(cal.getTime());

        // Passes this presenter as the callback along with the mapped type and the sensor's objid.
        network.getTrapOrSyslogMessages(this, type, mSensor.objid, 0, 1, "2008-06-30-09-00-00", endDate, "");
    }
}
