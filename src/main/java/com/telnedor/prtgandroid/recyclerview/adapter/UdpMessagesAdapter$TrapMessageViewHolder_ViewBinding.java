/*
 * Binds the SNMP trap row's eight TextViews into a TrapMessageViewHolder and nulls them on unbind.
 * Setup calls the parent binding first for the shared date and time fields, then finds the trap
 * views. Teardown clears the trap fields and then calls the parent, mirroring that order. The
 * private target reference is set once and cleared on the first unbind, which makes any later
 * unbind throw.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class UdpMessagesAdapter$TrapMessageViewHolder_ViewBinding extends UdpMessagesAdapter$UdpMessageViewHolder_ViewBinding {
  private UdpMessagesAdapter.TrapMessageViewHolder target;

  public UdpMessagesAdapter$TrapMessageViewHolder_ViewBinding(
      UdpMessagesAdapter.TrapMessageViewHolder target, View source) {
    // Binds the shared date fields first, so the trap layout must carry the day, month, year and
    // time ids as well.
    super(target, source);

    this.target = target;

    // A missing id, or a view that is not a TextView, makes construction fail; the field label
    // only appears in that error message.
    target.snmpTrapSource = Utils.findRequiredViewAsType(source, R.id.snmpTrapMessageSource, "field 'snmpTrapSource'", TextView.class);
    target.snmpTrapAgent = Utils.findRequiredViewAsType(source, R.id.snmpTrapMessageAgent, "field 'snmpTrapAgent'", TextView.class);
    target.snmpTrapEnterprise = Utils.findRequiredViewAsType(source, R.id.snmpTrapMessageEnterprise, "field 'snmpTrapEnterprise'", TextView.class);
    target.snmpTrapBindings = Utils.findRequiredViewAsType(source, R.id.snmpTrapMessageBindings, "field 'snmpTrapBindings'", TextView.class);
    target.snmpTrapGenTrap = Utils.findRequiredViewAsType(source, R.id.snmpTrapMessageGenTrap, "field 'snmpTrapGenTrap'", TextView.class);
    target.snmpTrapSpecTrap = Utils.findRequiredViewAsType(source, R.id.snmpTrapMessageSpecTrap, "field 'snmpTrapSpecTrap'", TextView.class);
    target.snmpTrapTimeticks = Utils.findRequiredViewAsType(source, R.id.snmpTrapMessageTimeticks, "field 'snmpTrapTimeticks'", TextView.class);
    target.snmpTrapVersion = Utils.findRequiredViewAsType(source, R.id.snmpTrapMessageVersion, "field 'snmpTrapVersion'", TextView.class);
  }

  @Override
  public void unbind() {
    UdpMessagesAdapter.TrapMessageViewHolder target = this.target;
    // This is reached on a repeated unbind, because the first call nulls the reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.snmpTrapSource = null;
    target.snmpTrapAgent = null;
    target.snmpTrapEnterprise = null;
    target.snmpTrapBindings = null;
    target.snmpTrapGenTrap = null;
    target.snmpTrapSpecTrap = null;
    target.snmpTrapTimeticks = null;
    target.snmpTrapVersion = null;

    // Parent teardown comes after the subclass fields, so it runs in the reverse order of setup.
    super.unbind();
  }
}
