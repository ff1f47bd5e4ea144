/*
 * Defines the open-ticket wizard as three pages run in order: a user list, a ticket form and an
 * action page. The form's FINISH button is labelled with R.string.assign, and the action page
 * submits the ticket. Builder makes the WizardActivity intent for this wizard, with "wizard" set
 * to 0, the attached object and the users URL. Finishing calls goForward, so the form hands over
 * to the action page and does not close the activity. The key constants tie the pages together,
 * because the form and action fragments write and read their bundles under them.
 */
package com.telnedor.prtgandroid.wizards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telnedor.prtgandroid.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AddTicketWizard implements WizardModel {

    /**
     * Keys for the attached object's id and name. setAttachedObject puts them on the intent, and
     * both fragments read them from their arguments.
     */
    public static String OBJECT_ID_KEY = "object_id";
    public static String OBJECT_NAME_KEY = "object_name";

    /**
     * Keys for the form's output from AddTicketWizardFragment.dataForNextPage; the action page
     * reads them back.
     */
    public static String CONTENT_KEY = "content";
    public static String PRIORITY_KEY = "priority";
    public static String SUBJECT_KEY = "subject";

    @Override
    public String title(Context context) {
        return context.getString(R.string.ticket_open_wizard_title);
    }

    @Override
    public void wizardFinished(WizardActivity wizardActivity, Bundle data) {
        // Moves on to the third page, where the ticket is sent.
        wizardActivity.goForward();
    }

    @Override
    public List<WizardPage> pages() {
        List<WizardPage> pages = new ArrayList<>(3);

        // The user list page offers no wizard buttons.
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
        WizardPage page2 = new WizardPage() {
            @Override
            public String buttonTitle(Context c, WizardButton button) {
                // FINISH is the only valid button here, so every other button gets a null title.
                if (button == WizardButton.FINISH) {
                    return c.getString(R.string.assign);
                } else {
                    return null;
                }
            }

            @Override
            public Class<? extends WizardFragment> fragmentClass() {
                return AddTicketWizardFragment.class;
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
                return AddTicketWizardActionFragment.class;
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

            // Sets "wizard" to 0 for this wizard; AssignTicketWizard.Builder puts 1.
            mIntent = new Intent(mContext, WizardActivity.class);
            mIntent.putExtra("wizard", 0);
        }

        public Intent build() {
            // users_url is written only at build time, so setUserUrl may be called in any order
            // before build; an unset URL is sent as an empty string. Each build call returns the
            // same intent object.
            mIntent.putExtra("users_url", mUserUrl);
            return mIntent;
        }

        public Builder setAttachedObject(int id, String name) {
            // The id goes in as an int, matching the getInt reads in both fragments.
            mIntent.putExtra(OBJECT_ID_KEY, id);
            mIntent.putExtra(OBJECT_NAME_KEY, name);
            return this;
        }

        public Builder setUserUrl(String url) {
            mUserUrl = url;
            return this;
        }
    }

}
