/*
 * Runs a server search for a query string, shows the hits as a list with sticky section headers,
 * and opens the matching detail screen when a row is tapped. The query comes from the fragment
 * arguments or from saved state. doSearch fetches one JSON object off the main thread,
 * buildSearchAdapter turns each known section into adapter rows, and setAdapter swaps the spinner
 * for either the list or a no-results message. The last JSON result is kept so getState can save
 * it, and a restored fragment can rebuild the list from it without a new request.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.SearchAdapter;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.framework.NavigationService;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.MapItem;
import com.telnedor.prtgandroid.models.ProbeGroupDeviceObject;
import com.telnedor.prtgandroid.models.Report;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.models.TicketItem;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.wrappers.RawStatusWrapper;

import java.io.File;

import org.jsoup.Jsoup;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Must be attached to a Context implementing ContainerListener, because onAttach throws otherwise
 * and onResume uses that listener to set the action bar title.
 */
public class SearchFragment extends BackstackFragment implements AdapterView.OnItemClickListener {
    // The activity which listens to callbacks on this fragment
    private ContainerListener mCallback;
    /**
     * Side length in pixels, set in createContentView, that every list icon built here is bounded
     * to through setBounds.
     */
    private int mIconSize;

    private ProgressBar mProgressBar;
    private TextView mNoResultsMessage;

    private StickyListHeadersListView mListView;
    private SearchAdapter mSearchAdapter;

    private String mSearchQuery;
    /**
     * Raw JSON of the last result given to buildSearchAdapter. It stays null until a result
     * arrives, and that decides whether getState stores results.
     */
    private JsonObject mSearchResults;
    /**
     * Handle of the running search, so onDestroyView can unsubscribe and stop callbacks that would
     * touch views no longer shown.
     */
    private Subscription mSearchSubscription;

