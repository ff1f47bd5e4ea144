/*
 * Shows eight sensor-status counts as clickable text views and animates their changes through a
 * queue that runs one animation at a time. The presenter calls ensureStatusLayoutIsVisible, then
 * setStatus once per type, then finishedUpdating: setStatus only queues items when animating, and
 * finishedUpdating starts the chain, with each finished animation posting the next through a
 * Handler. The presenter lives in a component kept in the host activity's ComponentCache under an
 * id saved in the instance state, so it and its counts outlive recreation. A second area holds one
 * extra view at a time, fed by add and remove events from the EventBus while the fragment is
 * resumed.
 */
package com.telnedor.prtgandroid.fragments.globalstatus;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.FlipHorizontalAnimation;
import com.easyandroidanimations.library.ScaleInAnimation;
import com.easyandroidanimations.library.ScaleOutAnimation;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.events.GlobalStatusFragmentEvent;
import com.telnedor.prtgandroid.fragments.globalstatus.di.DaggerGlobalStatusComponent;
import com.telnedor.prtgandroid.fragments.globalstatus.di.GlobalStatusComponent;
import com.telnedor.prtgandroid.framework.ComponentCache;
import com.telnedor.prtgandroid.framework.Presenter;

import de.greenrobot.event.EventBus;

import java.util.ArrayDeque;

public class GlobalStatusFragmentImpl extends Fragment implements GlobalStatusFragment, View.OnClickListener {

	/**
	 * Length of one animation step in milliseconds; a value swap runs two flips, so it takes twice
	 * this.
	 */
	private final static int ANIMATION_DURATION = 200;
	/**
	 * Bundle key holding mComponentId, so a recreated fragment finds the same cached component.
	 */
	private final static String CACHED_COMPONENT_KEY = "component_index";
	@SuppressWarnings("unused")
	private static final String TAG = GlobalStatusFragmentImpl.class.getSimpleName();

	/**
	 * One queued step: the view, the transition, and for SWAP_VALUES the text shown after the
	 * first half-flip; IN and OUT items carry null.
	 */
	public static class StatusAnimationItem {

		public enum TransitionType {
			OUT,
			IN,
			SWAP_VALUES,
		}

		TransitionType transitionType;
		public TextView view;
		String newValueString;

		public StatusAnimationItem(TransitionType _transitionType, TextView _view, String _newValueString) {
			this.transitionType = _transitionType;
			this.view = _view;
			this.newValueString = _newValueString;
		}
	}

	/**
	 * Used as a stack: push adds at the head and pop takes from the head, so the item queued last
	 * runs first; with the presenter's notifyView order, the unknown count animates first and the
	 * down count last.
	 */
	private ArrayDeque<StatusAnimationItem> mAnimationQueue;
	private GlobalStatusComponent mComponent;
	private ComponentCache mComponentCache;
	private long mComponentId;
	private ProgressBar mCountdownProgressBar;
	private TextView mDownAckTextView;
	private TextView mDownPartTextView;
	private TextView mDownTextView;
	/**
	 * True between onSaveInstanceState and the next onResume; onDestroy reads it to tell a
	 * recreation, where the cached component must survive, from a final destroy.
	 */
	private boolean mDestroyedBySystem;
	private ProgressBar mLoadingProgressBar;
	private TextView mPauseTextView;
	private LinearLayout mStatusLayout = null;
	private TextView mUnknownTextView;
	private TextView mUnusualTextView;
	private TextView mUpTextView;
	private TextView mWarnTextView;
	private View mDivider = null;
	/**
	 * View waiting for the single slot in mViewLayout; only one is kept, so a later addView while
	 * the slot is full replaces an earlier waiting view.
	 */
	private View mQueuedView = null;
	private LinearLayout mViewLayout;

	GlobalStatusPresenter mPresenter;

	/**
	 * Posts the next step instead of calling it directly, so the next animation starts after the
	 * current end callback has returned; new Handler() binds to the calling thread's looper, the
	 * main thread here.
	 */
	private void postNextAnimationQueueRunnable() {
		Runnable nextRunner = new Runnable() {
			@Override
			public void run() {
				processAnimationQueue();
			}
		};
		Handler handler = new Handler();
		handler.post(nextRunner);
	}

