/*
 * Shows the detail screen for one sensor as a passive view that a presenter drives.
 * createContentView injects the component and binds the views. onActivityCreated builds a start
 * bundle with the graph size, theme and graph-loading flag and hands it to mPresenter.onCreate.
 * The presenter then calls back into setSensor, setChannels, setGraph, showLatestMessage and the
 * show/loading methods to fill the screen. User input from the action button, parent links,
 * graphs, gauges, menus and the rating bar goes back to the presenter; pause and acknowledge first
 * pass through a duration picker and a message dialog before mPresenter.doAction. It also stores
 * the first channel and the live graph as recent widget suggestions and tints the action bar by
 * status, restoring the primary colour in onPause.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.easyandroidanimations.library.ScaleInAnimation;
import com.easyandroidanimations.library.ScaleOutAnimation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.MessageEvent;
import com.telnedor.prtgandroid.fragments.PickerMode;
import com.telnedor.prtgandroid.fragments.sensor.di.DaggerSensorComponent;
import com.telnedor.prtgandroid.fragments.sensor.di.SensorComponent;
import com.telnedor.prtgandroid.framework.BaseFragmentImpl;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.interfaces.UpdateIntervalInterface;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.models.TrapOrSyslogMessages;
import com.telnedor.prtgandroid.models.UdpMessage;
import com.telnedor.prtgandroid.models.gauge.Gauge;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.recyclerview.contextmenu.RecyclerViewContextMenu;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.views.GaugeLayout;
import com.telnedor.prtgandroid.views.GaugeView;
import com.telnedor.prtgandroid.views.ProgressGraphView;
import com.telnedor.prtgandroid.wrappers.CheatSheet;
import com.telnedor.prtgandroid.wrappers.RawStatusWrapper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the SensorFragment view for SensorPresenter and as a click listener for the action
 * button, favourite flag and parent links. Through ShareableFragmentInterface it supplies a share
 * subject and URL from the presenter, and through UpdateIntervalInterface it receives custom pause
 * or acknowledge durations.
 */
public class SensorFragmentImpl extends BaseFragmentImpl<SensorComponent, SensorPresenter> implements View.OnClickListener, ShareableFragmentInterface, UpdateIntervalInterface, SensorFragment {

    private static final String TAG = SensorFragmentImpl.class.getSimpleName();
    /**
     * showLatestMessage compares its receiver argument with this value and the next one to choose
     * between the syslog layout and the SNMP trap layout.
     */
    private final String SYSLOG_RECEIVER = "udpsyslog";
    private final String SNMP_TRAP_RECEIVER = "udptrap";

    /**
     * Patterns passed to DateFormat.format in showLatestMessage, which splits one message time
     * into day, short month name, year and a 12-hour time with an AM/PM marker.
     */
    private final CharSequence dateDay = "dd";
    private final CharSequence dateMonth = "MMM";
    private final CharSequence dateYear = "yyyy";
    private final CharSequence date12Hour = "hh:mm aa";

    /**
     * Created only while null, so they survive view recreation, but createContentView tints them
     * again each time it runs.
     */
    private Drawable mFlagOnBitmap;
    private Drawable mFlagOffBitmap;
    /**
     * Decoded only on the first setSensor call that reaches the file lookup; later calls reuse
     * this bitmap and do not read the file again.
     */
    private Bitmap mDeviceBitmap;
    /**
     * Colour the next action bar transition fades from. It starts as the primary colour in
     * onActivityCreated, and setStatusColor replaces it with each new colour so the following
     * transition continues from there.
     */
    private int mStartingActionBarColor;

    /**
     * Read from the "id" argument. It is written into both widget suggestion rows and passed along
     * with custom pause and acknowledge durations.
     */
    private int mSensorId;
    /**
     * Set from the read-only flag in createContentView and recomputed in setSensor. show() reads
     * it to decide whether the button pops in after the spinner fades out.
     */
    private boolean mShouldShowActionButton; //help us decide whether we should show the action button
    private boolean mDarkTheme; // passed to the presenter for graph creation
    @BindView(R.id.progressBar)
    ProgressBar mSpinner;

    @BindView(R.id.sensorDetailsLayout)
    View mSensorLayout;

    @BindView(R.id.favoriteProgressBar)
    ProgressBar mFavoriteSpinner;

    @BindView(R.id.ratingProgressBar)
    ProgressBar mRatingSpinner;

    @BindView(R.id.graphsLayout)
    View mGraphsLayout;

    @BindView(R.id.noGraphsLayout)
    View mNoGraphsLayout;

    @BindView(R.id.latestMessageLayout)
    View mLatestMessageLayout;

    @BindView(R.id.liveGraph)
    ProgressGraphView mLiveGraph;

    @BindView(R.id.twoDayGraph)
    ProgressGraphView mTwoDayGraph;

    @BindView(R.id.thirtyDayGraph)
    ProgressGraphView mThirtyDayGraph;

    @BindView(R.id.yearGraph)
    ProgressGraphView mYearGraph;

    @BindView(R.id.priorityRatingBar)
    RatingBar mRatingBar;

    @BindView(R.id.fab)
    FloatingActionButton mActionButton;

    @BindView(R.id.favoriteView)
    ImageButton mFavoriteToggleButton;

    @BindView(R.id.channelLayout)
    GaugeLayout mChannelGridLayout;

    /**
     * Starts empty so the widget suggestion strings can still be formatted before the arguments or
     * setSensor supply a name.
     */
    private String mSensorName = "";

    public SensorFragmentImpl() {
    }

    /**
     * Opens a single-line text dialog whose positive button is labelled with actionName. Pressing
     * it sends the action code, the duration in minutes and the typed text, which may be empty, to
     * mPresenter.doAction. A duration of 0 from the "indefinitely" items passes through unchanged.
     */
    private void getMessage(final int actionToTake, final int duration, final String actionName) {

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_edittext_component, null, false);

