package com.telnedor.prtgandroid.activities.graph;

import android.graphics.Picture;

// Container Activity must implement this interface
public interface GraphActivityFragmentInterface
{
	/**
	 * Called by GraphActivityFragment on the main thread once a download finishes.
	 */
	void pictureLoaded(Picture picture);
	void errorInLoading(String message);
}
