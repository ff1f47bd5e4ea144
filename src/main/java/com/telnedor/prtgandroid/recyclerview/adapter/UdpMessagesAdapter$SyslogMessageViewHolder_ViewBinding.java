/*
 * Binds the syslog row's TextViews into a SyslogMessageViewHolder and clears them again on unbind.
 * The constructor first lets the parent binding fill the four shared date and time fields, then
 * looks up ten syslog-specific views in the inflated row. Unbind nulls the syslog fields before
 * handing over to the parent, so teardown runs in the reverse order of setup. The binding keeps
 * its own typed reference to the holder, and that reference also guards against a second unbind.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class UdpMessagesAdapter$SyslogMessageViewHolder_ViewBinding extends UdpMessagesAdapter$UdpMessageViewHolder_ViewBinding {
  private UdpMessagesAdapter.SyslogMessageViewHolder target;

  public UdpMessagesAdapter$SyslogMessageViewHolder_ViewBinding(
      UdpMessagesAdapter.SyslogMessageViewHolder target, View source) {
    // Must run first: it binds the day, month, year and time fields, which onBindViewHolder writes
    // for every row, so the syslog layout must also contain those ids.
    super(target, source);

    this.target = target;

    // Each lookup fails at construction if the row has no view with that id or the view is not a
    // TextView; the quoted field name only labels that error.
    target.syslogSource = Utils.findRequiredViewAsType(source, R.id.syslogMessageSource, "field 'syslogSource'", TextView.class);
    target.syslogMessage = Utils.findRequiredViewAsType(source, R.id.syslogMessageMessage, "field 'syslogMessage'", TextView.class);
    target.syslogHostname = Utils.findRequiredViewAsType(source, R.id.syslogMessageHostname, "field 'syslogHostname'", TextView.class);
    target.syslogTimestamp = Utils.findRequiredViewAsType(source, R.id.syslogMessageTimestamp, "field 'syslogTimestamp'", TextView.class);
    target.syslogSeverity = Utils.findRequiredViewAsType(source, R.id.syslogMessageSeverity, "field 'syslogSeverity'", TextView.class);
    target.syslogTag = Utils.findRequiredViewAsType(source, R.id.syslogMessageTag, "field 'syslogTag'", TextView.class);
    target.syslogFacility = Utils.findRequiredViewAsType(source, R.id.syslogMessageFacility, "field 'syslogFacility'", TextView.class);
    target.syslogAppname = Utils.findRequiredViewAsType(source, R.id.syslogMessageAppname, "field 'syslogAppname'", TextView.class);
    target.syslogProcId = Utils.findRequiredViewAsType(source, R.id.syslogMessageProcId, "field 'syslogProcId'", TextView.class);
    target.syslogMsgId = Utils.findRequiredViewAsType(source, R.id.syslogMessageMsgId, "field 'syslogMsgId'", TextView.class);
  }

  @Override
  public void unbind() {
    UdpMessagesAdapter.SyslogMessageViewHolder target = this.target;
    // The reference is cleared just below, so calling unbind a second time always ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.syslogSource = null;
    target.syslogMessage = null;
    target.syslogHostname = null;
    target.syslogTimestamp = null;
    target.syslogSeverity = null;
    target.syslogTag = null;
    target.syslogFacility = null;
    target.syslogAppname = null;
    target.syslogProcId = null;
    target.syslogMsgId = null;

    // The parent is unbound last, so its date fields are cleared after the subclass fields.
    super.unbind();
  }
}
