/*
 * Final page of the open-ticket wizard: it sends the collected ticket fields to ActionService and
 * waits for an ActionFinishedEvent. On success it shows a toast and finishes WizardActivity with
 * RESULT_OK. On failure it hides the spinner and shows the event's message instead. Bus
 * registration starts in onActivityCreated, is dropped in each onPause and is restored in
 * onResume. mRegistered prevents a second registration when onResume follows onActivityCreated.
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

public class AddTicketWizardActionFragment extends WizardFragment {


    private TextView mErrorMessage;
    private ProgressBar mProgressBar;
    /**
     * True while this fragment is subscribed to the bus.
     */
    private boolean mRegistered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.wizard_progress, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mErrorMessage = (TextView) view.findViewById(R.id.textView);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle data = getArguments();

        // With no arguments there is nothing to send, so the page shows an error and never starts
        // the service.
        if (data == null) {
            mErrorMessage.setText("Something has gone wrong!");
            mErrorMessage.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        Account account = mWizardActivity.getAccount();

        Intent intent = new Intent(getActivity(), ActionService.class);
        intent.putExtra("action", 9);
        intent.putExtra("account", account);
        // Bundle.getInt returns 0 for a missing key, so a missing object id, priority or "id"
        // entry is sent as 0.
        intent.putExtra("message", data.getString(AddTicketWizard.CONTENT_KEY));
        intent.putExtra("subject", data.getString(AddTicketWizard.SUBJECT_KEY));
        intent.putExtra("objid", data.getInt(AddTicketWizard.OBJECT_ID_KEY));
        intent.putExtra("priority", data.getInt(AddTicketWizard.PRIORITY_KEY));
        // "id" is the key AddTicketWizardFragment reads the chosen user's id from.
        intent.putExtra("assigned", data.getInt("id"));

        EventBus.getDefault().register(this, ActionFinishedEvent.class);
        mRegistered = true;
        // Only a fresh start sends the request. After a recreation the fragment just waits for the
        // event, so a rotation does not send a second request.
        if (savedInstanceState == null) {
            getActivity().startService(intent);
        }
    }

    public void onResume() {
        super.onResume();
        if (!mRegistered) {
            EventBus.getDefault().register(this, ActionFinishedEvent.class);
            mRegistered = true;
        }
    }

    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        mRegistered = false;
    }

    public void onEventMainThread(ActionFinishedEvent event) {
        // Any status other than SUCCESS is treated as a failure and leaves the wizard open.
        if(event.status == ActionFinishedEvent.ActionStatus.SUCCESS) {
            Toast.makeText(getActivity(), R.string.ticket_opened_toast, Toast.LENGTH_SHORT).show();
            mWizardActivity.setResult(Activity.RESULT_OK);
            mWizardActivity.finish();
        } else {
            mProgressBar.setVisibility(View.GONE);
            mErrorMessage.setText(event.message);
            mErrorMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Bundle dataForNextPage() {
        // This is the last page, so it hands nothing on.
        return null;
    }
}
