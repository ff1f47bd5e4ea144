/*
 * Downloads one image off the UI thread and, on the UI thread, puts it into an ImageView and
 * optionally crossfades from a placeholder view to it. Only weak references to the views are held,
 * so the task does not keep them alive if the screen goes away before the download finishes.
 */
package com.telnedor.prtgandroid.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * This AsyncTask downloads and loads an image into an ImageView. After the
 * ImageView is flaged visible, it also crossfades the crossfadeView into the
 * background whilst crossfading the imageview to visible.
 */
public class ImageCrossfadeDownloaderTask extends AsyncTask<String, Void, Bitmap>
{
	private final WeakReference<ImageView> mImageViewWeakReference;
	private final WeakReference<View> mCrossfadeViewWeakReference;
	private final boolean mAnimate;

	public ImageCrossfadeDownloaderTask(ImageView imageView, View crossfadeView, boolean animate)
	{
		mImageViewWeakReference = new WeakReference<>(imageView);
		// A null crossfade view is kept as a null reference rather than wrapped, and the
		// post-execute step uses that to skip the animation.
		mCrossfadeViewWeakReference = crossfadeView != null ? new WeakReference<>(crossfadeView) : null;
		mAnimate = animate;
	}

	@Override
	public Bitmap doInBackground(String... params)
	{
		Bitmap bitmap = null;

		try
		{
			// Only the first parameter is used as the image location; an IOException is swallowed,
			// leaving the result null.
			bitmap = NetworkWrapper.getDrawable(params[0]);
		}
		catch (IOException ignored)
		{
		}

		return bitmap;
	}

	@Override
	public void onPostExecute(Bitmap bitmap)
	{
		super.onPostExecute(bitmap);

		ImageView imageView = mImageViewWeakReference.get();

		if (bitmap != null && imageView != null)
		{
			imageView.setImageBitmap(bitmap);
		}

		// The crossfade runs whether or not the download produced a bitmap, as long as both views
		// are still alive.
		if (mAnimate && mCrossfadeViewWeakReference != null)
		{
			View crossfadeView = mCrossfadeViewWeakReference.get();

			if (crossfadeView != null && imageView != null)
			{
				ViewUtilities.crossFadeViews(crossfadeView, imageView);
			}
		}
	}
}
