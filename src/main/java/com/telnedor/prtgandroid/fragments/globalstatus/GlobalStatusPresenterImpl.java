/*
 * Holds the eight status counts as strings, "?" until the first update, and pushes them to the
 * bound GlobalStatusFragment. An update copies the counts from a GlobalStatusEvent and redraws
 * with animation. onCreate restores the counts, the first-run flag and the error flag from saved
 * state, then either redraws without animation or hides the layout. A click on a count builds a
 * sensors-list bundle with a title and a filter_status query fragment and navigates to it.
 */
package com.telnedor.prtgandroid.fragments.globalstatus;

import android.content.Context;
import android.os.Bundle;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;
import com.telnedor.prtgandroid.framework.BasePresenter;
import com.telnedor.prtgandroid.framework.NavigationService;
import com.telnedor.prtgandroid.utility.Utilities;

public class GlobalStatusPresenterImpl extends BasePresenter<GlobalStatusFragment> implements GlobalStatusPresenter {

	private static final String TAG = GlobalStatusPresenterImpl.class.getSimpleName();

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private final String SAVEDINSTANCEKEY_START = "start";
	private final String SAVEDINSTANCEKEY_DOWN = "down";
	private final String SAVEDINSTANCEKEY_DOWNACK = "downack";
	private final String SAVEDINSTANCEKEY_DOWNPART = "downpart";
	private final String SAVEDINSTANCEKEY_WARN = "warn";
	private final String SAVEDINSTANCEKEY_UP = "up";
	private final String SAVEDINSTANCEKEY_PAUSE = "pause";
	private final String SAVEDINSTANCEKEY_UNUSUAL = "unusual";
	private final String SAVEDINSTANCEKEY_UNKNOWN = "unknown";
	private final String SAVEDINSTANCEKEY_ERRORSTATE = "was_in_error_state";

	/**
	 * Set by setError and cleared by updateStatus; while it is true, onCreate hides the status
	 * layout instead of drawing counts.
	 */
	private boolean mInErrorState = false;
	/**
	 * True only until the first onCreate, so a new presenter, which has no counts yet, does not
	 * draw its placeholders; saved state always stores false.
	 */
	private boolean mStart = true;

	/**
	 * "?" marks a count not yet received; the fragment hides any view given "?" or "0".
	 */
	private String mDownCount = "?";
	private String mDownAckCount = "?";
	private String mDownPartCount = "?";
	private String mWarnCount = "?";
	private String mUpCount = "?";
	private String mPauseCount = "?";
	private String mUnusualCount = "?";
	private String mUnknownCount = "?";

	/**
	 * Order matters: ensureStatusLayoutIsVisible clears leftover animations before the eight
	 * setStatus calls queue new ones, and finishedUpdating starts the queue only after all of them
	 * are in.
	 */
	private void notifyView(boolean animate) {
		mScreen.ensureStatusLayoutIsVisible();
		mScreen.setStatus(mDownCount, GlobalStatusFragment.STATUS_TYPE_DOWN, animate);
		mScreen.setStatus(mDownAckCount, GlobalStatusFragment.STATUS_TYPE_DOWNACK, animate);
		mScreen.setStatus(mDownPartCount, GlobalStatusFragment.STATUS_TYPE_DOWNPART, animate);
		mScreen.setStatus(mWarnCount, GlobalStatusFragment.STATUS_TYPE_WARN, animate);
		mScreen.setStatus(mUpCount, GlobalStatusFragment.STATUS_TYPE_UP, animate);
		mScreen.setStatus(mPauseCount, GlobalStatusFragment.STATUS_TYPE_PAUSE, animate);
		mScreen.setStatus(mUnusualCount, GlobalStatusFragment.STATUS_TYPE_UNUSUAL, animate);
		mScreen.setStatus(mUnknownCount, GlobalStatusFragment.STATUS_TYPE_UNKNOWN, animate);
		mScreen.finishedUpdating();
	}

	@Override
	public void bindScreen(GlobalStatusFragment screen) {
		super.bindScreen(screen);
	}

