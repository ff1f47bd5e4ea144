/*
 * Shows one channel's details (a gauge, a table of last values and four graph images) and forwards
 * everything else to ChannelDetailsPresenter. createContentView takes the names from the saved
 * "state" bundle or the arguments, wires the views, sizes graphs to the screen when ViewUtilities
 * allows loading them, and then passes the bundle to the presenter's onCreate. The presenter then
 * pushes data back through the ChannelDetailsFragment setters. Clicks on graph images or fallback
 * buttons go to graphClick, and showGraphDialogFragment opens an SVG graph dialog through the
 * navigation service. Bundler builds the argument bundle this fragment and its presenter read.
 */
package com.telnedor.prtgandroid.fragments.channeldetails;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.fragments.channeldetails.di.ChannelDetailsComponent;
import com.telnedor.prtgandroid.fragments.channeldetails.di.DaggerChannelDetailsComponent;
import com.telnedor.prtgandroid.fragments.dialog.GraphDialogFragment;
import com.telnedor.prtgandroid.framework.BaseFragmentImpl;
import com.telnedor.prtgandroid.models.gauge.Gauge;
import com.telnedor.prtgandroid.models.gauge.GaugeFactory;
import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.views.GaugeView;
import com.telnedor.prtgandroid.wrappers.SparseBooleanArrayParcelable;

