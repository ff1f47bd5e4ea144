/*
 * Defines the assign-ticket wizard as three pages in order: a user list, a form page whose FINISH
 * button reads R.string.assign, and an action page. The title is a quantity string sized by the
 * number of ticket ids the constructor finds in its bundle, with a default of one. Builder makes
 * the WizardActivity intent with "wizard" set to 1, the ticket ids under TICKET_IDS and the users
 * URL. Finishing goes forward to the action page.
 */
package com.telnedor.prtgandroid.wizards;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.telnedor.prtgandroid.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AssignTicketWizard implements WizardModel {

    public static final String TICKET_IDS = "ticket_ids";
    public static final String CONTENT_KEY = "content";

    /**
     * Defaults to 1 when the constructor gets no bundle or no ids.
     */
    private int mTicketCount = 1;

    /**
     * Keeps only the array length, so three ids give a count of 3.
     */
    public AssignTicketWizard(Bundle savedState) {
        if(savedState != null) {
            if(savedState.containsKey(TICKET_IDS)) {
                long[] tickets = savedState.getLongArray(TICKET_IDS);
                mTicketCount = tickets.length;
            }
        }
    }

    @Override
    public String title(Context context) {
        Resources res = context.getResources();
        // The count is both the plural selector and the format argument.
        return res.getQuantityString(R.plurals.assign_ticket_dialog_title, mTicketCount, mTicketCount);
    }

    @Override
    public void wizardFinished(WizardActivity wizardActivity, Bundle data) {
        // Moves on to AssignTicketWizardActionFragment, the third page.
        wizardActivity.goForward();
    }

    @Override
    public List<WizardPage> pages() {
        List<WizardPage> pages = new ArrayList<>(3);

        WizardPage page1 = new WizardPage() {
            @Override
            public String buttonTitle(Context c, WizardButton button) {
                return null;
            }

            @Override
            public Class<? extends WizardFragment> fragmentClass() {
                return UserListWizardFragment.class;
            }

            @Override
            public EnumSet<WizardButton> validButtons() {
                return EnumSet.noneOf(WizardButton.class);
            }
        };
        // FINISH is the only valid button here, so only it gets a title.
        WizardPage page2 = new WizardPage() {
            @Override
            public String buttonTitle(Context c, WizardButton button) {
                if (button == WizardButton.FINISH) {
                    return c.getString(R.string.assign);
                } else {
                    return null;
                }
            }

            @Override
            public Class<? extends WizardFragment> fragmentClass() {
                return AssignTicketWizardFragment.class;
            }

            @Override
            public EnumSet<WizardButton> validButtons() {
                return EnumSet.of(WizardButton.FINISH);
            }
        };

        WizardPage page3 = new WizardPage() {
            @Override
            public String buttonTitle(Context c, WizardButton button) {
                return null;
            }

            @Override
            public Class<? extends WizardFragment> fragmentClass() {
                return AssignTicketWizardActionFragment.class;
            }

            @Override
            public EnumSet<WizardButton> validButtons() {
                return EnumSet.noneOf(WizardButton.class);
            }
        };

        pages.add(page1);
        pages.add(page2);
        pages.add(page3);

        return pages;
    }

    public static class Builder {
        private Context mContext;

        private String mUserUrl = "";

        private Intent mIntent;

        public Builder(Context context) {
            mContext = context;

            mIntent = new Intent(mContext, WizardActivity.class);
            // Sets "wizard" to 1 for this wizard, where AddTicketWizard.Builder puts 0.
            mIntent.putExtra("wizard", 1);
        }

        public Intent build() {
            // users_url is written only at build time, so the URL set last before build wins; if
            // none was set it is an empty string.
            mIntent.putExtra("users_url", mUserUrl);
            return mIntent;
        }

        public Builder setTickets(long[] tickets) {
            // The ids go under the same TICKET_IDS key the constructor looks for.
            mIntent.putExtra(TICKET_IDS, tickets);
            return this;
        }

        public Builder setUserUrl(String url) {
            mUserUrl = url;
            return this;
        }
    }
}
