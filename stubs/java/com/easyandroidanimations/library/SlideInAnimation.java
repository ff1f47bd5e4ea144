// Stand-in for the easyandroidanimations library's SlideInAnimation (the library is not served):
// shows the view and slides it into place from just outside its parent, from the left (1), the
// right (2), above (3) or below (4).
package com.easyandroidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;

public class SlideInAnimation extends Animation {
	private int direction = 1;

	public SlideInAnimation(View view) {
		super(view);
	}

	public SlideInAnimation setDirection(int direction) { this.direction = direction; return this; }

	public SlideInAnimation setDuration(long duration) { this.duration = duration; return this; }

	public SlideInAnimation setListener(AnimationListener listener) { this.listener = listener; return this; }

	/** The translation that puts the view just outside its parent on the side of the direction. */
	static float outside(View view, int direction) {
		View parent = (View) view.getParent();
		switch (direction) {
			case 1: return -view.getRight();
			case 2: return parent.getWidth() - view.getLeft();
			case 3: return -view.getBottom();
			default: return parent.getHeight() - view.getTop();
		}
	}

	@Override
	public void animate() {
		float from = outside(view, direction);
		view.setVisibility(View.VISIBLE);
		play(null, ObjectAnimator.ofFloat(view, direction < 3 ? View.TRANSLATION_X : View.TRANSLATION_Y, from, 0f));
	}
}
