/*
 * View contract the channel-details presenter drives: showing or hiding the gauge and last-value
 * rows, putting graph bitmaps into place by graph type, and opening a larger graph dialog for a
 * URL.
 */
package com.telnedor.prtgandroid.fragments.channeldetails;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.framework.BaseFragment;

public interface ChannelDetailsFragment extends BaseFragment {

  void hideGauge();

  void hideLastValue(int hideTextViewId, int showTextViewId);

  void hideLastValues();

  void setGauge(JsonObject channel);

  void setGraph(int type, Bitmap bitmap);

  void setLastValue(int textViewId, String name, int valueTextViewId, String value);

  void show();

  void showBitmaps();

  void showGraphDialogFragment(String url);

  void showLastValues();
}
