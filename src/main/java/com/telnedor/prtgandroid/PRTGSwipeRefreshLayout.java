/*
 * Holds back setRefreshing calls made before the first measure pass. Until onMeasure has run once,
 * the requested state is only stored, and the first onMeasure hands the latest stored value to the
 * base class.
 */
package com.telnedor.prtgandroid;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PRTGSwipeRefreshLayout extends SwipeRefreshLayout {

    private boolean initialized = false;
    private boolean pendingRefreshing = false;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!initialized) {

            initialized = true;

            // execute deferred setRefreshing(...) call
            setRefreshing(pendingRefreshing);
        }
    }

    @Override
    public void setRefreshing(final boolean refreshing) {

        if (initialized) {

            super.setRefreshing(refreshing);
        }
        else {

            // Only the last early call counts: setRefreshing(true) followed by
            // setRefreshing(false) before measuring leaves the spinner off.
            pendingRefreshing = refreshing;
        }
    }

    public PRTGSwipeRefreshLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }
}
