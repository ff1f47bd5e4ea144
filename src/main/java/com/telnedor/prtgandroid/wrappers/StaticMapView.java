/*
 * Sets up three graph previews inside an existing layout and makes each one open a full-screen
 * graph dialog when tapped. Build sizes the container and the two-day, thirty-day and year frames,
 * and tags each image view with its graph. The Builder fills the fields of one private instance.
 * The small size is applied once at build time, while the base URL, full-screen size and SVG flag
 * are read again on every click.
 */
package com.telnedor.prtgandroid.wrappers;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.fragments.dialog.GraphDialogFragment;

public class StaticMapView {

    /**
     * Stored on the image views under static_map_view_frame_type_id; 1, 2 and 3 match the graphid
     * each view's click sends.
     */
    public static Integer TAG_TWO_DAY_GRAPH = 1;
    public static Integer TAG_THIRTY_DAY_GRAPH = 2;
    public static Integer TAG_YEAR_GRAPH = 3;

    private String mBaseFullScreenGraphUrl;
    private int mGraphWidth, mGraphHeight, mFullScreenWidth, mFullScreenHeight;
    private View mRoot;
    private FragmentManager mFragmentManager;
    private boolean mUsingSvg = false;

    private StaticMapView() {}

    /**
     * Needs attachedTo to have set the root, and the root must contain all four frames and three
     * image views; findViewById returns null for a missing id, and the next call on it throws.
     */
    private View buildView() {

        if (mRoot == null) {
            throw new IllegalArgumentException("Root view cannot be null");
        }

        final FrameLayout staticMapContainer = (FrameLayout) mRoot.findViewById(R.id.staticMapFrame);
        // The width and height are 0 unless smallGraphSize was called before build.
        setFrameLayoutDimensions(staticMapContainer, mGraphWidth, mGraphHeight);

        final FrameLayout twoDaysFrameLayout = (FrameLayout) mRoot.findViewById(R.id.twoDayFrame);
        View twoDaysView = twoDaysFrameLayout.findViewById(R.id.twoDayGraphImageView);
        twoDaysView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog("&graphid=1&graphtitle=2%20Days");
            }
        });

        twoDaysView.setTag(R.id.static_map_view_frame_type_id, TAG_TWO_DAY_GRAPH);

        setFrameLayoutDimensions(twoDaysFrameLayout, mGraphWidth, mGraphHeight);

        FrameLayout thirtyDayFrameLayout = (FrameLayout) mRoot.findViewById(R.id.thirtyDayFrame);
        View thirtyDayView = thirtyDayFrameLayout.findViewById(R.id.thirtyDayGraphImageView);
        thirtyDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog("&graphid=2&graphtitle=30%20Days");
            }
        });

        setFrameLayoutDimensions(thirtyDayFrameLayout, mGraphWidth, mGraphHeight);

        thirtyDayView.setTag(R.id.static_map_view_frame_type_id, TAG_THIRTY_DAY_GRAPH);

        FrameLayout yearFrameLayout = (FrameLayout) mRoot.findViewById(R.id.yearFrame);
        View yearView = yearFrameLayout.findViewById(R.id.yearGraphImageView);
        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog("&graphid=3&graphtitle=365%20Days");
            }
        });

        setFrameLayoutDimensions(yearFrameLayout, mGraphWidth, mGraphHeight);

        yearView.setTag(R.id.static_map_view_frame_type_id, TAG_YEAR_GRAPH);
        return mRoot;
    }

    /**
     * Reuses the frame's current LayoutParams, which exist once the frame has a parent; setting
     * them back makes the view request a layout with the new size.
     */
    private void setFrameLayoutDimensions(FrameLayout layout, int width, int height) {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = width;
        params.height = height;
        layout.setLayoutParams(params);
    }

    /**
     * The dialog URL is the base URL plus the suffix, for example base +
     * "&graphid=2&graphtitle=30%20Days" for the thirty-day view.
     */
    private void showDialog(String suffix) {

        Bundle args = new GraphDialogFragment.Bundler()
                .withWidth(mFullScreenWidth)
                .withHeight(mFullScreenHeight)
                .withUrl(mBaseFullScreenGraphUrl + suffix)
                .usingSvg(mUsingSvg)
                .bundle();

        PRTGDroid.getInstance().getNavigationService().showDialog(0, args);
    }

    /**
     * Each setter writes straight into the single StaticMapView made in the constructor and
     * returns the builder for chaining, so setters may come in any order before build.
     */
    public static class Builder {

        private StaticMapView mView;

        public Builder(FragmentManager fragmentManager) {
            mView = new StaticMapView();
            mView.mFragmentManager = fragmentManager;
        }

        public Builder attachedTo(View rootView) {
            mView.mRoot = rootView;
            return this;
        }

        /**
         * Throws IllegalArgumentException if attachedTo was not called first.
         */
        public View build() {
            return mView.buildView();
        }

        public Builder fullGraphSize(int width, int height) {
            mView.mFullScreenWidth = width;
            mView.mFullScreenHeight = height;
            return this;
        }

        public Builder smallGraphSize(int width, int height) {
            mView.mGraphWidth = width;
            mView.mGraphHeight = height;
            return this;
        }

        public Builder withBaseFullscreenGraphUrl(String url) {
            mView.mBaseFullScreenGraphUrl = url;
            return this;
        }

        public Builder usingSvg(boolean svg) {
            mView.mUsingSvg = svg;
            return this;
        }
    }
}
