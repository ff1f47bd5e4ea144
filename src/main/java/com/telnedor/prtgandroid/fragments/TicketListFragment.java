/*
 * Shows a filterable, sortable ticket list that loads page by page through an EndlessAdapter, with
 * a slide-down sheet for status, type and assigned-user filters and an action mode for closing,
 * resolving, reopening or assigning several tickets at once. Filter state lives in mFilterStatus,
 * mFilterType, mFilterUserIds and mSortItemIndex. setAdapter turns that state into a query string
 * and rebuilds the adapters, so every change that must refetch goes through it. User chips follow
 * a small state machine: entries are marked ADD or REMOVE, and setChips then brings the chip
 * layout and mFilterUserIds into line. The picker's user and group list is loaded once through a
 * loader and cached, and getState with onActivityCreated carry the filters, that cache and any
 * action-mode selection across recreation.
 */
package com.telnedor.prtgandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.RotationAnimation;
import com.easyandroidanimations.library.SlideInAnimation;
import com.easyandroidanimations.library.SlideOutAnimation;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.TicketUsersAdapter;
import com.telnedor.prtgandroid.events.GlobalStatusFragmentEvent;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.interfaces.BackPressedListener;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.layouts.FlowLayout;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.loaders.JSONLoader;
import com.telnedor.prtgandroid.models.TicketItem;
import com.telnedor.prtgandroid.recyclerview.adapter.EndlessAdapter;
import com.telnedor.prtgandroid.recyclerview.adapter.TicketsAdapter;
import com.telnedor.prtgandroid.recyclerview.listener.OnItemClickListener;
import com.telnedor.prtgandroid.services.ActionService;
import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.views.ChipView;
import com.telnedor.prtgandroid.wizards.AddTicketWizard;
import com.telnedor.prtgandroid.wizards.AssignTicketWizard;
import com.telnedor.prtgandroid.wrappers.SparseBooleanArrayParcelable;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TicketListFragment
        extends BackstackFragment
        implements LoaderManager.LoaderCallbacks<JSONLoader.JSONLoaderResponse>, ShareableFragmentInterface,
                   RadioGroup.OnCheckedChangeListener, ActionMode.Callback, BackPressedListener, OnItemClickListener
{
    
    /**
     * Id of the "Anyone" picker entry. Its chip is never made deletable by setChips, and
     * setAdapter skips id -1 when building filter_user parameters, so choosing it drops the user
     * filter from the query.
     */
    private final static int ANYONE_USER_ID = -1;
    
    // type members
    private int mFilterType = 0;
    private int mFilterStatus = 0;
    
    // Backing adapter
    private TicketsAdapter mBackingAdapter;
    
    /**
     * Set in onAttach, which throws unless the host activity implements ContainerListener, so
     * onResume can call it without a null check.
     */
    private ContainerListener mCallback;
    // views
    private RecyclerView mTicketListView;
    private View mEmptyTicketListView;
    // type views
    private RadioGroup mTypeGroup;
    private RadioGroup mStatusGroup;
    // summary view
    private FlowLayout mSummaryView;
    private TextView mTypeTextView;
    private TextView mStatusTextView;
    private TextView mUsernameSummary;
    
    // assigned user chips
    private FlowLayout mChipFlowLayout;
    private ProgressBar mUsersProgressBar;
    private ImageButton mAddUserButton;
    private View mFilterSheet;
    private ImageView mArrowView;
    
    /**
     * Labels indexed by mFilterType and mFilterStatus. They are filled in onActivityCreated before
     * its first summarize call, and summarize needs them filled.
     */
    private String[] mFilterTypeStrings = new String[4];
    private String[] mFilterStatusStrings = new String[4];
    
    // filter
    private String mFilterString;
    
    /**
     * Non-null only while the contextual bar is open. Every path that finishes the mode also
     * resets it, and onDestroyActionMode resets it however the mode ends.
     */
    private ActionMode mActionMode = null;
    
    /**
     * Ordinal into SortItems.values(), also used as the checked row in the sort dialog. The
     * default LAST_MODIFIED_UP sends "-datetime".
     */
    private int mSortItemIndex = SortItems.LAST_MODIFIED_UP.ordinal();
    
    /**
     * True once the sheet has fully slid in; onBackPressed uses it to close the sheet instead of
     * leaving the screen.
     */
    private boolean mFilterShowing = false;
    /**
     * Set for the whole arrow-plus-slide sequence and cleared only in the last animation listener,
     * so taps on the summary during an animation are ignored.
     */
    private boolean mAnimatingFilterSheet = false;
    /**
     * Checked positions recovered from saved state when the action mode was open. setAdapter uses
     * them once to recheck rows and reopen the mode, then sets this back to null.
     */
    private SparseBooleanArray mRotatedSelectedTickets = null;
    
    // Lists of users and groups
    private ArrayList<TicketUsersAdapter.TicketUserItem> mUsersAndGroups =
            new ArrayList<TicketUsersAdapter.TicketUserItem>();
    
    // User Ids we filter by
    private SparseArray<FilterUserItem> mFilterUserIds = new SparseArray<FilterUserItem>();
    
    /**
     * Builds a chip for one filter entry and appends it to the chip layout, then marks the entry
     * ADDED so a later setChips pass leaves it alone. Tapping any chip, deletable or not, marks
     * its entry REMOVE. setChips then removes it and, if the list is now empty, puts the
     * non-deletable "me" chip back.
     */
    private void addChip(FilterUserItem tagItem, boolean closeable)
    {
        ChipView chip = new ChipView(getActivity());
        chip.setDeletable(closeable);
        chip.setText(tagItem.item.name);
        // setChips finds this chip again by the stored view id when its entry is marked REMOVE, so
        // each id must come from generateViewId before the chip is added.
        chip.setId(tagItem.viewId);
        
        // allow the view to get back its backing data
        chip.setTag(tagItem);
        
        chip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag set below carries the entry back to the listener. A view without a tag
                // is ignored.
                FilterUserItem item = (FilterUserItem)v.getTag();
                
                // the only way a user can actually remove the chip is by clicking it
                // which gives us the opportunity to remove ourselves :)
                if (item != null)
                {
                    item.state = FilterUserItem.State.REMOVE;
                    setChips();
                    summarize(true);
                }
            }
        });
        
        mChipFlowLayout.addView(chip);
        // ADDED means the chip is on screen. setChips only acts on ADD and REMOVE, so this keeps
        // the chip from being created twice.
        tagItem.state = FilterUserItem.State.ADDED;
    }
    
    /**
     * Opens the user picker. While the cache is empty, the button is swapped for a spinner and
     * loader 0 is restarted. onLoadFinished then fills mUsersAndGroups, swaps the controls back
     * and opens the dialog itself. Once the cache holds entries, the dialog opens at once with no
     * network call.
     */
    private void addUser()
    {
        // time to fill the array
        if (mUsersAndGroups.size() == 0)
        {
            mAddUserButton.setVisibility(View.INVISIBLE);
            mUsersProgressBar.setVisibility(View.VISIBLE);
            getLoaderManager().restartLoader(0, null, this);
        }
        else
        {
            showUsersDialog();
        }
    }
    
    /**
     * For each checked adapter position, takes the ticket's parentid both as a long for the wizard
     * and as a string for the query of users these tickets may be assigned to. The wizard result
     * arrives in onActivityResult under request code 0, the same code the new-ticket wizard uses.
     */
    private void assignTickets(SparseBooleanArray items)
    {
        int numItems = items.size();
        List<String> userGroupIds = new ArrayList<String>(numItems);
        long[] tickets = new long[items.size()];
        
        for (int i = 0; i < numItems; i++)
        {
            TicketItem ticket = mBackingAdapter.getItem(items.keyAt(i));
            tickets[i] = ticket.parentid;
            userGroupIds.add(String.valueOf(ticket.parentid));
        }
        
        // The allowed-users URL is built from every selected ticket, so the wizard can only offer
        // users that fit the whole selection.
        String userUrl = mCoreAPI.getAllowedTicketUsers(userGroupIds);
        
        Intent assignIntent = new AssignTicketWizard.Builder(getActivity()).setTickets(tickets).setUserUrl(userUrl)
                .build();
        
        assignIntent.putExtra("account", mGlobalAccount);
        startActivityForResult(assignIntent, 0);
    }
    
    /**
     * Confirms and dispatches a status change for the given positions. Code 7 closes, 8 resolves
     * and 9 reopens; any other code returns before a dialog is built. On OK, the ticket ids, the
     * optional message and the account go to ActionService, any action mode is closed, and a
     * progress dialog is shown. actionFinished reloads the list.
     */
    private void doTicketAction(final SparseBooleanArray tickets, final int action)
    {
        int titleRes = 0;
        int progressBarRes = 0;
        
        // 7 = close, 8 = resolve, 9 = reopen
        switch (action)
        {
            case 7:
                titleRes = R.plurals.ticket_action_close_title;
                progressBarRes = R.string.ticket_action_closing_message;
                break;
            
            case 8:
                titleRes = R.plurals.ticket_action_resolve_title;
                progressBarRes = R.string.ticket_action_resolving_message;
                break;
            
            case 9:
                titleRes = R.plurals.ticket_action_reopen_title;
                progressBarRes = R.string.ticket_action_reopening_message;
                break;
            
            default:
                // An unknown code would leave the resource ids at 0, so the method bails out here
                // before getQuantityString or getString could be called with them.
                return;
        }
        
        int numTickets = tickets.size();
        final long[] ticketIds = new long[numTickets];
        
        for (int i = 0; i < numTickets; i++)
        {
            // Positions are turned into ticket ids now, because the service works on ids and the
            // list may be rebuilt before the user confirms. For example, checked positions {2, 5}
            // become a two-element id array and a title in the plural form for 2.
            ticketIds[i] = mBackingAdapter.getItemId(tickets.keyAt(i));
        }
        
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // The count is passed twice: once to choose the plural form and once as the format
        // argument inside it.
        b.setTitle(getResources().getQuantityString(titleRes, numTickets, numTickets));
        
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.ticket_close_resolve, null, false);
        b.setView(dialogView);
        
        b.setNegativeButton(R.string.cancel, null);
        
        // progressBarRes is assigned in several cases, so it is not effectively final. The
        // anonymous listener needs this final copy.
        final int messageId = progressBarRes;
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent service = new Intent(getActivity(), ActionService.class);
                service.putExtra("account", mGlobalAccount);
                service.putExtra("action", action);
                service.putExtra("ids", ticketIds);
                // The message field is looked up inside the dialog's own layout. The "message"
                // extra is only added when that field exists.
                EditText editText = (EditText)dialogView.findViewById(R.id.editText);
                
                if (editText != null)
                {
                    String message = editText.getText().toString();
                    service.putExtra("message", message);
                }
                
                // Finishing the mode runs onDestroyActionMode, which clears the adapter's checks,
                // so the handled rows are no longer shown as selected while the service runs.
                if (mActionMode != null)
                {
                    mActionMode.finish();
                    mActionMode = null;
                }
                
                getActivity().startService(service);
                showProgressDialog(getString(messageId));
            }
        });
        
        b.show();
    }
    
    /**
     * Builds the "assigned to" summary text. It returns "Anyone" only for an empty filter, which
     * setChips never leaves behind. Otherwise it takes the name of the entry at index 0 (the
     * smallest id, since SparseArray orders by key) and adds a plural suffix for the rest. With
     * three entries, the suffix uses the count 2.
     */
    private String getUserLabel()
    {
        // special case anyone
        if (mFilterUserIds.size() == 0)
        {
            return "Anyone";
        }
        else
        {
            // get the first user
            String label = mFilterUserIds.valueAt(0).item.name;
            
            // see if have more than one
            if (mFilterUserIds.size() > 1)
            {
                Resources res = getResources();
                String quantityString =
                        res.getQuantityString(R.plurals.ticket_multiple_user_summary, mFilterUserIds.size() - 1,
                                mFilterUserIds.size() - 1);
                label += " " + quantityString;
            }
            
            return label;
        }
    }
    
    /**
     * Called when "Anyone" is picked. setChips then deletes every marked chip and entry in the
     * same pass that adds the new Anyone chip.
     */
    private void markAllFilterUsersForRemoval()
    {
        // mark all the users for removal
        int size = mFilterUserIds.size();
        
        for (int i = 0; i < size; i++)
        {
            mFilterUserIds.valueAt(i).state = FilterUserItem.State.REMOVE;
        }
    }
    
    /**
     * Rebuilds the query from the current filters and swaps in a fresh adapter pair. With users
     * 100 and 200 and status 1 the string is "&filter_user=100&filter_user=200&filter_status=1".
     * When calledInOnResume is true and the string is unchanged, the existing adapter is kept, so
     * closing the sheet without edits does not reload. Sort order is not part of that comparison;
     * the sort dialog calls with false.
     */
    private void setAdapter(boolean calledInOnResume)
    {
        String oldString = mFilterString;
        mFilterString = "";
        
        // Entries are appended in SparseArray key order, so the same set of users always produces
        // the same string and the equality check below stays reliable.
        if (mFilterUserIds.size() > 0)
        {
            int size = mFilterUserIds.size();
            
            for (int i = 0; i < size; i++)
            {
                FilterUserItem item = mFilterUserIds.valueAt(i);
                
                if (item.item.id != -1)
                {
                    mFilterString += "&filter_user=" + item.item.id;
                }
            }
        }
        
        if (mFilterStatus > 0)
        {
            mFilterString += "&filter_status=" + mFilterStatus;
        }
        
        if (mFilterType > 0)
        {
            mFilterString += "&filter_type=" + mFilterType;
        }
        
        // only reset loader if string changes
        if (calledInOnResume && mFilterString.equals(oldString))
        {
            return;
        }
        
        String[] row = new String[] { "datetime", "priority", "parentid", "message=textraw", "user", "status", "name",
                "objid", "type", "basetype", "tickettype", "usertime" };
        
        // Create the endless adapter to wrap the extend adapter
        String sortString = "&sortby=" + SortItems.values()[mSortItemIndex].getFilter() + mFilterString;
        // Device icons are stored per account under the app's files directory, and the ticket
        // adapter is given that path.
        File deviceIconsStorageDir = new File(getActivity().getFilesDir(), "/deviceicons/" + mGlobalAccount.mId);
        mBackingAdapter = new TicketsAdapter(getActivity(), deviceIconsStorageDir.getAbsolutePath(), this);
        String baseUrl = mCoreAPI.getTable("tickets", row, -1, sortString);
        EndlessAdapter adapter = new EndlessAdapter<>(mBackingAdapter,
                baseUrl,
                "tickets",
                (PRTGDroid)getActivity().getApplication(),
                calledInOnResume,
                new TypeToken<Collection<TicketItem>>()
                {
                }.
                        getType());
        mTicketListView.setAdapter(adapter);
        
        // Called after setAdapter because the helper is passed the list together with its
        // empty-state view.
        ViewUtilities.setupRecyclerView(getActivity(), mTicketListView, mEmptyTicketListView, false);
        
        // check to see if we were rotated in the middle of an action mode
        if (mRotatedSelectedTickets != null)
        {
            int rotatedSelectedCount = mRotatedSelectedTickets.size();
            int ticketCount = 0;
            
            for (int i = 0; i < rotatedSelectedCount; i++)
            {
                if (mRotatedSelectedTickets.valueAt(i))
                {
                    int indexToSelect = mRotatedSelectedTickets.keyAt(i);
                    mBackingAdapter.setChecked(indexToSelect, true);
                    ticketCount++;
                }
                
            }
            
            if (ticketCount > 0)
            {
                // startSupportActionMode returns null when onCreateActionMode refuses, which
                // happens when the status filter is "all". In that case the restored checks are
                // cleared instead of being left without a mode.
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
                
                if (mActionMode != null)
                {
                    mBackingAdapter.notifyDataSetChanged();
                    setSummary(ticketCount);
                }
                else
                {
                    mBackingAdapter.clearChecked();
                }
            }
            
            // The saved selection is used only once, so later refetches do not reselect rows.
            mRotatedSelectedTickets = null;
        }
    }
    
    /**
     * Brings the chip layout into line with mFilterUserIds. ADD entries get a new view id and a
     * chip; REMOVE entries lose their chip and are deleted. Afterwards there is always at least
     * one entry: an empty list gets a non-deletable "me" chip, a single remaining chip is made
     * non-deletable, and with two or more every chip is made deletable.
     */
    private void setChips()
    {
        // The loop runs backwards because removeAt shifts later indexes down, so a forward loop
        // would skip the entry after each one removed.
        for (int i = mFilterUserIds.size() - 1; i >= 0; i--)
        {
            FilterUserItem item = mFilterUserIds.valueAt(i);
            
            // add those we just added
            if (item.state == FilterUserItem.State.ADD)
            {
                item.viewId = ViewUtilities.generateViewId();
                // don't allow us to be removed if we are anyone
                boolean isRemovable = item.item.id != ANYONE_USER_ID;
                addChip(item, isRemovable);
            }
            else
                if (item.state == FilterUserItem.State.REMOVE)
                {
                    View v = mChipFlowLayout.findViewById(item.viewId);
                    
                    if (v != null)
                    {
                        mChipFlowLayout.removeView(v);
                    }
                    
                    mFilterUserIds.removeAt(i);
                }
        }
        
        // special case. we can't allow people to have no users
        // add "me" if we have no users left
        if (mFilterUserIds.size() == 0)
        {
            // "me" is keyed by the account's own user id, so the picker hides it while it is in
            // the filter, and setAdapter sends it as a filter_user value.
            TicketUsersAdapter.TicketUserItem me = new TicketUsersAdapter.TicketUserItem();
            me.id = mGlobalAccount.mUserId;
            me.type = TicketUsersAdapter.TicketUserItemType.USER;
            me.headerType = TicketUsersAdapter.TicketUserHeaderType.USERS;
            me.name = getString(R.string.ticket_user_me);
            FilterUserItem meItem = new FilterUserItem(FilterUserItem.State.ADD, me);
            meItem.viewId = ViewUtilities.generateViewId();
            mFilterUserIds.put(meItem.item.id, meItem);
            addChip(meItem, false);
        }
        else
            if (mFilterUserIds.size() == 1)
            {
                // the only remaining chip can't be removed
                View removableChip = mChipFlowLayout.getChildAt(0);
                
                if (removableChip != null)
                {
                    ((ChipView)removableChip).setDeletable(false);
                    removableChip.requestLayout();
                    removableChip.invalidate();
                }
            }
            else
            {
                // ensure all chips are closeable
                int childCount = mChipFlowLayout.getChildCount();
                
                for (int i = 0; i < childCount; i++)
                {
                    ChipView chip = (ChipView)mChipFlowLayout.getChildAt(i);
                    chip.setDeletable(true);
                    chip.requestLayout();
                    chip.invalidate();
                }
            }
    }
    
    /**
     * Sets the radio buttons from the restored codes, and any value outside 1 to 3 selects the
     * "All" button. onActivityCreated calls this before attaching the change listeners, so these
     * check calls do not run onCheckedChanged.
     */
    private void setStartingRadioButtons()
    {
        switch (mFilterStatus)
        {
            case 1:
                mStatusGroup.check(R.id.statusOpenRadioButton);
                break;
            
            case 2:
                mStatusGroup.check(R.id.statusResolvedRadioButton);
                break;
            
            case 3:
                mStatusGroup.check(R.id.statusClosedRadioButton);
                break;
            
            default:
                mStatusGroup.check(R.id.statusAllRadioButton);
                break;
        }
        
        switch (mFilterType)
        {
            case 1:
                mTypeGroup.check(R.id.typeTodoRadioButton);
                break;
            
            case 2:
                mTypeGroup.check(R.id.typeNotificationRadioButton);
                break;
            
            case 3:
                mTypeGroup.check(R.id.typeUserRadioButton);
                break;
            
            default:
                mTypeGroup.check(R.id.typeAllRadioButton);
                break;
        }
    }
    
    /**
     * Needs mActionMode to be non-null and to carry the custom view set in onCreateActionMode.
     * Callers only reach it after checking the mode is open.
     */
    private void setSummary(int ticketCount)
    {
        View customView = mActionMode.getCustomView();
        TextView subtitle = (TextView)customView.findViewById(R.id.subtitle);
        subtitle.setText(getResources().getQuantityString(R.plurals.ticket_action_mode_subtitle, ticketCount,
                ticketCount));
    }
    
    /**
     * Offers reopen for one ticket. The position is wrapped in a one-entry SparseBooleanArray so
     * doTicketAction can treat it like a bulk selection, and item 0 maps to code 9.
     */
    private void showReopenDialog(final int position)
    {
        final String[] items = new String[1];
        items[0] = getString(R.string.reopen);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                SparseBooleanArray ticketId = new SparseBooleanArray(1);
                ticketId.put(position, true);
                
                switch (which)
                {
                    case 0:
                        doTicketAction(ticketId, 9);
                        break;
                }
            }
        });
        builder.show();
    }
    
    /**
     * Offers resolve (item 0, code 8) or close (item 1, code 7) for one open ticket, wrapping the
     * position the same way as the reopen dialog.
     */
    private void showResolveCloseDialog(final int position)
    {
        final String[] items = new String[2];
        items[0] = getString(R.string.resolve);
        items[1] = getString(R.string.close);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                SparseBooleanArray ticketId = new SparseBooleanArray(1);
                ticketId.put(position, true);
                
                switch (which)
                {
                    case 0:
                        doTicketAction(ticketId, 8);
                        break;
                    
                    case 1:
                        doTicketAction(ticketId, 7);
                        break;
                    
                    default:
                        break;
                }
            }
        });
        builder.show();
    }
    
    /**
     * Lets the user choose a sort order. Labels are placed by ordinal, so list row i is
     * SortItems.values()[i]. Tapping a row only moves the radio mark; the choice is read from the
     * list view when the positive button is pressed, and Cancel leaves the sort unchanged.
     */
    private void showSortDialog()
    {
        CharSequence[] items = new CharSequence[SortItems.size];
        
        for (SortItems item : SortItems.values())
        {
            items[item.ordinal()] = getString(item.getStringResourceId());
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_sort);
        builder.setSingleChoiceItems(items, mSortItemIndex, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.menu_sort, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AlertDialog ad = (AlertDialog)dialog;
                
                if (ad != null)
                {
                    mSortItemIndex = ad.getListView().getCheckedItemPosition();
                    // Passes false because sort is not part of setAdapter's change check, and a
                    // true here could keep the old order.
                    setAdapter(false);
                }
            }
        });
        builder.show();
    }
    
    /**
     * Shows every cached user and group not already in the filter, looked up by id, in a
     * sticky-header list. Picking "Anyone" marks every current entry for removal. Picking someone
     * else while "Anyone" is the only entry marks "Anyone" for removal. For example, with the
     * filter {Anyone} and user 42 picked, the Anyone chip goes and a chip for 42 is added.
     */
    private void showUsersDialog()
    {
        // add all of the current users but the one that's filtered
        ArrayList<TicketUsersAdapter.TicketUserItem> users =
                new ArrayList<TicketUsersAdapter.TicketUserItem>(mUsersAndGroups.size());
        
        for (TicketUsersAdapter.TicketUserItem user : mUsersAndGroups)
        {
            if (mFilterUserIds.get(user.id) == null)
            {
                users.add(user);
            }
        }
        
        final TicketUsersAdapter adapter = new TicketUsersAdapter(getActivity(), users);
        final StickyListHeadersListView listView = new StickyListHeadersListView(getActivity());
        listView.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(listView);
        
        // The dialog is created before the row listener is set so that the listener can dismiss
        // it.
        final AlertDialog dialog = builder.create();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id)
            {
                TicketUsersAdapter.TicketUserItem item = adapter.getItem(i);
                
                // if we are "anyone" remove all the current users
                if (item.id == ANYONE_USER_ID)
                {
                    markAllFilterUsersForRemoval();
                }
                else
                    if (mFilterUserIds.size() == 1)
                    {
                        // get our only element
                        FilterUserItem onlyItem = mFilterUserIds.valueAt(0);
                        
                        // we have anyone in our list, set that for removal
                        if (onlyItem.item.id == ANYONE_USER_ID)
                        {
                            onlyItem.state = FilterUserItem.State.REMOVE;
                        }
                    }
                
                // The new entry is stored with state ADD, and setChips in the next line creates
                // its chip.
                mFilterUserIds.put(item.id, new FilterUserItem(FilterUserItem.State.ADD, item));
                
                setChips();
                summarize(true);
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }
    
    /**
     * Writes the status, type and user labels into the summary bar. Passing true starts a delayed
     * transition first, so the text changes are animated.
     */
    private void summarize(boolean animate)
    {
        if (animate)
        {
            TransitionManager.beginDelayedTransition(mSummaryView);
        }
        
        mStatusTextView.setText(mFilterStatusStrings[mFilterStatus]);
        mTypeTextView.setText(mFilterTypeStrings[mFilterType]);
        mUsernameSummary.setText(getUserLabel());
    }
    
    /**
     * Opens or closes the filter sheet. The arrow turns 180 degrees and then the sheet slides.
     * When closing, the list is shown before the slide-out, and setAdapter(true) runs at the end,
     * so radio and chip edits only refetch once the sheet has closed, and only if the filter
     * string changed. When opening, the list is hidden after the slide-in ends.
     */
    private void toggleFilterSheet()
    {
        if (mAnimatingFilterSheet)
        {
            return;
        }
        
        mAnimatingFilterSheet = true;
        RotationAnimation arrowAnimation;
        
        if (mFilterShowing)
        {
            arrowAnimation = new RotationAnimation(mArrowView).setDegrees(180).setDuration(200);
            arrowAnimation.setListener(new AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mTicketListView.setVisibility(View.VISIBLE);
                    // slide the sheet out upwards
                    SlideOutAnimation slideOutAnimation = new SlideOutAnimation(mFilterSheet).setDirection(3);
                    slideOutAnimation.setListener(new AnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            mFilterShowing = false;
                            mAnimatingFilterSheet = false;
                            // set the adapter here so the funky toggle
                            // animation finishes
                            setAdapter(true);
                        }
                    });
                    slideOutAnimation.animate();
                }
            });
        }
        else
        {
            arrowAnimation = new RotationAnimation(mArrowView).setDegrees(180).setDuration(200);
            arrowAnimation.setListener(new AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // slide the sheet in from above
                    SlideInAnimation slideInAnimation = new SlideInAnimation(mFilterSheet).setDirection(3);
                    slideInAnimation.setListener(new AnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            mTicketListView.setVisibility(View.INVISIBLE);
                            mFilterShowing = true;
                            mAnimatingFilterSheet = false;
                        }
                    });
                    slideInAnimation.animate();
                }
            });
        }
        
        arrowAnimation.animate();
    }
    
    /**
     * Reloads the list so tickets changed by ActionService show their new state.
     */
    @Override
    public void actionFinished(String message)
    {
        setAdapter(false);
    }
    
    /**
     * Inflates the ticket layout and wires the chip area, add-user button, list and filter sheet.
     * The summary bar is inflated on its own and not attached here: onResume posts it over
     * EventBus to be added elsewhere and onPause removes it. The extra empty view is inserted at
     * index 0 of the list's parent.
     */
    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.tickets, null, false);
        
        mChipFlowLayout = (FlowLayout)v.findViewById(R.id.assignedToChipLayout);
        mEmptyTicketListView = v.findViewById(R.id.emptyRecyclerView);
        mAddUserButton = (ImageButton)v.findViewById(R.id.addUserButton);
        mAddUserButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addUser();
            }
        });
        mUsersProgressBar = (ProgressBar)v.findViewById(R.id.userListProgressbar);
        mTicketListView = (RecyclerView)v.findViewById(R.id.ticketListView);
        mFilterSheet = v.findViewById(R.id.sheet);
        
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, null);
        
        ((ViewGroup)mTicketListView.getParent())
                .addView(emptyView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        
        mStatusGroup = (RadioGroup)v.findViewById(R.id.filterStatusRadioGroup);
        mTypeGroup = (RadioGroup)v.findViewById(R.id.filterTypeRadioGroup);
        
        mSummaryView = (FlowLayout)inflater.inflate(R.layout.tickets_summary, null, false);
        mStatusTextView = (TextView)mSummaryView.findViewById(R.id.statusTextView);
        mTypeTextView = (TextView)mSummaryView.findViewById(R.id.typeTextView);
        mUsernameSummary = (TextView)mSummaryView.findViewById(R.id.assignedToTextView);
        mArrowView = (ImageView)mSummaryView.findViewById(R.id.arrow);
        mSummaryView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleFilterSheet();
            }
        });
        
        return v;
    }
    
    /**
     * Saves the filters, sort, cached users and the checked positions. The keys match those read
     * in onActivityCreated. The selection is written whenever an adapter exists, but it is only
     * restored when "in_action_mode" was true.
     */
    @Override
    public Bundle getState()
    {
        Bundle state = new Bundle();
        
        state.putSparseParcelableArray("filter_users", mFilterUserIds);
        state.putInt("filter_type", mFilterType);
        state.putInt("filter_status", mFilterStatus);
        state.putInt("sort_order", mSortItemIndex);
        state.putParcelableArrayList("users", mUsersAndGroups);
        state.putBoolean("in_action_mode", mActionMode != null);
        
        if (mBackingAdapter != null)
        {
            SparseBooleanArrayParcelable selected =
                    new SparseBooleanArrayParcelable(mBackingAdapter.getCheckedPositions());
            state.putParcelable("action_mode_chosen", selected);
        }
        
        return state;
    }
    
    @Override
    public String getSubject()
    {
        return getString(R.string.share_subject_tickets, mGlobalAccount.mName);
    }
    
    /**
     * Builds a shareable web link from the current filters. The leading "&" is dropped so the
     * query begins right after "?", and "&filter_status=1" gives "<account
     * uri>/tickets.htm?filter_status=1".
     */
    @Override
    public String getUrl()
    {
        String tickets = "/tickets.htm?";
        String filter = mFilterString.startsWith("&") ? mFilterString.substring(1) : mFilterString;
        return mGlobalAccount.getUri() + tickets + filter;
    }
    
    // This is used to set the correct checked boxes
    public void itemCheckedStateChanged(int position, boolean checked)
    {
        // Checks are only tracked inside the action mode. Outside it, the call does nothing.
        if (mActionMode == null)
        {
            // something went wrong
            return;
        }
        
        mBackingAdapter.setChecked(position, checked);
        mBackingAdapter.notifyDataSetChanged();
        
        // When the count reaches 0 the mode is closed, so unchecking the last row leaves selection
        // mode. Otherwise the subtitle shows the new count.
        int checkedItemCount = mBackingAdapter.getCheckedItemCount();
        
        // no more checked items, leave the action mode
        if (checkedItemCount == 0)
        {
            mActionMode.finish();
            mActionMode = null;
        }
        else
        {
            setSummary(checkedItemCount);
        }
    }
    
    /**
     * Handles the contextual bar's buttons. A null selection closes the mode. Assign goes to the
     * wizard and keeps the mode open until a result arrives. Close, reopen and resolve map to
     * codes 7, 9 and 8 for doTicketAction. Unknown items and an empty selection are consumed with
     * no action.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        SparseBooleanArray checkedItems = mBackingAdapter.getCheckedPositions();
        
        if (checkedItems == null)
        {
            mode.finish();
            return true;
        }
        
        if (checkedItems.size() > 0)
        {
            int action = 0;
            
            // which button was tapped?
            switch (item.getItemId())
            {
                case R.id.menu_ticket_assign:
                    assignTickets(checkedItems);
                    return true;
                
                case R.id.menu_ticket_close:
                    action = 7;
                    break;
                
                case R.id.menu_ticket_reopen:
                    action = 9;
                    break;
                
                case R.id.menu_ticket_resolve:
                    action = 8;
                    break;
                
                default:
                    return true;
            }
            
            doTicketAction(checkedItems, action);
        }
        
        return true;
    }
    
    /**
     * Fills the label arrays, then restores state from the saved "state" bundle or, on a first
     * start, from the arguments. Restored filter users are reset to ADD because their chips do not
     * exist in the new view. Then chips, radio buttons, listeners, summary and adapter are set up
     * in that order.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        setHasOptionsMenu(true);
        
        Resources resources = getResources();
        mFilterTypeStrings[0] = resources.getString(R.string.tickets);
        mFilterTypeStrings[1] = resources.getString(R.string.filter_type_todos);
        mFilterTypeStrings[2] = resources.getString(R.string.filter_type_notifications);
        mFilterTypeStrings[3] = resources.getString(R.string.filter_type_ticket);
        
        mFilterStatusStrings[0] = resources.getString(R.string.filter_status_all);
        mFilterStatusStrings[1] = resources.getString(R.string.filter_status_open);
        mFilterStatusStrings[2] = resources.getString(R.string.filter_status_resolved);
        mFilterStatusStrings[3] = resources.getString(R.string.filter_status_closed);
        
        Bundle extras = null;
        
        // if we have a saved instance, use that
        if (savedInstanceState != null)
        {
            extras = savedInstanceState.getBundle("state");
        }
        else
        {
            extras = getArguments();
        }
        
        if (extras != null)
        {
            if (extras.containsKey("filter_users"))
            {
                // Get our older filter user ids
                mFilterUserIds = extras.getSparseParcelableArray("filter_users");
                
                // loop over and update our state to indicate they are active
                // then, if we notice one needs to be removed, we can
                int size = mFilterUserIds.size();
                
                for (int i = 0; i < size; i++)
                {
                    FilterUserItem item = mFilterUserIds.valueAt(i);
                    // Whatever state was saved, every entry needs a new chip and view id here. ADD
                    // makes the setChips call below create one.
                    item.state = FilterUserItem.State.ADD;
                }
            }
            
            if (extras.containsKey("filter_status"))
            {
                mFilterStatus = extras.getInt("filter_status");
            }
            
            if (extras.containsKey("filter_type"))
            {
                mFilterType = extras.getInt("filter_type");
            }
            
            if (extras.containsKey("sort_order"))
            {
                mSortItemIndex = extras.getInt("sort_order");
            }
            
            if (extras.containsKey("users"))
            {
                mUsersAndGroups = extras.getParcelableArrayList("users");
            }
            if (extras.getBoolean("in_action_mode", false))
            {
                if (extras.containsKey("action_mode_chosen"))
                {
                    // We only want to restore our saved values if our state was preserved
                    mRotatedSelectedTickets = (SparseBooleanArray)extras.getParcelable("action_mode_chosen");
                    // The action mode is re-entered in setAdapter
                }
            }
        }
        
        // setChips runs before summarize so the user label reflects any "me" entry it adds. The
        // radio buttons are set before the listeners are attached, so restoring them does not fire
        // onCheckedChanged.
        setChips();
        setStartingRadioButtons();
        mStatusGroup.setOnCheckedChangeListener(this);
        mTypeGroup.setOnCheckedChangeListener(this);
        summarize(false);
        setAdapter(true);
    }
    
    /**
     * Both wizards use request code 0, so any OK result triggers a refetch and closes the action
     * mode; other results leave everything as is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // We only care if something happened to the tickets
        if (resultCode == Activity.RESULT_OK)
        {
            // do a new fetch
            setAdapter(false);
            
            if (mActionMode != null)
            {
                mActionMode.finish();
                mActionMode = null;
            }
        }
    }
    
    /**
     * Fails fast when the host activity cannot take the title callback used in onResume.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        
        if (activity instanceof ContainerListener)
        {
            mCallback = (ContainerListener)activity;
        }
        else
        {
            throw new RuntimeException(this.getClass().getSimpleName() + " must be attached to an Activity that "
                    + "implements " + ContainerListener.class.getSimpleName());
        }
    }
    
    /**
     * While the filter sheet is showing, back closes it and returns true; otherwise back is left
     * to the host.
     */
    @Override
    public boolean onBackPressed()
    {
        if (mFilterShowing)
        {
            toggleFilterSheet();
            return true;
        }
        
        return false;
    }
    
    /**
     * One listener serves both radio groups, since their button ids do not overlap. Only the codes
     * and summary are updated here; the list reloads when the sheet closes.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        switch (checkedId)
        {
            case R.id.statusAllRadioButton:
                mFilterStatus = 0;
                break;
            
            case R.id.statusClosedRadioButton:
                mFilterStatus = 3;
                break;
            
            case R.id.statusOpenRadioButton:
                mFilterStatus = 1;
                break;
            
            case R.id.statusResolvedRadioButton:
                mFilterStatus = 2;
                break;
            
            case R.id.typeAllRadioButton:
                mFilterType = 0;
                break;
            
            case R.id.typeNotificationRadioButton:
                mFilterType = 2;
                break;
            
            case R.id.typeTodoRadioButton:
                mFilterType = 1;
                break;
            
            case R.id.typeUserRadioButton:
                mFilterType = 3;
                break;
        }
        
        summarize(true);
    }
    
    /**
     * In action mode a tap flips the row's check, with a missing entry counting as unchecked.
     * Otherwise it opens the ticket's detail screen.
     */
    @Override
    public void onClick(int position)
    {
        if (mActionMode != null)
        {
            boolean checked = !mBackingAdapter.getCheckedPositions().get(position, false);
            itemCheckedStateChanged(position, checked);
            return;
        }
        
        TicketItem data = mBackingAdapter.getItem(position);
        Bundle args = new TicketDetailsFragment.Bundler().withTicket(data).bundle();
        // 13 = ticket details screen
        PRTGDroid.getInstance()
                .getNavigationService().navigateWithDelay(13, args);
    }
    
    /**
     * Only offers the contextual bar when a status filter is set. Open tickets (1) get the open
     * menu, and resolved (2) and closed (3) share the other one. Returning false cancels the mode,
     * so startSupportActionMode returns null and the caller's itemCheckedStateChanged returns
     * early.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        if (mFilterStatus != 0)
        {
            int resource =
                    (mFilterStatus == 1) ?
                            R.menu.ticket_open_cab :
                            R.menu.ticket_close_cab;
            mode.getMenuInflater().inflate(resource, menu);
            
            // create our custom view
            View customView = getActivity().getLayoutInflater().inflate(R.layout.action_mode_title, null);
            TextView title = (TextView)customView.findViewById(R.id.title);
            title.setText(getResources().getString(R.string.ticket_action_mode_title));
            mode.setCustomView(customView);
            return true;
        }
        
        return false;
    }
    
    /**
     * Requests two tables, users first and groups second, each with name and objid and sorted by
     * name. onLoadFinished reads the results by position in that order.
     */
    @Override
    public Loader<JSONLoader.JSONLoaderResponse> onCreateLoader(int id, Bundle args)
    {
        String[] row = new String[] { "name", "objid" };
        String[] urls = new String[] { mCoreAPI.getTable("users", row, -1, "sortby=name"),
                mCoreAPI.getTable("usergroups", row, -1, "sortby=name") };
        return new JSONLoader(getActivity(), PRTGDroid.getInstance(), urls);
    }
    
    /**
     * Read-only accounts lose the "open ticket" item. The sort and refresh items stay.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sort_menu, menu);
        inflater.inflate(R.menu.ticket_common_menu, menu);
        
        if (mGlobalAccount != null && mGlobalAccount.mReadOnly)
        {
            menu.removeItem(R.id.menu_open_ticket);
        }
    }
    
    /**
     * Runs however the mode ends, including the back key, so selections are always cleared and the
     * rows redrawn unchecked.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        mActionMode = null;
        
        // clear our selections if we are killed for some reason.
        mBackingAdapter.clearChecked();
        
        mBackingAdapter.notifyDataSetChanged();
    }
    
    /**
     * Builds the picker cache from the two loader results, in this order: groups, "Anyone", "me",
     * then users. Then it opens the dialog. If the cache is already filled the call is ignored, so
     * a repeated delivery does not add duplicates or reopen the dialog. A failed or wrongly sized
     * response shows an error.
     */
    @Override
    public void onLoadFinished(Loader<JSONLoader.JSONLoaderResponse> loader, JSONLoader.JSONLoaderResponse data)
    {
        if (mUsersAndGroups.size() > 0)
        {
            return;
        }
        
        mUsersProgressBar.setVisibility(View.GONE);
        mAddUserButton.setVisibility(View.VISIBLE);
        
        // The spinner is already replaced by the button above, so after an error the user can tap
        // it to try again.
        if (data == null || data.hasException)
        {
            showError("Could not load any users");
        }
        else
        {
            // Exactly two results are expected, one per URL from onCreateLoader.
            if (data.results.size() != 2)
            {
                showError("Could not load any users");
            }
            else
            {
                JsonObject users = data.results.get(0);
                
                if (!users.has("users"))
                {
                    // A result without the expected array returns quietly, leaving the cache empty
                    // so the next tap restarts the loader.
                    return;
                }
                
                JsonObject userGroups = data.results.get(1);
                
                if (!userGroups.has("usergroups"))
                {
                    return;
                }
                
                JsonArray usersJson = users.get("users").getAsJsonArray();
                JsonArray userGroupsJson = userGroups.get("usergroups").getAsJsonArray();
                final int numUserGroups = userGroupsJson.size();
                
                for (int i = 0; i < numUserGroups; i++)
                {
                    JsonObject o = userGroupsJson.get(i).getAsJsonObject();
                    TicketUsersAdapter.TicketUserItem item = new TicketUsersAdapter.TicketUserItem();
                    item.id = o.get("objid").getAsInt();
                    item.type = TicketUsersAdapter.TicketUserItemType.GROUP;
                    item.headerType = TicketUsersAdapter.TicketUserHeaderType.GROUPS;
                    item.name = o.get("name").getAsString();
                    mUsersAndGroups.add(item);
                }
                
                final int numUsers = usersJson.size();
                
                // add a filter for everyone
                TicketUsersAdapter.TicketUserItem everyone = new TicketUsersAdapter.TicketUserItem();
                // The "Anyone" entry uses the sentinel id that setAdapter and setChips check for.
                everyone.id = ANYONE_USER_ID;
                everyone.type = TicketUsersAdapter.TicketUserItemType.USER;
                everyone.headerType = TicketUsersAdapter.TicketUserHeaderType.USERS;
                everyone.name = "Anyone";
                mUsersAndGroups.add(everyone);
                
                TicketUsersAdapter.TicketUserItem me = new TicketUsersAdapter.TicketUserItem();
                me.id = mGlobalAccount.mUserId;
                me.type = TicketUsersAdapter.TicketUserItemType.USER;
                me.headerType = TicketUsersAdapter.TicketUserHeaderType.USERS;
                me.name = getString(R.string.ticket_user_me);
                mUsersAndGroups.add(me);
                
                for (int i = 0; i < numUsers; i++)
                {
                    JsonObject o = usersJson.get(i).getAsJsonObject();
                    TicketUsersAdapter.TicketUserItem item = new TicketUsersAdapter.TicketUserItem();
                    item.id = o.get("objid").getAsInt();
                    item.type = TicketUsersAdapter.TicketUserItemType.USER;
                    item.headerType = TicketUsersAdapter.TicketUserHeaderType.USERS;
                    item.name = o.get("name").getAsString();
                    mUsersAndGroups.add(item);
                }
                
                showUsersDialog();
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader<JSONLoader.JSONLoaderResponse> loader)
    {
    
    }
    
    /**
     * Ignored while a mode is open. With the status filter on "all", a long press opens a dialog
     * for that one ticket instead of bulk selection: status_raw 1 (open) offers resolve or close,
     * and any other status offers reopen. With a status filter set it opens the action mode and
     * checks the row.
     */
    @Override
    public void onLongClick(int position)
    {
        if (mActionMode != null)
        {
            return;
        }
        
        // we are looking at all statuses, offer the actions for this single ticket
        if (mFilterStatus == 0)
        {
            TicketItem item = mBackingAdapter.getItem(position);
            
            if (item == null)
            {
                return;
            }
            
            int ticketStatus = item.status_raw;
            
            // open tickets can be resolved or closed, all others can be reopened
            if (ticketStatus == 1)
            {
                showResolveCloseDialog(position);
            }
            else
            {
                showReopenDialog(position);
            }
        }
        else
        {
            // add us
            mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
            // If onCreateActionMode refused, mActionMode is null and this call returns early, so
            // no row is left checked.
            itemCheckedStateChanged(position, true);
        }
    }
    
    /**
     * Handles refresh, new ticket and sort. Refresh forces a full reload, and every item, known or
     * not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_refresh_button)
        {
            setAdapter(false);
        }
        else
            if (item.getItemId() == R.id.menu_open_ticket)
            {
                // A new ticket is attached to object 0 named "Root". The wizard's result returns
                // with request code 0 like the assign wizard's.
                String userUrl = mCoreAPI.getAllowedTicketUsers(0, null);
                Intent intent =
                        new AddTicketWizard.Builder(getActivity()).setAttachedObject(0, "Root").setUserUrl(userUrl)
                                .build();
                intent.putExtra("account", mGlobalAccount);
                startActivityForResult(intent, 0);
            }
            else
                if (item.getItemId() == R.id.menu_sort)
                {
                    showSortDialog();
                }
        
        return true;
    }
    
    /**
     * Takes back the summary bar that onResume handed out, so it does not stay on screen for
     * another fragment.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        EventBus.getDefault()
                .post(new GlobalStatusFragmentEvent(GlobalStatusFragmentEvent.EventType.REMOVE_VIEW, mSummaryView));
    }
    
    /**
     * The menu is fixed when the mode is created, so nothing is updated here.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return false;
    }
    
    /**
     * Posts the summary bar for display and sets the title each time the fragment becomes visible.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.getDefault()
                .post(new GlobalStatusFragmentEvent(GlobalStatusFragmentEvent.EventType.ADD_VIEW, mSummaryView));
        mCallback.setActionBarTitle(getString(R.string.tickets), null);
    }
    
    /**
     * Stores the state under "state", which onActivityCreated reads before it looks at the
     * arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBundle("state", getState());
    }
    
    /**
     * A retry always refetches, whatever the filter.
     */
    @Override
    public void retryClicked(boolean fromTimeout)
    {
        super.retryClicked(fromTimeout);
        setAdapter(false);
    }
    
    /**
     * Builds the argument bundle for opening this screen. Status and type use the same codes and
     * keys that onActivityCreated reads.
     */
    public static class Bundler
    {
        private final Bundle mBundle = new Bundle();
        
        public Bundle bundle()
        {
            return mBundle;
        }
        
        public Bundler withStatusFilter(int status)
        {
            mBundle.putInt("filter_status", status);
            return this;
        }
        
        public Bundler withTypeFilter(int type)
        {
            mBundle.putInt("filter_type", type);
            return this;
        }
        
        public Bundler withUserIdFilter(int userId)
        {
            mBundle.putInt("filter_userid", userId);
            return this;
        }
    }
    
    /**
     * Sort choices, each pairing a label resource with the "sortby" value setAdapter sends. Each
     * pair differs only by a leading "-". Ordinals are saved as mSortItemIndex and used as dialog
     * rows, so reordering the constants changes what a saved index means.
     */
    public enum SortItems
    {
        LAST_MODIFIED_DOWN(R.string.sort_last_modified_down, "datetime"),
        LAST_MODIFIED_UP(R.string.sort_last_modified_up, "-datetime"),
        PRIORITY_DOWN(R.string.sort_priority_down, "priority"),
        PRIORITY_UP(R.string.sort_priority_up, "-priority"),
        TICKET_ID_DOWN(R.string.sort_ticket_id_down, "parentid"),
        TICKET_ID_UP(R.string.sort_ticket_id_up, "-parentid"),
        ASSIGNED_TO_DOWN(R.string.sort_ticket_assigned_to_down, "user"),
        ASSIGNED_TO_UP(R.string.sort_ticket_assigned_to_up, "-user"),
        STATUS_DOWN(R.string.sort_ticket_status_down, "status"),
        STATUS_UP(R.string.sort_ticket_status_up, "-status"),
        OBJECT_DOWN(R.string.sort_ticket_object_down, "name"),
        OBJECT_UP(R.string.sort_ticket_object_up, "-name");
        
        /**
         * Used to size the sort dialog's label array.
         */
        public static final int size = SortItems.values().length;
        private int mStringResourceId;
        private String mFilter;
        
        SortItems(int stringResourceId, String filter)
        {
            mStringResourceId = stringResourceId;
            mFilter = filter;
        }
        
        public String getFilter()
        {
            return mFilter;
        }
        
        public int getStringResourceId()
        {
            return mStringResourceId;
        }
    }
    
    /**
     * One chip in the user filter: the user or group, its pending state and the view id of its
     * chip. It is stored in a SparseArray keyed by the user's id and saved as parcelables.
     */
    public static class FilterUserItem implements Parcelable
    {
        public static final Parcelable.Creator<FilterUserItem> CREATOR = new Parcelable.Creator<FilterUserItem>()
        {
            @Override
            public FilterUserItem createFromParcel(Parcel in)
            {
                return new FilterUserItem(in);
            }
            
            @Override
            public FilterUserItem[] newArray(int size)
            {
                return new FilterUserItem[size];
            }
        };
        
        public TicketUsersAdapter.TicketUserItem item;
        public State state;
        public int viewId;
        
        public FilterUserItem()
        {
        
        }
        
        @SuppressWarnings ("WeakerAccess")
        public FilterUserItem(State state, TicketUsersAdapter.TicketUserItem item)
        {
            this.state = state;
            this.item = item;
        }
        
        /**
         * Fields must be read in the same order writeToParcel writes them: view id, state ordinal,
         * user. State is stored by ordinal, so reordering State changes how old parcels are read.
         */
        private FilterUserItem(Parcel in)
        {
            viewId = in.readInt();
            state = State.values()[in.readInt()];
            item = in.readParcelable(TicketUsersAdapter.TicketUserItem.class.getClassLoader());
        }
        
        @Override
        public int describeContents()
        {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(viewId);
            dest.writeInt(state.ordinal());
            dest.writeParcelable(item, 0);
        }
        
        /**
         * ADD means a chip still needs to be created, ADDED means it is shown, and REMOVE means
         * setChips should delete both the chip and the entry.
         */
        public enum State
        {
            ADDED,
            ADD,
            REMOVE
        }
    }
}
