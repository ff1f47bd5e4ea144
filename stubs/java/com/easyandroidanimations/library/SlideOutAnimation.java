// Stand-in for the easyandroidanimations library's SlideOutAnimation (the library is not served):
// slides the view out of its parent, to the left (1), the right (2), up (3) or down (4), then
// hides it and puts it back in place.
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class SlideOutAnimation extends Animation {
	private int direction = 1;

	public SlideOutAnimation(View view) {
		super(view);
	}

	public SlideOutAnimation setDirection(int direction) { this.direction = direction; return this; }

	public SlideOutAnimation setDuration(long duration) { this.duration = duration; return this; }

	public SlideOutAnimation setListener(AnimationListener listener) { this.listener = listener; return this; }

	@Override
	public void animate() {
		final boolean horizontal = direction < 3;
		play(() -> {
			view.setVisibility(View.INVISIBLE);
			if (horizontal) view.setTranslationX(0f);
			else view.setTranslationY(0f);
		}, ObjectAnimator.ofFloat(view, horizontal ? View.TRANSLATION_X : View.TRANSLATION_Y, SlideInAnimation.outside(view, direction)));
	}
}
