/*
 * Looks up the nine text views of a probe, group or device row in the item view and stores them in
 * the holder's fields: the name plus eight sensor-state counters (up, down, down acknowledged,
 * down partial, warning, paused, unusual, unknown). Each lookup throws, naming the field, when the
 * layout lacks that id. Fields and ids do not always share a word, for example downPartView reads
 * downPartialTextView and warnView reads warningTextView.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class ProbeGroupDeviceAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ProbeGroupDeviceAdapter.ViewHolder target;

  public ProbeGroupDeviceAdapter$ViewHolder_ViewBinding(
      ProbeGroupDeviceAdapter.ViewHolder target, View source) {
    // The target is kept only so unbind() can clear the same holder later.
    this.target = target;

    target.nameView = Utils.findRequiredViewAsType(source, R.id.nameTextView, "field 'nameView'", TextView.class);
    target.upView = Utils.findRequiredViewAsType(source, R.id.upTextView, "field 'upView'", TextView.class);
    target.downView = Utils.findRequiredViewAsType(source, R.id.downTextView, "field 'downView'", TextView.class);
    target.downAckView = Utils.findRequiredViewAsType(source, R.id.downAckTextView, "field 'downAckView'", TextView.class);
    target.downPartView = Utils.findRequiredViewAsType(source, R.id.downPartialTextView, "field 'downPartView'", TextView.class);
    target.warnView = Utils.findRequiredViewAsType(source, R.id.warningTextView, "field 'warnView'", TextView.class);
    target.pauseView = Utils.findRequiredViewAsType(source, R.id.pausedTextView, "field 'pauseView'", TextView.class);
    target.unusualView = Utils.findRequiredViewAsType(source, R.id.unusualTextView, "field 'unusualView'", TextView.class);
    target.unknownView = Utils.findRequiredViewAsType(source, R.id.unknownTextView, "field 'unknownView'", TextView.class);
  }

  @Override
  public void unbind() {
    ProbeGroupDeviceAdapter.ViewHolder target = this.target;
    // unbind() can run once per binding. A second call finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the holder's references to the row views.
    target.nameView = null;
    target.upView = null;
    target.downView = null;
    target.downAckView = null;
    target.downPartView = null;
    target.warnView = null;
    target.pauseView = null;
    target.unusualView = null;
    target.unknownView = null;
  }
}
