/*
 * Describes one wizard page: the fragment class WizardActivity creates by reflection, the toolbar
 * buttons (NEXT and FINISH) it allows, and the label for each button.
 */
package com.telnedor.prtgandroid.wizards;

import android.content.Context;

import java.util.EnumSet;

public abstract class WizardPage {
    public abstract Class<? extends WizardFragment> fragmentClass();
    public abstract EnumSet<WizardButton> validButtons();
    public abstract String buttonTitle(Context c, WizardButton button);
    public enum WizardButton {
        NEXT,
        FINISH
    }
}
