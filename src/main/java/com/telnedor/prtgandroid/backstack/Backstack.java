package com.telnedor.prtgandroid.backstack;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.framework.BackstackFragment;

import java.util.Stack;

/**
 * Keeps its own stack of fragment classes and saved states instead of the FragmentManager
 * backstack; popping rebuilds the fragment from its class and stored state.
 */
public class Backstack {

  private BackstackFragment mCurrentFragment = null;
  private Stack<BackstackEntry> mBackstackEntries;

  /**
   * Animation flags for replacing a fragment on one of the transition frames
   */
  public enum FragmentTransitionAnimation {
    ANIMATION_NONE,
    ANIMATION_OPEN,
    ANIMATION_CLOSE
  }

  public static class BackstackEntry {

    /**
     * The fragment tag
     */
    public String tag = null;
    public int frame = 0;

    /**
     * The saved state of the fragment
     */
    public Bundle savedState = null;

    /**
     * The type of the fragment
     */
    Class<? extends BackstackFragment> klass = null;

    private BackstackEntry() {}
  }

  public Backstack() {
    mBackstackEntries = new Stack<>();
  }

  /**
   * Replaces whatever is in frameId and commits asynchronously. OPEN slides in from the right,
   * CLOSE from the left, and NONE sets no custom animation.
   */
  private void doReplaceTransaction(final FragmentManager manager, final int frameId, final Fragment fragment,
                                    final String tag,
                                    final FragmentTransitionAnimation animation) {
    FragmentTransaction transaction = manager.beginTransaction();
    int animOpen = R.anim.enter_from_right;
    int animClose = R.anim.exit_to_left;
    if (animation == FragmentTransitionAnimation.ANIMATION_OPEN) {
      transaction.setCustomAnimations(animOpen, animClose);
    } else if (animation == FragmentTransitionAnimation.ANIMATION_CLOSE) {
      animOpen = R.anim.enter_from_left;
      animClose = R.anim.exit_to_right;
      transaction.setCustomAnimations(animOpen, animClose);
    }
    transaction.replace(frameId, fragment, tag);
    transaction.commit();
  }

  /**
   * Records the active fragment's class and state under the given frame and tag, then clears the
   * active fragment. Nothing is pushed when no fragment is active.
   */
  private void pushActiveFragment(final int frameId, final String tag) {
    if (mCurrentFragment != null) {
      final BackstackEntry entry = new BackstackEntry();
      entry.klass = mCurrentFragment.getClass();
      entry.savedState = mCurrentFragment.getState();
      entry.tag = tag;
      entry.frame = frameId;
      mBackstackEntries.push(entry);
    }
    mCurrentFragment = null;
  }

  /**
   * Clears the backstack.
   */
  public void clear() {
    // Only the entries are dropped; the active fragment reference is kept.
    mBackstackEntries.clear();
  }

  /**
   * @return Fragment  The active fragment, or null
   */
  public Fragment getActiveFragment() {
    return mCurrentFragment;
  }

  public int getBackstackCount() {
    return mBackstackEntries.size();
  }

  /**
   * Pops a backstack entry off the stack and loads the fragment with the stored state into the
   * stored frame.
   *
   * @param manager The fragment manager
   */
  public void popFragment(final FragmentManager manager) {
    // Popping an empty stack does nothing.
    if (mBackstackEntries.isEmpty()) {
      return;
    }
    try {
      // We pop the entry and then re-open it again
      BackstackEntry entry = mBackstackEntries.pop();
      // The entry is already popped, so an entry without a class is discarded.
      if (entry.klass == null) {
        return;
      }
      // Needs a public no-argument constructor. On any failure the entry is still gone from the
      // stack.
      final BackstackFragment newFragment = entry.klass.newInstance();
      // The stored state becomes the rebuilt fragment's arguments.
      newFragment.setArguments(entry.savedState);
      mCurrentFragment = newFragment;
      doReplaceTransaction(manager, entry.frame, newFragment, entry.tag, FragmentTransitionAnimation.ANIMATION_CLOSE);
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  /**
   * Replaces a fragment and backstacks on the provided framelayout, calling the fragment with
   * a state bundle.
   *
   * @param manager   The fragment manager
   * @param frame     The framelayout id to replace
   * @param fragTag   The tag
   * @param klass     The class of the fragment to load
   * @param savedData The state data to pass to the new fragment.
   */
  public void replaceFragment(final FragmentManager manager, final int frame, final String fragTag
      , final Class<? extends BackstackFragment> klass, final Bundle savedData) {
    replaceFragment(manager, frame, fragTag, klass, savedData, true);
  }

  /**
   * Replaces a fragment on the provided framelayout, calling the fragment with
   * a state bundle
   *
   * @param manager   The fragment manager
   * @param frame     The framelayout id to replace
   * @param fragTag   The tag
   * @param klass     The class of the fragment to load
   * @param savedData The state data to pass to the new fragment.
   * @param backstack Whether the active fragment is pushed onto the backstack first
   */
  public void replaceFragment(final FragmentManager manager, final int frame, final String fragTag
      , final Class<? extends BackstackFragment> klass, final Bundle savedData, boolean backstack) {

    // The push happens before the new instance is created. If creation fails, the old fragment is
    // on the stack and the active fragment is null.
    if (backstack) {
      pushActiveFragment(frame, fragTag);
    }

    try {
      final BackstackFragment newFrag = klass.newInstance();
      newFrag.setArguments(savedData);
      doReplaceTransaction(manager, frame, newFrag, fragTag, FragmentTransitionAnimation.ANIMATION_OPEN);
      // Set only after the commit, so a failure leaves the previous value in place.
      mCurrentFragment = newFrag;
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  /**
   * Tries to find the currently active fragment on the main frame.
   *
   * @param manager The fragment manager
   */
  public void setActiveFragment(FragmentManager manager) {
    // Looks only at fragmentFrameA; any fragment that is not a BackstackFragment gives null.
    Fragment temp = manager.findFragmentById(R.id.fragmentFrameA);
    mCurrentFragment = (temp instanceof BackstackFragment) ? (BackstackFragment) temp : null;
  }
}
