/*
 * Binds the nine row widgets of a ticket list item to a TicketsJSONAdapter.ViewHolder and later
 * clears them. inject looks up each required view by its resource id in source through the
 * ButterKnife finder and casts it to the holder field's widget type; reset nulls the same nine
 * fields so the holder no longer references the row's views.
 */
package com.telnedor.prtgandroid.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;

// Generated code from Butter Knife. Do not modify!
public class TicketsJSONAdapter$ViewHolder$$ViewInjector {
  /**
   * Each lookup is required, so a layout missing any of these ids fails here instead of leaving a
   * null field; the quoted text names the field in that failure message.
   */
  public static void inject(ButterKnife.Finder finder, final com.telnedor.prtgandroid.adapters.TicketsJSONAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.monthTextView, "field 'month'");
    target.month = (TextView) view;
    view = finder.findRequiredView(source, R.id.dayTextView, "field 'day'");
    target.day = (TextView) view;
    view = finder.findRequiredView(source, R.id.yearTextView, "field 'year'");
    target.year = (TextView) view;
    view = finder.findRequiredView(source, R.id.timeTextView, "field 'time'");
    target.time = (TextView) view;
    view = finder.findRequiredView(source, R.id.objectTextView, "field 'object'");
    target.object = (TextView) view;
    view = finder.findRequiredView(source, R.id.messageTextView, "field 'message'");
    target.message = (TextView) view;
    view = finder.findRequiredView(source, R.id.assignedToTextView, "field 'assignedTo'");
    target.assignedTo = (TextView) view;
    view = finder.findRequiredView(source, R.id.priorityRatingBar, "field 'priority'");
    target.priority = (RatingBar) view;
    view = finder.findRequiredView(source, R.id.statusIcon, "field 'statusIcon'");
    target.statusIcon = (ImageView) view;
  }

  /**
   * Clears exactly the fields inject assigned, in the same order.
   */
  public static void reset(com.telnedor.prtgandroid.adapters.TicketsJSONAdapter.ViewHolder target) {
    target.month = null;
    target.day = null;
    target.year = null;
    target.time = null;
    target.object = null;
    target.message = null;
    target.assignedTo = null;
    target.priority = null;
    target.statusIcon = null;
  }
}
