/*
 * Reacts to a ViewPager switching pages, and loads three graph images (two-day, thirty-day, year)
 * the first time page index 1 is selected. Selecting that page fades out a dashed arrow. When that
 * fade ends, the three graph frames fade in 500 ms apart. Only after the last frame finishes does
 * it start three ImageCrossfadeDownloaderTask downloads, built from the base URL plus graphid 1, 2
 * and 3. mLoadedGraphs makes this a one-time sequence. The public loadGraphs(boolean) lets callers
 * start the downloads again without the animation chain.
 */
package com.telnedor.prtgandroid.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.tasks.ImageCrossfadeDownloaderTask;

public class PGDGraphPageChangeListener implements ViewPager.OnPageChangeListener {

	private String mGeoMapUrl;
	private String mGraphBaseUrl;
	/**
	 * Set when the sequence is triggered, not when the images arrive, so loadedGraphs() reports
	 * that loading has begun.
	 */
	private boolean mLoadedGraphs = false;

	private ImageView mDashedArrow;

	private FrameLayout mGeoMapFrame;
	private FrameLayout mTwoDayFrame;
	private FrameLayout mThirtyDayFrame;
	private FrameLayout mYearFrame;

	private ProgressBar mTwoDayProgress;
	private ProgressBar mThirtyDayProgress;
	private ProgressBar mYearProgress;

	private ImageView mMapImageView;
	private ImageView mTwoDayGraphView;
	private ImageView mThirtyDayGraphView;
	private ImageView mYearGraphView;

	private Context mContext;

	public PGDGraphPageChangeListener(Context context, View view, String geoMapUrl, String graphBaseUrl) {
		this.mGeoMapUrl = geoMapUrl;
		this.mGraphBaseUrl = graphBaseUrl;
		this.mContext = context;

		// With a null view no widgets are looked up, and every view field stays null.
		if (view != null) {
			mDashedArrow = (ImageView) view.findViewById(R.id.dashedArrow);

			mGeoMapFrame = (FrameLayout) view.findViewById(R.id.staticMapFrame);
			
			mMapImageView = (ImageView) view.findViewById(R.id.staticMapImageView);

			mTwoDayFrame = (FrameLayout) view.findViewById(R.id.twoDayFrame);
			mThirtyDayFrame = (FrameLayout) view.findViewById(R.id.thirtyDayFrame);
			mYearFrame = (FrameLayout) view.findViewById(R.id.yearFrame);

			mTwoDayProgress = (ProgressBar) view.findViewById(R.id.twoDayProgressBar);
			mThirtyDayProgress = (ProgressBar) view.findViewById(R.id.thirtyDayProgressBar);
			mYearProgress = (ProgressBar) view.findViewById(R.id.yearProgressBar);

			mTwoDayGraphView = (ImageView) view.findViewById(R.id.twoDayGraphImageView);
			mThirtyDayGraphView = (ImageView) view.findViewById(R.id.thirtyDayGraphImageView);
			mYearGraphView = (ImageView) view.findViewById(R.id.yearGraphImageView);
		}
	}

	private void fadeArrow() {
		// Timing example: the arrow fades for 500 ms. The frames then start at 0, 500 and 1000 ms,
		// each taking 500 ms, so the downloads begin about 1500 ms after the arrow disappears.
		mDashedArrow.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				mDashedArrow.setVisibility(View.GONE);
				fadeIn(mTwoDayFrame, 0, null);
				fadeIn(mThirtyDayFrame, 500, null);
				fadeIn(mYearFrame, 1000, new AnimatorListenerAdapter() {
					public void onAnimationEnd(Animator animator) {
						loadGraphs();
					}
				});
					
			}
		});
	}

	private void fadeIn(View view, long delay, AnimatorListenerAdapter listener) {
		// Alpha is zeroed before the view becomes VISIBLE so the frame does not flash fully opaque
		// before fading in.
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		// Passing a null listener clears any listener left on this view's animator from an earlier
		// animation.
		view.animate().alpha(1f).setDuration(500).setStartDelay(delay).setListener(listener);
	}

	private void loadGraphs() {
		loadGraphs(true);
	}
	
	public void loadGraphs(boolean crossfade) {
		// The base URL must already hold a query string, because "&graphid=N" is appended
		// directly; for example "...?id=5" becomes "...?id=5&graphid=1".
		new ImageCrossfadeDownloaderTask(mTwoDayGraphView, mTwoDayProgress, crossfade).execute(mGraphBaseUrl + "&graphid=1");
		new ImageCrossfadeDownloaderTask(mThirtyDayGraphView, mThirtyDayProgress, crossfade).execute(mGraphBaseUrl + "&graphid=2");
		new ImageCrossfadeDownloaderTask(mYearGraphView, mYearProgress, crossfade).execute(mGraphBaseUrl + "&graphid=3");
	}
	
	public boolean loadedGraphs() {
		return mLoadedGraphs;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int page) {
		// The flag is set before the animation starts, so selecting page 1 again while it runs
		// does not restart it.
		if (page == 1 && !mLoadedGraphs) {
			mLoadedGraphs = true;
			fadeArrow();
		}
	}
}