	/**
	 * Takes one item and starts its animation; the chain continues only from each animation's end
	 * listener, so at most one item animates at a time and an empty queue ends the chain.
	 */
	private void processAnimationQueue() {
		if (mAnimationQueue.isEmpty()) {
			return;
		}

		final StatusAnimationItem item = mAnimationQueue.pop();

		if (item.transitionType == StatusAnimationItem.TransitionType.OUT) {
			// A view that is already hidden has nothing to scale out, so it is just set GONE and
			// the chain moves on at once.
			if (item.view.getVisibility() != View.GONE && item.view.getVisibility() != View.INVISIBLE) {
				new ScaleOutAnimation(item.view)
						.setListener(new AnimationListener() {
							@Override
							public void onAnimationEnd(Animation anim) {
								// GONE rather than INVISIBLE so the view gives up its space;
								// setStatus treats either as hidden.
								item.view.setVisibility(View.GONE);

								postNextAnimationQueueRunnable();
							}
						})
						.setDuration(ANIMATION_DURATION)
						.animate();
			} else {
				item.view.setVisibility(View.GONE);
				postNextAnimationQueueRunnable();
			}
		} else if (item.transitionType == StatusAnimationItem.TransitionType.IN) {
			new ScaleInAnimation(item.view)
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.setListener(new AnimationListener() {
						@Override
						public void onAnimationEnd(Animation anim) {
							postNextAnimationQueueRunnable();
						}
					})
					.setDuration(ANIMATION_DURATION)
					.animate();
		} else if (item.transitionType == StatusAnimationItem.TransitionType.SWAP_VALUES) {
			// Flips the view 90 degrees until it is edge-on, swaps the text while it cannot be
			// read, then flips back from -90 so the new value turns into view.
			new FlipHorizontalAnimation(item.view)
					.setDuration(ANIMATION_DURATION)
					.setListener(new AnimationListener() {
						@Override
						public void onAnimationEnd(final Animation outAnim) {
							item.view.setText(item.newValueString);
							new FlipHorizontalAnimation(item.view)
									.setInterpolator(new AccelerateDecelerateInterpolator())
									.setDuration(ANIMATION_DURATION)
									.setListener(new AnimationListener() {
										@Override
										public void onAnimationEnd(Animation inAnim) {
											postNextAnimationQueueRunnable();
										}
									})
									.setDegrees(-90)
									.animate();
						}
					})
					.setDegrees(90)
					.animate();
		}
	}

