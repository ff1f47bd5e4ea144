// Stand-in for the easyandroidanimations library's Animation (the library is not served): the base
// of the animations the app calls. Each animates its view with property animators and then tells
// its listener.
package com.easyandroidanimations.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.view.View;

public abstract class Animation {
	View view;
	long duration = 500;
	TimeInterpolator interpolator;
	AnimationListener listener;

	Animation(View view) {
		this.view = view;
	}

	public abstract void animate();

	/** Plays the animators together; at their end runs end (if any), then the listener. */
	void play(final Runnable end, Animator... animators) {
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		set.setDuration(duration);
		if (interpolator != null) set.setInterpolator(interpolator);
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				if (end != null) end.run();
				if (listener != null) listener.onAnimationEnd(Animation.this);
			}
		});
		set.start();
	}
}
