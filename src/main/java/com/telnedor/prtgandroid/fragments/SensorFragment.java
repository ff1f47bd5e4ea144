/*
 * Shows the detail screen for one monitored sensor. It fetches the sensor record and its channel
 * rows through a loader, fills header text, status colors, priority and the favorite flag, then
 * adds channel gauges and cached graph images. createContentView restores state from saved
 * instance state or arguments and registers a layout listener. onGlobalLayout measures the root to
 * size gauges, then either reuses restored data through setDetails or starts loader 0, whose
 * onLoadFinished parses JSON into mSensor and mChannels before calling setDetails. User actions go
 * to ActionService, and actionFinished updates the favorite or rating control or reloads the
 * screen.
 */
package com.telnedor.prtgandroid.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.ScaleInAnimation;
import com.easyandroidanimations.library.ScaleOutAnimation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.melnykov.fab.FloatingActionButton;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.graph.GraphActivity;
import com.telnedor.prtgandroid.cache.SensorGraphCache;
import com.telnedor.prtgandroid.events.MessageEvent;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.factories.GaugeFactory;
import com.telnedor.prtgandroid.fragments.dialog.CommentDialogFragment;
import com.telnedor.prtgandroid.fragments.dialog.GraphDialogFragment;
import com.telnedor.prtgandroid.interfaces.GaugeInterface;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.interfaces.UpdateIntervalInterface;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.loaders.SensorLoader;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.preferences.DayHourMinuteChooser;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.provider.WidgetContentProvider;
import com.telnedor.prtgandroid.recyclerview.contextmenu.RecyclerViewContextMenu;
import com.telnedor.prtgandroid.services.ActionService;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.views.GaugeView;
import com.telnedor.prtgandroid.wrappers.BlanksAreZeroNumbersTypeAdapter;
import com.telnedor.prtgandroid.wrappers.BlanksAreZeroTypeAdapter;
import com.telnedor.prtgandroid.wrappers.CheatSheet;
import com.telnedor.prtgandroid.wrappers.JsonAPI;
import com.telnedor.prtgandroid.wrappers.RawStatusWrapper;
import com.telnedor.prtgandroid.wrappers.Utilities;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own loader callback, click listener and layout listener, so the same instance is
 * passed as "this" to the loader manager, to every clickable view and to the view tree observer.
 * It also answers share requests through getUrl and getSubject, and takes custom durations from
 * DayHourMinuteChooser through updateIntervalChosen.
 */