	/**
	 * Chooses the transition from the value and the view's visibility: "0" or "?" hides the view,
	 * a hidden view gets its text and then scales in, and a visible view with a different value
	 * flips to it. With animate false each change is applied at once and nothing is queued.
	 * Example: a visible view showing "3" given "5" with animate true queues SWAP_VALUES carrying
	 * "5".
	 */
	private void setStatus(String status, TextView UITextView, boolean animate) {
		if (!status.equals("0") && !status.equals("?")) {
			if (UITextView.getVisibility() == View.INVISIBLE || UITextView.getVisibility() == View.GONE) {
				// Text is set before the view scales in, so it appears already showing the new
				// value.
				UITextView.setText(status);
				if (animate) {
					StatusAnimationItem animItem = new StatusAnimationItem(StatusAnimationItem.TransitionType.IN, UITextView, null);
					mAnimationQueue.push(animItem);
				} else {
					UITextView.setVisibility(View.VISIBLE);
				}
			} else {
				// Same value: there is nothing to animate, so only the visibility is ensured.
				if (status.equals(UITextView.getText())) {
					UITextView.setVisibility(View.VISIBLE);
					return;
				}
				if (animate) {
					StatusAnimationItem animItem = new StatusAnimationItem(
							StatusAnimationItem.TransitionType.SWAP_VALUES, UITextView, status);
					mAnimationQueue.push(animItem);
				} else {
					UITextView.setText(status);
				}

			}
		} else {
			// processAnimationQueue turns an OUT on an already hidden view into a plain GONE, so a
			// count that stays zero costs no animation.
			if (animate) {
				StatusAnimationItem animItem = new StatusAnimationItem(StatusAnimationItem.TransitionType.OUT, UITextView, null);
				mAnimationQueue.push(animItem);
			} else {
				UITextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows a view in mViewLayout, which holds one child at a time. A view that already has a
	 * parent is ignored, since Android refuses to add a view to a second parent. When the slot is
	 * taken, the view waits in mQueuedView until the transition listener set in onCreateView sees
	 * the current child disappear.
	 */
	public void addView(View view) {
		if (view == null || view.getParent() != null) {
			return;
		}
		if (mViewLayout.getChildCount() != 0) {
			mQueuedView = view;
		} else {
			mViewLayout.addView(view);
			// The divider appears with the first child and is hidden again only when a child
			// disappears with no view waiting.
			mDivider.setVisibility(View.VISIBLE);
			mViewLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void ensureStatusLayoutIsVisible() {
		// Every update starts here; items of an earlier update still waiting would run after its own.
		mAnimationQueue.clear();
		mStatusLayout.setVisibility(View.VISIBLE);
		mLoadingProgressBar.setVisibility(View.GONE);
		// The countdown restarts full; setProgress then counts it down from this 60.
		mCountdownProgressBar.setProgress(60);
		mCountdownProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void finishedUpdating() {
		// Starts the chain for every item queued by the preceding setStatus calls; it must come
		// after them, because items only run when popped.
		processAnimationQueue();
	}

	@Override
	public void hideStatusLayout() {
		mStatusLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onViewCreated has already bound the screen by now, so the presenter's onCreate may call
		// back into this fragment.
		mPresenter.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onAttach runs before onCreate, so the cache is set before onCreate uses it; a host
		// without ComponentCache fails here.
		if(!(context instanceof ComponentCache)) {
			throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements " + ComponentCache.class.getSimpleName());
		}
		mComponentCache = (ComponentCache) context;
	}

	@Override
	public void onClick(View v) {
		mPresenter.onClick(getActivity(), v.getId());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);

		// A fresh fragment gets a new id; a recreated one reads its saved id, or -1 if the key is
		// absent.
		mComponentId = (savedInstanceState == null) ? mComponentCache.generateComponentCacheId() :
			savedInstanceState.getLong(CACHED_COMPONENT_KEY, -1);

		mComponent = (GlobalStatusComponent) mComponentCache.getCachedComponent(mComponentId);
		// With no component cached under the id, a new one is built and cached; this also covers a
		// -1 id.
		if (mComponent == null) {
			mComponent = DaggerGlobalStatusComponent.builder().build();
			mComponentCache.setCachedComponent(mComponentId, mComponent);
		}

		// A cached component hands back the same presenter, together with the counts it holds.
		mPresenter = mComponent.getPresenter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mComponent.inject(this);
		
		// The queue is rebuilt with each view, so items aimed at an old view's TextViews never run
		// after the view is recreated.
		mAnimationQueue = new ArrayDeque<StatusAnimationItem>(7);
		View view = inflater.inflate(R.layout.global_status_fragment, container, false);
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mCountdownProgressBar = (ProgressBar) view.findViewById(R.id.countdownProgressbar);
		mDivider = view.findViewById(R.id.dividingLine);
		mViewLayout = (LinearLayout) view.findViewById(R.id.viewLayout);
		// The layout must give viewLayout a LayoutTransition, since the listener is added without
		// a null check.
		LayoutTransition lt = mViewLayout.getLayoutTransition();
		lt.addTransitionListener(new LayoutTransition.TransitionListener() {
			@Override
			public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
				// Only DISAPPEARING matters: once the old child is gone, the waiting view takes
				// the slot, or the divider is hidden if none waits. mQueuedView is cleared before
				// addView so the view is not also left waiting.
				if (transitionType == LayoutTransition.DISAPPEARING) {
					if (mQueuedView == null) {
						mDivider.setVisibility(View.INVISIBLE);
					} else {
						View queuedView = mQueuedView;
						mQueuedView = null;
						addView(queuedView);
					}
				}
			}

			@Override
			public void startTransition(LayoutTransition transition, ViewGroup container, View view,
					int transitionType) {

			}
		});
		mStatusLayout = (LinearLayout) view.findViewById(R.id.statusLayout);
		mLoadingProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mDownTextView = (TextView) view.findViewById(R.id.downTextView);
		// Every count view sends its clicks through onClick to the presenter, which picks the list
		// to open from the view id.
		mDownTextView.setOnClickListener(this);
		mDownAckTextView = (TextView) view.findViewById(R.id.downAckTextView);
		mDownAckTextView.setOnClickListener(this);
		mDownPartTextView = (TextView) view.findViewById(R.id.downPartialTextView);
		mDownPartTextView.setOnClickListener(this);
		mWarnTextView = (TextView) view.findViewById(R.id.warningTextView);
		mWarnTextView.setOnClickListener(this);
		mUpTextView = (TextView) view.findViewById(R.id.upTextView);
		mUpTextView.setOnClickListener(this);
		mPauseTextView = (TextView) view.findViewById(R.id.pausedTextView);
		mPauseTextView.setOnClickListener(this);
		mUnusualTextView = (TextView) view.findViewById(R.id.unusualTextView);
		mUnusualTextView.setOnClickListener(this);
		mUnknownTextView = (TextView) view.findViewById(R.id.unknownTextView);
		mUnknownTextView.setOnClickListener(this);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a final destroy releases the presenter and drops the cached component; after
		// onSaveInstanceState both are kept for the recreated fragment.
		if (!mDestroyedBySystem) {
			if (mPresenter != null) {
				mPresenter.onDestroy();
			}
			mComponentCache.setCachedComponent(mComponentId, null);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mPresenter != null) {
			// Unbinding with the view keeps the presenter from holding a destroyed view;
			// onViewCreated binds the next one.
			mPresenter.unbindScreen();
		}
	}

	/**
	 * EventBus delivers this on the main thread because of the method name; any event type other
	 * than ADD_VIEW removes the view.
	 */
	public void onEventMainThread(GlobalStatusFragmentEvent event) {
		if (event.eventType == GlobalStatusFragmentEvent.EventType.ADD_VIEW) {
			addView(event.view);
		} else {
			removeView(event.view);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mDestroyedBySystem = false;
		// The fragment listens only while resumed and only for GlobalStatusFragmentEvent; onPause
		// unregisters it.
		EventBus.getDefault().register(this, GlobalStatusFragmentEvent.class);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mDestroyedBySystem = true;
		outState.putLong(CACHED_COMPONENT_KEY, mComponentId);

		if (mPresenter != null) {
			mPresenter.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mPresenter != null) {
			mPresenter.bindScreen(this);
		}
	}

	public void removeView(View view) {
		if (view == null) {
			return;
		}
		mViewLayout.removeView(view);
	}

	@Override
	public void setError() {
		// Only flags the presenter: the layout is hidden the next time the presenter's onCreate
		// runs, and the next update clears the flag.
		mPresenter.setError();
	}

	/**
	 * Swaps the countdown for the loading spinner. With animate true, all eight counts go
	 * INVISIBLE, so the next animated setStatus treats them as hidden and scales each nonzero
	 * count back in.
	 */
	public void setLoading(boolean animate) {
		mCountdownProgressBar.setVisibility(View.GONE);
		mLoadingProgressBar.setVisibility(View.VISIBLE);

		if (animate) {
			mDownPartTextView.setVisibility(View.INVISIBLE);
			mDownAckTextView.setVisibility(View.INVISIBLE);
			mDownTextView.setVisibility(View.INVISIBLE);
			mWarnTextView.setVisibility(View.INVISIBLE);
			mUpTextView.setVisibility(View.INVISIBLE);
			mPauseTextView.setVisibility(View.INVISIBLE);
			mUnusualTextView.setVisibility(View.INVISIBLE);
			mUnknownTextView.setVisibility(View.INVISIBLE);
		}
	}

	public void setProgress(long progress) {
		// Counts down from the 60 set in ensureStatusLayoutIsVisible; for example, progress 15
		// sets the bar to 45.
		mCountdownProgressBar.setProgress(60 - (int) progress);
	}

	@Override
	public void setStatus(String value, int statusType, boolean animate) {
		TextView selectedView;
		switch (statusType) {
			case GlobalStatusFragment.STATUS_TYPE_DOWN:
				selectedView = mDownTextView;
				break;
			case GlobalStatusFragment.STATUS_TYPE_DOWNACK:
				selectedView = mDownAckTextView;
				break;
			case GlobalStatusFragment.STATUS_TYPE_DOWNPART:
				selectedView = mDownPartTextView;
				break;
			case GlobalStatusFragment.STATUS_TYPE_UNKNOWN:
				selectedView = mUnknownTextView;
				break;
			case GlobalStatusFragment.STATUS_TYPE_PAUSE:
				selectedView = mPauseTextView;
				break;
			case GlobalStatusFragment.STATUS_TYPE_UNUSUAL:
				selectedView = mUnusualTextView;
				break;
			case GlobalStatusFragment.STATUS_TYPE_UP:
				selectedView = mUpTextView;
				break;
			case GlobalStatusFragment.STATUS_TYPE_WARN:
				selectedView = mWarnTextView;
				break;
			default:
				return;
		}
		setStatus(value, selectedView, animate);
	}

	/**
	 * The presenter stores the new counts and redraws through this fragment with animation.
	 */
	public void updateStatus(GlobalStatusEvent status) {
		mPresenter.updateStatus(status);
	}
}
