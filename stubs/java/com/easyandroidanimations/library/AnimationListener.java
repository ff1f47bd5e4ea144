// Stand-in for the easyandroidanimations library's AnimationListener (the library is not served).
package com.easyandroidanimations.library;

public interface AnimationListener {
	void onAnimationEnd(Animation animation);
}
