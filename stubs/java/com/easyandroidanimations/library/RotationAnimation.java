// Stand-in for the easyandroidanimations library's RotationAnimation (the library is not served):
// turns the view by the given degrees from where it stands.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class RotationAnimation extends Animation {
	private float degrees = 360;

	public RotationAnimation(View view) {
		super(view);
	}

	public RotationAnimation setDegrees(float degrees) { this.degrees = degrees; return this; }

	public RotationAnimation setDuration(long duration) { this.duration = duration; return this; }

	public RotationAnimation setListener(AnimationListener listener) { this.listener = listener; return this; }

	@Override
	public void animate() {
		play(null, ObjectAnimator.ofFloat(view, View.ROTATION, view.getRotation() + degrees));
	}
}
