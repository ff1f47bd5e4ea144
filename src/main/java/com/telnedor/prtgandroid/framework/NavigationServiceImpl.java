/*
 * Turns integer screen ids into fragment classes and hands them to a Backstack, which performs
 * each replace, pop and clear and reports the active fragment. Every screen is placed in the
 * R.id.fragmentFrameA container. init must run before any navigation, dialog or back call, because
 * it supplies the FragmentManager those calls use. Navigation comes in three forms: pushed onto
 * the back stack, posted after a 300 ms delay, or as a new root after the stack is cleared. Back
 * presses, sharing checks and the no-internet state are answered by inspecting whichever fragment
 * the Backstack reports as active.
 */
package com.telnedor.prtgandroid.framework;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.backstack.Backstack;
import com.telnedor.prtgandroid.fragments.HistoricDataFragment;
import com.telnedor.prtgandroid.fragments.LibraryListFragment;
import com.telnedor.prtgandroid.fragments.LogMenuListFragment;
import com.telnedor.prtgandroid.fragments.LogsFragment;
import com.telnedor.prtgandroid.fragments.MapFragment;
import com.telnedor.prtgandroid.fragments.MapsListFragment;
import com.telnedor.prtgandroid.fragments.NewsFragment;
import com.telnedor.prtgandroid.fragments.NoInternetFragment;
import com.telnedor.prtgandroid.fragments.ObjectHistoryFragment;
import com.telnedor.prtgandroid.fragments.ObjectSettingsFragment;
import com.telnedor.prtgandroid.fragments.ReportsListFragment;
import com.telnedor.prtgandroid.fragments.RunReportFragment;
import com.telnedor.prtgandroid.fragments.SearchFragment;
import com.telnedor.prtgandroid.fragments.SensorMenuListFragment;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;
import com.telnedor.prtgandroid.fragments.StoredReportFragment;
import com.telnedor.prtgandroid.fragments.TicketDetailsFragment;
import com.telnedor.prtgandroid.fragments.TicketListFragment;
import com.telnedor.prtgandroid.fragments.alarmlist.AlarmListFragmentImpl;
import com.telnedor.prtgandroid.fragments.channeldetails.ChannelDetailsFragmentImpl;
import com.telnedor.prtgandroid.fragments.dialog.CommentDialogFragment;
import com.telnedor.prtgandroid.fragments.dialog.GraphDialogFragment;
import com.telnedor.prtgandroid.fragments.library.LibraryFragmentImpl;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.UdpMessagesFragment;
import com.telnedor.prtgandroid.interfaces.BackPressedListener;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;

/**
 * Navigation between screens, backed by a {@link Backstack}.
 */
public class NavigationServiceImpl implements NavigationService {

    /**
     * Fragment history; every screen change except dialogs goes through it.
     */
    private final Backstack mBackstack;
    /**
     * Null until init is called; showDialog, goBack and the screen changes use or pass it, so init
     * must come first.
     */
    private FragmentManager mFragmentManager;

    public NavigationServiceImpl(Backstack backstack) {
        mBackstack = backstack;
    }

    @Override
    public void init(FragmentManager fragmentManager) {
        // Passed to the Backstack as well as stored, because this class also uses the manager
        // directly for dialogs.
        mBackstack.setActiveFragment(fragmentManager);
        mFragmentManager = fragmentManager;
    }

    @Override
    public void navigateTo(int screen, Bundle data) {
        // Public navigation passes addToBackstack = true; only navigateToRoot passes false.
        navigateTo(screen, data, true);
    }

