/*
 * Binds and unbinds the eight TextView fields of the log row ViewHolder, as its constructor
 * requests through Butter Knife.
 */
package com.telnedor.prtgandroid.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;

// Generated code from Butter Knife. Do not modify!
public class LogsJSONAdapterWithUsertime$ViewHolder$$ViewInjector {
  /**
   * Every lookup is required, so a layout missing any of these ids fails with the quoted field
   * name; each view is cast to TextView without a check.
   */
  public static void inject(ButterKnife.Finder finder, final com.telnedor.prtgandroid.adapters.LogsJSONAdapterWithUsertime.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.monthTextView, "field 'month'");
    target.month = (TextView) view;
    view = finder.findRequiredView(source, R.id.dayTextView, "field 'day'");
    target.day = (TextView) view;
    view = finder.findRequiredView(source, R.id.yearTextView, "field 'year'");
    target.year = (TextView) view;
    view = finder.findRequiredView(source, R.id.timeTextView, "field 'time'");
    target.time = (TextView) view;
    view = finder.findRequiredView(source, R.id.parentTextView, "field 'parent'");
    target.parent = (TextView) view;
    view = finder.findRequiredView(source, R.id.objectTextView, "field 'object'");
    target.object = (TextView) view;
    view = finder.findRequiredView(source, R.id.statusTextView, "field 'status'");
    target.status = (TextView) view;
    view = finder.findRequiredView(source, R.id.messageTextView, "field 'message'");
    target.message = (TextView) view;
  }

  /**
   * Drops all view references so the holder no longer keeps the row's views.
   */
  public static void reset(com.telnedor.prtgandroid.adapters.LogsJSONAdapterWithUsertime.ViewHolder target) {
    target.month = null;
    target.day = null;
    target.year = null;
    target.time = null;
    target.parent = null;
    target.object = null;
    target.status = null;
    target.message = null;
  }
}
