/*
 * Page where a comment is written for the chosen assignee: it reads the name and id from its
 * arguments, shows the name, enables Finish, and hands the comment text on under "content".
 */
package com.telnedor.prtgandroid.wizards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;

public class AssignTicketWizardFragment extends WizardFragment {
    public static final String NAME_KEY = "name";
    public static final String ID_KEY = "id";
    private EditText mComments;
    /**
     * The id need not be passed on by dataForNextPage because "id" already sits in the shared
     * wizard state these arguments come from.
     */
    public int mUserId;

    @Override
    public Bundle dataForNextPage() {
        Bundle nextBundle = new Bundle();
        nextBundle.putString("content", mComments.getText().toString());
        return nextBundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assign_ticket_wizard_fragment, null, false);

        Bundle b = getArguments();
        // Without a name the label reads "Unknown"; getInt gives 0 when "id" is missing.
        String userName = b.getString(NAME_KEY, "Unknown");
        mUserId = b.getInt(ID_KEY);
        ((TextView)view.findViewById(R.id.assigningToTextView)).setText(userName);

        mComments = (EditText)view.findViewById(R.id.commentEditText);

        // Finish is enabled straight away, so an empty comment can be submitted.
        mWizardActivity.setButtonEnabled(WizardPage.WizardButton.FINISH, true);

        return view;
    }
}