    @Override
    public void navigateWithDelay(final int screen, final Bundle data) {
        // The Runnable goes through the public navigateTo, so a delayed screen is added to the
        // back stack like an immediate one. The no-argument Handler posts to the Looper of the
        // calling thread, so this must be called from a thread that has a Looper, normally the
        // main thread.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                navigateTo(screen, data);
            }
        };

        // navigate with a small delay
        new Handler().postDelayed(runnable, 300);
    }

    @Override
    public void navigateToRoot(int screen, Bundle args) {
        clearBackstack(); // we know we are navigating to a root, so clear existing Fragment stack
        // Passing false means the root screen is not added as a back stack entry, and clearing
        // first means no earlier screens remain either.
        navigateTo(screen, args, false);
    }

    @Override
    public void goBack() {
        mBackstack.popFragment(mFragmentManager);
    }

    @Override
    public void clearBackstack() {
        mBackstack.clear();
    }

    @Override
    public int getBackstackCount() {
        return mBackstack.getBackstackCount();
    }

    @Override
    public Fragment getActiveFragment() {
        return mBackstack.getActiveFragment();
    }

    @Override
    public void showDialog(int fragmentType, Bundle data) {
        DialogFragment fragment;

        // Only type 0 (GraphDialogFragment) and type 1 (CommentDialogFragment) are known; any
        // other value returns before a transaction is started, so nothing is shown.
        switch(fragmentType) {
            case 0: // graph view
                fragment = new GraphDialogFragment();
                break;
            case 1: // comment
                fragment = new CommentDialogFragment();
                break;
            default:
                return;
        }

        // The caller's Bundle becomes the dialog's arguments and may be null.
        fragment.setArguments(data);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        // At most one dialog is shown at a time: an existing fragment tagged "dialog" is removed
        // in the same transaction that shows the new one.
        Fragment prev = mFragmentManager.findFragmentByTag("dialog");

        if (prev != null) {
            transaction.remove(prev);
        }

        // Adding the transaction to the back stack lets a back press dismiss the new dialog and
        // undo the removal of the previous one.
        transaction.addToBackStack(null);

        // Create and show the dialog.
        fragment.show(transaction,"dialog");
    }

    @Override
    public boolean onBackPressed() {
        // A fragment that implements BackPressedListener decides whether it consumed the press;
        // any other fragment, or none, gives false, telling the caller the press was not handled
        // here.
        Fragment fragment = mBackstack.getActiveFragment();

        if(fragment != null && fragment instanceof BackPressedListener) {
            return ((BackPressedListener)fragment).onBackPressed();
        } else {
            return false;
        }
    }

    @Override
    public boolean isActiveFragmentShareable() {
        // Sharing is offered only when the active fragment implements ShareableFragmentInterface;
        // no active fragment gives false.
        Fragment fragment = mBackstack.getActiveFragment();

        if (fragment == null) {
            return false;
        }

        return fragment instanceof ShareableFragmentInterface;
    }

    @Override
    public void displayNoInternetFragment() {
        // Uses the replaceFragment overload without an addToBackstack argument and with null
        // arguments, tagging the screen "no_internet" in the same container as every other screen.
        mBackstack.replaceFragment(
                mFragmentManager,
                R.id.fragmentFrameA,
                "no_internet",
                NoInternetFragment.class,
                null
        );
    }

    @Override
    public boolean displayingNoInternetFragment() {
        Fragment frag = mBackstack.getActiveFragment();
        // Checked by type rather than by the "no_internet" tag, so any active NoInternetFragment
        // counts.
        return frag != null && frag instanceof NoInternetFragment;
    }

    /**
     * Maps a screen id to a tag and fragment class; for example screen 4 yields tag
     * "sensor_details" and SensorFragmentImpl, which then replaces the active fragment in
     * R.id.fragmentFrameA with data as its arguments.
     */
    private void navigateTo(int screen, Bundle data, boolean addToBackstack) {
        // Start building a new Fragment
        String tag = "";
        // Stays null for any id without a case, such as 9 or 11, which makes the whole call do
        // nothing.
        Class fragmentClass = null;

        switch (screen ) {
            case 3:
                tag = "sensors";
                fragmentClass = SensorsListFragment.class;
                break;
            case 10:
                tag = "historic_data";
                fragmentClass = HistoricDataFragment.class;
                break;
            case 1:
                tag = "maps";
                fragmentClass = MapFragment.class;
                break;
            case 22:
                tag = "map_list";
                fragmentClass = MapsListFragment.class;
                break;
            case 8:
                tag = "libraries";
                fragmentClass = LibraryListFragment.class;
                break;
            case 6:
                tag = "log_menu";
                fragmentClass = LogMenuListFragment.class;
                break;
            case 5:
                tag = "sensor_menu";
                fragmentClass = SensorMenuListFragment.class;
                break;
            case 7:
                tag = "logs";
                fragmentClass = LogsFragment.class;
                break;
            case 0:
                tag = "pgd";
                fragmentClass = ProbeGroupFragmentImpl.class;
                break;
            case 4:
                tag = "sensor_details";
                fragmentClass = SensorFragmentImpl.class;
                break;
            case 24:
                tag = "sensor_messages";
                fragmentClass = UdpMessagesFragment.class;
                break;
            case 2:
                tag = "stored_report";
                fragmentClass = StoredReportFragment.class;
                break;
            case 18:
                tag = "reports_list";
                fragmentClass = ReportsListFragment.class;
                break;
            case 15:
                tag = "run_report";
                fragmentClass = RunReportFragment.class;
                break;
            case 19:
                tag = "alarms";
                fragmentClass = AlarmListFragmentImpl.class;
                break;
            case 12:
                tag = "tickets";
                fragmentClass = TicketListFragment.class;
                break;
            case 13:
                tag = "ticket_details";
                fragmentClass = TicketDetailsFragment.class;
                break;
            case 14:
                tag = "object_edit";
                fragmentClass = ObjectSettingsFragment.class;
                break;
            case 20:
                tag = "news";
                fragmentClass = NewsFragment.class;
                break;
            case 16:
                tag = "object_history";
                fragmentClass = ObjectHistoryFragment.class;
                break;
            case 17:
                tag = "channel_details";
                fragmentClass = ChannelDetailsFragmentImpl.class;
                break;
            case 21:
                tag = "search";
                fragmentClass = SearchFragment.class;
                break;
            case 23:
                tag = "native_library";
                fragmentClass = LibraryFragmentImpl.class;
                break;
        }

        // The tag passed on is the one set by the same case, so each screen keeps a fixed tag,
        // such as "alarms" for 19.
        if (fragmentClass != null) {
            // replaces the active fragment
            mBackstack.replaceFragment(
                    mFragmentManager,
                    R.id.fragmentFrameA,
                    tag,
                    fragmentClass,
                    data,
                    addToBackstack);
        }
    }
}
