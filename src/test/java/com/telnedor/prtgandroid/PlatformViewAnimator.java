package com.telnedor.prtgandroid;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own ViewAnimator code run: Robolectric's shadow keeps an index of its own that does
 * not wrap as the system's does, so a ViewSwitcher built child by child ends with no child shown.
 */
@Implements(ViewAnimator.class)
public class PlatformViewAnimator extends ShadowViewGroup {
}
