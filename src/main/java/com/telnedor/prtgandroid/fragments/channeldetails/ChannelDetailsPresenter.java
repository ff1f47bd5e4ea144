/*
 * Presenter contract for channel details; the four constants name the graphs and are the tags the
 * fragment passes to graphClick and receives in setGraph.
 */
package com.telnedor.prtgandroid.fragments.channeldetails;

import com.telnedor.prtgandroid.framework.Presenter;

public interface ChannelDetailsPresenter extends Presenter<ChannelDetailsFragment> {

  int LIVE_GRAPH = 0;
  int TWO_DAY_GRAPH = 1;
  int THIRTY_DAY_GRAPH = 2;
  int YEAR_GRAPH = 3;

  void graphClick(int graphKind, int width, int height);

  void setGraphSize(int width, int height);

  void shouldLoadGraphs(boolean shouldLoadGraphs);
}