        final EditText editText = layout.findViewById(R.id.editText);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_message_dialog);
        builder.setView(layout);
        // Add a positive button to the dialog
        builder.setPositiveButton(actionName, (dialog, id) -> mPresenter.doAction(getActivity(), actionToTake, duration, editText.getText().toString()));
        // Add a neg button
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog alertDialog = builder.create();
        // Any failure while asking for the keyboard is ignored, so the dialog still opens, just
        // without the keyboard raised.
        try {
            //this will allow the keyboard to show automatically
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            editText.requestFocus();
        } catch (Exception ignored) {
        }

        alertDialog.show();

    }

    private void show365DayGraphDialog() {
        // Context type 3 is the year graph, the same number setGraph uses for mYearGraph. Types 0
        // to 2 in the next methods match the live, two-day and thirty-day graphs the same way.
        showGraph(3, getResources().getString(R.string.graph_three));
    }

    /**
     * Measures the full display and subtracts 16dp, converted to pixels, from both sides before
     * asking the presenter for the enlarged graph. For example, a 1080x1920 screen at density
     * 2.625 loses 42 px on each axis, giving a request of 1038x1878.
     */
    private void showGraph(int contextType, String subject) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int padding = (int) ViewUtilities.dipToPixels(getActivity(), 16);
        width -= padding;
        height -= padding;

        mPresenter.graphClicked(getActivity(), contextType, width, height);
    }

    private void showLiveGraphDialog() {
        showGraph(0, getResources().getString(R.string.graph_live_data));
    }

    private void showThirtyDayGraphDialog() {
        showGraph(2, getResources().getString(R.string.graph_two));
    }

    private void showTwoDayGraphDialog() {
        showGraph(1, getResources().getString(R.string.graph_one));
    }


    // Dialog for Acknowledging and Pausing
    private void showUntilDialog(final PickerMode mode) {

        // Only PAUSE and ACKNOWLEDGE get a title; any other mode leaves the builder untitled.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        if (mode == PickerMode.PAUSE) {
            dialogBuilder.setTitle("Pause until...");
        } else if (mode == PickerMode.ACKNOWLEDGE) {
            dialogBuilder.setTitle("Acknowledge until...");
        }
        View dialogView = getLayoutInflater().inflate(R.layout.tabbed_datetimepicker_dialog, null);

        TabLayout tabInfo = dialogView.findViewById(R.id.tabLayout);
        // The first tab is added already selected, and the listener is attached only afterwards.
        // The initial selection therefore does not toggle the pickers; the layout's own starting
        // visibility applies until the user switches tabs.
        tabInfo.addTab(tabInfo.newTab(), 0, true);
        tabInfo.addTab(tabInfo.newTab(), 1);
        tabInfo.getTabAt(0).setIcon(R.drawable.ic_calendar);
        tabInfo.getTabAt(1).setIcon(R.drawable.ic_clock);
        tabInfo.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Shows exactly one of the two pickers, keyed by tab position: 0 is the date
                // picker and 1 is the time picker.
                switch (tab.getPosition()) {
                    case 0:
                        dialogView.findViewById(R.id.tabbedDatePicker).setVisibility(View.VISIBLE);
                        dialogView.findViewById(R.id.tabbedTimePicker).setVisibility(View.GONE);
                        break;
                    case 1:
                        dialogView.findViewById(R.id.tabbedDatePicker).setVisibility(View.GONE);
                        dialogView.findViewById(R.id.tabbedTimePicker).setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        final DatePicker datePicker = dialogView.findViewById(R.id.tabbedDatePicker);
        // Past days cannot be chosen, but the time picker has no lower bound. An earlier time
        // today gives a negative difference, which the check below rejects.
        datePicker.setMinDate(System.currentTimeMillis());

        final TimePicker timePicker = dialogView.findViewById(R.id.tabbedTimePicker);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            int day = datePicker.getDayOfMonth();
            // DatePicker returns a zero-based month, the same convention Calendar.set expects, so
            // the value is passed through without adjustment.
            int month = datePicker.getMonth();
            int year = datePicker.getYear();

            int hour = timePicker.getHour();
            int minute = timePicker.getMinute();

            String.format("Pausing/Acknowleding until Day: %d, Month: %d, Year: %d, Hour: %d, Minute: %d", day, month, year, hour, minute);

            Calendar c = Calendar.getInstance();
            // The current time is captured before set() overwrites the fields, so the difference
            // is measured from the moment OK was pressed.
            final long nowMillis = c.getTimeInMillis();
            c.set(year, month, day, hour, minute);
            // Calendar keeps the current seconds and milliseconds, so the difference is a whole
            // number of minutes; a time in the current minute gives 0 and shows the invalid-time
            // toast.
            long diffMillis = c.getTimeInMillis() - nowMillis;
            // Worked example: at 14:00:20 today, choosing tomorrow at 14:30 gives a difference of
            // exactly 1470 minutes.
            long durationInMinutes = TimeUnit.MINUTES.convert(diffMillis, TimeUnit.MILLISECONDS);

            String.format("Pausing/Acknowledging for %d minutes", durationInMinutes);

            // Positive durations go through updateIntervalChosen, which opens the message dialog
            // with action code 0 for pause or 3 for acknowledge.
            if (durationInMinutes > 0) {
                switch (mode) {
                    case PAUSE:
                        //doAction pause
                        updateIntervalChosen(durationInMinutes, 0, mSensorId);
                        break;
                    case ACKNOWLEDGE:
                        //doAction ack
                        updateIntervalChosen(durationInMinutes, 3, mSensorId);
                        break;
                }
            } else {
                Toast.makeText(getContext(), R.string.custom_invalid_time, Toast.LENGTH_LONG).show();
            }
        });
        // Cancel only closes the dialog; no action is sent.
        dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            //silence is golden
        });

        dialogBuilder.create().show();
    }

    /**
     * Works out which action finished from whichever spinner is still visible. The favourite
     * spinner is checked first, then the rating spinner, and if neither is showing the presenter
     * handles the result.
     */
    @Override
    public void actionFinished(String result) {
        // The favourite result is expected as "true" or "false". Any other string leaves the flag
        // image unchanged but still fades the spinner back to the button.
        if (mFavoriteSpinner != null && mFavoriteSpinner.getVisibility() == View.VISIBLE) {
            // Favorite action
            // Set the image based on the current favorite state
            if (result.equals("false")) {
                mFavoriteToggleButton.setImageResource(R.drawable.flag_off);
                mFavoriteToggleButton.setImageTintList(getResources().getColorStateList(R.color.soft_text, null));
            } else if (result.equals("true")) {
                mFavoriteToggleButton.setImageResource(R.drawable.flag_on);
                mFavoriteToggleButton.setImageTintList(getResources().getColorStateList(R.color.primary_action_base, null));
            }

            // Reverse the animation
            ViewUtilities.crossFadeViews(mFavoriteSpinner, mFavoriteToggleButton);
        } else if (mRatingSpinner != null && mRatingSpinner.getVisibility() == View.VISIBLE) {
            // Set the rating stars to be the new value
            mRatingBar.setRating(Float.parseFloat(result));

            // Reverse the animation
            ViewUtilities.crossFadeViews(mRatingSpinner, mRatingBar);
        } else {
            mPresenter.actionFinished();
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Injection runs before anything else, so injected members are ready before the account
        // flags are read below.
        getComponent().inject(this);
        mShouldShowActionButton = !mGlobalAccount.mReadOnly;

        Resources res = getResources();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.sensor_layout, null);

        // And bind all the view to their specific references
        ButterKnife.bind(this, v);

        // Sets the progress bar to a progress of 1 before it is first shown.
        mSpinner.setProgress(1);
        mActionButton.setOnClickListener(this);

        mActionButton.setRippleColor(ResourcesCompat.getColor(res, R.color.highlight, null));

        // Read-only accounts, including those only allowed to acknowledge, cannot toggle the
        // favourite flag; the button stays unclickable instead of forwarding clicks.
        if (mGlobalAccount.mReadOnly || mGlobalAccount.mReadOnlyAllowAcknowledge) {
            mFavoriteToggleButton.setClickable(false);
        } else {
            mFavoriteToggleButton.setOnClickListener(this);
        }
        // The flag drawables are loaded at most once per fragment instance, while the tint is
        // applied again on every view creation.
        if (mFlagOnBitmap == null) {
            mFlagOnBitmap = ResourcesCompat.getDrawable(getResources(), R.drawable.flag_on, null);
        }
        mFlagOnBitmap.setTint(getResources().getColor(R.color.primary_action_base, null));

        if (mFlagOffBitmap == null) {
            mFlagOffBitmap = ResourcesCompat.getDrawable(getResources(), R.drawable.flag_off, null);
        }
        mFlagOffBitmap.setTint(getResources().getColor(R.color.soft_text, null));

        return v;
    }

    @Override
    public Bundle getState() {
        // The presenter writes its state into a fresh bundle; with no presenter, an empty bundle
        // is returned. onSaveInstanceState nests the result under "state", which onActivityCreated
        // reads back.
        Bundle stateBundle = new Bundle();

        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(stateBundle);
        }

        return stateBundle;
    }

    @Override
    public String getSubject() {
        return mPresenter.getSubject(getActivity());
    }

    @Override
    public String getUrl() {
        return mPresenter.getUrl();
    }

    @Override
    public void invalidateOptionsMenu() {
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Builds the bundle the presenter starts from, then calls mPresenter.onCreate last so
        // every key below is already present.
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        mStartingActionBarColor = ResourcesCompat.getColor(getResources(), R.color.primary, null);

        // On first creation the arguments are used and must be non-null. After recreation, the
        // "state" bundle saved from the presenter is used instead, and the same keys are
        // overwritten on it.
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState.getBundle("state");
        bundle.putBoolean("load_graphs", ViewUtilities.shouldLoadGraphs(getActivity()));

        //make sure the fragment loads the graphs with the proper dimensions
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Graphs are a third of the screen width high; a 1080 px wide screen gives graphs of
        // 1080x356.
        int height = (int) (width * .33f);
        bundle.putInt("graph_width", width);
        bundle.putInt("graph_height", height);

        // The flag is only ever set to true here, from the night bit of the current UI mode;
        // otherwise it keeps its earlier value.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            mDarkTheme = true;
        }
        bundle.putBoolean("darkTheme", mDarkTheme);
        // The name and id always come from the original arguments, even when the state bundle was
        // restored. The name exists only if the caller used Bundler.withSensor.
        if (getArguments().get("sensor") != null) {
            mSensorName = ((Sensor) getArguments().get("sensor")).name;
        }
        mSensorId = getArguments().getInt("id");
        mPresenter.onCreate(bundle);
    }

    @Override
    public void onClick(View v) {
        // The view id and its tag go to the presenter. For the action button the tag is "resume",
        // "acknowledge", "pause" or "none" as set in setSensor; the cast requires any tag to be a
        // String or null.
        mPresenter.onClick(getActivity(), v.getId(), (String) v.getTag());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Always returns true, so every context item is marked as handled here once the presenter
        // has seen it.
        mPresenter.onContextItemSelected(getActivity(), item.getItemId());
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Gauge menus carry the channel id and name. Graph menus pass only the view id, which the
        // presenter uses to tell the four graphs apart.
        if (v instanceof GaugeView) {
            GaugeView gaugeView = (GaugeView) v;
            mPresenter.onCreateGaugeContextMenu(getActivity(), menu, gaugeView.getChannelId(), gaugeView.getChannelName());
        } else if (v instanceof ProgressGraphView) { // Graph generic
            mPresenter.onCreateGraphContextMenu(getActivity(), menu, v.getId());
        }
    }

    @Override
    public SensorComponent onCreateNonConfigurationComponent() {
        // The component is built without any modules passed to the builder.
        return DaggerSensorComponent
                .builder()
                .build();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The presenter adds its own menu items after the superclass.
        mPresenter.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All four graph views are destroyed along with the view hierarchy.
        mLiveGraph.destroy();
        mTwoDayGraph.destroy();
        mThirtyDayGraph.destroy();
        mYearGraph.destroy();
    }

    /**
     * greenrobot EventBus delivers to methods with this name on the main thread. Only
     * SYNC_STARTING events trigger a refresh; other message types are ignored.
     */
    public void onEventMainThread(MessageEvent syncEvent) {
        if (syncEvent.syncUpdateType == MessageEvent.MessageType.SYNC_STARTING) {
            mPresenter.syncEvent(); // refresh the data
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mPresenter.onOptionsItemSelected(getActivity(), item);
    }

    @Override
    public void onPause() {
        // Undoes the status tint by putting the primary colour back on the shared action bar, then
        // unregisters. Paired with the registration in onResume, this means sync events arrive
        // only while the fragment is resumed.
        super.onPause();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.primary, null)));
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers only for MessageEvent, which reaches onEventMainThread below.
        EventBus.getDefault().register(this, MessageEvent.class);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // The title is fixed; setName later fills the subtitle with the sensor name.
        actionBar.setTitle("Sensor");

        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "state", the key onActivityCreated looks for when restoring.
        outState.putBundle("state", getState());
    }

    @Override
    public void retryClicked(boolean animate) {
        // The base class handles its own retry handling first, then the presenter reloads.
        super.retryClicked(animate);
        mPresenter.retryClicked();
    }

    @Override
    public void setChannels(List<Gauge> channels) {
        // An empty list hides the grid and returns before the content provider is touched, so
        // channels.get(0) below is only reached with at least one channel.
        if (channels.size() == 0) {
            mChannelGridLayout.setVisibility(View.GONE);
            return;
        } else {
            mChannelGridLayout.setVisibility(View.VISIBLE);
        }

        // The gauges are rebuilt from scratch on every call, so repeated updates replace the old
        // views instead of adding to them.
        mChannelGridLayout.removeAllViews();

        // Set channels layout
        boolean mIsTablet = getResources().getBoolean(R.bool.is_a_tablet);

        for (int i = 0, len = channels.size(); i < len; i++) {
            // Each gauge gets a generated id; a tap goes to channelClicked, and a long press opens
            // the gauge context menu through registerForContextMenu.
            GaugeView gaugeGrid = new GaugeView(getActivity(), mIsTablet, false);

            gaugeGrid.setId(ViewUtilities.generateViewId());
            gaugeGrid.setGauge(channels.get(i));

            gaugeGrid.setLongClickable(true);
            gaugeGrid.setClickable(true);
            gaugeGrid.setOnClickListener(v -> mPresenter.channelClicked(gaugeGrid.getChannelId(), gaugeGrid.getChannelName()));

            gaugeGrid.setBackgroundResource(R.drawable.selectable_item_background);
            registerForContextMenu(gaugeGrid);
            mChannelGridLayout.addView(gaugeGrid);
        }

        // Delete the last recent suggestion
        ContentResolver contentResolver = getContext().getContentResolver();
        String whereClause = "recent_suggestion = ?";
        String[] args = new String[]{String.valueOf(1)};
        contentResolver.delete(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, whereClause, args);

        // Create the similar content value to add for the channel widget chooser
        ContentValues values = new ContentValues();
        values.put("channel_name", String.format("%s (%s)", channels.get(0).getName(), mSensorName));
        values.put("sensor_id", mSensorId);
        values.put("channel_id", channels.get(0).getId());
        values.put("account_id", mGlobalAccount.mId);
        values.put("recent_suggestion", 1);

        contentResolver.insert(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, values);
    }

    @Override
    public void setGraph(int graphType, Bitmap bitmap, boolean animate) {
        // Graph types 0 to 3 match the numbering showGraph uses. Click and context-menu handling
        // is attached only once an image has arrived, and any other type is ignored.
        switch (graphType) {
            case 0:
                mLiveGraph.setImage(bitmap, animate);
                registerForContextMenu(mLiveGraph);
                mLiveGraph.setOnClickListener(view -> showLiveGraphDialog());

                // Only the live graph records a widget suggestion, replacing the previous recent
                // row the same way setChannels does.
                ContentResolver contentResolver = getContext().getContentResolver();
                String whereClause = "recent_suggestion = ?";
                String[] args = new String[]{String.valueOf(1)};
                contentResolver.delete(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, whereClause, args);

                ContentValues values = new ContentValues();
                // For a sensor named "Router" on an account named "Main", the stored title reads
                // "Router Live Graph (Main)".
                values.put("graph_widget_title", String.format("%s %s (%s)", mSensorName, "Live Graph", mGlobalAccount.getName()));
                values.put("account_id", mGlobalAccount.mId);
                values.put("graph_widget_objid", mSensorId);
                values.put("graph_widget_type", 0);
                values.put("graph_widget_graph_type", 0);
                values.put("recent_suggestion", 1);
                contentResolver.insert(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, values);
                break;
            case 1:
                mTwoDayGraph.setImage(bitmap, animate);
                registerForContextMenu(mTwoDayGraph);
                mTwoDayGraph.setOnClickListener(view -> showTwoDayGraphDialog());
                break;
            case 2:
                mThirtyDayGraph.setImage(bitmap, animate);
                registerForContextMenu(mThirtyDayGraph);
                mThirtyDayGraph.setOnClickListener(view -> showThirtyDayGraphDialog());
                break;
            case 3:
                mYearGraph.setImage(bitmap, animate);
                registerForContextMenu(mYearGraph);
                mYearGraph.setOnClickListener(view -> show365DayGraphDialog());
                break;
        }
    }

    @Override
    public void setName(String name) {
        // Nothing happens when the activity has no support action bar.
        ActionBar a = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (a != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(name);
        }
    }

    @Override
    public void setSensor(Sensor sensor, int deviceIconId) {
        // Grab the root view
        View rootView = getView();

        // Sensor name is needed
        mSensorName = sensor.name;

        // Safety
        if (rootView == null) {
            // Without a root view there are no text views to fill, so nothing else in this method
            // runs.
            return;
        }

        // Grab all the textViews now for easy reference later
        TextView type = rootView.findViewById(R.id.typeTextView);
        TextView name = rootView.findViewById(R.id.sensorNameTextView);
        TextView interval = rootView.findViewById(R.id.intervalTextView);
        TextView parentProbe = rootView.findViewById(R.id.parentProbeTextView);
        TextView parentGroup = rootView.findViewById(R.id.parentGroupTextView);
        TextView parentDevice = rootView.findViewById(R.id.parentDeviceTextView);
        TextView message = rootView.findViewById(R.id.lastMessageTextView);
        TextView lastResult = rootView.findViewById(R.id.lastResultTextView);
        TextView lastScan = rootView.findViewById(R.id.lastScanTextView);
        TextView lastUp = rootView.findViewById(R.id.lastUpTextView);
        TextView lastDown = rootView.findViewById(R.id.lastDownTextView);
        TextView upTime = rootView.findViewById(R.id.uptimeTextView);
        TextView downTime = rootView.findViewById(R.id.downtimeTextView);

        // Now set all the values to their respective views
        type.setText(sensor.type);

        name.setText(sensor.name);
        name.setCompoundDrawablesWithIntrinsicBounds(RawStatusWrapper.getRoundStatusIcon(sensor.status_raw), 0, 0, 0);

        interval.setText(sensor.interval);

        parentProbe.setText(sensor.probe);
        parentProbe.setOnClickListener(this);


        // Set the width/height for our icons and make them incredibly tiny!
        final int targetSize = (int) getResources().getDimension(R.dimen.pgd_icon_size);
        Resources res = getResources();

        Drawable icon = ResourcesCompat.getDrawable(res, R.drawable.listview_icon_probe_small, null);
        icon.setBounds(0, 0, targetSize, targetSize);

        parentProbe.setCompoundDrawables(icon, null, null, null);

        // Group and device names
        parentGroup.setText(sensor.group);
        parentGroup.setOnClickListener(this);

        icon = ResourcesCompat.getDrawable(res, R.drawable.listview_icon_group_small, null);
        icon.setBounds(0, 0, targetSize, targetSize);
        parentGroup.setCompoundDrawables(icon, null, null, null);

        // The device icon is loaded from the stored device icons of the account
        File dir = new File(getActivity().getFilesDir(), "/deviceicons/" + mGlobalAccount.mId);
        File file = new File(dir, String.valueOf(deviceIconId));

        if (mDeviceBitmap == null) {
            mDeviceBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        // We know we want to show the action button if this code is running
        mShouldShowActionButton = true;

        // The button state is chosen in order. A paused sensor on a writable account offers
        // resume, or hides the button when it cannot resume. A down sensor, when the account is
        // writable or may acknowledge, offers acknowledge. Everything else either hides the button
        // for read-only accounts or offers pause. The tag set here is what onClick forwards to the
        // presenter.
        if (sensor.isPaused() && !mGlobalAccount.mReadOnly) {
            // Offer to resume when the sensor allows it
            if (sensor.canResume()) {
                mActionButton.setRippleColor(ResourcesCompat.getColor(res, R.color.up_icon_ripple, null));
                mActionButton.setBackgroundTintList(ResourcesCompat.getColorStateList(res, R.color.fab_resume, null));
                mActionButton.setImageResource(R.drawable.ic_action_resume);
                mActionButton.setTag("resume");

                CheatSheet.setup(mActionButton, R.string.menu_resume_sensor);
            } else {
                // Hide the action button if we can't resume
                mShouldShowActionButton = false;
                mActionButton.setVisibility(View.GONE);
                mActionButton.setTag("none");
            }
        } else if (sensor.isDown() && (!mGlobalAccount.mReadOnly || mGlobalAccount.mReadOnlyAllowAcknowledge)) {
            mActionButton.setRippleColor(ResourcesCompat.getColor(res, R.color.downack_icon_ripple, null));
            mActionButton.setBackgroundTintList(ResourcesCompat.getColorStateList(res, R.color.fab_acknowledge, null));
            mActionButton.setImageResource(R.drawable.ic_action_acknowledge);
            mActionButton.setTag("acknowledge");

            CheatSheet.setup(mActionButton, R.string.menu_acknowledge);
        } else {
            if (mGlobalAccount.mReadOnly) {
                mShouldShowActionButton = false;
                mActionButton.setVisibility(View.GONE);
                mActionButton.setTag("none");
            } else {
                mActionButton.setRippleColor(ResourcesCompat.getColor(res, R.color.paused_icon_ripple, null));
                mActionButton.setBackgroundTintList(ResourcesCompat.getColorStateList(res, R.color.fab_pause, null));
                mActionButton.setImageResource(R.drawable.ic_action_pause);
                mActionButton.setTag("pause");

                CheatSheet.setup(mActionButton, R.string.menu_pause_sensor);
            }
        }

        // Wraps the cached device bitmap at the same icon size as the probe and group icons.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(rootView.getResources(), mDeviceBitmap);
        bitmapDrawable.setBounds(0, 0, targetSize, targetSize);
        parentDevice.setCompoundDrawables(bitmapDrawable, null, null, null);
        parentDevice.setText(sensor.device);
        parentDevice.setOnClickListener(this);

        // The flag image and tint match actionFinished, so the initial state and later toggles
        // look the same.
        if (sensor.favorite) {
            mFavoriteToggleButton.setImageResource(R.drawable.flag_on);
            mFavoriteToggleButton.setImageTintList(getResources().getColorStateList(R.color.primary_action_base, null));
        } else {
            mFavoriteToggleButton.setImageResource(R.drawable.flag_off);
            mFavoriteToggleButton.setImageTintList(getResources().getColorStateList(R.color.soft_text, null));
        }

        // Set the color of the action bar based on the status raw of the sensor
        setStatusColor(sensor.status_raw);

        // If we have a valid last message, show it. Otherwise hide the view
        if (!Utilities.isEmpty(sensor.message_raw)) {
            message.setVisibility(View.VISIBLE);
            message.setText(HtmlCompat.fromHtml(sensor.message_raw, HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            message.setVisibility(View.GONE);
        }

        // Last result is in HTML
        lastResult.setText(Utilities.fromHtml(sensor.getLastvalue()));

        lastScan.setText(sensor.getLastcheck(true));

        lastUp.setText(Utilities.fromHtml(sensor.getLastup(false)));

        lastDown.setText(Utilities.fromHtml(sensor.getLastdown(false)));

        upTime.setText(Utilities.fromHtml(sensor.getUptime()));

        downTime.setText(Utilities.fromHtml(sensor.getDowntime()));

        // The rating is set before any listener is attached in this call. The listener reacts only
        // to user changes, so programmatic updates from a repeated call never send an action.
        mRatingBar.setRating(sensor.priority);
        if (mGlobalAccount.mReadOnly || mGlobalAccount.mReadOnlyAllowAcknowledge) {
            mRatingBar.setIsIndicator(true);
            mRatingBar.setClickable(false);
        } else {
            mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                if (fromUser) {
                    // A user rating is sent as action code 4 with the star count in the duration
                    // argument and no message.
                    mPresenter.doAction(getActivity(), 4, (int) rating, null);
                }
            });
        }
    }

    @Override
    public void setStatusColor(int statusRaw) {
        // Nothing changes when statusRaw is below 1 or there is no action bar. Otherwise each
        // listed status value maps to a colour resource, and every unlisted value falls back to
        // the primary colour.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null && statusRaw >= 1) {
            Resources res = getResources();
            int currentColor = 0;

            if (statusRaw == 3) {
                currentColor = ResourcesCompat.getColor(res, R.color.up_icon_bg, null);
            } else if (statusRaw == 4) {
                currentColor = ResourcesCompat.getColor(res, R.color.warning_icon_bg, null);
            } else if (statusRaw == 5) {
                currentColor = ResourcesCompat.getColor(res, R.color.down_icon_bg, null);
            } else if (statusRaw == 7 || statusRaw == 8 || statusRaw == 9 || statusRaw == 11 || statusRaw == 12) {
                currentColor = ResourcesCompat.getColor(res, R.color.paused_icon_bg, null);
            } else if (statusRaw == 10) {
                currentColor = ResourcesCompat.getColor(res, R.color.unusual_icon_bg, null);
            } else if (statusRaw == 13) {
                currentColor = ResourcesCompat.getColor(res, R.color.downack_icon_bg, null);
            } else if (statusRaw == 14) {
                currentColor = ResourcesCompat.getColor(res, R.color.downpartial_icon_bg, null);
            } else {
                currentColor = ResourcesCompat.getColor(res, R.color.primary, null);
            }

            // Fades over 300 ms from the previous colour to the new one and stores the new one.
            // For example, a first call with 5 fades from primary to the down colour, and a
            // following call with 3 fades from the down colour to the up colour.
            ColorDrawable[] colors = {new ColorDrawable(mStartingActionBarColor), new ColorDrawable(currentColor)};
            mStartingActionBarColor = currentColor;
            TransitionDrawable trans = new TransitionDrawable(colors);

            actionBar.setBackgroundDrawable(trans);
            trans.startTransition(300);
        }
    }

    @Override
    public void show() {
        // Runs only while the loading spinner is visible, so calling it twice does not repeat the
        // fade.
        if (mSpinner.getVisibility() == View.VISIBLE) {
            ViewUtilities.crossFadeViews(mSpinner, mSensorLayout, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // After the fade the spinner is fully hidden, and the action button pops in
                    // with a 700 ms bounce only when setSensor allowed it.
                    mSpinner.setVisibility(View.GONE);

                    if (mShouldShowActionButton) {
                        new ScaleInAnimation(mActionButton).setInterpolator(new BounceInterpolator()).setDuration(700).animate();
                    }
                }
            });
        }
    }

    @Override
    public void showAcknowledgeDialog() {

        // Maps the chosen item to minutes, with 0 meaning no duration. The custom item opens the
        // date/time dialog and sets -1, which skips the message dialog because the picker opens it
        // itself later.
        RecyclerViewContextMenu.Builder builder = new RecyclerViewContextMenu.Builder(itemId -> {

            // The menu callback can arrive after the fragment is detached; then getString and the
            // dialogs would have no activity, so the choice is dropped.
            if (!isAdded()) {
                return;
            }

            int acknowledgeMe = 0;

            switch (itemId) {
                case R.id.menu_acknowledge_indefinitely:
                    // Acknowledge without a duration
                    break;
                case R.id.menu_acknowledge_five_minutes:
                    acknowledgeMe = 5;
                    break;
                case R.id.menu_acknowledge_fifteen_minutes:
                    acknowledgeMe = 15;
                    break;
                case R.id.menu_acknowledge_thirty_minutes:
                    acknowledgeMe = 30;
                    break;
                case R.id.menu_acknowledge_one_hour:
                    acknowledgeMe = 60;
                    break;
                case R.id.menu_acknowledge_three_hours:
                    acknowledgeMe = 180;
                    break;
                case R.id.menu_acknowledge_one_day:
                    acknowledgeMe = 1440;
                    break;
                case R.id.menu_acknowledge_custom:
                    showUntilDialog(PickerMode.ACKNOWLEDGE);
                    acknowledgeMe = -1;
                    break;
            }

            if (acknowledgeMe >= 0) {
                // Action code 3 is the acknowledge action, the same code updateIntervalChosen and
                // showUntilDialog use.
                getMessage(3, acknowledgeMe, getString(R.string.menu_acknowledge));
            }
        });

        builder.setTitle(getString(R.string.menu_acknowledge));
        builder.addItem(R.id.menu_acknowledge_indefinitely, getString(R.string.menu_acknowledge_indefinitely));
        builder.addItem(R.id.menu_acknowledge_five_minutes, getString(R.string.menu_acknowledge_five_minutes));
        builder.addItem(R.id.menu_acknowledge_fifteen_minutes, getString(R.string.menu_acknowledge_fifteen_minutes));
        builder.addItem(R.id.menu_acknowledge_thirty_minutes, getString(R.string.menu_acknowledge_thirty_minutes));
        builder.addItem(R.id.menu_acknowledge_one_hour, getString(R.string.menu_acknowledge_hour));
        builder.addItem(R.id.menu_acknowledge_three_hours, getString(R.string.menu_acknowledge_three_hours));
        builder.addItem(R.id.menu_acknowledge_one_day, getString(R.string.menu_acknowledge_day));
        builder.addItem(R.id.menu_acknowledge_custom, getString(R.string.custom));
        builder.show(getActivity());
    }

    @Override
    public void showFavoriteSpinner() {
        // Hides the flag behind a spinner until actionFinished fades it back.
        ViewUtilities.crossFadeViews(mFavoriteToggleButton, mFavoriteSpinner);
    }

    @Override
    public void showGraphButtons() {
        // Shown when graphs are not loaded automatically; each button opens the same full-size
        // graph request as tapping a loaded graph.
        mNoGraphsLayout.setVisibility(View.VISIBLE);

        Button liveData = mNoGraphsLayout.findViewById(R.id.liveDataButton);
        liveData.setOnClickListener(view -> showLiveGraphDialog());

        Button graphOne = mNoGraphsLayout.findViewById(R.id.graphOneButton);
        graphOne.setOnClickListener(view -> showTwoDayGraphDialog());

        Button graphTwo = mNoGraphsLayout.findViewById(R.id.graphTwoButton);
        graphTwo.setOnClickListener(view -> showThirtyDayGraphDialog());

        Button graphThree = mNoGraphsLayout.findViewById(R.id.graphThreeButton);
        graphThree.setOnClickListener(view -> show365DayGraphDialog());
    }

    @Override
    public void showGraphs() {
        mGraphsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLatestMessage(String receiver, JsonObject messagesJson) {
        // Parses the JSON into messages and shows only the first one. An empty list shows the
        // empty view instead.
        mLatestMessageLayout.setVisibility(View.VISIBLE);

        View moreButton = mLatestMessageLayout.findViewById(R.id.moreMessagesButton);
        moreButton.setOnClickListener(view -> mPresenter.onClick(getActivity(), view.getId(), (String) view.getTag()));

        Gson gson = new Gson();
        TrapOrSyslogMessages messagesDTO = gson.fromJson(messagesJson, TrapOrSyslogMessages.class);
        View messageView = null;
        if (messagesDTO.getUdpmessage().size() > 0) {

            UdpMessage udpMessage = messagesDTO.getUdpmessage().get(0);

            // The raw message time is converted to Unix milliseconds before it is formatted into
            // the day, month, year and time fields.
            long regularTime = Utilities.delphiTimeToUnixTime(udpMessage.getDatetimeRaw());
            Date date = new Date(regularTime);

            CharSequence dateDay = DateFormat.format(this.dateDay, date);
            CharSequence month = DateFormat.format(this.dateMonth, date);
            CharSequence year = DateFormat.format(dateYear, date);
            CharSequence time = DateFormat.format(this.date12Hour, date);

            if (receiver.equals(SYSLOG_RECEIVER)) {
                messageView = getLayoutInflater().inflate(R.layout.message_syslog_item, null);

                ((TextView) messageView.findViewById(R.id.dayTextView)).setText(dateDay);
                ((TextView) messageView.findViewById(R.id.monthTextView)).setText(month);
                ((TextView) messageView.findViewById(R.id.yearTextView)).setText(year);
                ((TextView) messageView.findViewById(R.id.timeTextView)).setText(time);

                ((TextView) messageView.findViewById(R.id.syslogMessageSource)).setText(udpMessage.getSource());
                ((TextView) messageView.findViewById(R.id.syslogMessageMessage)).setText(Html.fromHtml(udpMessage.getMessage()));
                ((TextView) messageView.findViewById(R.id.syslogMessageHostname)).setText(udpMessage.getHost());
                ((TextView) messageView.findViewById(R.id.syslogMessageTimestamp)).setText(udpMessage.getKnowntime());
                ((TextView) messageView.findViewById(R.id.syslogMessageSeverity)).setText(udpMessage.getCondition());
                ((TextView) messageView.findViewById(R.id.syslogMessageTag)).setText(udpMessage.getTags());
                ((TextView) messageView.findViewById(R.id.syslogMessageFacility)).setText(udpMessage.getLocation());
                ((TextView) messageView.findViewById(R.id.syslogMessageAppname)).setText(udpMessage.getName());
                ((TextView) messageView.findViewById(R.id.syslogMessageProcId)).setText(udpMessage.getProcid());
                ((TextView) messageView.findViewById(R.id.syslogMessageMsgId)).setText(udpMessage.getMsgid());

            } else if (receiver.equals(SNMP_TRAP_RECEIVER)) {
                messageView = getLayoutInflater().inflate(R.layout.message_trap_item, null);

                ((TextView) messageView.findViewById(R.id.dayTextView)).setText(dateDay);
                ((TextView) messageView.findViewById(R.id.monthTextView)).setText(month);
                ((TextView) messageView.findViewById(R.id.yearTextView)).setText(year);
                ((TextView) messageView.findViewById(R.id.timeTextView)).setText(time);

                ((TextView) messageView.findViewById(R.id.snmpTrapMessageSource)).setText(udpMessage.getSource());
                ((TextView) messageView.findViewById(R.id.snmpTrapMessageAgent)).setText(udpMessage.getHost());
                ((TextView) messageView.findViewById(R.id.snmpTrapMessageEnterprise)).setText(udpMessage.getMessage());
                ((TextView) messageView.findViewById(R.id.snmpTrapMessageBindings)).setText(Html.fromHtml(udpMessage.getValue()));
                ((TextView) messageView.findViewById(R.id.snmpTrapMessageGenTrap)).setText(udpMessage.getMsgid());
                ((TextView) messageView.findViewById(R.id.snmpTrapMessageSpecTrap)).setText(udpMessage.getName());
                ((TextView) messageView.findViewById(R.id.snmpTrapMessageTimeticks)).setText(udpMessage.getKnowntime());
                ((TextView) messageView.findViewById(R.id.snmpTrapMessageVersion)).setText(udpMessage.getCondition());
            }

            Resources res = getResources();
            // Gives the value section of the message item the accented background colour.
            messageView.findViewById(R.id.messageValueLayout).setBackgroundColor(res.getColor(R.color.accented_background, null));
        } else {
            messageView = getLayoutInflater().inflate(R.layout.empty_view, null);
            messageView.setVisibility(View.VISIBLE);
        }

        // Child 0 of the layout is kept, and whatever sits at index 1 is replaced, so repeated
        // calls swap the message view rather than stacking new ones.
        if (((ViewGroup) mLatestMessageLayout).getChildCount() > 1) {
            ((ViewGroup) mLatestMessageLayout).removeViewAt(1);
        }
        ((ViewGroup) mLatestMessageLayout).addView(messageView, 1);
    }

    @Override
    public void showLoading() {

        // When the action button is showing, it first scales out over 300 ms and only then does
        // the content fade to the spinner. Both paths clear the four graphs and notify the
        // presenter once the fade ends.
        if (mActionButton.getVisibility() == View.VISIBLE) {
            new ScaleOutAnimation(mActionButton).setDuration(300).setListener(animator -> ViewUtilities.crossFadeViews(mSensorLayout, mSpinner, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLiveGraph.reset();
                    mTwoDayGraph.reset();
                    mThirtyDayGraph.reset();
                    mYearGraph.reset();
                    mPresenter.loadingAnimationShown();
                }
            })).animate();
        } else {
            ViewUtilities.crossFadeViews(mSensorLayout, mSpinner, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLiveGraph.reset();
                    mTwoDayGraph.reset();
                    mThirtyDayGraph.reset();
                    mYearGraph.reset();
                    mPresenter.loadingAnimationShown();
                }
            });
        }
    }

    @Override
    public void showPauseDialog() {

        // Works like showAcknowledgeDialog, but sends action code 0 with the pause label. A value
        // of 0 minutes means an indefinite pause, and -1 marks the custom picker path.
        RecyclerViewContextMenu.Builder builder = new RecyclerViewContextMenu.Builder(itemId -> {

            if (!isAdded()) {
                return;
            }

            int durationInMinutes = 0;

            switch (itemId) {
                case R.id.menu_pause_indefinitely:
                    // Pause without a duration
                    break;
                case R.id.menu_pause_five_minutes:
                    durationInMinutes = 5;
                    break;
                case R.id.menu_pause_fifteen_minutes:
                    durationInMinutes = 15;
                    break;
                case R.id.menu_pause_thirty_minutes:
                    durationInMinutes = 30;
                    break;
                case R.id.menu_pause_one_hour:
                    durationInMinutes = 60;
                    break;
                case R.id.menu_pause_three_hours:
                    durationInMinutes = 180;
                    break;
                case R.id.menu_pause_one_day:
                    durationInMinutes = 1440;
                    break;
                case R.id.menu_pause_custom:
                    showUntilDialog(PickerMode.PAUSE);
                    durationInMinutes = -1;
                    break;
            }

            if (durationInMinutes >= 0) {
                getMessage(0, durationInMinutes, getString(R.string.menu_pause_sensor));
            }
        });

        builder.setTitle(getString(R.string.menu_pause_sensor));
        builder.addItem(R.id.menu_pause_indefinitely, getString(R.string.menu_pause_indefinitely));
        builder.addItem(R.id.menu_pause_five_minutes, getString(R.string.menu_pause_five_minutes));
        builder.addItem(R.id.menu_pause_fifteen_minutes, getString(R.string.menu_pause_fifteen_minutes));
        builder.addItem(R.id.menu_pause_thirty_minutes, getString(R.string.menu_pause_thirty_minutes));
        builder.addItem(R.id.menu_pause_one_hour, getString(R.string.menu_pause_hour));
        builder.addItem(R.id.menu_pause_three_hours, getString(R.string.menu_pause_three_hours));
        builder.addItem(R.id.menu_pause_one_day, getString(R.string.menu_pause_day));
        builder.addItem(R.id.menu_pause_custom, getString(R.string.custom));
        builder.show(getActivity());
    }

    @Override
    public void showPrioritySpinner() {
        // Hides the rating bar behind a spinner until actionFinished restores it with the new
        // value.
        ViewUtilities.crossFadeViews(mRatingBar, mRatingSpinner);
    }

    @Override
    public void updateIntervalChosen(long minutes, int action, int id) {
        // Only codes 3 (acknowledge) and 0 (pause) open the message dialog; any other code does
        // nothing. The minutes are cast to int for getMessage.
        if (action == 3) {
            getMessage(3, (int) minutes, getString(R.string.menu_acknowledge));
        } else if (action == 0) {
            getMessage(0, (int) minutes, getString(R.string.menu_pause_sensor));
        }
    }

    /**
     * Builds fragment arguments through chained calls, such as new
     * Bundler().withId(42).withSensor(sensor).bundle(). onActivityCreated reads "id" and "sensor"
     * from these arguments.
     */
    public static class Bundler {
        private final Bundle mBundle;

        public Bundler() {
            mBundle = new Bundle();
        }

        public Bundler withId(int id) {
            mBundle.putInt("id", id);
            return this;
        }

        public Bundle bundle() {
            return mBundle;
        }

        public Bundler withRawStatus(int status) {
            mBundle.putInt("status_raw", status);
            return this;
        }

        public Bundler withSensor(Sensor sensor) {
            // The sensor is stored as a Parcelable, which onActivityCreated reads back with
            // get("sensor") and casts to Sensor.
            mBundle.putParcelable("sensor", sensor);
            return this;
        }
    }
}
