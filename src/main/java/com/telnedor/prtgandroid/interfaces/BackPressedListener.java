/*
 * Single callback for a back press that returns a boolean to its caller.
 */
package com.telnedor.prtgandroid.interfaces;

public interface BackPressedListener {
	public boolean onBackPressed();
}
