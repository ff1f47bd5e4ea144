/*
 * Shows one ticket and lets the user change it. A title view goes into the global status area, a
 * list header shows priority, assignee, status and related object, and a list shows the ticket's
 * history entries. The ticket, and possibly its history, comes from the arguments or saved state;
 * without history, a loader fetches the ticket row and its history rows, onLoadFinished turns them
 * into models, and loadData fills the views. User changes go out as intents to ActionService. When
 * actionFinished is called, it either writes back the rating or reloads everything through
 * showSpinner, fadeListOut and the loader. The host activity must implement ContainerListener.
 */
package com.telnedor.prtgandroid.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.easyandroidanimations.library.Animation;
import com.easyandroidanimations.library.AnimationListener;
import com.easyandroidanimations.library.ScaleInAnimation;
import com.easyandroidanimations.library.ScaleOutAnimation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.TicketHistoryAdapter;
import com.telnedor.prtgandroid.events.GlobalStatusFragmentEvent;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.loaders.JSONLoader;
import com.telnedor.prtgandroid.models.TicketHistoryItem;
import com.telnedor.prtgandroid.models.TicketItem;
import com.telnedor.prtgandroid.services.ActionService;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.wizards.AddTicketWizard;
import com.telnedor.prtgandroid.wizards.AssignTicketWizard;
import com.telnedor.prtgandroid.wrappers.CheatSheet;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the loader callback for the combined ticket and history request, as a shareable page
 * through getSubject and getUrl, and as the click listener for the floating action button.
 */
public class TicketDetailsFragment extends BackstackFragment implements LoaderManager.LoaderCallbacks<JSONLoader.JSONLoaderResponse>, ShareableFragmentInterface, View.OnClickListener {

    /**
     * Its tag is set in loadData to "resolve" or "reopen", and onClick reads it to choose an
     * action. For read-only accounts loadData sets no tag, so onClick returns without doing
     * anything.
     */
    private FloatingActionButton mActionButton;

    /**
     * Shows the ticket priority. A change made by the user is sent by setRating, and the bar is
     * swapped for mRatingProgressBar until actionFinished writes the returned value back.
     */
    private RatingBar mRatingBar;

    /**
     * Set in onAttach, which throws when the host activity does not implement ContainerListener.
     */
    private ContainerListener mCallback;

    private TextView mAssignedToTextView = null;
    /**
     * Inflated without a parent because it is shown in the global status area through EventBus
     * ADD_VIEW and REMOVE_VIEW events, not inside this fragment's layout.
     */
    private View mTicketTitle;
    private TextView mTicketTitleTextView = null;
    private TextView mTicketTypeTextView = null;
    private TextView mRelatedObjectTextView = null;

    /**
     * Added once as the ListView header in loadData, so the ticket details scroll together with
     * the history entries.
     */
    private LinearLayout mTicketHeader;
    private ProgressBar mProgressBar;
    /**
     * Visible only while a priority change is pending; actionFinished uses its visibility to tell
     * a rating result apart from any other finished action.
     */
    private ProgressBar mRatingProgressBar;
    private ListView mListView;

    /**
     * Cleared in onActivityCreated for read-only accounts, so hideSpinner never scales the button
     * in for them.
     */
    private boolean mShouldShowActionButton = true;

    // The padding between the compound drawable and the text.
    private int mIconPadding = 0;
    /**
     * Taken from the arguments or saved state, then replaced by the freshly parsed ticket in
     * onLoadFinished. Its parentid is the ticket number used in every request, intent, share
     * subject and share URL.
     */
    TicketItem mTicketItem = null;

    /**
     * Null means the history has not been loaded yet, which makes onActivityCreated start the
     * loader instead of calling loadData directly.
     */
    private ArrayList<TicketHistoryItem> mHistoryItems = null;
    TicketHistoryAdapter mAdapter;

    /**
     * Builds the arguments bundle, storing the ticket under the same "ticket" key that getState
     * writes and onActivityCreated reads.
     */
    public static class Bundler {

        private final Bundle mBundle = new Bundle();

        public Bundle bundle() {
            return mBundle;
        }

