/*
 * Displays seven sensor status counts as clickable numbers, animates each change, and shows one
 * extra view at a time above a divider. A host calls updateStatus with a GlobalStatusEvent, and
 * the counts are stored as strings. setStatuses turns each count into an OUT, IN or SWAP_VALUES
 * item on mAnimationQueue. processAnimationQueue plays those items one after another, and each
 * animation's end posts the next step through a Handler. setLoading, setError and setProgress
 * switch between the spinner, hidden counts and the countdown bar; extra views arrive through
 * EventBus while resumed, and clicking a count hands the host a Bundle describing a filtered
 * sensor list.
 */
package com.telnedor.prtgandroid.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.FlipHorizontalAnimation;
import com.easyandroidanimations.library.ScaleInAnimation;
import com.easyandroidanimations.library.ScaleOutAnimation;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.events.GlobalStatusFragmentEvent;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.wrappers.Utilities;

import de.greenrobot.event.EventBus;

import java.util.ArrayDeque;

public class GlobalStatusFragment extends Fragment implements View.OnClickListener {
  /**
   * Host activity, cast in onAttach; onClick reports every count click through it.
   */
  private ContainerListener mCallback;

  /**
   * Countdown bar filled by setProgress; setStatuses refills it to 60 and shows it, while
   * setLoading hides it in favour of mProgressBar.
   */
  private ProgressBar mCountdownProgressBar;
  private ProgressBar mProgressBar;
  private TextView mDownTextView;
  private TextView mDownAckTextView;
  private TextView mDownPartTextView;
  private TextView mWarnTextView;
  private TextView mUpTextView;
  private TextView mPauseTextView;
  private TextView mUnusualTextView;
  private RelativeLayout mMainStatusLayout;
  private LinearLayout mStatusLayout;
  private LinearLayout mViewLayout;


  /**
   * Visible while mViewLayout holds a view, and hidden once the last child has disappeared with
   * nothing queued.
   */
  private View mDivider;

  /**
   * Length of one animation step; a value swap runs two flips, so it takes twice this.
   */
  private static final int ANIMATION_DURATION = 200;

  /**
   * True only until the first onActivityCreated finishes, and while true no counts are replayed on
   * creation. onSaveInstanceState always stores false, so a recreated fragment replays its saved
   * counts.
   */
  private boolean mStart = true;
  /**
   * Last received counts as strings; "?" marks an unknown value and, like "0", makes setStatus
   * hide the view instead of showing the number.
   */
  private String mDownCount = "?";
  private String mDownAckCount = "?";
  private String mDownPartCount = "?";
  private String mWarnCount = "?";
  private String mUpCount = "?";
  private String mPauseCount = "?";
  private String mUnusualCount = "?";
  /**
   * Set by setError and cleared by setStatuses; saved so that a recreated fragment reopens with
   * the counts hidden.
   */
  private boolean mInErrorState = false;
  /**
   * At most one view waiting for the current child of mViewLayout to disappear; a later addView
   * call replaces it.
   */
  private View mQueuedView;

  /**
   * One pending step of the count animation chain: which transition to play on which view, and for
   * SWAP_VALUES the text to show once the view is turned edge-on. newValueString is null for OUT
   * and IN.
   */
  private static class StatusAnimationItem {
    public enum TransitionType {
      OUT,
      IN,
      SWAP_VALUES
    }

    public StatusAnimationItem(TransitionType type, TextView view, String newValueString) {
      transitionType = type;
      this.view = view;
      this.newValueString = newValueString;
    }

    public TransitionType transitionType;
    public TextView view;
    public String newValueString;
  }

  /**
   * Stack of pending steps: push and pop both work at the head, so items run in the reverse of the
   * order in which setStatuses queued them.
   */
  private ArrayDeque<StatusAnimationItem> mAnimationQueue;