public class ChannelDetailsFragmentImpl extends BaseFragmentImpl<ChannelDetailsComponent, ChannelDetailsPresenter>
    implements ChannelDetailsFragment, View.OnClickListener {

  private static final String TAG = "ChannelDetailsFragmentImpl";

  private String mChannelName;
  /**
   * Set to true only when the system night flag is set and never reset here; it reaches the
   * presenter as "darkTheme".
   */
  private boolean mDarkTheme;
  private GaugeView mGaugeView;
  private LinearLayout mGraphsLayout;
  private ImageView mLiveImageView;
  private LinearLayout mNoGraphsLayout;
  private ProgressBar mProgressBar;
  private ScrollView mScrollView;
  private String mSensorName;
  private TableLayout mLastValuesTable;
  private ImageView mThirtyDayImageView;
  private ImageView mTwoDayImageView;
  private ImageView mYearImageView;

  @Override
  public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.channel_details, null, false);

    Bundle bundle = null;

    // After recreation the bundle is the "state" one written by onSaveInstanceState, which holds
    // only what the presenter saved; otherwise it is the launch arguments made by Bundler.
    if(savedInstanceState != null) {
      bundle = savedInstanceState.getBundle("state");
    } else {
      bundle = getArguments();
    }

    if(bundle != null) {
      // Keys are read only when present, so a missing name stays null and onResume falls back to
      // the default title.
      if(bundle.containsKey("channelname")) {
        mChannelName = bundle.getString("channelname");
      }

      if(bundle.containsKey("sensorname")) {
        mSensorName = bundle.getString("sensorname");
      }
    }

    mGraphsLayout = (LinearLayout) view.findViewById(R.id.graphsLayout);

    mNoGraphsLayout = (LinearLayout) view.findViewById(R.id.noGraphsLayout);

    Button liveDataButton = (Button) mNoGraphsLayout.findViewById(R.id.liveDataButton);
    // Buttons carry the graph type as a String tag while the images below carry an Integer;
    // onClick parses toString() of either, so both reach graphClick as the same int.
    liveDataButton.setTag(String.valueOf(ChannelDetailsPresenter.LIVE_GRAPH));
    liveDataButton.setOnClickListener(this);

    Button oneDayGraphButton = (Button) mNoGraphsLayout.findViewById(R.id.graphOneButton);
    oneDayGraphButton.setTag(String.valueOf(ChannelDetailsPresenter.TWO_DAY_GRAPH));
    oneDayGraphButton.setOnClickListener(this);

    Button sevenDayGraphButton = (Button) mNoGraphsLayout.findViewById(R.id.graphTwoButton);
    sevenDayGraphButton.setTag(String.valueOf(ChannelDetailsPresenter.THIRTY_DAY_GRAPH));
    sevenDayGraphButton.setOnClickListener(this);

    Button twoMonthsGraphButton = (Button) mNoGraphsLayout.findViewById(R.id.graphThreeButton);
    twoMonthsGraphButton.setTag(String.valueOf(ChannelDetailsPresenter.YEAR_GRAPH));
    twoMonthsGraphButton.setOnClickListener(this);

    mLiveImageView = (ImageView) mGraphsLayout.findViewById(R.id.liveGraph);
    mLiveImageView.setOnClickListener(this);
    mLiveImageView.setTag(ChannelDetailsPresenter.LIVE_GRAPH);
    mTwoDayImageView = (ImageView) mGraphsLayout.findViewById(R.id.twoDayGraph);
    mTwoDayImageView.setOnClickListener(this);
    mTwoDayImageView.setTag(ChannelDetailsPresenter.TWO_DAY_GRAPH);
    mThirtyDayImageView = (ImageView) mGraphsLayout.findViewById(R.id.thirtyDayGraph);
    mThirtyDayImageView.setOnClickListener(this);
    mThirtyDayImageView.setTag(ChannelDetailsPresenter.THIRTY_DAY_GRAPH);
    mYearImageView = (ImageView) mGraphsLayout.findViewById(R.id.yearGraph);
    mYearImageView.setOnClickListener(this);
    mYearImageView.setTag(ChannelDetailsPresenter.YEAR_GRAPH);

    mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
    mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    mGaugeView = (GaugeView) view.findViewById(R.id.gaugeView);

    mLastValuesTable = (TableLayout) view.findViewById(R.id.lastValuesTable);

    // When graphs should not load, only the button panel shows and the presenter gets no size.
    // Otherwise the presenter is told to load graphs, and showBitmaps later swaps the panels.
    if(!ViewUtilities.shouldLoadGraphs(getActivity())) {
      mNoGraphsLayout.setVisibility(View.VISIBLE);
      mGraphsLayout.setVisibility(View.GONE);
    } else {
      Display display = getActivity().getWindowManager().getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);

      // Width is the screen width less 10dp, height a third of it; on a 1080px screen where 10dp
      // is 30px that is 1050 by (int)(1050 × 0.33) = 346.
      int width = size.x - (int) ViewUtilities.dipToPixels(getActivity(), 10);
      int height = (int) (width * 0.33f);

      // Both calls come before mPresenter.onCreate below, so the presenter knows the size and
      // whether to load graphs when it starts.
      mPresenter.setGraphSize(width, height);
      mPresenter.shouldLoadGraphs(true);
    }

    // Masking uiMode keeps only the night bits; NO or UNDEFINED leave mDarkTheme false.
    int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

    if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
      mDarkTheme = true;
    }

    // A launch without arguments still needs a bundle to carry the theme flag.
    if(bundle == null) {
      bundle = new Bundle();
    }

    // This writes into the arguments or saved bundle itself (or an empty one when neither
    // exists), which the presenter receives next.
    bundle.putBoolean("darkTheme", mDarkTheme);

    // Runs on every view creation with whichever bundle was chosen above.
    mPresenter.onCreate(bundle);

    return view;
  }

  @Override
  public Bundle getState() {
    // Empty when no presenter is attached; otherwise the presenter fills it, and
    // onSaveInstanceState nests it under "state", the key createContentView reads back.
    Bundle state = new Bundle();

    if(mPresenter != null) {
      mPresenter.onSaveInstanceState(state);
    }

    return state;
  }

  @Override
  public void hideGauge() {
    mGaugeView.setVisibility(View.GONE);
  }

  @Override
  public void hideLastValue(int hideTextViewId, int showTextViewId) {
    // Hides both views of one row, the pair setLastValue fills; both ids must exist in the table,
    // or findViewById returns null.
    mLastValuesTable.findViewById(hideTextViewId).setVisibility(View.GONE);
    mLastValuesTable.findViewById(showTextViewId).setVisibility(View.GONE);
  }

  @Override
  public void hideLastValues() {
    mLastValuesTable.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View view) {
    // Untagged views are ignored; a tag must be an int or a numeric string, or parseInt throws
    // NumberFormatException.
    Object tag = view.getTag();

    if(tag == null) {
      return;
    }

    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    // The target is the screen less 20dp each way, e.g. 1080×1920 with 20dp = 60px gives
    // 1020×1860.
    int margin = (int) ViewUtilities.dipToPixels(getActivity(), 20);
    int width = size.x - margin;
    int height = size.y - margin;

    mPresenter.graphClick(Integer.parseInt(view.getTag().toString()), width, height);
  }

  @Override
  public ChannelDetailsComponent onCreateNonConfigurationComponent() {
    // Built with the builder's default module only.
    return DaggerChannelDetailsComponent.builder()
        .build();
  }

  @Override
  public void onResume() {
    super.onResume();

    // The cast requires the host to be an AppCompatActivity. The sensor name is the title when
    // known, otherwise a fixed string; the channel name, which may be null, is the subtitle.
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

    if(actionBar != null) {
      if(mSensorName != null) {
        actionBar.setTitle(mSensorName);
      } else {
        actionBar.setTitle(R.string.channel_settings_title);
      }

      actionBar.setSubtitle(mChannelName);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBundle("state", getState());
  }

  @Override
  public void setGauge(JsonObject data) {
    // Only the first usable data builds a gauge; later calls just refresh its data. An invalid
    // gauge is never set on the view, so the view stays hidden.
    if(mGaugeView.getGauge() == null) {
      Gauge gauge = GaugeFactory.gaugeFromJson(data);

      if(gauge.isValid()) {
        mGaugeView.setDrawMinMaxValues(true);
        mGaugeView.setGauge(gauge);
        mGaugeView.setVisibility(View.VISIBLE);
      } else {
        mGaugeView.setVisibility(View.GONE);
      }
    } else {
      mGaugeView.setGaugeData(data);
    }
  }

  @Override
  public void setGraph(int type, Bitmap bitmap) {
    ImageView imageView = null;

    // An unknown type leaves imageView null and the bitmap is dropped.
    switch(type) {
      case ChannelDetailsPresenter.LIVE_GRAPH:
        imageView = mLiveImageView;
        break;
      case ChannelDetailsPresenter.TWO_DAY_GRAPH:
        imageView = mTwoDayImageView;
        break;
      case ChannelDetailsPresenter.THIRTY_DAY_GRAPH:
        imageView = mThirtyDayImageView;
        break;
      case ChannelDetailsPresenter.YEAR_GRAPH:
        imageView = mYearImageView;
        break;
    }

    if(imageView != null) {
      imageView.setImageBitmap(bitmap);
    }

  }

  @Override
  public void setLastValue(int textViewId, String text, int textViewId2, String text2) {
    // Both ids must exist in the table; making each view visible undoes hideLastValue.
    TextView lastValueTextView = (TextView) mLastValuesTable.findViewById(textViewId);
    lastValueTextView.setText(text);
    lastValueTextView.setVisibility(View.VISIBLE);

    TextView lastValueTextView2 = (TextView) mLastValuesTable.findViewById(textViewId2);
    lastValueTextView2.setText(text2);
    lastValueTextView2.setVisibility(View.VISIBLE);
  }

  @Override
  public void show() {
    // Swaps the loading spinner for the scrolling content.
    mProgressBar.setVisibility(View.GONE);
    mScrollView.setVisibility(View.VISIBLE);
  }

  @Override
  public void showBitmaps() {
    // Reverses the no-graphs branch of createContentView.
    mNoGraphsLayout.setVisibility(View.GONE);
    mGraphsLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void showGraphDialogFragment(String url) {
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    int margin = (int) ViewUtilities.dipToPixels(getActivity(), 20);
    int width = size.x - margin;
    int height = size.y - margin;

    // Uses the same screen-less-20dp size as onClick and asks the dialog to draw the URL as SVG.
    Bundle bundle = new GraphDialogFragment.Bundler()
        .withWidth(width)
        .withHeight(height)
        .withUrl(url)
        .usingSvg(true)
        .bundle();

    // dialog id 0 is the graph dialog
    PRTGDroid.getInstance().getNavigationService().showDialog(0, bundle);
  }

  @Override
  public void showLastValues() {
    mLastValuesTable.setVisibility(View.VISIBLE);
  }

  /**
   * Each call puts into one shared Bundle, which bundle() returns without copying. Only
   * "channelname" and "sensorname" are read in this fragment; the other keys reach the presenter
   * through onCreate's bundle.
   */
  public static class Bundler {

    private final Bundle mBundle = new Bundle();

    public Bundle bundle() {
      return mBundle;
    }

    public Bundler withChannelId(int channelId) {
      mBundle.putInt("channelid", channelId);

      return this;
    }

    public Bundler withChannelName(String channelName) {
      mBundle.putString("channelname", channelName);

      return this;
    }

    public Bundler withChannels(SparseBooleanArrayParcelable channels) {
      mBundle.putParcelable("channelgraphfilter", channels);

      return this;
    }

    public Bundler withObjectId(int objectId) {
      mBundle.putInt("id", objectId);

      return this;
    }

    public Bundler withSensorName(String sensorName) {
      mBundle.putString("sensorname", sensorName);

      return this;
    }
  }
}