        public Bundler withTicket(TicketItem ticketItem) {
            mBundle.putParcelable("ticket", ticketItem);
            return this;
        }
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, Bundle savedInstanceState) {

        View contentView = layoutInflater.inflate(R.layout.ticket_details, null, false);

        View headerView = layoutInflater.inflate(R.layout.ticket_details_header, null, false);
        mTicketTitle = layoutInflater.inflate(R.layout.ticket_title, null, false);
        mTicketTitleTextView = (TextView) mTicketTitle.findViewById(R.id.ticketTitleTextView);

        // Five dp converted to pixels; this gap between each compound icon and its text is applied
        // by setCompoundDrawable and by the cached-icon branch of loadData.
        mIconPadding = (int) ViewUtilities.dipToPixels(getActivity(), 5);

        mTicketHeader = (LinearLayout) headerView.findViewById(R.id.ticketHeader);
        mAssignedToTextView = (TextView) headerView.findViewById(R.id.ticketAssignedToTextView);
        mRelatedObjectTextView = (TextView) headerView.findViewById(R.id.ticketRelatedObjectTextView);

        mProgressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        mListView = (ListView) contentView.findViewById(R.id.listView);

        mRatingProgressBar = (ProgressBar) headerView.findViewById(R.id.ratingProgressBar);
        mRatingBar = (RatingBar) headerView.findViewById(R.id.priorityRatingBar);

        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    // Only react to changes made by the user, not to ratings set in code.
                    // setRating(...) will handle sending the rating to the server.
                    setRating((int) rating);
                }
            }
        });

        mTicketTypeTextView = (TextView) headerView.findViewById(R.id.ticketTypeTextView);

        // The title view is shown in the global status area through the event bus, taken out
        // again in onPause with a matching REMOVE_VIEW event and shown again in onResume.
        EventBus.getDefault().post(new GlobalStatusFragmentEvent(GlobalStatusFragmentEvent.EventType.ADD_VIEW, mTicketTitle));

        mActionButton = (FloatingActionButton) contentView.findViewById(R.id.fab);
        mActionButton.setOnClickListener(this);

        Resources resources = getResources();

        // Colors the action button's ripple and tint for ticket screens.
        mActionButton.setRippleColor(ResourcesCompat.getColor(
                resources,
                R.color.prtg_logo_red_ripple,
                null));
        mActionButton.setBackgroundTintList(ResourcesCompat.getColorStateList(
                resources,
                R.color.fab_tickets,
                null));

        return contentView;
    }

    @Override
    public Bundle getState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("ticket", mTicketItem);
        bundle.putParcelableArrayList("history", mHistoryItems);
        return bundle;
    }

    @Override
    public String getSubject() {
        return getString(R.string.share_subject_ticket,
                mTicketItem.parentid,
                mGlobalAccount.mName);
    }

    @Override
    public String getUrl() {
        return mGlobalAccount.getUri() + "/ticket.htm?id=" + mTicketItem.parentid;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = null;

        // Saved state is used before the arguments because it can already hold the loaded history
        // and a ticket refreshed by a later load.
        if (savedInstanceState != null) {
            bundle = savedInstanceState.getBundle("state");
        } else {
            bundle = getArguments();
        }

        if (bundle != null) {
            if (bundle.containsKey("ticket")) {
                mTicketItem = bundle.getParcelable("ticket");
            }
            if (bundle.containsKey("history")) {
                mHistoryItems = bundle.getParcelableArrayList("history");
            }
        }

        // Without a ticket, nothing below can run, because every view, menu entry and request
        // needs mTicketItem.
        if (mTicketItem == null) {
            // something must have gone wrong if we get here and both mTicketItem and bundle are null
            return;
        }

        if (mGlobalAccount.mReadOnly) {
            mShouldShowActionButton = false;
        }

        String message = mTicketItem.message;
        if (message != null) {
            mTicketTitleTextView.setText(Utilities.fromHtml(message));
        }

        int drawableId;

        // A tickettype_raw of 2 picks the notification icon, 1 the to-do icon, and any other value
        // the user ticket icon. loadData repeats this choice after each reload.
        if (mTicketItem.tickettype_raw == 2) {
            drawableId = R.drawable.round_notification_icon;
        } else if (mTicketItem.tickettype_raw == 1) {
            drawableId = R.drawable.round_todo_icon;
        } else {
            drawableId = R.drawable.round_user_ticket_icon;
        }

        mTicketTitleTextView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);

        // Enabled only after the ticket is known, because onCreateOptionsMenu reads
        // mTicketItem.status_raw.
        setHasOptionsMenu(true);

        // Zero is the only loader id used here. restartLoader discards any earlier request with
        // that id, so fresh data is fetched.
        if (mHistoryItems == null) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            loadData();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            showSpinner(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ContainerListener) {
            mCallback = (ContainerListener) context;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity " +
                    "that implements " + ContainerListener.class.getSimpleName());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mActionButton) {
            String tag = (String) v.getTag();
            int action;
            if ("reopen".equals(tag)) {
                action = 9;
            } else if ("resolve".equals(tag)) {
                action = 8;
            } else {
                // Nothing to do here.
                return;
            }
            doTicketAction(action);
        }
    }

    @Override
    public Loader<JSONLoader.JSONLoaderResponse> onCreateLoader(int i, Bundle bundle) {

        String fields[] = new String[]{
                "name",
                "objid",
                "priority",
                "user",
                "parentid",
                "message=textraw",
                "datetime",
                "type",
                "status",
                "basetype",
                "tickettype",
                "usertime",
        };

        String filters = "&filter_ticketid=" + mTicketItem.parentid;

        String ticketUrl = mCoreAPI.getTable("tickets", fields, -1, filters);

        String historyFields[] = new String[] {
                "user",
                "actions",
                "datetime",
                "content",
                "modifiedby",
                "usertime",
        };

        String historyUrl = mCoreAPI.getTable("ticketdata", historyFields, mTicketItem.parentid, "sortby=-datetime");

        String urls[] = new String[] { historyUrl, ticketUrl };
        return new JSONLoader(getActivity(), null, urls);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.ticket_common_menu, menu);

        if (!mGlobalAccount.mReadOnly) {
            if (mTicketItem.status_raw == 1) {
                inflater.inflate(R.menu.ticket_open_menu, menu);
            }
            inflater.inflate(R.menu.ticket_details_menu, menu);
        } else {
            menu.removeItem(R.id.menu_open_ticket);
        }
    }

    @Override
    public void onLoadFinished(Loader<JSONLoader.JSONLoaderResponse> loader, JSONLoader.JSONLoaderResponse response) {
        // A missing response or one with an exception shows the error view and leaves the current
        // data in place.
        if (response == null || response.hasException) {
            showError("Invalid data");
            return;
        }

        // Anything other than exactly two results cannot be split into a ticket and its history,
        // so it is treated as invalid.
        if (response.results.size() != 2) {
            showError("Invalid data");
        } else {
            JsonArray tickets = response.results.get(1).get("tickets").getAsJsonArray();

            // Returning here skips loadData, so the spinner stays shown and the previous views are
            // left unchanged.
            if (tickets.size() == 0) {
                // This item no longer exists, so there's nothing to view
                return;
            }
            Gson gson = new Gson();
            mTicketItem = gson.fromJson(tickets.get(0), TicketItem.class);

            // The history array is parsed entry by entry so that each entry can get its display
            // text before the list is built.
            JsonArray history = response.results.get(0).get("ticketdata").getAsJsonArray();
            int nItems = history.size();
            mHistoryItems = new ArrayList<>(nItems);

            // History arrives newest first, so the last index is the oldest entry, which records
            // the ticket's creation. For example, with 3 entries only index 2 can read as opened
            // when actions_raw is 0; indexes 0 and 1 read as reopened.
            for (int i = 0; i < nItems; i++) {
                TicketHistoryItem item = gson.fromJson(history.get(i), TicketHistoryItem.class);

                // Append the appropriate action string depending on the value of actions_raw
                String message = "";

                // An actions_raw value outside 0 to 5 leaves message empty, so the description
                // shows only the modifier.
                switch (item.actions_raw) {
                    case 0:
                        // This could be different depending on the original ticket creation or not.
                        if (i == nItems - 1) {
                            message = getString(R.string.ticket_history_action_opened);
                        } else {
                            message = getString(R.string.ticket_history_action_reopened);
                        }
                        break;
                    case 1:
                        message = getString(R.string.ticket_history_action_assigned_to, item.user, item.modifiedby);
                        break;
                    case 2:
                        message = getString(R.string.ticket_history_action_edited);
                        break;
                    case 3:
                        message = getString(R.string.ticket_history_action_resolved);
                        break;
                    case 4:
                        message = getString(R.string.ticket_history_action_closed);
                        break;
                    case 5:
                        message = getString(R.string.ticket_history_action_reopened);
                        break;
                }

                // The assignment text already names both the user and the modifier, so only the
                // other actions are wrapped in the general description with modifiedby.
                if (item.actions_raw == 1) {
                    item.display_action = message;
                } else {
                    item.display_action = getString(R.string.ticket_history_action_description, message, item.modifiedby);
                }

                mHistoryItems.add(item);
            }
            loadData();
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONLoader.JSONLoaderResponse> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action;

        switch (item.getItemId()) {
            case R.id.menu_open_ticket:
                // Opens the new-ticket wizard attached to object 0 named Root, with a user list
                // URL for that object, and passes the current account along.
                String userUrl = mCoreAPI.getAllowedTicketUsers(0, null);
                Intent addIntent = new AddTicketWizard.Builder(getActivity()).setAttachedObject(0, "Root").setUserUrl(userUrl).build();
                addIntent.putExtra("account", mGlobalAccount);
                startActivity(addIntent);
                return true;
            case R.id.menu_ticket_assign:
                action = 10;
                break;
            case R.id.menu_ticket_close:
                action = 7;
                break;
            case R.id.menu_ticket_edit:
                // The edit dialog is prefilled with the current subject. Saving sends action 12
                // with the ticket id, subject and content to ActionService and shows a progress
                // dialog.
                LayoutInflater li = getActivity().getLayoutInflater();
                final View view = li.inflate(R.layout.ticket_edit_dialog, null);

                final EditText subjectEdit = (EditText) view.findViewById(R.id.subjectEditText);
                final EditText contentEdit = (EditText) view.findViewById(R.id.messageEditText);

                subjectEdit.setText(Utilities.fromHtml(mTicketItem.message));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.edit);
                builder.setView(view);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), ActionService.class);
                        intent.putExtra("account", mGlobalAccount);
                        intent.putExtra("action", 12);
                        intent.putExtra("ticket_id", mTicketItem.parentid);
                        intent.putExtra("subject", subjectEdit.getText().toString());
                        intent.putExtra("content", contentEdit.getText().toString());
                        showProgressDialog(getString(R.string.message_updating_ticket));
                        getActivity().startService(intent);
                    }
                });
                builder.show();
                return true;
            // Refresh reuses the reload path: the action button scales out, the list fades out,
            // and the loader restarts.
            case R.id.menu_refresh_button:
                showSpinner(true);
                return true;
            default:
                return true;
        }
        doTicketAction(action);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().post(new GlobalStatusFragmentEvent(GlobalStatusFragmentEvent.EventType.REMOVE_VIEW, mTicketTitle));
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().post(new GlobalStatusFragmentEvent(GlobalStatusFragmentEvent.EventType.ADD_VIEW, mTicketTitle));

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getString(R.string.ticket));

        String subtitle = null;
        TicketItem ticketItem = mTicketItem;
        if (ticketItem != null) {
            int parentId = ticketItem.parentid;
            if (parentId >= 0) {
                subtitle = getString(R.string.ticket_number_subtitle, parentId);
            }
        }

        actionBar.setSubtitle(subtitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nests this fragment's own state under "state", which is the key onActivityCreated looks
        // for.
        outState.putBundle("state", getState());
    }

    @Override
    public void retryClicked(boolean showProgessDialog) {
        super.retryClicked(showProgessDialog);

        showSpinner(true);
    }

    @Override
    public void actionFinished(String value) {
        if (mRatingProgressBar != null && mRatingProgressBar.getVisibility() == View.VISIBLE) {
            mRatingBar.setRating(Float.valueOf(value));
            ViewUtilities.crossFadeViews(mRatingProgressBar, mRatingBar);
        } else {
            showSpinner(true);
        }
    }

    /**
     * Starts the assign wizard, or asks the user to confirm the action and then starts a service
     * to perform it
     *
     * @param action The action ActionService needs to perform
     */
    private void doTicketAction(final int action) {
        final int messageId, quantityTitleId;
        // Close (7), resolve (8) and reopen (9) choose a plural title and a progress message for a
        // confirmation dialog. Assign (10) opens the wizard instead, and any other code returns
        // without doing anything.
        if (action == 7) {
            quantityTitleId = R.plurals.ticket_action_close_title;
            messageId = R.string.ticket_action_closing_message;
        } else if (action == 8) {
            quantityTitleId = R.plurals.ticket_action_resolve_title;
            messageId = R.string.ticket_action_resolving_message;
        } else if (action == 9) {
            quantityTitleId = R.plurals.ticket_action_reopen_title;
            messageId = R.string.ticket_action_reopening_message;
        } else if (action == 10) {

            // The assign wizard takes the ticket as a one-element id array, plus a user list URL
            // restricted to users allowed for this ticket. Its result comes back through
            // onActivityResult.
            long[] ids = new long[]{mTicketItem.parentid};

            List<String> parentIds = new ArrayList<>(1);
            parentIds.add(String.valueOf(mTicketItem.parentid));
            String userUrl = mCoreAPI.getAllowedTicketUsers(parentIds);

            Intent intent = new AssignTicketWizard.Builder(getActivity()).setTickets(ids).setUserUrl(userUrl).build();
            intent.putExtra("account", mGlobalAccount);
            startActivityForResult(intent, 0);
            return;
        } else {
            return;
        }

        final long[] ids = new long[]{mTicketItem.parentid};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Quantity 1 selects the singular title and also fills its count placeholder.
        builder.setTitle(getResources().getQuantityString(quantityTitleId, 1, 1));

        FragmentActivity activity = getActivity();
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // The dialog view is kept final so the confirm handler can read the optional message field
        // only when the user presses OK.
        final View dialogView = layoutInflater.inflate(R.layout.ticket_close_resolve, null);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), ActionService.class);
                intent.putExtra("account", mGlobalAccount);
                intent.putExtra("action", action);
                intent.putExtra("ids", ids);

                // The lookup is null-checked, so a layout without the edit field sends the action
                // without a message extra.
                EditText messageEditText = (EditText) dialogView.findViewById(R.id.editText);

                if (messageEditText != null) {
                    String message = messageEditText.getText().toString();
                    intent.putExtra("message", message);
                }

                getActivity().startService(intent);

                showProgressDialog(getString(messageId));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Will crossfade the indeterminate progress spinner and the any visible list
     * The list is made invisible after the animation completes to make it unclickable
     *
     * @param refreshData Should we refresh the data in the loader callbacks
     */
    private void fadeListOut(final boolean refreshData) {
        // The spinner is made fully transparent before it becomes visible, so it fades in over 500
        // ms instead of appearing at full opacity.
        mProgressBar.setAlpha(0f);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.animate().alpha(1f).setDuration(500).setListener(null);
        mListView.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The loader restarts only after the list has faded out, and only while the
                // fragment is still added, so a fragment removed during the fade starts no load.
                if (refreshData && isAdded()) {
                    getLoaderManager().restartLoader(0, null, TicketDetailsFragment.this);
                }

                mListView.setVisibility(View.GONE);
            }
        });

        mProgressBar.setProgress(1);
    }

    /**
     * Will crossfade the list and the spinner and shows the action button
     */
    private void hideSpinner() {
        // Mirrors fadeListOut: the list starts transparent and fades in over 500 ms while the
        // spinner fades out.
        mListView.setAlpha(0f);
        mListView.setVisibility(View.VISIBLE);
        mListView.animate().alpha(1f).setDuration(500).setListener(null);
        mProgressBar.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressBar.setVisibility(View.GONE);

                // The button appears only after the spinner is gone, and only for writable
                // accounts, with a 700 ms bounce.
                if (mShouldShowActionButton) {
                    new ScaleInAnimation(mActionButton).setInterpolator(new BounceInterpolator()).setDuration(700).animate();
                }
            }
        });
    }

    /**
     * Populates the list with the loaded history items
     * The header of the list will also be updated with the relevant ticket info
     */
    private void loadData() {
        // Fills the header from mTicketItem. This runs both for restored state and after every
        // load, so each step must be repeatable.
        mRatingBar.setRating(mTicketItem.priority);

        int compoundDrawabledIconSize = (int) getResources().getDimension(R.dimen.pgd_icon_size);
        int headerCompoundDrawabledIconSize = (int) getResources().getDimension(R.dimen.ticket_details_header_type_icon_size);

        // Status 1, 2 and 3 get the open, resolved and closed icons; any other status keeps
        // whatever icon the view already has.
        if (mTicketItem.status_raw == 1) {
            setCompoundDrawable(mTicketTypeTextView, R.drawable.ticket_filter_menu_status_open_off, headerCompoundDrawabledIconSize);
        } else if (mTicketItem.status_raw == 2) {
            setCompoundDrawable(mTicketTypeTextView, R.drawable.ticket_filter_menu_status_resolved_off, headerCompoundDrawabledIconSize);
        } else if (mTicketItem.status_raw == 3) {
            setCompoundDrawable(mTicketTypeTextView, R.drawable.ticket_filter_menu_status_closed_off, headerCompoundDrawabledIconSize);
        }

        mAssignedToTextView.setText(mTicketItem.user);

        mTicketTitleTextView.setText(Utilities.fromHtml(mTicketItem.message));

        int drawableId;
        if (mTicketItem.tickettype_raw == 2) {
            drawableId = R.drawable.round_notification_icon;
        } else if (mTicketItem.tickettype_raw == 1) {
            drawableId = R.drawable.round_todo_icon;
        } else {
            drawableId = R.drawable.round_user_ticket_icon;
        }

        mTicketTitleTextView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);

        mRelatedObjectTextView.setText(mTicketItem.name);

        // When type is non-empty it is added in parentheses and only that suffix is colored. For
        // tickettype "Alert" and type "X", the text is "Alert (X)" and the span runs from 5 to 9,
        // covering " (X)".
        String typeString = mTicketItem.tickettype;

        boolean shouldColorType = false;
        if (!Utilities.isEmpty(mTicketItem.type)) {
            typeString += " (" + mTicketItem.type + ")";
            shouldColorType = true;
        }

        SpannableString ss = new SpannableString(typeString);

        if (shouldColorType) {
            ss.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.telnedor_dark_grey, null)), mTicketItem.tickettype.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mTicketTypeTextView.setText(ss);

        // A new adapter is created on each load because mHistoryItems is replaced by a new list in
        // onLoadFinished.
        mAdapter = new TicketHistoryAdapter(getActivity(), mHistoryItems);

        // The header is added only once, because loadData runs again after every reload and would
        // otherwise add the header a second time.
        if (mListView.getHeaderViewsCount() == 0) {
            mListView.addHeaderView(mTicketHeader);
        }
        mListView.setAdapter(mAdapter);

        // An empty or "probe" basetype shows the probe icon and "group" the group icon. Anything
        // else tries a cached icon file named after objid in the account's icon directory, and
        // falls back to the generic sensor icon when the file cannot be decoded.
        if (Utilities.isEmpty(mTicketItem.basetype) || mTicketItem.basetype.equals("probe")) {
            setCompoundDrawable(mRelatedObjectTextView, R.drawable.probe_list_icon, compoundDrawabledIconSize);

        } else if (mTicketItem.basetype != null && mTicketItem.basetype.equals("group")) {
            setCompoundDrawable(mRelatedObjectTextView, R.drawable.group_list_icon, compoundDrawabledIconSize);
        } else {
            int iconSize = (int) getResources().getDimension(R.dimen.pgd_icon_size);

            File iconDirectory = Utilities.getIconDirectory(getActivity(), mGlobalAccount.mId);
            Bitmap bitmap = BitmapFactory.decodeFile(iconDirectory.getAbsolutePath() + "/" + String.valueOf(mTicketItem.objid));

            if (bitmap != null) {
                Drawable d = new BitmapDrawable(getResources(), bitmap);
                d.setBounds(0, 0, iconSize, iconSize);
                mRelatedObjectTextView.setCompoundDrawables(d, null, null, null);
                mRelatedObjectTextView.setCompoundDrawablePadding(mIconPadding);
            } else {
                setCompoundDrawable(mRelatedObjectTextView, R.drawable.generic_sensor_icon, compoundDrawabledIconSize);
            }
        }

        // Rebuilds the options menu so the entries that depend on status_raw follow the newly
        // loaded ticket.
        getActivity().invalidateOptionsMenu();

        // An open ticket (status_raw 1) gets a resolve button and any other status a reopen
        // button. The tag set here is what onClick reads.
        if (!mGlobalAccount.mReadOnly) {
            int labelId;
            if (mTicketItem.status_raw == 1) {
                mActionButton.setImageResource(R.drawable.ic_action_ticket_resolve);
                mActionButton.setTag("resolve");
                labelId = R.string.resolve;
            } else {
                mActionButton.setImageResource(R.drawable.ic_action_ticket_reopen);
                mActionButton.setTag("reopen");
                labelId = R.string.reopen;
            }

            CheatSheet.setup(mActionButton, labelId);
        }

        // Ends every load by revealing the list and, for writable accounts, the action button.
        hideSpinner();
    }

    /**
     * Sets a resource Bitmap as the left compound drawable of a TextView, with its bounds
     * set manually to the given size
     *
     * @param textView          The TextView to set the compound drawable on
     * @param bitmapId          The id of the resource to use for the Bitmap
     * @param compoundPadding   The width and height of the compound Bitmap passed to Drawable.setBounds(...)
     */
    private void setCompoundDrawable(TextView textView, int bitmapId, int compoundPadding) {
        // The resource is decoded and bounded to a square of the given size; for example, 24 gives
        // bounds 0,0,24,24, so icons of different source sizes line up.
        Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), bitmapId);
        Drawable d1 = new BitmapDrawable(getResources(), bitmap1);
        d1.setBounds(0, 0, compoundPadding, compoundPadding);
        textView.setCompoundDrawables(d1, null, null, null);
        textView.setCompoundDrawablePadding(mIconPadding);
    }

    /**
     * Attempts to cross fade the relevant views and initiate a service to perform the update the
     * ticket's rating
     *
     * @param rating The rating of the ticket as an int
     */
    private void setRating(final int rating) {
        // The rating bar first fades into its spinner, and the service starts only when that fade
        // ends. This way the spinner is already visible when actionFinished checks it.
        ViewUtilities.crossFadeViews(mRatingBar, mRatingProgressBar, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                Intent intent = new Intent(getActivity(), ActionService.class);
                // Action 11 carries the new priority as a whole number taken from the rating bar.
                intent.putExtra("action", 11);
                intent.putExtra("account", mGlobalAccount);
                intent.putExtra("ticket_id", mTicketItem.parentid);
                intent.putExtra("priority", rating);
                getActivity().startService(intent);
            }
        });
    }

    /**
     * Hides any visible action button, then crossfades the list out in favour of the spinner
     *
     * @param refreshList Should the data in the list be reloaded once the animation completes
     */
    private void showSpinner(final boolean refreshList) {
        // This is a bit of an indirect way of finding out if the button is being shown, but it'll do
        // for now.
        if (mActionButton.getVisibility() == View.VISIBLE) {
            // A visible button is scaled out over 300 ms before the list fades; otherwise the fade
            // starts at once.
            new ScaleOutAnimation(mActionButton).setDuration(300).setListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    fadeListOut(refreshList);
                }
            }).animate();
        } else {
            fadeListOut(refreshList);
        }
    }
}
