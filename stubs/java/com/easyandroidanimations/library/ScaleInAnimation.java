// Stand-in for the easyandroidanimations library's ScaleInAnimation (the library is not served):
// shows the view and grows it from nothing to its full size.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;

public class ScaleInAnimation extends Animation {

	public ScaleInAnimation(View view) {
		super(view);
	}

	public ScaleInAnimation setDuration(long duration) { this.duration = duration; return this; }

	public ScaleInAnimation setInterpolator(TimeInterpolator interpolator) { this.interpolator = interpolator; return this; }

	public ScaleInAnimation setListener(AnimationListener listener) { this.listener = listener; return this; }

	@Override
	public void animate() {
		view.setScaleX(0f);
		view.setScaleY(0f);
		view.setVisibility(View.VISIBLE);
		play(null, ObjectAnimator.ofFloat(view, View.SCALE_X, 1f), ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f));
	}
}
