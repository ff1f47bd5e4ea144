/*
 * Assigns each date, time, object, status and message TextView of a LogsViewHolder from the row
 * view by id, and clears them all again on unbind.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class LogsAdapter$LogsViewHolder_ViewBinding implements Unbinder {
  private LogsAdapter.LogsViewHolder target;

  public LogsAdapter$LogsViewHolder_ViewBinding(LogsAdapter.LogsViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the inflated layout or the view is not a
    // TextView.
    target.month = Utils.findRequiredViewAsType(source, R.id.monthTextView, "field 'month'", TextView.class);
    target.day = Utils.findRequiredViewAsType(source, R.id.dayTextView, "field 'day'", TextView.class);
    target.year = Utils.findRequiredViewAsType(source, R.id.yearTextView, "field 'year'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.timeTextView, "field 'time'", TextView.class);
    target.parent = Utils.findRequiredViewAsType(source, R.id.parentTextView, "field 'parent'", TextView.class);
    target.object = Utils.findRequiredViewAsType(source, R.id.objectTextView, "field 'object'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.statusTextView, "field 'status'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.messageTextView, "field 'message'", TextView.class);
  }

  @Override
  public void unbind() {
    LogsAdapter.LogsViewHolder target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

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
