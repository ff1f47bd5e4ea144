/*
 * Looks up the user, message and date-time text views of a history row in the item view and
 * assigns them to the holder's fields. Each lookup throws, naming the field, when the layout lacks
 * that id. unbind() nulls all three fields.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class ObjectHistoryAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ObjectHistoryAdapter.ViewHolder target;

  public ObjectHistoryAdapter$ViewHolder_ViewBinding(ObjectHistoryAdapter.ViewHolder target,
      View source) {
    // The target is kept only so unbind() can clear its fields later.
    this.target = target;

    target.userView = Utils.findRequiredViewAsType(source, R.id.userTextView, "field 'userView'", TextView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.messageTextView, "field 'messageView'", TextView.class);
    target.dateTimeView = Utils.findRequiredViewAsType(source, R.id.dateTimeTextView, "field 'dateTimeView'", TextView.class);
  }

  @Override
  public void unbind() {
    ObjectHistoryAdapter.ViewHolder target = this.target;
    // Guards against a second unbind, which would otherwise pass silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userView = null;
    target.messageView = null;
    target.dateTimeView = null;
  }
}
