/*
 * Binds the four date and time TextViews that every UDP message row shares and nulls them on
 * unbind. Both row bindings extend this class and call it first.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class UdpMessagesAdapter$UdpMessageViewHolder_ViewBinding implements Unbinder {
  private UdpMessagesAdapter.UdpMessageViewHolder target;

  public UdpMessagesAdapter$UdpMessageViewHolder_ViewBinding(
      UdpMessagesAdapter.UdpMessageViewHolder target, View source) {
    // Kept so unbind can tell whether the bindings are still live.
    this.target = target;

    // Fails at construction if the row lacks the id or the view is not a TextView.
    target.syslogDay = Utils.findRequiredViewAsType(source, R.id.dayTextView, "field 'syslogDay'", TextView.class);
    target.syslogMonth = Utils.findRequiredViewAsType(source, R.id.monthTextView, "field 'syslogMonth'", TextView.class);
    target.syslogYear = Utils.findRequiredViewAsType(source, R.id.yearTextView, "field 'syslogYear'", TextView.class);
    target.syslogTime = Utils.findRequiredViewAsType(source, R.id.timeTextView, "field 'syslogTime'", TextView.class);
  }

  @Override
  public void unbind() {
    UdpMessagesAdapter.UdpMessageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a second call always throws above.
    this.target = null;

    target.syslogDay = null;
    target.syslogMonth = null;
    target.syslogYear = null;
    target.syslogTime = null;
  }
}
