/*
 * Binds a GroupViewHolder's two TextView fields to views found in a header row, and sets them back
 * to null on unbind. The holder reference is cleared on the first unbind, so a second unbind
 * throws IllegalStateException.
 */
package com.telnedor.prtgandroid.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class LicenseListAdapter$GroupViewHolder_ViewBinding implements Unbinder {
  private LicenseListAdapter.GroupViewHolder target;

  public LicenseListAdapter$GroupViewHolder_ViewBinding(LicenseListAdapter.GroupViewHolder target,
      View source) {
    this.target = target;

    target.libraryName = Utils.findRequiredViewAsType(source, R.id.libraryName, "field 'libraryName'", TextView.class);
    // The authorName field is bound to the view id authorTextView, not to an id of the same name.
    target.authorName = Utils.findRequiredViewAsType(source, R.id.authorTextView, "field 'authorName'", TextView.class);
  }

  @Override
  public void unbind() {
    LicenseListAdapter.GroupViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.libraryName = null;
    target.authorName = null;
  }
}
