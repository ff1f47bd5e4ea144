/*
 * A headless fragment, retained across configuration changes, downloads the graph SVG off the main
 * thread and reports to its host. loadGraph creates a GraphTask, sets its size and runs it with
 * the URL. The task holds the fragment weakly and on completion calls graphLoaded or
 * errorOccurred, which forward to the host stored in onAttach.
 */
package com.telnedor.prtgandroid.activities.graph;

import android.content.Context;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class GraphActivityFragment extends Fragment
{
	private GraphActivityFragmentInterface mParent;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Any other host fails at once. When a retained fragment is reattached to a recreated
		// activity, mParent then points at the new activity.
		if (!(context instanceof GraphActivityFragmentInterface))
		{
			throw new RuntimeException(getClass().getSimpleName()+" must be attached to an Activity that implements "+
					GraphActivityFragmentInterface.class.getSimpleName());
		}
		mParent = (GraphActivityFragmentInterface) context;
	}


	/**
	 * Downloads the graph SVG in the background and returns it as a Picture.
	 */
	public static class GraphTask extends AsyncTask<String, Void, Picture>
	{
		private WeakReference<GraphActivityFragment> mGraphActivityFragmentWeakReference;
		private int mWidth = 0;
		private int mHeight = 0;

		public GraphTask(GraphActivityFragment graphActivityFragment)
		{
			mGraphActivityFragmentWeakReference = new WeakReference<>(graphActivityFragment);
		}

		@Override
		public Picture doInBackground(String... params)
		{
			Picture svg = null;
			try
			{
				// An IOException leaves svg null, which onPostExecute reports as a load error.
				svg = NetworkWrapper.getSVG(params[0],mWidth,mHeight);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return svg;
		}

		@Override
		public void onPostExecute(Picture picture)
		{
			super.onPostExecute(picture);

			// If the fragment reference has been cleared, the result is dropped.
			if(mGraphActivityFragmentWeakReference.get() != null)
			{
				if (picture != null)
				{
					mGraphActivityFragmentWeakReference.get().graphLoaded(picture);
				}
				else
				{
					mGraphActivityFragmentWeakReference.get().errorOccurred(R.string.could_not_load_graph);
				}
			}
		}

		public void setDimens(int width, int height)
		{
			mWidth = width;
			mHeight = height;
		}
	}

	private void errorOccurred(int errorResourceId)
	{
		// getString needs an attached fragment, so errors that arrive while it is detached are
		// dropped.
		if(isAdded())
		{
			mParent.errorInLoading(getString(errorResourceId));
		}
	}

	private void graphLoaded(Picture picture)
	{
		mParent.pictureLoaded(picture);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fragment that running tasks point to alive across
		// rotation.
		setRetainInstance(true);
	}

	public void loadGraph(int mSVGWidth, int mSVGHeight, String s)
	{
		GraphTask task = new GraphActivityFragment.GraphTask(this);
		// The size must be set before execute, because doInBackground reads it.
		task.setDimens(mSVGWidth,mSVGHeight);
		task.execute(s);
	}
}