    /**
     * Replaces the adapter's rows with the sections of one search result, adding them in the fixed
     * order probes, groups, devices, sensors, reports, maps, tickets. A section is skipped when
     * its key is absent or JSON null, but a present section must be an object or getAsJsonObject
     * throws; in doSearch that reaches onError, and on restore it is caught in onActivityCreated.
     * It does not refresh the list itself; setAdapter does that afterwards.
     */
    private void buildSearchAdapter(JsonObject jsonObject) {
        mSearchAdapter.clear();

        // Stored before any section is parsed, so getState saves this JSON even if a later section
        // throws.
        mSearchResults = jsonObject;

        JsonElement probenodes = jsonObject.get("probenodes");

        if (probenodes != null && !probenodes.isJsonNull()) {
            JsonObject probenodesObject = probenodes.getAsJsonObject();
            // One decoded drawable is shared by every probe row of this result instead of decoding
            // one bitmap per row; groups below do the same.
            BitmapDrawable iconDrawable =
                    new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.probe_list_icon));
            loadProbesGroupsDevices(SearchAdapter.HeaderType.PROBES, probenodesObject, iconDrawable);
        }

        JsonElement groups = jsonObject.get("groups");

        if (groups != null && !groups.isJsonNull()) {
            JsonObject groupsObject = groups.getAsJsonObject();
            BitmapDrawable iconDrawable =
                    new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.group_list_icon));
            loadProbesGroupsDevices(SearchAdapter.HeaderType.GROUPS, groupsObject, iconDrawable);
        }

        JsonElement devices = jsonObject.get("devices");

        if (devices != null && !devices.isJsonNull()) {
            JsonObject devicesObject = devices.getAsJsonObject();
            // Devices get no shared icon, so loadProbesGroupsDevices looks up a per-device icon
            // file instead.
            loadProbesGroupsDevices(SearchAdapter.HeaderType.DEVICES, devicesObject, null);
        }

        JsonElement sensors = jsonObject.get("sensors");

        if (sensors != null && !sensors.isJsonNull()) {
            JsonObject sensorsObject = sensors.getAsJsonObject();
            loadSensors(sensorsObject);
        }

        JsonElement reports = jsonObject.get("reports");

        if (reports != null && !reports.isJsonNull()) {
            JsonObject reportsObject = reports.getAsJsonObject();
            loadReports(reportsObject);
        }
        JsonElement maps = jsonObject.get("maps");

        if (maps != null && !maps.isJsonNull()) {
            JsonObject mapsObject = maps.getAsJsonObject();
            loadMaps(mapsObject);
        }

        // Tickets are read only when the account's server version passes this check; otherwise any
        // tickets key in the result is ignored.
        if(mGlobalAccount.isVersionHighEnough("14.3.13.2466")) {
            JsonElement tickets = jsonObject.get("tickets");

            if(tickets != null && !tickets.isJsonNull()) {
                JsonObject ticketsObject = tickets.getAsJsonObject();
                loadTickets(ticketsObject);
            }
        }
   }

    /**
     * The network call runs on a new thread. After observeOn, the map step and the subscriber run
     * on the main thread, so buildSearchAdapter can change the adapter there. Errors from the
     * request or from parsing inside map both arrive in onError and go to showError.
     */
    private void doSearch() {
        mSearchSubscription = mCoreNetwork.getSearch(mSearchQuery)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    // doOnSubscribe sits below subscribeOn, so this runs on the thread that calls
                    // subscribe, before the request starts.
                    @Override
                    public void call() {
                        showSpinner();
                    }
                })
                .map(new Func1<JsonObject, JsonObject>() {
                    // Fills the adapter as a side effect and passes the same object on, leaving
                    // onNext only to refresh the views.
                    @Override
                    public JsonObject call(JsonObject jsonObject) {
                        buildSearchAdapter(jsonObject);
                        return jsonObject;
                    }
                })
                .subscribe(new Subscriber<JsonObject>() {
                    // Nothing to do on completion, because onNext has already updated the views.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showError(e.getLocalizedMessage());
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        setAdapter();
                    }
                });
    }

    /**
     * Adds one MAP row per element of the section's multiobj array, keeping only objid and name;
     * the section must contain that array.
     */
    private void loadMaps(JsonObject mapsObject) {
        JsonArray mapsArray = mapsObject.getAsJsonArray("multiobj");
        if (mapsArray.size() > 0) {
            for (int i = 0, l = mapsArray.size(); i < l; i++) {
                JsonObject currentObject = mapsArray.get(i).getAsJsonObject();
                MapItem mapItem = new MapItem();
                mapItem.objid = currentObject.get("objid").getAsInt();
                mapItem.name = currentObject.get("name").getAsString();
                mSearchAdapter.addItem(SearchAdapter.ItemType.MAP, SearchAdapter.HeaderType.MAPS, mapItem);
            }
        }
    }

    /**
     * Turns each multiobj element into a ProbeGroupDeviceObject holding id, name, basetype and the
     * raw per-state sensor counts, and adds it under headerType. With overrideIcon given, every
     * row gets that same drawable. With null, the icon is read from deviceicons/<account
     * id>/<objid> under the app files directory, and when that file does not exist iconDrawable is
     * not assigned here. Each listed key must be present in every element, since get returns null
     * for a missing key and the getAs call then throws.
     */
    private void loadProbesGroupsDevices(SearchAdapter.HeaderType headerType, JsonObject jsonObject, BitmapDrawable overrideIcon) {
        JsonArray multiobj = jsonObject.getAsJsonArray("multiobj");
        if (multiobj.size() > 0) {
            for (int i = 0, l = multiobj.size(); i < l; i++) {
                JsonObject currentObject = multiobj.get(i).getAsJsonObject();
                ProbeGroupDeviceObject probeGroupDeviceObject = new ProbeGroupDeviceObject();
                probeGroupDeviceObject.objid = currentObject.get("objid").getAsInt();
                probeGroupDeviceObject.name = currentObject.get("name").getAsString();
                probeGroupDeviceObject.basetype = currentObject.get("basetype").getAsString();
                probeGroupDeviceObject.upsens = currentObject.get("upsens_raw").getAsInt();
                probeGroupDeviceObject.partialdownsens = currentObject.get("partialdownsens_raw").getAsInt();
                probeGroupDeviceObject.undefinedsens = currentObject.get("undefinedsens_raw").getAsInt();
                probeGroupDeviceObject.unusualsens = currentObject.get("unusualsens_raw").getAsInt();
                probeGroupDeviceObject.pausedsens = currentObject.get("pausedsens_raw").getAsInt();
                probeGroupDeviceObject.warnsens = currentObject.get("warnsens_raw").getAsInt();
                probeGroupDeviceObject.downsens = currentObject.get("downsens_raw").getAsInt();
                probeGroupDeviceObject.downacksens = currentObject.get("downacksens_raw").getAsInt();

                if(overrideIcon == null) {
                    File f = new File(getActivity().getFilesDir(),
                            "/deviceicons/" + mGlobalAccount.getId() + "/" + probeGroupDeviceObject.objid);

                    if(f.exists()) {
                        probeGroupDeviceObject.iconDrawable =
                                new BitmapDrawable(getResources(), BitmapFactory.decodeFile(f.getAbsolutePath()));
                        probeGroupDeviceObject.iconDrawable.setBounds(0, 0, mIconSize, mIconSize);
                    }
                } else {
                    probeGroupDeviceObject.iconDrawable = overrideIcon;
                    // Bounds are reset on the shared drawable for each row, always to the same
                    // square.
                    overrideIcon.setBounds(0, 0, mIconSize, mIconSize);
                }

                mSearchAdapter.addItem(SearchAdapter.ItemType.PROBE_GROUP_DEVICE, headerType, probeGroupDeviceObject);
            }
        }
    }

    /**
     * Adds one REPORT row per multiobj element, with only objid and name.
     */
    private void loadReports(JsonObject reportsObject) {
        JsonArray reportsArray = reportsObject.getAsJsonArray("multiobj");
        if (reportsArray.size() > 0) {
            for (int i = 0, l = reportsArray.size(); i < l; i++) {
                JsonObject currentObject = reportsArray.get(i).getAsJsonObject();
                Report report = new Report();
                report.objid = currentObject.get("objid").getAsInt();
                report.name = currentObject.get("name").getAsString();
                mSearchAdapter.addItem(SearchAdapter.ItemType.REPORT, SearchAdapter.HeaderType.REPORTS, report);
            }
        }
    }

    /**
     * Builds a Sensor per multiobj element and adds it under the sensors header, with a round
     * status icon chosen from status_raw and a device icon decoded from the file of an id taken
     * from probegroupdevice.
     */
    private void loadSensors(JsonObject sensorsObject) {
        JsonArray sensorsArray = sensorsObject.getAsJsonArray("multiobj");
        if (sensorsArray.size() > 0) {
            for (int i = 0, l = sensorsArray.size(); i < l; i++) {
                JsonObject currentObject = sensorsArray.get(i).getAsJsonObject();
                Sensor sensor = new Sensor();
                sensor.name = currentObject.get("name").getAsString();
                sensor.sensor = currentObject.get("sensor").getAsString();
                sensor.status = currentObject.get("status").getAsString();
                sensor.status_raw = currentObject.get("status_raw").getAsInt();
                sensor.lastvalue = currentObject.get("lastvalue").getAsString();
                sensor.message_raw = currentObject.get("message_raw").getAsString();
                // Jsoup.parse(...).text() keeps only the text content of these values, so a value
                // such as <b>Core</b> becomes Core.
                sensor.probe = Jsoup.parse(currentObject.get("probe").getAsString()).text();
                sensor.group = Jsoup.parse(currentObject.get("group").getAsString()).text();
                sensor.device = Jsoup.parse(currentObject.get("device").getAsString()).text();
                sensor.objid = currentObject.get("objid").getAsInt();
                // Copies the JSON id array into an int array in the same order.
                JsonArray probegroupdevice = currentObject.get("probegroupdevice").getAsJsonArray();
                int[] probegroupdeviceInts = new int[probegroupdevice.size()];
                for (int t = 0, k = probegroupdevice.size(); t < k; t++) {
                    probegroupdeviceInts[t] = probegroupdevice.get(t).getAsInt();
                }
                sensor.probegroupdevice = probegroupdeviceInts;
                // The icon file is named after the second-to-last id of probegroupdevice: for an
                // array of four ids, index 4 - 2 = 2 is used, so the array needs at least two
                // entries.
                File f = new File(getActivity().getFilesDir(),
                        "/deviceicons/" + mGlobalAccount.getId() + "/" + sensor.probegroupdevice[sensor.probegroupdevice.length - 2]);
                sensor.deviceIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(f.getAbsolutePath()));
                sensor.deviceIcon.setBounds(0, 0, mIconSize, mIconSize);
                // getRoundStatusIcon maps the raw status number to a drawable resource, resolved
                // here with no theme.
                sensor.statusIcon =
                        ResourcesCompat.getDrawable(getResources(), RawStatusWrapper.getRoundStatusIcon(sensor.status_raw), null);
                mSearchAdapter.addItem(SearchAdapter.ItemType.SENSOR, SearchAdapter.HeaderType.SENSORS, sensor);
            }
        }
    }

    /**
     * Unlike the other sections, rows come from a tickets array rather than multiobj. Each element
     * becomes a TicketItem with its message, priority, user, type and times, plus an icon chosen
     * from basetype, and is added under the tickets header.
     */
    private void loadTickets(JsonObject ticketsObject) {
        JsonArray tickets = ticketsObject.getAsJsonArray("tickets");

        // older servers send the message as escaped html
        boolean messageIsPlainText = mGlobalAccount.isVersionHighEnough("14.4.13.3399");

        if (tickets.size() > 0) {
            for (int i = 0, l = tickets.size(); i < l; i++) {
                JsonObject currentObject = tickets.get(i).getAsJsonObject();
                TicketItem ticketItem = new TicketItem();
                ticketItem.basetype = currentObject.get("basetype").getAsString();
                ticketItem.datetime_raw = currentObject.get("datetime_raw").getAsDouble();

                // For older servers the message goes through Utilities.fromHtml and is flattened
                // to a string; newer ones are kept as sent.
                String message = currentObject.get("message").getAsString();
                if (!messageIsPlainText) {
                    message = Utilities.fromHtml(message).toString();
                }
                ticketItem.message = message;
                ticketItem.priority = currentObject.get("priority").getAsInt();
                ticketItem.name = currentObject.get("name").getAsString();
                ticketItem.objid = currentObject.get("objid").getAsInt();
                ticketItem.parentid = currentObject.get("parentid").getAsInt();
                ticketItem.status_raw = currentObject.get("status_raw").getAsInt();
                ticketItem.tickettype = currentObject.get("tickettype").getAsString();
                ticketItem.tickettype_raw = currentObject.get("tickettype_raw").getAsInt();
                ticketItem.type = currentObject.get("type").getAsString();
                ticketItem.type_raw = currentObject.get("type_raw").getAsInt();
                ticketItem.user = currentObject.get("user").getAsString();
                ticketItem.user_raw = currentObject.get("user_raw").getAsInt();
                ticketItem.usertime = currentObject.get("usertime").getAsDouble();

                BitmapDrawable iconDrawable;

                // Icon choice: a null or empty basetype, or probe, gets the probe icon; group gets
                // the group icon; any other basetype uses the icon file named after the ticket's
                // objid. For example basetype device with objid 2051 reads deviceicons/<account
                // id>/2051.
                if (Utilities.isEmpty(ticketItem.basetype) || ticketItem.basetype.equals("probe")) {
                    iconDrawable =
                            new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.probe_list_icon));
                } else {
                    if (ticketItem.basetype != null && ticketItem.basetype.equals("group")) {
                        iconDrawable =
                                new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.group_list_icon));
                    } else {
                        File f = new File(getActivity().getFilesDir(),
                                "/deviceicons/" + mGlobalAccount.getId() + "/" + ticketItem.objid);
                        Bitmap iconBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

                        // BitmapFactory.decodeFile returns null when the file is missing or cannot
                        // be decoded, which selects the generic sensor icon.
                        if (iconBitmap != null) {
                            iconDrawable = new BitmapDrawable(getResources(), iconBitmap);
                        } else {
                            iconDrawable = new BitmapDrawable(getResources(),
                                    BitmapFactory.decodeResource(getResources(), R.drawable.generic_sensor_icon));
                        }
                    }
                }

                // Every ticket icon, whichever branch made it, gets the same square bounds.
                iconDrawable.setBounds(0, 0, mIconSize, mIconSize);

                ticketItem.mTicketIconBitmap = iconDrawable;

                mSearchAdapter.addItem(SearchAdapter.ItemType.TICKET, SearchAdapter.HeaderType.TICKETS, ticketItem);
            }
        }
    }

    /**
     * Cross-fades from the progress bar to the given view, which setAdapter picks as either the
     * list or the no-results message.
     */
    private void hideSpinner(View viewToShow) {
        ViewUtilities.crossFadeViews(mProgressBar, viewToShow);
    }

    /**
     * Runs before every request through doOnSubscribe, retries included, hiding the list while
     * results load.
     */
    private void showSpinner() {
        ViewUtilities.crossFadeViews(mListView, mProgressBar, null);
        mProgressBar.setProgress(1);
    }

    /**
     * Inflates the layout without a parent and caches the views used later. mIconSize comes from
     * the group_icon_size dimension in pixels, cast to int so any fraction is dropped, e.g. 39.9
     * becomes 39.
     */
    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.search_fragment, null);
        mListView = (StickyListHeadersListView) mainView.findViewById(R.id.list);
        mProgressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
        mNoResultsMessage = (TextView) mainView.findViewById(R.id.textView);

        mIconSize = (int) getActivity().getResources().getDimension(R.dimen.group_icon_size);

        return mainView;
    }

    /**
     * Stores the query and, when present, the last result as a JSON string; onSaveInstanceState
     * nests this under state, and onActivityCreated reads it back.
     */
    @Override
    public Bundle getState() {
        Bundle bundle = new Bundle();
        bundle.putString("query", mSearchQuery);
        // If the state is saved before any result has arrived, nothing is stored under "results"
        // and onActivityCreated runs the search again on restore.
        if (mSearchResults != null) {
            bundle.putString("results", new Gson().toJson(mSearchResults));
        }
        return bundle;
    }

    /**
     * Creates the adapter and wires the list, then takes the query from the saved state bundle
     * when restoring and from the fragment arguments otherwise. A restore that has saved results
     * rebuilds the rows from that JSON and skips the network; every other case runs doSearch. The
     * chosen bundle must not be null, since containsKey is called on it directly.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSearchAdapter = new SearchAdapter(getActivity());
        final int floatingHeaderColor = ResourcesCompat.getColor(getResources(), R.color.accented_background, null);

        mListView.setOnStickyHeaderOffsetChangedListener(new StickyListHeadersListView.OnStickyHeaderOffsetChangedListener() {
            @Override
            public void onStickyHeaderOffsetChanged(StickyListHeadersListView stickyListHeadersListView,
                                                    View header,
                                                    int offset) {
                TextView textView = (TextView) header.findViewById(R.id.textView);
                // Fades the floating header text as it is pushed out: offset 0 gives alpha 1, and
                // with a 40 px header an offset of 20 gives 1 - 20/40 = 0.5.
                textView.setAlpha(1 - (float) offset / header.getMeasuredHeight());
                header.setBackgroundColor(floatingHeaderColor);
            }
        });

        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mSearchAdapter);

        Bundle bundle;
        if (savedInstanceState != null) {
            bundle = savedInstanceState.getBundle("state");
        } else {
            bundle = getArguments();
        }

        if (bundle.containsKey("query")) {
            mSearchQuery = bundle.getString("query");
        }

        if (savedInstanceState != null) {
            String results = bundle.getString("results", null);
            if (results != null) {
                JsonParser parser = new JsonParser();
                try {
                    // Parsing and building throw on malformed or unexpected JSON; the catch shows
                    // the error instead of ending the restore with an exception.
                    buildSearchAdapter(parser.parse(results).getAsJsonObject());
                    setAdapter();
                } catch (Exception e) {
                    showError(e.getLocalizedMessage());
                }
            } else {
                doSearch();
            }
        } else {
            doSearch();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        if (activity instanceof ContainerListener) {
            // Kept for onResume, which sets the action bar title with the query as subtitle.
            mCallback = (ContainerListener) activity;
        } else {
            throw new RuntimeException(
                    getClass().getSimpleName() + " must be attached to an Activity that implements "
                            + ContainerListener.class.getSimpleName());
        }
    }

    /**
     * Builds a bundle for the tapped row's target screen and passes it with a button id to
     * navigateWithDelay. Devices open the sensor list with a header (id 3), other probe and group
     * rows the probe/group screen (0), sensors 4, reports 2 and tickets 13; maps call
     * navigateWithDelay with id 1 in their own branch and return. Rows of any other type do
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchAdapter.Item item = mSearchAdapter.getItem(position);

        NavigationService navService = PRTGDroid.getInstance().getNavigationService();
        Bundle bundle;
        int btnId;

        if (item.type == SearchAdapter.ItemType.PROBE_GROUP_DEVICE) {
            ProbeGroupDeviceObject obj = (ProbeGroupDeviceObject) item.object;
            // Only basetype device opens the sensor list; any other value opens the probe/group
            // screen.
            if (obj.basetype.equals("device")) {
                bundle = new SensorsListFragment.Bundler().withId(obj.objid).withName(obj.name).showHeader(true).bundle();
                btnId = 3;
            } else {
                bundle = new ProbeGroupFragmentImpl.Bundler().withId(obj.objid).withName(obj.name).bundle();
                btnId = 0;
            }
        } else if (item.type == SearchAdapter.ItemType.SENSOR) {
            Sensor obj = (Sensor) item.object;
            // The whole Sensor object is passed along with its id.
            bundle = new SensorFragmentImpl.Bundler().withId(obj.objid).withSensor(obj).bundle();
            btnId = 4;
        } else if (item.type == SearchAdapter.ItemType.REPORT) {
            Report obj = (Report) item.object;
            bundle = new StoredReportFragment.Bundler().withId(obj.objid).withName(obj.name).bundle();
            btnId = 2;
        } else if (item.type == SearchAdapter.ItemType.MAP) {
            MapItem obj = (MapItem) item.object;

            bundle = new MapFragment.Bundler()
                    .withId(obj.objid)
                    .withTitle(getString(R.string.map))
                    .withSubtitle(obj.name)
                    .bundle();

            navService.navigateWithDelay(1, bundle);
            return;
        } else if (item.type == SearchAdapter.ItemType.TICKET) {
            TicketItem obj = (TicketItem) item.object;
            bundle = new TicketDetailsFragment.Bundler()
                    .withTicket(obj)
                    .bundle();
            btnId = 13;
        } else {
            return;
        }
        navService.navigateWithDelay(btnId, bundle);
    }

    /**
     * Sets the title each time the fragment resumes, so it is shown again on returning from a
     * detail screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        mCallback.setActionBarTitle(getString(R.string.search_results), mSearchQuery);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing stops onNext or onError from running against views that are gone, and
        // nulling the field makes a repeated call do nothing.
        if (mSearchSubscription != null) {
            mSearchSubscription.unsubscribe();
            mSearchSubscription = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The nested key state is the one onActivityCreated looks up on restore.
        outState.putBundle("state", getState());
    }

    /**
     * Empties the list before starting a fresh request for the same query.
     */
    @Override
    public void retryClicked(boolean newAccountSelected) {
        super.retryClicked(newAccountSelected);

        mSearchAdapter.clear();
        doSearch();
    }

    /**
     * Picks the view to reveal by row count, zero rows showing the no-results message and any
     * other count the list, then tells the adapter its data changed so the rows are redrawn.
     */
    public void setAdapter() {
        View v = mSearchAdapter.getCount() == 0 ? mNoResultsMessage : mListView;
        hideSpinner(v);

        mSearchAdapter.notifyDataSetChanged();
    }
}
