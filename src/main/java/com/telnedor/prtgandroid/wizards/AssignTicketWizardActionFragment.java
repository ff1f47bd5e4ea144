/*
 * Final page of the assign-ticket flow: it shows a progress view and starts ActionService with the
 * account, action code 10, ticket ids, comment and chosen user id, all read from the accumulated
 * wizard arguments. It then waits on the EventBus for an ActionFinishedEvent. On success it shows
 * a toast, sets RESULT_OK and closes the hosting WizardActivity. On failure it hides the progress
 * bar and shows the event's message, and onPause/onResume keep the bus registration in step with
 * the lifecycle.
 */
package com.telnedor.prtgandroid.wizards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.ActionFinishedEvent;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.services.ActionService;

import de.greenrobot.event.EventBus;

public class AssignTicketWizardActionFragment extends WizardFragment {
    private ProgressBar mProgressBar;
    private TextView mErrorMessage;

    @Override
    public Bundle dataForNextPage() {
        // Returns null so WizardActivity.loadPage merges nothing into the shared state when this
        // page is left.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            Account account = mWizardActivity.getAccount();
            Intent assignTicketIntent = new Intent(getActivity(), ActionService.class);
            assignTicketIntent.putExtra("account", account);
            assignTicketIntent.putExtra("action", 10);
            assignTicketIntent.putExtra("ids", args.getLongArray("ticket_ids"));
            assignTicketIntent.putExtra("content", args.getString("content"));
            // The user id arrives as an int under "id", put there by
            // UserListWizardFragment.dataForNextPage, and is sent as its decimal string, e.g. 2105
            // becomes "2105".
            assignTicketIntent.putExtra("user", String.valueOf(args.getInt("id")));
            // Registering before starting the service means the finish event cannot arrive
            // unheard. onPause unregisters it again and onResume restores it.
            EventBus.getDefault().register(this, ActionFinishedEvent.class);
            // After recreation savedInstanceState is non-null, so the service is not started a
            // second time; the fragment only listens again for the result.
            if (savedInstanceState == null) {
                getActivity().startService(assignTicketIntent);
            }
        } else {
            // Reached when the fragment has no arguments; the views already exist because
            // onCreateView runs before onActivityCreated.
            mErrorMessage.setText("Something has gone wrong!");
            mErrorMessage.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_progress, container, false);
        mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        mErrorMessage = (TextView)view.findViewById(R.id.textView);
        return view;
    }

    /**
     * Called by EventBus on the main thread, so the views and the activity can be touched
     * directly.
     */
    public void onEventMainThread(ActionFinishedEvent e) {
        if (e.status == ActionFinishedEvent.ActionStatus.SUCCESS) {
            Toast.makeText(getActivity(), R.string.ticket_assigned_toast, Toast.LENGTH_SHORT).show();
            mWizardActivity.setResult(Activity.RESULT_OK);
            mWizardActivity.finish();
        } else {
            mProgressBar.setVisibility(View.GONE);
            mErrorMessage.setText(e.message);
            mErrorMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityCreated may already have registered before the first onResume, so the check
        // keeps the fragment from registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this, ActionFinishedEvent.class);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
