/*
 * Binds a ChildViewHolder's licenseText field to the TextView with id licenseText inside a row
 * view, and clears that field again on unbind. The holder is kept only until the first unbind, so
 * a second unbind throws IllegalStateException.
 */
package com.telnedor.prtgandroid.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class LicenseListAdapter$ChildViewHolder_ViewBinding implements Unbinder {
  private LicenseListAdapter.ChildViewHolder target;

  public LicenseListAdapter$ChildViewHolder_ViewBinding(LicenseListAdapter.ChildViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the row lacks this view or it is not a TextView.
    target.licenseText = Utils.findRequiredViewAsType(source, R.id.licenseText, "field 'licenseText'", TextView.class);
  }

  @Override
  public void unbind() {
    LicenseListAdapter.ChildViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.licenseText = null;
  }
}
