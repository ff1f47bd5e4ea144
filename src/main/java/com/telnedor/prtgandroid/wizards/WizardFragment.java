/*
 * Base for wizard pages: onAttach stores the host WizardActivity in mWizardActivity, so subclasses
 * can read the account, toggle buttons and move forward. Attaching to any other context throws a
 * RuntimeException, and the field is set before onCreateView runs.
 */
package com.telnedor.prtgandroid.wizards;

import android.content.Context;

import androidx.fragment.app.Fragment;

public abstract class WizardFragment extends Fragment implements WizardFragmentInterface {

    protected WizardActivity mWizardActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof WizardActivity) {
            mWizardActivity = (WizardActivity) context;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements " + WizardActivity.class.getSimpleName());
        }
    }
}
