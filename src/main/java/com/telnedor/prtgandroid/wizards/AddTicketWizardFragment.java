/*
 * Form page of the open-ticket wizard. It shows the chosen user and the attached object from its
 * arguments, and collects a subject, a comment and a star rating. FINISH starts disabled and then
 * follows the subject field, enabled only while the subject has text. dataForNextPage packs the
 * subject, the comment and the rating, as an int priority, for the action page.
 */
package com.telnedor.prtgandroid.wizards;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;

public class AddTicketWizardFragment extends WizardFragment {

    /**
     * Argument keys for the user's display name and id.
     */
    public static final String NAME_KEY = "name";
    public static final String ID_KEY = "id";

    public int mUserId;

    private EditText mSubject;
    private EditText mComments;
    private RatingBar mRatingBar;

    public int mObjectId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_ticket_wizard_fragment,null,false);

        // Arguments must be present; a missing name or object name shows "Unknown".
        Bundle bundle = getArguments();

        final String name = bundle.getString(NAME_KEY, "Unknown");

        mUserId = bundle.getInt(ID_KEY);

        TextView assigningToTextView = (TextView) view.findViewById(R.id.assigningToTextView);
        assigningToTextView.setText(name);

        mObjectId = bundle.getInt(AddTicketWizard.OBJECT_ID_KEY);

        TextView objectTextView = (TextView) view.findViewById(R.id.objectTextView);
        objectTextView.setText(bundle.getString(AddTicketWizard.OBJECT_NAME_KEY, "Unknown"));

        mRatingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Clamps any change below 1 back to 1, so dragging the bar to 0 yields 1. A rating
                // already set when the view is inflated fires no change and is not clamped.
                if (rating < 1.0) ratingBar.setRating(1.0f);
            }
        });

        mSubject = (EditText) view.findViewById(R.id.subjectEditText);
        mSubject.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so clearing the subject disables FINISH again.
                mWizardActivity.setButtonEnabled(WizardPage.WizardButton.FINISH, s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mComments = (EditText) view.findViewById(R.id.commentEditText);

        // FINISH stays disabled until an edit puts text in the subject.
        mWizardActivity.setButtonEnabled(WizardPage.WizardButton.FINISH, false);

        return view;
    }

    @Override
    public Bundle dataForNextPage() {
        Bundle data = new Bundle();

        data.putString(AddTicketWizard.CONTENT_KEY, mComments.getText().toString());
        // The cast truncates the float rating, so 3.5 becomes 3.
        data.putInt(AddTicketWizard.PRIORITY_KEY, (int)mRatingBar.getRating());
        data.putString(AddTicketWizard.SUBJECT_KEY, mSubject.getText().toString());

        return data;
    }

}
