/*
 * Hosts a multi-page wizard: it picks a WizardModel from the "wizard" extra, takes its page list
 * and shows one WizardFragment at a time in the frame layout. mCurrentState is a single bundle
 * shared by every page. On each page change the outgoing fragment's dataForNextPage is merged into
 * it and the bundle becomes the incoming fragment's arguments, and the Finish menu item hands it
 * to the model's wizardFinished. The toolbar shows Finish or Next according to the page's
 * validButtons, and the enabled flags are applied in onPrepareOptionsMenu after each
 * invalidateOptionsMenu.
 */
package com.telnedor.prtgandroid.wizards;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.Account;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class WizardActivity extends AppCompatActivity {
    public static final String BUNDLE_WIZARD_KEY = "wizard";
    public static final int WIZARD_ADD_TICKET = 0;
    public static final int WIZARD_ASSIGN_TICKET = 1;

    private int mCurrentPage = 0;
    private boolean mEnableFinishButton = false;
    private boolean mShowFinishButton = false;
    private boolean mShowNextButton = false;
    private boolean mEnableNextButton = false;
    private String mFinishButtonText;

    WizardModel mWizardModel;
    private WizardFragment mActiveFragment;
    private Bundle mCurrentState;
    private int mActiveWizard;

    private List<WizardPage> mWizardPageList;
    private Account mAccount;

    private void allDone() {
        // The model decides what finishing does with the accumulated state.
        mWizardModel.wizardFinished(this, mCurrentState);
    }

    private void goBack() {
        // Page 0 has nothing before it.
        if(mCurrentPage > 0) {
            --mCurrentPage;
            loadPage();
        }
    }

    private void loadPage() {
        // Show the page counter as subtitle
        if(mCurrentPage+1 <= mWizardPageList.size()-1) {
            getSupportActionBar().setSubtitle(String.format("%d/%d", mCurrentPage+1, mWizardPageList.size()-1));
        } else {
            getSupportActionBar().setSubtitle(null);
        }

        // Update our buttons
        WizardPage currentPage = mWizardPageList.get(mCurrentPage);
        EnumSet<WizardPage.WizardButton> validButtons = currentPage.validButtons();

        mFinishButtonText = currentPage.buttonTitle(this, WizardPage.WizardButton.FINISH);

        if(validButtons.contains(WizardPage.WizardButton.FINISH)) {
            mShowFinishButton = true;
        } else {
            // Clearing the enabled flag too means a later Finish page starts disabled until it
            // calls setButtonEnabled.
            mShowFinishButton = mEnableFinishButton = false;
        }

        if(validButtons.contains(WizardPage.WizardButton.NEXT)) {
            mShowNextButton = true;
        } else {
            mShowNextButton = mEnableNextButton = false;
        }

        invalidateOptionsMenu();

        // Carry the previous page's data over into the current state
        if(mActiveFragment != null) {
            Bundle data = mActiveFragment.dataForNextPage();
            if(data != null) {
                mCurrentState.putAll(data);
            }
        }

        // Load the fragment
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Pages are built by reflection, so each fragment class needs a public no-argument
            // constructor; on failure the error is only printed and the current fragment stays.
            mActiveFragment = (WizardFragment)currentPage.fragmentClass().newInstance();
            mActiveFragment.setArguments(mCurrentState);
            fragmentTransaction.replace(R.id.frameLayout, mActiveFragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Account getAccount() {
        return mAccount;
    }

    public void goForward() {
        // Used by the Next menu item and by pages that advance on their own, such as the user list
        // on a tap.
        if(mCurrentPage < mWizardPageList.size()) {
            ++mCurrentPage;
            loadPage();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages first and leaves the activity only from page 0.
        if(mCurrentPage > 0) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result defaults to cancelled, so leaving by back or by the close icon reports a
        // cancel unless a page sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        // After recreation the saved bundle holds the full wizard state (see onSaveInstanceState),
        // so data from earlier pages survives; otherwise the intent extras start it.
        mCurrentState = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if(mCurrentState == null) mCurrentState = new Bundle();
        Bundle extras = mCurrentState;
        if(!extras.containsKey(BUNDLE_WIZARD_KEY)) {
            finish();
        } else {
            mActiveWizard = extras.getInt(BUNDLE_WIZARD_KEY);
        }
        mAccount = extras.getParcelable("account");

        switch(mActiveWizard) {
            case WIZARD_ADD_TICKET:
                mWizardModel = new AddTicketWizard();
                break;

            case WIZARD_ASSIGN_TICKET:
                mWizardModel = new AssignTicketWizard(extras);
                break;

            default:
                finish();
                break;
        }

        setContentView(R.layout.wizard_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_action_fullscreen_dialog_close);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }

        if(mWizardModel != null) {
            mWizardPageList = mWizardModel.pages();
            getSupportActionBar().setTitle(mWizardModel.title(this));
        } else {
            mWizardPageList = new ArrayList<WizardPage>();
        }

        loadPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(mShowFinishButton) {
            getMenuInflater().inflate(R.menu.wizard_finish_menu, menu);
            MenuItem finishItem = menu.findItem(R.id.wizard_finish);
            finishItem.setTitle(mFinishButtonText);

            // Created disabled; onPrepareOptionsMenu, which runs after this, applies
            // mEnableFinishButton.
            finishItem.setEnabled(false);
        } else if(mShowNextButton) {
            getMenuInflater().inflate(R.menu.wizard_next_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.wizard_finish) {
            allDone();
            return true;
        } else if(item.getItemId() == R.id.wizard_next) {
            goForward();
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(mShowFinishButton) {
            MenuItem finishItem = menu.findItem(R.id.wizard_finish);
            if(finishItem != null) {
                finishItem.setEnabled(mEnableFinishButton);
            }
        } else if(mShowNextButton) {
            MenuItem nextItem = menu.findItem(R.id.wizard_next);
            if(nextItem != null) {
                nextItem.setEnabled(mEnableNextButton);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the whole wizard state, including the "wizard" key and "account", so onCreate can
        // rebuild the same wizard.
        outState.putAll(mCurrentState);
    }

    /**
     * Only FINISH is handled; a request for any other button is ignored.
     */
    public void setButtonEnabled(WizardPage.WizardButton button, boolean enable) {
        if(button == WizardPage.WizardButton.FINISH) {
            mEnableFinishButton = enable;
            invalidateOptionsMenu();
        }
    }
}
