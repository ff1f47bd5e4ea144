/*
 * Looks up each status and title view of a LibraryViewHolder by id in the row view and assigns it
 * to the holder's fields; unbind clears those fields again.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class LibraryAdapter$LibraryViewHolder_ViewBinding implements Unbinder {
  private LibraryAdapter.LibraryViewHolder target;

  public LibraryAdapter$LibraryViewHolder_ViewBinding(LibraryAdapter.LibraryViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not a TextView, and the
    // quoted field name appears in that error.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.down = Utils.findRequiredViewAsType(source, R.id.downTextView, "field 'down'", TextView.class);
    target.downAck = Utils.findRequiredViewAsType(source, R.id.downAckTextView, "field 'downAck'", TextView.class);
    target.downPart = Utils.findRequiredViewAsType(source, R.id.downPartialTextView, "field 'downPart'", TextView.class);
    target.warning = Utils.findRequiredViewAsType(source, R.id.warningTextView, "field 'warning'", TextView.class);
    target.up = Utils.findRequiredViewAsType(source, R.id.upTextView, "field 'up'", TextView.class);
    target.paused = Utils.findRequiredViewAsType(source, R.id.pausedTextView, "field 'paused'", TextView.class);
    target.unusual = Utils.findRequiredViewAsType(source, R.id.unusualTextView, "field 'unusual'", TextView.class);
    // statusLayout is only shown or hidden, so it is bound as a plain View with no cast.
    target.statusLayout = Utils.findRequiredView(source, R.id.statusLayout, "field 'statusLayout'");
  }

  @Override
  public void unbind() {
    LibraryAdapter.LibraryViewHolder target = this.target;
    // Unbinding twice is an error, because the target reference is dropped on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.down = null;
    target.downAck = null;
    target.downPart = null;
    target.warning = null;
    target.up = null;
    target.paused = null;
    target.unusual = null;
    target.statusLayout = null;
  }
}