  /*
   * Container Activity must implement the container listener
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    /*
     * Check if the host activity implements the callback interface in the container listener
     */
    try {
      // Fails with ClassCastException when the host does not implement ContainerListener; the
      // rethrow only adds the host's name to the message.
      mCallback = (ContainerListener) activity;
    } catch (ClassCastException e) {
      /*
       * Throw an exception if host activity does not implement the container listener
       */
      throw new ClassCastException(activity.toString()
          + " must implement OnSelectedListener");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    //save the counts and error state for restoring
    outState.putBoolean("start", false);
    outState.putString("down", mDownCount);
    outState.putString("downack", mDownAckCount);
    outState.putString("downpart", mDownPartCount);
    outState.putString("warn", mWarnCount);
    outState.putString("up", mUpCount);
    outState.putString("pause", mPauseCount);
    outState.putString("unusual", mUnusualCount);
    outState.putBoolean("was_in_error_state", mInErrorState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Keys match those written in onSaveInstanceState; a missing key keeps the field's default,
    // such as "?" for a count.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("start")) {
        mStart = savedInstanceState.getBoolean("start");

      }
      if (savedInstanceState.containsKey("down")) {
        mDownCount = savedInstanceState.getString("down");
      }
      if (savedInstanceState.containsKey("downack")) {
        mDownAckCount = savedInstanceState.getString("downack");
      }
      if (savedInstanceState.containsKey("downpart")) {
        mDownPartCount = savedInstanceState.getString("downpart");
      }
      if (savedInstanceState.containsKey("warn")) {
        mWarnCount = savedInstanceState.getString("warn");
      }
      if (savedInstanceState.containsKey("up")) {
        mUpCount = savedInstanceState.getString("up");
      }
      if (savedInstanceState.containsKey("pause")) {
        mPauseCount = savedInstanceState.getString("pause");
      }
      if (savedInstanceState.containsKey("unusual")) {
        mUnusualCount = savedInstanceState.getString("unusual");
      }
      if (savedInstanceState.containsKey("was_in_error_state")) {
        mInErrorState = savedInstanceState.getBoolean("was_in_error_state");
      }
    }

    // Error state wins over counts. On a first start with no saved state mStart is still true, so
    // nothing is drawn here and counts appear only after the first updateStatus.
    if (mInErrorState) {
      setError();
    } else if (!mStart) {
      setStatuses();
    }