@SuppressWarnings("deprecation")
public class SensorFragment extends ActionFragment implements 
LoaderManager.LoaderCallbacks<SensorLoader.SensorLoaderResponse>,
View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, 
ShareableFragmentInterface, UpdateIntervalInterface {
    /**
     * Host activity cast in onAttach; every navigation request leaves this screen as a Bundle
     * handed to its objectSelected method.
     */
    private ContainerListener mCallback;
    private ProgressBar mSpinner;
    private FloatingActionButton mActionButton;
    private ImageButton mFavoriteToggleButton;
    private LinearLayout mGraphsLayout;
    private GridLayout mChannelGridLayout;
    private LinearLayout mNoGraphsLayout;
    private RatingBar mRatingBar;
    // spinners for showing things are working
    private ProgressBar mFavoriteSpinner;
    /**
     * Shown while a priority change (action 4) is in flight; actionFinished checks its visibility
     * to decide that an incoming result is a rating value.
     */
    private ProgressBar mRatingSpinner;
    private LinearLayout mSensorLayout;
    private ViewGroup mLastValuesLayout;
    private ViewGroup mFirstLayout;
    /**
     * Color the next action-bar transition starts from; setStatusColor overwrites it with each
     * color it applies, so successive status changes fade from the previously shown color rather
     * than from primary.
     */
    private int mStartingActionBarColor;
    private int mObjId;
    /**
     * Graph size in pixels, set in createContentView from the screen width and passed to the
     * loader's graph URL; the height is one third of the width.
     */
    private int mGraphWidth = 0;
    private int mGraphHeight = 0;
    /**
     * Side length of every square gauge cell, computed in onGlobalLayout once the root has a real
     * width; stays 0 until then.
     */
    private int mGaugeWidth = 0;

    /**
     * Parent object ids stay -1 until restored from state or taken from the sensor's
     * probegroupdevice array in onLoadFinished; the header click handlers pass them to
     * sendToParent.
     */
    private int mProbeId = -1;
    private int mGroupId = -1;
    private int mDeviceId = -1;
    private Account mActiveAccount = null;
    /**
     * Remembers which gauge opened the current context menu; onContextItemSelected reads it and
     * then clears it.
     */
    private GaugeView mContextMenuView = null;
    private boolean mIsATablet = false;
    private Sensor mSensor = null;
    private ArrayList<JsonObject> mChannels = null;
    private Drawable mFlagOnBitmap = null;
    private Drawable mFlagOffBitmap = null;
    private Bitmap mDeviceBitmap = null;
    /**
     * Graph index 0 to 3 of the image whose context menu is open, or -1 when the menu came from a
     * gauge or nothing is pending.
     */
    private int mContextMenuGraphType = -1;
    /**
     * Last known raw status, kept so onResume can color the action bar even before mSensor has
     * been loaded again.
     */
    private int mStatusRaw = -1;
    /**
     * True only when the view is rebuilt from saved instance state; onGlobalLayout then redraws
     * from restored fields instead of starting the network loader.
     */
    private boolean mUseCachedData = false;
    /**
     * Decides whether the floating action button bounces back in after the content appears;
     * setDetails clears it when no pause, resume or acknowledge action applies.
     */
    private boolean mShouldShowActionButton;
    /**
     * When true, graphs are not fetched automatically: the screen shows buttons that open graphs
     * on demand, and the loader gets no graph URL.
     */
    private boolean mShowGraphButtons;
    /**
     * References to the four displayed graph images, set by BitmapLoaderTask and cleared by
     * recycleBitmaps before each reload and when the view is destroyed.
     */
    private Bitmap mLiveBitmap;
    private Bitmap mTwoDayBitmap;
    private Bitmap mThirtyDayBitmap;
    private Bitmap mYearBitmap;
    /**
     * Starts at 1 so the width division in onGlobalLayout has a divisor before onResume reads the
     * grid's real column count.
     */
    private int mColumnCount = 1;
    /**
     * Cache keys for the four graphs, in the form accountId_objectId_n; for account 3 and object
     * 2045 the live graph key is "3_2045_1" and the year graph key "3_2045_4".
     */
    private String mLiveBitmapKey;
    private String mTwoDayBitmapKey;
    private String mThirtyDayBitmapKey;
    private String mYearBitmapKey;

    /**
     * Sets id and account directly without setArguments; createContentView keeps these values when
     * no saved state or argument bundle supplies them.
     */
    public SensorFragment(Bundle args) {
        this.mObjId = args.getInt("id");
        this.mActiveAccount = args.getParcelable("account");
    }

    /**
     * Used by the framework when it recreates the fragment; state then comes from the "state"
     * bundle written in onSaveInstanceState.
     */
    public SensorFragment() {
    }

    /**
     * Nests everything under the single key "state", which createContentView reads back; finding
     * it there also switches the screen to cached-data mode.
     */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBundle("state", getState());
    }

    /**
     * Packs ids, the parcelable sensor and account, and the channels into a Bundle. A Bundle
     * cannot hold Gson JsonObjects, so each channel is stored as its JSON text and reparsed with
     * JsonParser in createContentView. The "channels" key is omitted when mChannels is null, and
     * restoring then leaves the list empty.
     */
    @Override
    public Bundle getState() {
        Bundle ret = new Bundle();

        ret.putInt("id", mObjId);
        ret.putParcelable("sensor", mSensor);
        ret.putInt("probe_id", mProbeId);
        ret.putInt("group_id", mGroupId);
        ret.putInt("device_id", mDeviceId);
        ret.putInt("status_raw", mStatusRaw);

        ret.putParcelable("account", mActiveAccount);

        if (mChannels != null) {
            ArrayList<String> channelsSerialized = new ArrayList<String>(mChannels.size());
            Gson gson = new Gson();
            for(JsonObject element : mChannels) {
                String serialized = gson.toJson(element);
                channelsSerialized.add(serialized);
            }

            ret.putStringArrayList("channels", channelsSerialized);
        }
        return ret;
    }

    /**
     * Detaches the layout listener in case onGlobalLayout never saw a positive width and so never
     * removed itself, then drops the graph bitmap references.
     */
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	
    	View root = getView();
        if (root != null) {
            // The older removal call covers every API level; the API 16 method is called in
            // addition where it exists.
            root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            if (Build.VERSION.SDK_INT >= 16) {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
        
        recycleBitmaps();
    }

    /**
     * Clears only this fragment's references; the bitmaps themselves stay wherever
     * BitmapLoaderTask took them from.
     */
    private void recycleBitmaps() {
        mLiveBitmap = null;
        mTwoDayBitmap = null;
        mThirtyDayBitmap = null;
        mYearBitmap = null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Chooses between automatic graph images and on-demand graph buttons. On API 16 and later
        // a metered connection selects buttons; on older versions a mobile connection does.
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= 16 ) {
            mShowGraphButtons = connManager.isActiveNetworkMetered();
        } else {
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            mShowGraphButtons = (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
        }

        // On an unmetered network the user setting decides: Wi-Fi with "automatically_load_graphs"
        // switched off still gives buttons, while the default of true gives images.
        if (!mShowGraphButtons) {
            mShowGraphButtons = !SettingsWrapper.getBoolean(getActivity(), "automatically_load_graphs", true);
        }

        // Created once and reused; restored channels are appended here, and onLoadFinished clears
        // and refills the same list.
        if (mChannels == null) {
            mChannels = new ArrayList<JsonObject>();
        }

        Bundle args = null;

        // Saved instance state takes precedence over the original arguments, because it carries
        // the loaded sensor and channels.
        if (savedInstanceState != null) {
            args = savedInstanceState.getBundle("state");
            mUseCachedData = true;
        } else {
            args = getArguments(); 
        }

        // Every key is optional, so a bundle holding only "id" and "account" leaves the other
        // fields at their defaults until the loader fills them.
        if (args != null) {
            if (args.containsKey("id")) {
                mObjId = args.getInt("id");
            }
            if (args.containsKey("sensor")) {
                mSensor = args.getParcelable("sensor");
            }
            if (args.containsKey("probe_id")) {
                mProbeId = args.getInt("probe_id");
            }
            if (args.containsKey("group_id")) {
                mGroupId = args.getInt("group_id");
            }
            if (args.containsKey("device_id")) {
                mDeviceId = args.getInt("device_id");
            }
            if (args.containsKey("status_raw")) {
                mStatusRaw = args.getInt("status_raw");
            }

            if (args.containsKey("channels")) {
                ArrayList<String> channels = args.getStringArrayList("channels");
                JsonParser parser = new JsonParser();
                for(String jsonChannel : channels) {
                    JsonObject channel = parser.parse(jsonChannel).getAsJsonObject();
                    mChannels.add(channel);
                }
            }

            if (args.containsKey("account")) {
                mActiveAccount = args.getParcelable("account");
            }
        }

        // Requires mActiveAccount to have been set by the arguments, the saved state or the
        // one-argument constructor; read-only accounts never get the action button.
        mShouldShowActionButton = !mActiveAccount.mReadOnly;

        // Built here because they need both the account id and the object id resolved above;
        // BitmapLoaderTask looks the graphs up under these keys.
        mLiveBitmapKey = String.format(Locale.US, "%d_%d_1", mActiveAccount.mId, mObjId);
        mTwoDayBitmapKey = String.format(Locale.US, "%d_%d_2", mActiveAccount.mId, mObjId);
        mThirtyDayBitmapKey = String.format(Locale.US, "%d_%d_3", mActiveAccount.mId, mObjId);
        mYearBitmapKey = String.format(Locale.US, "%d_%d_4", mActiveAccount.mId, mObjId);

        mIsATablet = getResources().getBoolean(R.bool.is_a_tablet);


        // No parent is given to inflate, so the returned view carries no layout params from a
        // container.
        View v = inflater.inflate(R.layout.sensor_layout, null);

        // Loading waits for the first layout pass with a non-zero width, because gauge sizes
        // depend on the measured root width.
        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(this);

        mSpinner = (ProgressBar) v.findViewById(R.id.progressBar);
        mSpinner.setProgress(1);

        mActionButton = (FloatingActionButton) v.findViewById(R.id.fab);
        mActionButton.setOnClickListener(this);
        mActionButton.setColorRippleResId(R.color.highlight);
        mActionButton.setColorPressed(R.color.highlight);

        mFavoriteToggleButton = (ImageButton) v.findViewById(R.id.favoriteView);
        // Read-only accounts, including those only allowed to acknowledge, see the flag but cannot
        // toggle it.
        if (mActiveAccount.mReadOnly || mActiveAccount.mReadOnlyAllowAcknowledge) {
            mFavoriteToggleButton.setClickable(false);
        } else {
            mFavoriteToggleButton.setOnClickListener(this);
        }
        
        mFavoriteSpinner = (ProgressBar) v.findViewById(R.id.favoriteProgressBar);
        mRatingSpinner = (ProgressBar) v.findViewById(R.id.ratingProgressBar);

        mGraphsLayout = (LinearLayout) v.findViewById(R.id.graphsLayout);
        mChannelGridLayout = (GridLayout) v.findViewById(R.id.channelLayout);
        mNoGraphsLayout =  (LinearLayout) v.findViewById(R.id.noGraphsLayout);

        mSensorLayout = (LinearLayout) v.findViewById(R.id.sensorDetailsLayout);
        mLastValuesLayout = (ViewGroup) v.findViewById(R.id.lastValuesLayout);
        mFirstLayout = (ViewGroup) v.findViewById(R.id.firstLayout);

        // Example: a 1080 px wide screen at density 3 subtracts 30 px for 10 dp, giving a 1050 px
        // graph width and a height of 346 px (1050 × 0.33 = 346.5, truncated).
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mGraphWidth = size.x - (int)Utilities.dipToPixels(getActivity(), 10);
        mGraphHeight = (int)((float)mGraphWidth * 0.33f);

        // The flag drawables live in fields that outlast the view, so they are loaded only once
        // per fragment instance.
        if (mFlagOnBitmap == null) {
            mFlagOnBitmap = (getResources().getDrawable(R.drawable.flag_on));
        }
        if (mFlagOffBitmap == null) {
            mFlagOffBitmap = (getResources().getDrawable(R.drawable.flag_off));
        }

        return v;
    }

    @Override
    public void retryClicked(boolean cancelAlarm) {
        super.retryClicked(cancelAlarm);
        refresh(false);
    }

    @Override
    protected void actionFinished(String result) {
        if (mFavoriteSpinner != null && mFavoriteSpinner.getVisibility() == View.VISIBLE) {
            if (result.equals("0")) {
                mFavoriteToggleButton.setImageResource(R.drawable.flag_off); 
            } else if (result.equals("1")){
                mFavoriteToggleButton.setImageResource(R.drawable.flag_on);
            }

            Utilities.crossFadeViews(mFavoriteSpinner, mFavoriteToggleButton);
        } else if (mRatingSpinner != null && mRatingSpinner.getVisibility() == View.VISIBLE) {
            mRatingBar.setRating(Float.valueOf(result));
            Utilities.crossFadeViews(mRatingSpinner, mRatingBar);
        } else {
            refresh(true);    
        }
    }

    /**
     * EventBus delivers this on the main thread once onResume has registered it; the start of a
     * sync reloads without animation, so the screen shows fresh data.
     */
    public void onEventMainThread(MessageEvent event) {
        if (event.syncUpdateType == MessageEvent.MessageType.SYNC_STARTING) {
            refresh(false);
        }
    }

    @Override
    public void onResume () {
        super.onResume();

        ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
        ab.setTitle("Sensor");
        if (mSensor != null) {
            ab.setSubtitle(mSensor.name);
            setStatusColor(ab, mSensor.status_raw);
        } else {
            setStatusColor(ab, mStatusRaw);
        }

        EventBus.getDefault().register(this, MessageEvent.class);
        mColumnCount = mChannelGridLayout.getColumnCount();
    }

    @Override
    public void onGlobalLayout() {
        View root = getView();
        if (root != null) {
            int width = root.getWidth();
            if (width > 0) {
                mGaugeWidth = (width / mColumnCount) - (int)Utilities.dipToPixels(getActivity(), 10);

                if (root != null) {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (Build.VERSION.SDK_INT >= 16) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
                if (mUseCachedData) {
                    setDetails();
                } else {
                    // initLoader reuses an existing loader with id 0 and its delivered data when
                    // one exists, instead of issuing a new request.
                    getLoaderManager().initLoader(0, null, this);	
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary)));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (ContainerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectedListener");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        mStartingActionBarColor = getActivity().getResources().getColor(R.color.primary);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sensor_options_menu, menu);
        inflater.inflate(R.menu.object_logs, menu);

        if (mActiveAccount != null) {
            if (!mActiveAccount.mReadOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                inflater.inflate(R.menu.object_settings, menu);
            }

            if (!mActiveAccount.mReadOnly && !mActiveAccount.mReadOnlyAllowAcknowledge) {
                inflater.inflate(R.menu.menu_scan_now, menu);
                inflater.inflate(R.menu.object_history, menu);
            }

            // Show acknowledge only if the user has permission to acknowledge
            if (mSensor != null && mSensor.isAcknowledged() && (!mActiveAccount.mReadOnly || mActiveAccount.mReadOnlyAllowAcknowledge)) {
                inflater.inflate(R.menu.acknowledge, menu);
            }

            inflater.inflate(R.menu.object_comments, menu);
        }
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch ( item.getItemId() ) {
        case R.id.menu_acknowledge:
            acknowledgeSensor();
            break;
        case R.id.menu_historic_data:
        	if (mSensor != null) {
        		Bundle data = new Bundle();
        		data.putInt("tag", 11);
        		data.putInt("id", mSensor.objid);
        		mCallback.objectSelected(data);
        	}
        	break;
        case R.id.menu_refresh_button:
            refresh(true);
            EventBus.getDefault().post(new ResetAlarmEvent());
            break;
        case R.id.menu_scan_now:
            doAction(2, 0, null);
            break;
        case R.id.menu_object_comments: {	
        	Utilities.sendAnalyticScreen("Comments dialog");
        	CommentDialogFragment newFragment = CommentDialogFragment.newInstance(mActiveAccount, mObjId);
        	newFragment.show(getFragmentManager(), "commentDialogFragment");	
        	break;
        }
        case R.id.menu_object_history:
            if (mCallback != null) {
            	Utilities.sendAnalyticScreen("Sensor object history");
                Bundle b = new Bundle();
                b.putInt("tag", 17);
                b.putInt("id", mObjId);
                b.putString("name", mSensor.name);
                mCallback.objectSelected(b);
            }
            break;
        case R.id.menu_object_logs:
            if (mCallback != null) {
                Bundle b = new Bundle();
                b.putInt("tag", 8);
                b.putInt("id", mObjId);
                mCallback.objectSelected(b);
            }
            break;
        case R.id.menu_object_settings:
            if (mCallback != null) {
                Bundle b = new Bundle();
                b.putString("url", JsonAPI.getObjectEdit(mActiveAccount, mObjId));
                b.putInt("tag", 15);
                mCallback.objectSelected(b);
            }
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * Shows a one-line text dialog whose positive button passes the chosen action, the duration
     * and the entered text to doAction; cancelling sends nothing.
     */
    private void getMessage(final int action, final int duration, String buttonText) {
    	 LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
         View v = inflater.inflate(R.layout.dialog_edittext_component, null, false);
         final EditText et = (EditText) v.findViewById(R.id.editText);
         et.setSingleLine();
         et.setInputType(InputType.TYPE_CLASS_TEXT);
         
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
	    builder.title(R.string.action_message_dialog);
	    builder.customView(v);
	    builder.positiveText(buttonText);
	    builder.negativeText(R.string.cancel);
	    builder.callback(new MaterialDialog.ButtonCallback() {
	        @Override
	        public void onPositive(MaterialDialog dialog) {
	            doAction(action, duration, et.getText().toString());
	        }
	    });
	    MaterialDialog d = builder.build();
	    
	    // Any failure while forcing the keyboard open is swallowed, so the dialog is still shown.
	    try {
	        d.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	        et.requestFocus();
	    } catch (Exception e) {
	        // Ignore.
	    }
        d.show();
        
    }
    
    /**
     * Does nothing until mSensor is loaded. Sends ActionService an intent holding the action code,
     * object id and account, plus extras per code: 0 pause with message and duration, 1 resume, 2
     * scan now, 3 acknowledge with duration and message, 4 priority value, 6 favorite toggle.
     */
    private void doAction(int action, int val1, String val2) {
        if (mSensor != null) {
            String message = "???";
            Intent intent = new Intent(getActivity(), ActionService.class);
            intent.putExtra("action", action);
            if (action == 0) {
                message =  getString(R.string.message_pausing);
                intent.putExtra("user_message", val2);
                intent.putExtra("duration", val1);
                Utilities.sendAnalyticScreen("Sensor pause");
            } else if (action == 1) {
                message =  getString(R.string.message_resuming);
                Utilities.sendAnalyticScreen("Sensor resume");
            } else if (action == 2) {
                message =  getString(R.string.message_triggering_scan_now);
                Utilities.sendAnalyticScreen("Sensor scan now");
            } else if (action == 4) {
            	intent.putExtra("priority", val1);
            } else if (action == 3) {
                message =  getString(R.string.message_acknowledging);
                intent.putExtra("duration", val1);
                intent.putExtra("user_message", val2);
                Utilities.sendAnalyticScreen("Sensor acknowledge");
            }

            intent.putExtra("objid", mSensor.objid);
            intent.putExtra("account", mActiveAccount);

            // Favorite and priority changes swap their control for an inline spinner, whose
            // visibility later tells actionFinished how to read the result; the other actions show
            // a progress dialog with the message chosen above.
            if (action == 6) {
                Utilities.crossFadeViews(mFavoriteToggleButton, mFavoriteSpinner);
            } else if (action == 4) {
                Utilities.crossFadeViews(mRatingBar, mRatingSpinner);       
            } else {
                showProgressDialog(message);
            }

            getActivity().startService(intent);
        }
    }

    /**
     * With animation, the details are faded out before the reload; a visible action button is
     * first scaled out over 300 ms, and only then does the cross-fade run. Loader id 0 matches the
     * one started in onGlobalLayout.
     */
    private void refresh(boolean animate) {
        final int destinationLoader = 0;

        if (animate) {
            if (mActionButton.getVisibility() != View.VISIBLE) {
                Utilities.crossFadeViews(mSensorLayout , mSpinner, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hidingDone(destinationLoader);
                    } 
                });
            } else {
                ScaleOutAnimation anim = new ScaleOutAnimation(mActionButton).setDuration(300).setListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Utilities.crossFadeViews(mSensorLayout , mSpinner, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                hidingDone(destinationLoader);
                            } 
                        });
                    }
                });
                anim.animate();
            }
        } else {
            hidingDone(destinationLoader);
        }
    }

    private void hidingDone(int destinationLoader) {
        // Animation callbacks can fire after the fragment is detached, so nothing is touched
        // unless it is still added. restartLoader drops any previous result, which forces a new
        // request.
        if (isAdded()) {
            mSpinner.setProgress(1);
            recycleBitmaps();
            getLoaderManager().restartLoader(destinationLoader, null, this);
        }
    }

    @Override
    public Loader<SensorLoader.SensorLoaderResponse> onCreateLoader(int id, Bundle args) {
        String[] fields = {"name", "lastvalue_", "info=treejson"};
        String channelUrl = JsonAPI.getTable(mActiveAccount, JsonAPI.ContentType.CHANNELS, fields, mObjId, null);

        String[] fields2 = {"objid", "name", "probe", "probegroupdevice=treejson", "group", "device", "sensor",
                "status", "message", "lastvalue", "priority", "favorite", "interval", "type", "lastcheck=htmllong",
                "lastup=htmllong", "lastdown=htmllong", "uptime", "downtime", "uptimetime", "downtimetime", "coverage"};
        String sensorUrl = JsonAPI.getTable(mActiveAccount, JsonAPI.ContentType.SENSORS_XREF, fields2, mObjId, null);


        String key = String.format(Locale.US, "%d_%d", mActiveAccount.mId, mObjId);

        String bitmapUrl = null;
        if (!mShowGraphButtons) {
            bitmapUrl = JsonAPI.getGraph(mActiveAccount, mObjId, mGraphWidth, mGraphHeight, mIsATablet);
        }

        return new SensorLoader(getActivity(), sensorUrl, channelUrl, key, bitmapUrl);
    }

    @Override
    public void onLoadFinished(Loader<SensorLoader.SensorLoaderResponse> loader, SensorLoader.SensorLoaderResponse data) {
        if (!isAdded()) {
            return;
        }

        if (data == null) {
            return;
        }

        if (data.hasException) {
            return;
        }

        JsonArray data2 = data.sensorxref;

        if (data2.size() == 0) {
            return;
        }

        JsonObject js = data2.get(0).getAsJsonObject();
        // Blank JSON values are read through the BlanksAreZero adapters registered for String, int
        // and Integer when the first sensor row is mapped onto Sensor.
        TypeAdapter<String> adapter = new BlanksAreZeroTypeAdapter();
        Gson gson = new GsonBuilder().registerTypeAdapter(String.class, adapter).
                registerTypeAdapter(int.class, new BlanksAreZeroNumbersTypeAdapter()).
                registerTypeAdapter(Integer.class, new BlanksAreZeroNumbersTypeAdapter()).create();

        mSensor = gson.fromJson(js, Sensor.class);

        // Reads parent ids by position: index 1 is the probe, the second-to-last entry the device
        // and the one before it the group. With [a, b, c, d, e]: probe = b, group = c, device = d.
        // Arrays shorter than 4 leave the previous ids in place.
        if (mSensor.probegroupdevice.length >= 4) {
            mProbeId = mSensor.probegroupdevice[1];
            int idx = mSensor.probegroupdevice.length - 2;
            mDeviceId = mSensor.probegroupdevice[idx];
            mGroupId = mSensor.probegroupdevice[--idx];
        }

        mChannels.clear();

        // Channels arrive nested: each row's "info" object holds a "data" array, and every element
        // of it is flattened into mChannels.
        JsonArray data3 = data.channels;
        for (int i = 0; i < data3.size(); i++) {
            JsonObject channelObject = data3.get(i).getAsJsonObject();
            if (channelObject.has("info")) {
                JsonElement e = channelObject.get("info");
                if (e.isJsonObject()) {
                    JsonObject e2 = e.getAsJsonObject();
                    JsonElement e3 = e2.get("data");
                    if (e3.isJsonArray()) {
                        JsonArray channels = e3.getAsJsonArray();
                        for(int j = 0; j < channels.size(); j++) {
                            JsonObject channel = channels.get(j).getAsJsonObject();
                            mChannels.add(channel);
                        }
                    }
                }
            }
        }

        // Channels are ordered by numeric id, so the gauge order is the same on every reload.
        Collections.sort(mChannels, new ChannelSorter());

        setDetails();

        // Rebuilds the options menu, because the acknowledge item depends on the newly loaded
        // mSensor.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Turns channel JSON into gauge models in the background and lays them out as square cells in
     * the grid. The snapshot is copied when the task is constructed, on the UI thread, so the
     * background loop never sees onLoadFinished clearing mChannels.
     */
    private class ChannelLayoutTask extends AsyncTask<GridLayout, Void, List<GaugeInterface>> {
        private WeakReference<GridLayout> mGridLayout;
        private final List<JsonObject> mChannelsSnapshot = new ArrayList<JsonObject>(mChannels);

        @SuppressLint("NewApi")
        @Override
        protected List<GaugeInterface> doInBackground(GridLayout... params) {		
            mGridLayout = new WeakReference<GridLayout>(params[0]);

            List<GaugeInterface> ret = new ArrayList<GaugeInterface>();

            for (int i = 0; i < mChannelsSnapshot.size(); i++) {
            	JsonObject channel = mChannelsSnapshot.get(i);
                final GaugeInterface newGauge = GaugeFactory.gaugeFromJson(channel);
                if (newGauge.isValid()) {
                    ret.add(newGauge);
                }
            }
            return ret;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(List<GaugeInterface> gaugeViews) {
            if (!isAdded()) {
                return;
            }

            if (mGridLayout != null) {
                final GridLayout layout = mGridLayout.get();
                if (layout != null) {
                    if (gaugeViews.size() == 0) {
                        layout.setVisibility(View.GONE);
                    } else {
                        layout.removeAllViews();

                        int height = mGaugeWidth;
                        int colCount =  layout.getColumnCount();

                        int row = 0;
                        int col = 0;
                        
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,metrics);
                        
                        for (int i = 0; i < gaugeViews.size(); i++) {
                        	GaugeView newView = new GaugeView(getActivity(), mIsATablet, false);
                        	newView.setId(Utilities.generateViewId());

                        	newView.setGauge(gaugeViews.get(i));
                        	newView.setLongClickable(true);
                        	// Gauges get the selectable background and a long-press context menu
                        	// only on API 16 and later.
                        	if (Build.VERSION.SDK_INT >= 16) {
                        		newView.setBackgroundResource(R.drawable.selectable_item_background);
                        		registerForContextMenu(newView);
                        	}
                        	
                        	GridLayout.Spec rowSpec = GridLayout.spec(row, GridLayout.CENTER);
                        	GridLayout.Spec colSpec = GridLayout.spec(col, GridLayout.CENTER);

                        	int rightMargin = 0;
                        	int leftMargin = 0;
                        	
                        	if (i % 2 == 0) {
                        		leftMargin = margin;
                        	} else {
                                rightMargin = margin;
                        	}
                        	
                        	GridLayout.LayoutParams newParams = new GridLayout.LayoutParams(rowSpec, colSpec);
                        	newParams.setMargins(leftMargin, margin, rightMargin, margin);
                        	newParams.setGravity(Gravity.CENTER);
                        	newParams.width = height;
                        	newParams.height = height;
                        	
                        	newView.setPadding(margin, 0, margin, 0);
                        	
                        	newView.setLayoutParams(newParams);
                            layout.addView(newView);
                            
                            if (col == colCount - 1 ) {
                            	row++;
                            	col = 0;
                            } else {
                            	col++;
                            }	
                        }
                        layout.setVisibility(View.VISIBLE);
                    }

                    // Once the gauges are placed, the spinner fades into the content, and the
                    // action button bounces in over 700 ms if setDetails allowed it.
                    if (mSpinner.getVisibility() == View.VISIBLE) {
                        Utilities.crossFadeViews(mSpinner, mSensorLayout, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mSpinner.setVisibility(View.GONE);
                                if (mShouldShowActionButton) {
                                    ScaleInAnimation anim = new ScaleInAnimation(mActionButton)
                                    .setInterpolator(new BounceInterpolator())
                                    .setDuration(700);
                                    anim.animate();
                                }
                            } 
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<SensorLoader.SensorLoaderResponse> response) {
    }

    /**
     * Maps a raw status to a background color and fades the action bar to it over 300 ms from the
     * last applied color. Values below 1, such as the -1 default, leave the bar unchanged, and
     * unmapped values use primary. Example: status 3 followed by 5 fades from the up color to the
     * down color.
     */
    private void setStatusColor(ActionBar ab, int statusId) {
        if (ab == null) {
            ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
        }
        if (ab != null) {
            if (statusId < 1) {
                return;
            }
            int colorId;
            switch (statusId) {
            case 10:	// unusual
                colorId = getResources().getColor(R.color.unusual_icon_bg);
                break;
            case 5:		// down
                colorId = getResources().getColor(R.color.down_icon_bg);
                break;
            case 3:		// up
                colorId = getResources().getColor(R.color.up_icon_bg);
                break;
            case 7:		// paused
            case 8:		// paused
            case 9:		// paused
            case 11:	// paused
            case 12:	// paused
                colorId = getResources().getColor(R.color.paused_icon_bg);
                break;
            case 4:		//warning
                colorId = getResources().getColor(R.color.warning_icon_bg);
                break;
            case 13:	//acknowledged
                colorId = getResources().getColor(R.color.downack_icon_bg);
                break;
            case 14:    // down partial
                colorId = getResources().getColor(R.color.downpartial_icon_bg);
                break;
            default:
                colorId = getResources().getColor(R.color.primary);
                break;
            }	

            ColorDrawable startingColor = new ColorDrawable(mStartingActionBarColor);
            ColorDrawable endColor = new ColorDrawable(colorId);
            mStartingActionBarColor = colorId;
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {startingColor, endColor});
            ab.setBackgroundDrawable(td);
            td.startTransition(300);
        }
    }

    /**
     * Fills every detail view from mSensor and does nothing without a sensor or a view. It decides
     * the action button mode, wires the priority bar and starts either the graph-button path or
     * BitmapLoaderTask; each path ends by running ChannelLayoutTask.
     */
    private void setDetails() {
        if (mSensor == null) {
            return;
        }

        View root = getView();
        if (root == null) {
            return;
        }

        TextView typeTextView = (TextView) root.findViewById(R.id.typeTextView);
        typeTextView.setText(mSensor.type);

        TextView sensorNameTextView = (TextView) root.findViewById(R.id.sensorNameTextView);
        sensorNameTextView.setText(mSensor.name);

        sensorNameTextView.setCompoundDrawablesWithIntrinsicBounds(RawStatusWrapper.getRoundStatusIcon(mSensor.status_raw), 0, 0, 0);

        TextView interval = (TextView) root.findViewById(R.id.intervalTextView);
        interval.setText(mSensor.interval);

        TextView probeTextViewHeader = (TextView) root.findViewById(R.id.parentProbeTextView);
        probeTextViewHeader.setText(mSensor.probe);
        probeTextViewHeader.setOnClickListener(this);

        int dim = (int) getResources().getDimension(R.dimen.pgd_icon_size);
        Drawable icon = getResources().getDrawable(R.drawable.listview_icon_probe_small);
        icon.setBounds(0, 0, dim, dim);
        probeTextViewHeader.setCompoundDrawables(icon, null, null, null);

        TextView groupTextViewHeader = (TextView) root.findViewById(R.id.parentGroupTextView);
        groupTextViewHeader.setText(mSensor.group);
        groupTextViewHeader.setOnClickListener(this);

        icon = getResources().getDrawable(R.drawable.listview_icon_group_small);
        icon.setBounds(0, 0, dim, dim);
        groupTextViewHeader.setCompoundDrawables(icon, null, null, null);

        TextView deviceTextViewHeader = (TextView) root.findViewById(R.id.parentDeviceTextView);


        // Device icons are read from app storage at deviceicons/<accountId>/<deviceId>; the
        // decoded bitmap is kept in mDeviceBitmap, so the file is read once per fragment instance.
        File dir = new File(getActivity().getFilesDir(), "/deviceicons/" + mActiveAccount.mId);
        File outputPath = new File(dir, String.valueOf(mDeviceId));

        if (mDeviceBitmap == null) {
            mDeviceBitmap = BitmapFactory.decodeFile(outputPath.getAbsolutePath());
        }
        
        // The button's tag drives onClick. A paused sensor on a writable account gets resume, or
        // no button if it cannot be resumed. A down sensor gets acknowledge when the account may
        // acknowledge. Other writable accounts get pause, and all remaining cases hide the button.
        mShouldShowActionButton = true;
        
        if (mSensor.isPaused() && !mActiveAccount.mReadOnly) {
        	if (mSensor.canResume()) {
        		mActionButton.setColorNormalResId(R.color.up_icon_bg);
                mActionButton.setColorPressedResId(R.color.up_icon_pressed);
                mActionButton.setColorRippleResId(R.color.up_icon_ripple);
                mActionButton.setImageResource(R.drawable.ic_action_resume);
                mActionButton.setTag("resume");
                CheatSheet.setup(mActionButton, R.string.menu_resume_sensor);
        	} else {
        	    mShouldShowActionButton = false;
        		mActionButton.setVisibility(View.GONE);
        		mActionButton.setTag("none");
        	}
        } else if (mSensor.isDown() && (!mActiveAccount.mReadOnly || mActiveAccount.mReadOnlyAllowAcknowledge)){
            mActionButton.setColorNormalResId(R.color.downack_icon_bg);
            mActionButton.setColorPressedResId(R.color.downack_icon_pressed);
            mActionButton.setColorRippleResId(R.color.downack_icon_ripple);
            mActionButton.setImageResource(R.drawable.ic_action_acknowledge);
            mActionButton.setTag("acknowledge");
            CheatSheet.setup(mActionButton, R.string.menu_acknowledge);
        } else if (!mActiveAccount.mReadOnly) {
            mActionButton.setColorNormalResId(R.color.paused_icon_bg);
            mActionButton.setColorPressedResId(R.color.paused_icon_pressed);
            mActionButton.setColorRippleResId(R.color.paused_icon_ripple);
            mActionButton.setImageResource(R.drawable.ic_action_pause);
            mActionButton.setTag("pause");
            CheatSheet.setup(mActionButton, R.string.menu_pause_sensor);
        } else {
            mShouldShowActionButton = false;
            mActionButton.setVisibility(View.GONE);
            mActionButton.setTag("none");
        }

        Drawable icon2 = new BitmapDrawable(root.getResources(), mDeviceBitmap);

        icon2.setBounds(0, 0, dim, dim);
        deviceTextViewHeader.setCompoundDrawables(icon2, null, null, null);
        deviceTextViewHeader.setText(mSensor.device);
        deviceTextViewHeader.setOnClickListener(this);

        if (mSensor.favorite_raw == 1) {
            mFavoriteToggleButton.setImageResource(R.drawable.flag_on);
        } else {
            mFavoriteToggleButton.setImageResource(R.drawable.flag_off);
        }

        TextView lastMessageTextView = (TextView) root.findViewById(R.id.lastMessageTextView);

        ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();

        setStatusColor(ab, mSensor.status_raw);

        if (!Utilities.isEmpty(mSensor.message_raw)) {
            lastMessageTextView.setVisibility(View.VISIBLE);
            lastMessageTextView.setText(Html.fromHtml(mSensor.message_raw));
        } else {
            lastMessageTextView.setVisibility(View.GONE);
        }

        TextView resultText = (TextView) root.findViewById(R.id.lastResultTextView);
        resultText.setText(Html.fromHtml(mSensor.lastvalue));

        TextView lastscanTextView = (TextView) root.findViewById(R.id.lastScanTextView);
        lastscanTextView.setText(mSensor.getLastcheck(true ));

        TextView lastupTextView = (TextView) root.findViewById(R.id.lastUpTextView);
        lastupTextView.setText(Html.fromHtml(mSensor.getLastup(false)));

        TextView lastdownTextView = (TextView) root.findViewById(R.id.lastDownTextView);
        lastdownTextView.setText(Html.fromHtml(mSensor.getLastdown(false)));

        TextView uptimeTextView = (TextView) root.findViewById(R.id.uptimeTextView);
        uptimeTextView.setText(Html.fromHtml(mSensor.uptime));

        TextView downtimeTextView = (TextView) root.findViewById(R.id.downtimeTextView);
        downtimeTextView.setText(Html.fromHtml(mSensor.downtime));

        mRatingBar = (RatingBar) root.findViewById(R.id.priorityRatingBar);
        // setRating here reports fromUser as false, so only a user's touch sends action 4;
        // accounts that may not edit get an indicator-only bar.
        mRatingBar.setRating(mSensor.priority);
        if (!mActiveAccount.mReadOnly && !mActiveAccount.mReadOnlyAllowAcknowledge) {
            mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (fromUser) {
                        doAction(4, (int)rating, null);
                    }
                }
            });
        } else {
            mRatingBar.setIsIndicator(true);
            mRatingBar.setClickable(false);
        }

        // In on-demand mode the graph buttons appear and the gauges are built right away;
        // otherwise the four images are wired to open their graphs, and BitmapLoaderTask tries the
        // cache first.
        if (mShowGraphButtons) {
            showGraphButtons();
            new ChannelLayoutTask().execute(mChannelGridLayout);
        } else {
            ImageView liveGraph = (ImageView) root.findViewById(R.id.liveGraph);
            ImageView twoDayGraph = (ImageView) root.findViewById(R.id.twoDayGraph);
            ImageView thirtyDayGraph = (ImageView) root.findViewById(R.id.thirtyDayGraph);
            ImageView oneYearGraph = (ImageView) root.findViewById(R.id.yearGraph);

            if (Build.VERSION.SDK_INT >= 16) {
                registerForContextMenu(liveGraph);	
                registerForContextMenu(twoDayGraph);	
                registerForContextMenu(thirtyDayGraph);	
                registerForContextMenu(oneYearGraph);	
            }

            liveGraph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLiveGraphDialog();
                }
            });

            twoDayGraph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTwoDayGraphDialog();
                }
            });

            thirtyDayGraph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showThirtyDayGraphDialog();
                }
            });

            oneYearGraph.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show365DayGraphDialog();
                }
            });

            BitmapLoaderTask task = new BitmapLoaderTask(liveGraph, twoDayGraph, thirtyDayGraph, oneYearGraph);
            task.execute(mLiveBitmapKey, mTwoDayBitmapKey, mThirtyDayBitmapKey, mYearBitmapKey);
        }
        // Stored so onResume can recolor the action bar after the sensor object is gone.
        mStatusRaw = mSensor.status_raw;
        ab.setSubtitle(mSensor.name);
    }

    /**
     * Reveals the on-demand panel; its four buttons route through onClick to the same graph
     * openers as the images.
     */
    private void showGraphButtons() {
        mNoGraphsLayout.setVisibility(View.VISIBLE);

        Button liveDataButton = (Button)mNoGraphsLayout.findViewById(R.id.liveDataButton);
        liveDataButton.setOnClickListener(this);

        Button graphOneButton = (Button)mNoGraphsLayout.findViewById(R.id.graphOneButton);
        graphOneButton.setOnClickListener(this);

        Button graphTwoButton = (Button)mNoGraphsLayout.findViewById(R.id.graphTwoButton);
        graphTwoButton.setOnClickListener(this);

        Button graphThreeButton = (Button)mNoGraphsLayout.findViewById(R.id.graphThreeButton);
        graphThreeButton.setOnClickListener(this);
    }

    private void pauseSensor() {
    	// The number passed on as duration equals the minutes of the chosen entry: one hour gives
    	// 60 and one day 1440. "Indefinitely" keeps 0. "Custom" opens the duration chooser and
    	// sets -1 so that no message dialog appears here.
    	RecyclerViewContextMenu.Builder pauseContextBuilder = new RecyclerViewContextMenu.Builder(new RecyclerViewContextMenu.ItemSelected() {
			
			@Override
			public void contextMenuItemSelected(int itemId) {
					int hours = 0;
					switch (itemId) {
		            case R.id.menu_pause_indefinitely:
		            	break;
		            case R.id.menu_pause_five_minutes:
		            	hours = 5;
		            	break;
		            case R.id.menu_pause_fifteen_minutes:
		            	hours = 15;
		            	break;
		            case R.id.menu_pause_thirty_minutes:
		            	hours = 30;
		            	break;
		            case R.id.menu_pause_one_hour:
		            	hours = 60;
		            	break;
		            case R.id.menu_pause_three_hours:
		            	hours = 180;
		            	break;
		            case R.id.menu_pause_one_day:
		            	hours = 1440;
		            	break;
		            case R.id.menu_pause_custom:
		            	showCustomPauseDialog();
		            	hours = -1;
		                break;
					}
					if (hours >= 0) {
						getMessage(0, hours, getString(R.string.menu_pause_sensor));
					}
				}
		});
    	pauseContextBuilder.setTitle(getString(R.string.menu_pause_sensor));
    	pauseContextBuilder.addItem(R.id.menu_pause_indefinitely, getString(R.string.menu_pause_indefinitely));
    	pauseContextBuilder.addItem(R.id.menu_pause_five_minutes, getString(R.string.menu_pause_five_minutes));
    	pauseContextBuilder.addItem(R.id.menu_pause_fifteen_minutes, getString(R.string.menu_pause_fifteen_minutes));
		pauseContextBuilder.addItem(R.id.menu_pause_thirty_minutes, getString(R.string.menu_pause_thirty_minutes));
		pauseContextBuilder.addItem(R.id.menu_pause_one_hour, getString(R.string.menu_pause_hour));
		pauseContextBuilder.addItem(R.id.menu_pause_three_hours, getString(R.string.menu_pause_three_hours));
		pauseContextBuilder.addItem(R.id.menu_pause_one_day, getString(R.string.menu_pause_day));
		pauseContextBuilder.addItem(R.id.menu_pause_custom, getString(R.string.custom));
		pauseContextBuilder.show(getActivity());
    }

    private void acknowledgeSensor() {
    	// Same duration mapping as pauseSensor, but the message dialog sends action 3
    	// (acknowledge) instead of action 0.
    	RecyclerViewContextMenu.Builder ackContextBuilder = new RecyclerViewContextMenu.Builder(new RecyclerViewContextMenu.ItemSelected() {
			
			@Override
			public void contextMenuItemSelected(int itemId) {
				int hours = 0;
				switch (itemId) {
	            	case R.id.menu_acknowledge_indefinitely:
	            		break;
	            	case R.id.menu_acknowledge_five_minutes:
	            		hours = 5;
	            		break;
	            	case R.id.menu_acknowledge_fifteen_minutes:
	            		hours = 15;
	            		break;
	            	case R.id.menu_acknowledge_thirty_minutes:
	            		hours = 30;
	            		break;
	            	case R.id.menu_acknowledge_one_hour:
	            		hours = 60;
	            		break;
	            	case R.id.menu_acknowledge_three_hours:
	            		hours = 180;
	            		break;
	            	case R.id.menu_acknowledge_one_day:
	            		hours = 1440;
	            		break;
	            	case R.id.menu_acknowledge_custom:
	            		showCustomAcknowledgeDialog();
	            		hours = -1;
	                	break;
				}
				if (hours >= 0) {
					getMessage(3, hours, getString(R.string.menu_acknowledge));
				}
			}
		});
    	ackContextBuilder.setTitle(getString(R.string.menu_acknowledge));
    	ackContextBuilder.addItem(R.id.menu_acknowledge_indefinitely, getString(R.string.menu_acknowledge_indefinitely));
    	ackContextBuilder.addItem(R.id.menu_acknowledge_five_minutes, getString(R.string.menu_acknowledge_five_minutes));
    	ackContextBuilder.addItem(R.id.menu_acknowledge_fifteen_minutes, getString(R.string.menu_acknowledge_fifteen_minutes));
    	ackContextBuilder.addItem(R.id.menu_acknowledge_thirty_minutes, getString(R.string.menu_acknowledge_thirty_minutes));
    	ackContextBuilder.addItem(R.id.menu_acknowledge_one_hour, getString(R.string.menu_acknowledge_hour));
    	ackContextBuilder.addItem(R.id.menu_acknowledge_three_hours, getString(R.string.menu_acknowledge_three_hours));
    	ackContextBuilder.addItem(R.id.menu_acknowledge_one_day, getString(R.string.menu_acknowledge_day));
    	ackContextBuilder.addItem(R.id.menu_acknowledge_custom, getString(R.string.custom));
    	ackContextBuilder.show(getActivity());

    }
    
    /**
     * The request code given to setTargetFragment, 0 here and 3 for acknowledge, comes back as
     * targetTag in updateIntervalChosen. The preset of 3,600,000 ms is one hour.
     */
    private void showCustomPauseDialog() {
    	DayHourMinuteChooser pref = new DayHourMinuteChooser(R.string.menu_pause_sensor, null, 3600000L, true, null);
    	pref.setTargetFragment(this, 0);
    	pref.show(this.getActivity().getSupportFragmentManager(), "pause_for");    
    }
    
    private void showCustomAcknowledgeDialog() {
    	DayHourMinuteChooser pref = new DayHourMinuteChooser(R.string.menu_acknowledge, null, 3600000L, true, null);
    	pref.setTargetFragment(this, 3);
    	pref.show(this.getActivity().getSupportFragmentManager(), "ack_for");
    }		

	@Override
	public void updateIntervalChosen(long newValue, int targetTag, int id) {
		int minutes = (int)(newValue / 1000L) / 60;
		
		if (targetTag == 3) {
			getMessage(3, minutes, getString(R.string.menu_acknowledge));
		} else if (targetTag == 0) {
			getMessage(0, minutes, getString(R.string.menu_pause_sensor));
		}
	}

    private void resumeSensor() {
        doAction(1, 0, null);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        
        if (v == mActionButton) {
            String tag = (String) v.getTag();
            if (tag.equals("pause")) {
                pauseSensor();
            } else if (tag.equals("acknowledge")) {
                acknowledgeSensor();
            } else if (tag.equals("resume")) {
                resumeSensor();
            }
        } else if (viewId == R.id.parentProbeTextView) {
            sendToParent(0, mProbeId);
        } else if (viewId == R.id.parentGroupTextView) {
            sendToParent(0, mGroupId);
        } else if (viewId == R.id.parentDeviceTextView) {
            sendToParent(4, mDeviceId);
        } else if (viewId == R.id.liveDataButton) {
            showLiveGraphDialog();
        } else if (viewId == R.id.graphOneButton) {
            showTwoDayGraphDialog();
        } else if (viewId == R.id.graphTwoButton) {
            showThirtyDayGraphDialog();
        } else if (viewId == R.id.graphThreeButton) {
            show365DayGraphDialog();
        } else if (viewId == R.id.favoriteView) {
            doAction(6, 0, "");
        }
    }

    /**
     * Titles are already URL-encoded with %20, because showGraph appends them to a query string.
     */
    private void showLiveGraphDialog() {
        showGraph(0, "Live%20Data");
    }

    private void showTwoDayGraphDialog() {
        showGraph(1, "Graph%201");
    }

    private void showThirtyDayGraphDialog() {
        showGraph(2, "Graph%202");
    }

    private void show365DayGraphDialog() {
        showGraph(3, "Graph%203");
    }

    /**
     * Vector graphs need both a high enough server version and API 16. A newer server together
     * with vector support opens GraphActivity. Otherwise a dialog sized to the screen minus 20 dp
     * loads the graph URL with graphid and graphtitle appended, replacing any existing "dialog"
     * fragment.
     */
    private void showGraph(int graphId, String graphTitle) {
        boolean svg = false;
        if (mActiveAccount.isVersionHighEnough("13.1.3.1374") && Build.VERSION.SDK_INT >= 16) {
            svg = true;
        }

        if (mActiveAccount.isVersionHighEnough("14.4.14.3663") && svg) {
            Intent i = new Intent(getActivity(), GraphActivity.class);
            i.putExtra("account", mActiveAccount);
            i.putExtra("objid", mObjId);
            i.putExtra("title", graphTitle);
            i.putExtra("subtitle", mSensor.name);
            i.putExtra("graph_id", graphId);
            getActivity().startActivity(i);
        } else {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int margin = (int)Utilities.dipToPixels(getActivity(), 20);
            int width = size.x - margin;
            int height = size.y - margin;

            String imageUrl; 
            if (svg) {
                imageUrl = JsonAPI.getGraphSvg(mActiveAccount, mObjId, width, height, true);
            } else {
                imageUrl = JsonAPI.getGraph(mActiveAccount, mObjId, width, height, true);	
            }
            imageUrl += "&graphid=" + graphId + "&graphtitle=" + graphTitle;

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            GraphDialogFragment newFragment = new GraphDialogFragment(width, height, imageUrl, svg);
            newFragment.show(ft, "dialog");
        }
    }

    /**
     * Looks up the parent's display name by obj_id in the local content provider, leaving it empty
     * when no row matches, and passes the caller's fragment tag along. Tag 4 also asks for the
     * device header.
     */
    private void sendToParent(int tag, int id) {
        Bundle b = new Bundle();
        String name = "";
        b.putInt("tag", tag);
        if (tag == 4) {
            b.putBoolean("show_device_header", true);
        }
        b.putString("fragment_tag", getTag());
        b.putInt("id", id);

        String[] projection = {"name"};
        String where = "obj_id = ?";
        String[] whereArgs = {String.valueOf(id)};

        Cursor c = getActivity().getContentResolver().query(
                PRTGContentProvider.PGD_PARENT_OBJECT_URI, 
                projection, where, whereArgs, null);
        if (c.moveToNext()) {
            name = c.getString(0);
        }
        c.close();

        b.putString("name", name);

        mCallback.objectSelected(b); 	
    }

    @SuppressLint("NewApi")
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof GaugeView) {
            mContextMenuView = (GaugeView) v;
            String[] projection = {"_id"};
            String where = "sensor_id= ? AND channel_id = ?";
            String[] selectionArgs = { String.valueOf(mSensor.objid), String.valueOf(mContextMenuView.getChannelId()) };

            Cursor c = getActivity().getContentResolver().query(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, 
                    projection, where, selectionArgs, null);

            if (c != null && c.getCount() > 0) {
                menu.add(131072, R.id.menu_do_not_use_channel_as_widget, 2, 
                        getString(R.string.menu_do_not_use_channel_as_widget)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.add(131072, R.id.menu_use_channel_as_widget, 2, 
                        getString(R.string.menu_use_channel_as_widget)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            menu.add(131072, R.id.menu_channel_settings, 2, 
                    R.string.title_activity_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            if (c != null) {
                c.close();
            }

        } else if (v instanceof ImageView) {
            // Map the graph view to its graph type
            if (v.getId() == R.id.liveGraph) {
                mContextMenuGraphType = 0;
            }
            if (v.getId() == R.id.twoDayGraph) {
                mContextMenuGraphType = 1;
            }
            if (v.getId() == R.id.thirtyDayGraph) {
                mContextMenuGraphType = 2;
            }
            if (v.getId() == R.id.yearGraph) {
                mContextMenuGraphType = 3;
            }

            String[] projection = { "_id" };
            String where = "graph_widget_graph_type= ? AND graph_widget_objid = ? AND account_id = ?";
            String[] selectionArgs = { String.valueOf(mContextMenuGraphType), String.valueOf(mObjId), String.valueOf(mActiveAccount.mId)};

            Cursor c = getActivity().getContentResolver().query(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, 
                    projection, where, selectionArgs, null);

            if (c != null && c.getCount() > 0) {
                menu.add(131072, R.id.menu_do_not_use_channel_as_widget, 2, 
                        getString(R.string.menu_do_not_use_graph_as_widget)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                // Graph entries reuse the channel widget item ids; onContextItemSelected tells
                // them apart by whether mContextMenuView or mContextMenuGraphType is set.
                menu.add(131072, R.id.menu_use_channel_as_widget, 2, 
                        getString(R.string.menu_use_graph_as_widget)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        if (mContextMenuView != null) {
            if (item.getItemId() == R.id.menu_use_channel_as_widget) {
                ContentValues values = new ContentValues();
                String title = String.format("%s (%s)", mContextMenuView.getChannelName(), mSensor.name);

                values.put("channel_name", title);
                values.put("sensor_id", mSensor.objid);
                values.put("channel_id", mContextMenuView.getChannelId());
                values.put("account_id", mActiveAccount.mId);

                getActivity().getContentResolver().insert(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, values);
            } else if (item.getItemId() == R.id.menu_do_not_use_channel_as_widget) {
                String where = "sensor_id = ? AND channel_id = ?";
                String[] selectionArgs = { String.valueOf(mSensor.objid), String.valueOf(mContextMenuView.getChannelId()) };

                getActivity().getContentResolver().delete(WidgetContentProvider.CHANNEL_WIDGET_CHOICE_URI, where, selectionArgs);
            } else if (item.getItemId() == R.id.menu_channel_settings) {
                Bundle b = new Bundle();
                b.putString("url", JsonAPI.getChannelEdit(mActiveAccount, mSensor.objid, mContextMenuView.getChannelId()));
                b.putString("title", getString(R.string.channel_settings_title));
                b.putString("subtitle", mContextMenuView.getChannelName());
                b.putInt("tag", 15);
                mCallback.objectSelected(b);
            }
        } else if (mContextMenuGraphType != -1) {
            if (item.getItemId() == R.id.menu_use_channel_as_widget) {
                ContentValues values = new ContentValues();
                String graphType = "";

                if (mContextMenuGraphType == 0) {
                    graphType = "Live Graph";
                } else if (mContextMenuGraphType == 1) {
                    graphType = "Two Day Graph";
                } else if (mContextMenuGraphType == 2) {
                    graphType = "Thirty Day Graph";
                } else if (mContextMenuGraphType == 3) {
                    graphType = "Year Graph";
                }

                String title = String.format("%s %s (%s)", mSensor.name, graphType, mActiveAccount.getName());
                values.put("graph_widget_title", title);
                values.put("account_id", mActiveAccount.mId);
                values.put("graph_widget_objid", mObjId);
                values.put("graph_widget_type", 0);
                values.put("graph_widget_graph_type", mContextMenuGraphType);
                getActivity().getContentResolver().insert(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, values);
            } else if (item.getItemId() == R.id.menu_do_not_use_channel_as_widget) {
                String where = "graph_widget_graph_type= ? AND graph_widget_objid = ? AND account_id = ?";
                String[] selectionArgs = { String.valueOf(mContextMenuGraphType), String.valueOf(mObjId), String.valueOf(mActiveAccount.mId)};
                getActivity().getContentResolver().delete(WidgetContentProvider.GRAPH_WIDGET_CHOICE_URI, where, selectionArgs);
            }
        }
        mContextMenuView = null;
        mContextMenuGraphType = -1;
        return true;
    }

    /**
     * Reads the four graph images from the app-wide cache off the UI thread, holding the image
     * views only weakly.
     */
    private class BitmapLoaderTask extends AsyncTask<String,Void,ArrayList<Bitmap>> {
        private WeakReference<ImageView> liveRef;
        private WeakReference<ImageView> twoDayRef;
        private WeakReference<ImageView> thirtyDayRef;
        private WeakReference<ImageView> yearRef;

        public BitmapLoaderTask(ImageView live, ImageView twoDay, ImageView thirtyDay, ImageView year) {
            liveRef = new WeakReference<ImageView>(live);
            twoDayRef = new WeakReference<ImageView>(twoDay);
            thirtyDayRef = new WeakReference<ImageView>(thirtyDay);
            yearRef = new WeakReference<ImageView>(year);
        }

        @Override
        protected ArrayList<Bitmap> doInBackground(String... params) {
            PRTGDroid app = PRTGDroid.getInstance();
            SensorGraphCache cache = app.getBitmapCache();

            ArrayList<Bitmap> retList = new ArrayList<Bitmap>();
            Bitmap live = cache.get(params[0]);
            Bitmap twoDay = cache.get(params[1]);
            Bitmap thirtyDay = cache.get(params[2]);
            Bitmap year = cache.get(params[3]);
            if (live != null && twoDay != null && thirtyDay != null && year != null) {
                retList.add(live);
                retList.add(twoDay);
                retList.add(thirtyDay);
                retList.add(year);
            }
            return retList;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
            if (bitmaps.size() < 4 ) {
                showGraphButtons();
                mGraphsLayout.setVisibility(View.GONE);
            } else {
                mLiveBitmap = bitmaps.get(0);
                if (liveRef != null && mLiveBitmap != null) {
                    ImageView img = liveRef.get();
                    if (img != null) {
                        img.setImageBitmap(mLiveBitmap);
                    }
                }
                mTwoDayBitmap = bitmaps.get(1);
                if (twoDayRef != null && mTwoDayBitmap != null) {
                    ImageView img = twoDayRef.get();
                    if (img != null) {
                        img.setImageBitmap(mTwoDayBitmap);
                    }
                }
                mThirtyDayBitmap = bitmaps.get(2);
                if (thirtyDayRef != null && mThirtyDayBitmap != null) {
                    ImageView img = thirtyDayRef.get();
                    if (img != null) {
                        img.setImageBitmap(mThirtyDayBitmap);
                    }
                }
                mYearBitmap = bitmaps.get(3);
                if (yearRef != null && mYearBitmap != null) {
                    ImageView img = yearRef.get();
                    if (img != null) {
                        img.setImageBitmap(mYearBitmap);
                    }
                }
                mGraphsLayout.setVisibility(View.VISIBLE);
                mNoGraphsLayout.setVisibility(View.GONE);
            }

            new ChannelLayoutTask().execute(mChannelGridLayout);
        }
    }

    @Override
    public String getUrl() {
        String url = "";
        if (mActiveAccount != null) {
            url = mActiveAccount.getUri() + "/sensor.htm" + "?id=" + mObjId;
        }
        return url;
    }

    @Override
    public String getSubject() {
        String subject = "Unknown";
        if (mSensor != null) {
            subject = mSensor.name;
        }
        return getString(R.string.share_subject_sensor, subject, mActiveAccount.mName );
    }

    /**
     * Orders channels by ascending integer "id" using the difference of the two ids: 3 against 10
     * gives -7, so 3 comes first.
     */
    public static class ChannelSorter implements Comparator<JsonObject> {
        @Override
        public int compare(JsonObject lhs, JsonObject rhs) {
            int lhsId = lhs.get("id").getAsInt();
            int rhsId = rhs.get("id").getAsInt();

            return lhsId - rhsId;
        }
    }
}
