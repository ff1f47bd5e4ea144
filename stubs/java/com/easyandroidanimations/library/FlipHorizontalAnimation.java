// Stand-in for the easyandroidanimations library's FlipHorizontalAnimation (the library is not
// served): turns the view about its vertical axis by the given degrees from where it stands.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;

public class FlipHorizontalAnimation extends Animation {
	private float degrees = 360;

	public FlipHorizontalAnimation(View view) {
		super(view);
	}

	public FlipHorizontalAnimation setDegrees(float degrees) { this.degrees = degrees; return this; }

	public FlipHorizontalAnimation setDuration(long duration) { this.duration = duration; return this; }

	public FlipHorizontalAnimation setInterpolator(TimeInterpolator interpolator) { this.interpolator = interpolator; return this; }

	public FlipHorizontalAnimation setListener(AnimationListener listener) { this.listener = listener; return this; }

	@Override
	public void animate() {
		play(null, ObjectAnimator.ofFloat(view, View.ROTATION_Y, view.getRotationY() + degrees));
	}
}
