// Stand-in for the easyandroidanimations library's ScaleOutAnimation (the library is not served):
// shrinks the view to nothing, then hides it and restores its scale.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class ScaleOutAnimation extends Animation {

	public ScaleOutAnimation(View view) {
		super(view);
	}

	public ScaleOutAnimation setDuration(long duration) { this.duration = duration; return this; }

	public ScaleOutAnimation setListener(AnimationListener listener) { this.listener = listener; return this; }

	@Override
	public void animate() {
		play(() -> {
			view.setVisibility(View.INVISIBLE);
			view.setScaleX(1f);
			view.setScaleY(1f);
		}, ObjectAnimator.ofFloat(view, View.SCALE_X, 0f), ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f));
	}
}
