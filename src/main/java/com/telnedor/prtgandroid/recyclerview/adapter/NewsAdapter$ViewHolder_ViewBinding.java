/*
 * Finds the news row's title, description and date text views inside the inflated item view and
 * stores them in the holder's fields. Utils.findRequiredViewAsType throws, naming the field, when
 * the layout lacks that id. unbind() nulls the fields again.
 */
package com.telnedor.prtgandroid.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnedor.prtgandroid.R;

public class NewsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NewsAdapter.ViewHolder target;

  public NewsAdapter$ViewHolder_ViewBinding(NewsAdapter.ViewHolder target, View source) {
    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'titleView'", TextView.class);
    target.descriptionView = Utils.findRequiredViewAsType(source, R.id.descriptionTextView, "field 'descriptionView'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.pubDateTextView, "field 'dateView'", TextView.class);
  }

  @Override
  public void unbind() {
    NewsAdapter.ViewHolder target = this.target;
    // A binding can be cleared only once. A second call finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.descriptionView = null;
    target.dateView = null;
  }
}
