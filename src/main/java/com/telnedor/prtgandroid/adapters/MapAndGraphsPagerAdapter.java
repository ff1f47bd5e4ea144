/*
 * Shows two fixed pages in a ViewPager: page 0 holds the main view at full width and page 1 holds
 * the static map view. The map page's width is the multiplier given to the constructor. Both views
 * are created by the caller and only attached to the pager's container here.
 */
package com.telnedor.prtgandroid.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * PagerAdapter showing a main view and a static map view side by side
 */
public class MapAndGraphsPagerAdapter extends PagerAdapter {

    // <editor-fold desc="members">
    private View mMainView;
    private View mStaticMapView;

    /**
     * Fraction of the pager width taken by page 1; for example 0.5 makes the map page half as wide
     * as the pager.
     */
    private float mMapWidthMultiplier;
    // </editor-fold desc="members">

    // <editor-fold desc="initialization">
    public MapAndGraphsPagerAdapter(View mainView, View staticView,
                                    float mapWidthMultiplier) {
        super();
        mMainView = mainView;
        mStaticMapView = staticView;
        mMapWidthMultiplier = mapWidthMultiplier;
    }
    // </editor-fold desc="initialization">

    // <editor-fold desc="PagerAdapter methods">
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are keyed by their views, so a page matches when the view is the object returned
        // by instantiateItem.
        return view == (View) o;
    }

    @Override
    public float getPageWidth(int position) {
        // Only the map page uses the multiplier; page 0 gets 1, the full width.
        if (position == 1) {
            return mMapWidthMultiplier;
        }

        // return the full size otherwise
        return 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position == 0) {
            // The view is added only while it has no parent, because adding a view that already
            // has a parent throws IllegalStateException.
            if (mMainView.getParent() == null) {
                container.addView(mMainView, 0);
            }
            return mMainView;
        } else if (position == 1) {
            if (mStaticMapView.getParent() == null) {
                container.addView(mStaticMapView, 0);
            }
            return mStaticMapView;
        }
        // getCount returns 2, so the pager only asks for positions 0 and 1; other positions go to
        // the base class.
        return super.instantiateItem(container, position);
    }
    // </editor-fold desc="PagerAdapter methods">
}
