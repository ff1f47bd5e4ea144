/*
 * Binds the nine view fields of a ticket row holder to child views of an inflated row: seven
 * TextViews, a RatingBar and an ImageView. unbind clears them again. ButterKnife.bind in
 * TicketsAdapter.ViewHolder reaches this class by its name. Each field is set before the holder's
 * first bind.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class TicketsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TicketsAdapter.ViewHolder target;

  public TicketsAdapter$ViewHolder_ViewBinding(TicketsAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup finds the child by id and casts it to the field's type. If an id is missing from
    // tickets_item, or the view has a different type, the lookup fails, and the quoted field name
    // is reported.
    target.month = Utils.findRequiredViewAsType(source, R.id.monthTextView, "field 'month'", TextView.class);
    target.day = Utils.findRequiredViewAsType(source, R.id.dayTextView, "field 'day'", TextView.class);
    target.year = Utils.findRequiredViewAsType(source, R.id.yearTextView, "field 'year'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.timeTextView, "field 'time'", TextView.class);
    target.object = Utils.findRequiredViewAsType(source, R.id.objectTextView, "field 'object'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.messageTextView, "field 'message'", TextView.class);
    target.assignedTo = Utils.findRequiredViewAsType(source, R.id.assignedToTextView, "field 'assignedTo'", TextView.class);
    // Priority must be a RatingBar in the layout, and statusIcon an ImageView. A plain TextView
    // under either id fails the typed lookup.
    target.priority = Utils.findRequiredViewAsType(source, R.id.priorityRatingBar, "field 'priority'", RatingBar.class);
    target.statusIcon = Utils.findRequiredViewAsType(source, R.id.statusIcon, "field 'statusIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    TicketsAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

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
