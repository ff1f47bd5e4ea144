/*
 * Contract for a list item: initialise it with a Context, create its view from an inflater, then
 * fill that view.
 */
package com.telnedor.prtgandroid.interfaces;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface SegmentedListInterface {
    void initialize(Context context);
    View createView(LayoutInflater inflater);
    void populateView(View view);
}
