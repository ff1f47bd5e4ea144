/*
 * Binds and unbinds the title, description and date TextViews of the news row ViewHolder through
 * Butter Knife.
 */
package com.telnedor.prtgandroid.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telnedor.prtgandroid.R;

// Generated code from Butter Knife. Do not modify!
public class NewsAdapter$ViewHolder$$ViewInjector {
  /**
   * Every id must exist in the inflated layout; the quoted names identify the field when one is
   * missing.
   */
  public static void inject(ButterKnife.Finder finder, final com.telnedor.prtgandroid.adapters.NewsAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleTextView, "field 'titleView'");
    target.titleView = (TextView) view;
    view = finder.findRequiredView(source, R.id.descriptionTextView, "field 'descriptionView'");
    target.descriptionView = (TextView) view;
    view = finder.findRequiredView(source, R.id.pubDateTextView, "field 'dateView'");
    target.dateView = (TextView) view;
  }

  /**
   * Clears the three view references so the holder no longer keeps the row's views.
   */
  public static void reset(com.telnedor.prtgandroid.adapters.NewsAdapter.ViewHolder target) {
    target.titleView = null;
    target.descriptionView = null;
    target.dateView = null;
  }
}