	@Override
	public void onClick(Context context, int id) {
		// Each view id gives a title and a filter string for the sensors list; the paused and
		// unknown entries repeat filter_status to match several values. An id outside the eight
		// count views returns before analytics or navigation.
		NavigationService navigationService = PRTGDroid.getInstance().getNavigationService();
		SensorsListFragment.Bundler bundler = new SensorsListFragment.Bundler();
		bundler.withId(-1);
		String filter;
		switch (id) {
			case R.id.downTextView:
				bundler.withName(context.getString(R.string.sensor_list_title_down));
				filter = "&filter_status=5";
				break;
			case R.id.downAckTextView:
				bundler.withName(context.getString(R.string.sensor_list_title_down_ack));
				filter = "&filter_status=13";
				break;
			case R.id.downPartialTextView:
				bundler.withName(context.getString(R.string.sensor_list_title_down_partial));
				filter = "&filter_status=14";
				break;
			case R.id.warningTextView:
				bundler.withName(context.getString(R.string.sensor_list_title_warning));
				filter = "&filter_status=4";
				break;
			case R.id.upTextView:
				bundler.withName(context.getString(R.string.sensor_list_title_up));
				filter = "&filter_status=3";
				break;
			case R.id.pausedTextView:
				bundler.withName(context.getString(R.string.sensor_list_title_paused));
				filter = "&filter_status=7&filter_status=9&filter_status=8&filter_status=12&filter_status=11";
				break;
			case R.id.unusualTextView:
				bundler.withName(context.getString(R.string.sensor_list_title_unusual));
				filter = "&filter_status=10";
				break;
			case R.id.unknownTextView:
				bundler.withName(context.getString(R.string.sensor_list_title_unknown));
				filter = "&filter_status=1&filter_status=2&filter_status=0";
				break;
			default:
				return;
		}
		bundler.withFilter(filter);
		Utilities.sendAnalyticScreen("Global Sensor Status Clicked");
		// 3 is the sensors list screen
		navigationService.navigateTo(3, bundler.bundle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Each value is restored only if its key is present, so a missing key leaves the field
			// as it was.
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_START)) {
				mStart = savedInstanceState.getBoolean(SAVEDINSTANCEKEY_START);
			}
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_DOWN)) {
				mDownCount = savedInstanceState.getString(SAVEDINSTANCEKEY_DOWN);
			}
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_DOWNACK)) {
				mDownAckCount = savedInstanceState.getString(SAVEDINSTANCEKEY_DOWNACK);
			}
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_DOWNPART)) {
				mDownPartCount = savedInstanceState.getString(SAVEDINSTANCEKEY_DOWNPART);
			}
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_WARN)) {
				mWarnCount = savedInstanceState.getString(SAVEDINSTANCEKEY_WARN);
			}
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_UP)) {
				mUpCount = savedInstanceState.getString(SAVEDINSTANCEKEY_UP);
			}
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_PAUSE)) {
				mPauseCount = savedInstanceState.getString(SAVEDINSTANCEKEY_PAUSE);
			}
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_UNUSUAL)) {
				mUnusualCount = savedInstanceState.getString(SAVEDINSTANCEKEY_UNUSUAL);
			}
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_UNKNOWN)) {
				mUnknownCount = savedInstanceState.getString(SAVEDINSTANCEKEY_UNKNOWN);
			}
			if (savedInstanceState.containsKey(SAVEDINSTANCEKEY_ERRORSTATE)) {
				mInErrorState = savedInstanceState.getBoolean(SAVEDINSTANCEKEY_ERRORSTATE);
			}
		}

		// Error takes precedence over counts: a flagged presenter hides the layout and draws
		// nothing; otherwise the counts are redrawn without animation, except on the first
		// onCreate.
		if (mInErrorState) {
			mScreen.hideStatusLayout();
		} else if (!mStart) {
			notifyView(false);
		}
		// From here on, a later onCreate, from a recreated fragment that reuses this cached
		// presenter, redraws the stored counts.
		mStart = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// Stored as false because a presenter that saves state has already run onCreate.
			outState.putBoolean(SAVEDINSTANCEKEY_START, false);
			outState.putString(SAVEDINSTANCEKEY_DOWN, mDownCount);
			outState.putString(SAVEDINSTANCEKEY_DOWNACK, mDownAckCount);
			outState.putString(SAVEDINSTANCEKEY_DOWNPART, mDownPartCount);
			outState.putString(SAVEDINSTANCEKEY_WARN, mWarnCount);
			outState.putString(SAVEDINSTANCEKEY_UP, mUpCount);
			outState.putString(SAVEDINSTANCEKEY_PAUSE, mPauseCount);
			outState.putString(SAVEDINSTANCEKEY_UNUSUAL, mUnusualCount);
			outState.putString(SAVEDINSTANCEKEY_UNKNOWN, mUnknownCount);
			outState.putBoolean(SAVEDINSTANCEKEY_ERRORSTATE, mInErrorState);
		}
	}

	@Override
	public void setError() {
		// Only records the flag; nothing on screen changes until the next onCreate.
		mInErrorState = true;
	}

	@Override
	public void updateStatus(GlobalStatusEvent event) {

		// Alarms fills the down count, PartialAlarms the partial-down count and AckAlarms the
		// acknowledged count; the strings are stored as given, so "0" or "?" hides the matching
		// view.
		mDownCount = event.Alarms;
		mDownPartCount = event.PartialAlarms;
		mDownAckCount = event.AckAlarms;
		mWarnCount = event.WarnSens;
		mUpCount = event.UpSens;
		mPauseCount = event.PausedSens;
		mUnusualCount = event.UnusualSens;
		mUnknownCount = event.UnknownSens;
		// New data ends the error state, so a later recreation draws counts again.
		mInErrorState = false;

		notifyView(true);
	}
}