    //set mStart to false as we are now done with the onCreate
    mStart = false;

  }

  @Override
  public void onResume() {
    super.onResume();
    // Subscribes only to GlobalStatusFragmentEvent, and only between onResume and onPause; events
    // posted while paused do not reach this fragment.
    EventBus.getDefault().register(this, GlobalStatusFragmentEvent.class);

  }

  @Override
  public void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);

  }

  @SuppressWarnings("unused")
  public void onEventMainThread(GlobalStatusFragmentEvent event) {
    if (event.eventType == GlobalStatusFragmentEvent.EventType.ADD_VIEW) {
      addView(event.view);
    } else {
      removeView(event.view);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Capacity 7 matches the seven setStatus calls in setStatuses, each of which pushes at most
    // one item.
    mAnimationQueue = new ArrayDeque<>(7);
    View v = inflater.inflate(R.layout.global_status_fragment, container, false);

    v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    mCountdownProgressBar = (ProgressBar) v.findViewById(R.id.countdownProgressbar);
    //divider line between the added views and the status counts
    mDivider = v.findViewById(R.id.dividingLine);
    //layout where the added views are displayed
    mViewLayout = (LinearLayout) v.findViewById(R.id.viewLayout);
    // Relies on the layout resource giving viewLayout a LayoutTransition, since
    // getLayoutTransition returns null otherwise. When a removed child finishes disappearing,
    // either the queued view takes its place or the divider is hidden, so a new view appears only
    // after the old one has animated out.
    mViewLayout.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
      @Override
      public void startTransition(LayoutTransition transition, ViewGroup viewGroup, View view, int transitionType) {

      }

      @Override
      public void endTransition(LayoutTransition transition, ViewGroup viewGroup, View view, int transitionType) {
        if (transitionType == LayoutTransition.DISAPPEARING) {
          //if we don't have anything queued up to take its place
          if (mQueuedView == null) {
            //hide the divider
            mDivider.setVisibility(View.INVISIBLE);
          } else {
            // mQueuedView is cleared before addView; if the layout is now empty addView shows tmp,
            // otherwise it queues tmp again.
            View tmp = mQueuedView;
            mQueuedView = null;
            addView(tmp);
          }
        }
      }
    });
    mMainStatusLayout = (RelativeLayout) v.findViewById(R.id.mainStatusLayout);
    //contains the count textviews
    mStatusLayout = (LinearLayout) v.findViewById(R.id.statusLayout);
    mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);

    mDownTextView = (TextView) v.findViewById(R.id.downTextView);
    mDownTextView.setOnClickListener(this);

    mDownAckTextView = (TextView) v.findViewById(R.id.downAckTextView);
    mDownAckTextView.setOnClickListener(this);

    mDownPartTextView = (TextView) v.findViewById(R.id.downPartialTextView);
    mDownPartTextView.setOnClickListener(this);

    mWarnTextView = (TextView) v.findViewById(R.id.warningTextView);
    mWarnTextView.setOnClickListener(this);

    mUpTextView = (TextView) v.findViewById(R.id.upTextView);
    mUpTextView.setOnClickListener(this);

    mPauseTextView = (TextView) v.findViewById(R.id.pausedTextView);
    mPauseTextView.setOnClickListener(this);

    mUnusualTextView = (TextView) v.findViewById(R.id.unusualTextView);
    mUnusualTextView.setOnClickListener(this);

    return v;
  }

  public void setProgress(long seconds) {
    // Counts down from the 60 set by setStatuses: 15 seconds gives 45, and 60 seconds gives 0. The
    // int cast drops any fraction of the long.
    mCountdownProgressBar.setProgress(60 - (int) seconds);
  }

  /**
   * Updates this fragment's interface with a given globalstatusevent.
   *
   * @param event
   */
  public void updateStatus(GlobalStatusEvent event) {
    // Stored before setStatuses runs, so these are also the values onSaveInstanceState writes.
    mDownCount = event.Alarms;
    mDownPartCount = event.PartialAlarms;
    mDownAckCount = event.AckAlarms;
    mWarnCount = event.WarnSens;
    mUpCount = event.UpSens;
    mPauseCount = event.PausedSens;
    mUnusualCount = event.UnusualSens;

    mStatusLayout.setVisibility(View.VISIBLE);
    setStatuses();
  }

  public void addView(View view) {
    // Ignores null and views that already have a parent. Only one view is shown at a time: if the
    // layout has a child, the new view waits in mQueuedView until that child's disappearing
    // transition ends.
    if (view != null && view.getParent() == null) {
      if (mViewLayout.getChildCount() != 0) {
        mQueuedView = view;
      } else {
        mViewLayout.addView(view);
        mDivider.setVisibility(View.VISIBLE);
        mViewLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  public void removeView(View view) {
    if (view != null) {
      // Removing the view starts the DISAPPEARING transition; its end shows the queued view or
      // hides the divider.
      mViewLayout.removeView(view);
    }
  }

  /**
   * Replaces the countdown bar with the spinner. With hideStatus the counts become INVISIBLE, so
   * the next setStatuses scales in each nonzero count and hides zero ones without animating.
   */
  public void setLoading(boolean hideStatus) {
    mCountdownProgressBar.setVisibility(View.GONE);
    mProgressBar.setVisibility(View.VISIBLE);

    if (hideStatus) {
      mDownPartTextView.setVisibility(View.INVISIBLE);
      mDownAckTextView.setVisibility(View.INVISIBLE);
      mDownTextView.setVisibility(View.INVISIBLE);
      mWarnTextView.setVisibility(View.INVISIBLE);
      mUpTextView.setVisibility(View.INVISIBLE);
      mPauseTextView.setVisibility(View.INVISIBLE);
      mUnusualTextView.setVisibility(View.INVISIBLE);
    }
  }

  public void setError() {
    // Cleared again by the next setStatuses, which also shows the counts layout.
    mInErrorState = true;
    // Hide count textviews
    mStatusLayout.setVisibility(View.INVISIBLE);
  }

  /**
   * Plays one queued step and returns. That step's end posts the next call, so steps run strictly
   * one after another until the queue is empty.
   */
  private void processAnimationQueue() {
    if (!mAnimationQueue.isEmpty()) {
      final StatusAnimationItem item = mAnimationQueue.pop();
      if (item.transitionType == StatusAnimationItem.TransitionType.OUT) {
        // OUT scales out only a visible view before setting it GONE; an already hidden view is set
        // GONE at once.
        if (item.view.getVisibility() != View.GONE && item.view.getVisibility() != View.INVISIBLE) {
          new ScaleOutAnimation(item.view).setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
              item.view.setVisibility(View.GONE);
              // Every branch ends by posting the next step, including the branch that animated
              // nothing, so the chain goes on until the queue is empty.
              postNextAnimationQueueRunnable();
            }
          }).setDuration(ANIMATION_DURATION).animate();
        } else {
          item.view.setVisibility(View.GONE);
          postNextAnimationQueueRunnable();
        }
      } else if (item.transitionType == StatusAnimationItem.TransitionType.IN) {
        new ScaleInAnimation(item.view).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimationListener() {
          @Override
          public void onAnimationEnd(Animation animation) {
            postNextAnimationQueueRunnable();
          }
        }).setDuration(ANIMATION_DURATION).animate();
      } else if (item.transitionType == StatusAnimationItem.TransitionType.SWAP_VALUES) {
        // SWAP_VALUES turns the view 90 degrees, swaps the text while it is edge-on, then turns it
        // back from -90.
        new FlipHorizontalAnimation(item.view).setDuration(ANIMATION_DURATION).setListener(new AnimationListener() {
          @Override
          public void onAnimationEnd(Animation animation) {
            item.view.setText(item.newValueString);
            new FlipHorizontalAnimation(item.view).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(ANIMATION_DURATION).setListener(new AnimationListener() {
              @Override
              public void onAnimationEnd(Animation animation) {
                postNextAnimationQueueRunnable();
              }
            }).setDegrees(-90).animate();
          }
        }).setDegrees(90).animate();
      }
    }
  }

  /**
   * Posts to a new Handler on the calling thread's Looper instead of calling processAnimationQueue
   * directly, so the next animation starts after the current callback has returned.
   */
  private void postNextAnimationQueueRunnable() {
    Runnable mMyRunnable = new Runnable() {
      @Override
      public void run() {
        processAnimationQueue();
      }
    };
    Handler myHandler = new Handler();
    myHandler.post(mMyRunnable);
  }

  /**
   * Turns one count into a queue item. "0" or "?" queues OUT. A hidden view gets its text at once
   * and queues IN. A visible view whose text equals status is only made visible, with nothing
   * queued; any other text queues SWAP_VALUES carrying the new value. Example: "3" on a view
   * showing "5" queues a swap to "3", while "0" on the same view queues OUT.
   */
  private void setStatus(String status, TextView view) {
    if (status.equals("0") || status.equals("?")) {
      StatusAnimationItem item = new StatusAnimationItem(StatusAnimationItem.TransitionType.OUT, view, null);
      mAnimationQueue.push(item);
    } else {
      if (view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE) {
        view.setText(status);
        StatusAnimationItem item = new StatusAnimationItem(StatusAnimationItem.TransitionType.IN, view, null);
        mAnimationQueue.push(item);
      } else {
        if (status.equals(view.getText())) {
          view.setVisibility(View.VISIBLE);
        } else {
          StatusAnimationItem item = new StatusAnimationItem(StatusAnimationItem.TransitionType.SWAP_VALUES, view, status);
          mAnimationQueue.push(item);
        }
      }
    }
  }

  private void setStatuses() {
    // Clears the error flag and replaces the spinner with a full countdown bar before the counts
    // animate.
    mInErrorState = false;
    mStatusLayout.setVisibility(View.VISIBLE);
    mProgressBar.setVisibility(View.GONE);
    mCountdownProgressBar.setProgress(60);
    mCountdownProgressBar.setVisibility(View.VISIBLE);

    // Drops steps left over from an earlier update before queuing new ones.
    mAnimationQueue.clear();
    // Queued from unusual to down; because the queue pops its newest item, the down count animates
    // first and unusual last.
    setStatus(mUnusualCount, mUnusualTextView);
    setStatus(mPauseCount, mPauseTextView);
    setStatus(mUpCount, mUpTextView);
    setStatus(mWarnCount, mWarnTextView);
    setStatus(mDownPartCount, mDownPartTextView);
    setStatus(mDownAckCount, mDownAckTextView);
    setStatus(mDownCount, mDownTextView);

    // Starts the chain; every later step follows from an animation callback.
    processAnimationQueue();
  }

  /**
   * created a bundle and filter string to send to the mCallback so the sensor list loading data.
   * called on clicking any of the global status column top
   *
   * @param v
   */
  @Override
  public void onClick(View v) {
    // The bundle always carries id -1 and tag 4; name and filter are added only when v is one of
    // the seven count views.
    Bundle data = new Bundle();
    String filter;

    data.putInt("id", -1);
    data.putInt("tag", 4);

    // Each count view maps to a query fragment made of one or more filter_status parameters,
    // passed under "filter" together with a matching title under "name".
    if (v == mWarnTextView) {
      data.putString("name", getString(R.string.sensor_list_title_warning));
      filter = "&filter_status=4";
      data.putString("filter", filter);
    } else if (v == mDownTextView) {
      data.putString("name", getString(R.string.sensor_list_title_down));
      filter = "&filter_status=5";
      data.putString("filter", filter);
    } else if (v == mDownAckTextView) {
      data.putString("name", getString(R.string.sensor_list_title_down_ack));
      filter = "&filter_status=13";
      data.putString("filter", filter);
    } else if (v == mDownPartTextView) {
      data.putString("name", getString(R.string.sensor_list_title_down_partial));
      filter = "&filter_status=14";
      data.putString("filter", filter);
    } else if (v == mUpTextView) {
      data.putString("name", getString(R.string.sensor_list_title_up));
      filter = "&filter_status=2&filter_status=3";
      data.putString("filter", filter);
    } else if (v == mPauseTextView) {
      data.putString("name", getString(R.string.sensor_list_title_paused));
      filter = "&filter_status=7&filter_status=9&filter_status=8&filter_status=12&filter_status=11";
      data.putString("filter", filter);
    } else if (v == mUnusualTextView) {
      data.putString("name", getString(R.string.sensor_list_title_unusual));
      filter = "&filter_status=10";
      data.putString("filter", filter);
    }
    // Reports the click to analytics before handing the bundle to the host.
    Utilities.sendAnalyticScreen("Global Sensor Status Clicked");

    mCallback.objectSelected(data);
  }
}
