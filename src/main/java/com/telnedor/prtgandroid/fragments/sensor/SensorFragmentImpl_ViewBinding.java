/*
 * Binds the sensor screen's views into SensorFragmentImpl fields and releases them again. The
 * constructor looks up every view under source by id and stores it in the matching field. unbind
 * drops the target and sets each of those fields back to null, so the fragment keeps no view
 * references after its view is torn down.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.views.GaugeLayout;
import com.telnedor.prtgandroid.views.ProgressGraphView;

/**
 * Classic ButterKnife binding
 */
public class SensorFragmentImpl_ViewBinding implements Unbinder {
  private SensorFragmentImpl target;

  public SensorFragmentImpl_ViewBinding(SensorFragmentImpl target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent under source or the view is not of the
    // given class; the quoted field name appears in that error.
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mSpinner'", ProgressBar.class);
    target.mFavoriteSpinner = Utils.findRequiredViewAsType(source, R.id.favoriteProgressBar, "field 'mFavoriteSpinner'", ProgressBar.class);
    target.mRatingSpinner = Utils.findRequiredViewAsType(source, R.id.ratingProgressBar, "field 'mRatingSpinner'", ProgressBar.class);
    target.mActionButton = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mActionButton'", FloatingActionButton.class);
    target.mFavoriteToggleButton = Utils.findRequiredViewAsType(source, R.id.favoriteView, "field 'mFavoriteToggleButton'", ImageButton.class);
    // These three layouts are stored as plain View, so only their presence is checked, not their
    // type.
    target.mSensorLayout = Utils.findRequiredView(source, R.id.sensorDetailsLayout, "field 'mSensorLayout'");
    target.mGraphsLayout = Utils.findRequiredView(source, R.id.graphsLayout, "field 'mGraphsLayout'");
    target.mNoGraphsLayout = Utils.findRequiredView(source, R.id.noGraphsLayout, "field 'mNoGraphsLayout'");
    target.mRatingBar = Utils.findRequiredViewAsType(source, R.id.priorityRatingBar, "field 'mRatingBar'", RatingBar.class);
    target.mChannelGridLayout = Utils.findRequiredViewAsType(source, R.id.channelLayout, "field 'mChannelGridLayout'", GaugeLayout.class);
    target.mLiveGraph = Utils.findRequiredViewAsType(source, R.id.liveGraph, "field 'mLiveGraph'", ProgressGraphView.class);
    target.mTwoDayGraph = Utils.findRequiredViewAsType(source, R.id.twoDayGraph, "field 'mTwoDayGraph'", ProgressGraphView.class);
    target.mThirtyDayGraph = Utils.findRequiredViewAsType(source, R.id.thirtyDayGraph, "field 'mThirtyDayGraph'", ProgressGraphView.class);
    target.mYearGraph = Utils.findRequiredViewAsType(source, R.id.yearGraph, "field 'mYearGraph'", ProgressGraphView.class);
    target.mLatestMessageLayout = Utils.findRequiredView(source, R.id.latestMessageLayout, "field 'mLatestMessageLayout'");
  }

  @Override
  public void unbind() {
    SensorFragmentImpl target = this.target;
    // Clearing target before the fields makes a second unbind fail here instead of repeating the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is reset here; a field added there must be added
    // here too.
    target.mSpinner = null;
    target.mFavoriteSpinner = null;
    target.mRatingSpinner = null;
    target.mActionButton = null;
    target.mFavoriteToggleButton = null;
    target.mSensorLayout = null;
    target.mGraphsLayout = null;
    target.mNoGraphsLayout = null;
    target.mRatingBar = null;
    target.mChannelGridLayout = null;
    target.mLiveGraph = null;
    target.mTwoDayGraph = null;
    target.mThirtyDayGraph = null;
    target.mYearGraph = null;
    target.mLatestMessageLayout = null;
  }
}
