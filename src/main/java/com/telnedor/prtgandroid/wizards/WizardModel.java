/*
 * Describes a wizard: its ordered pages, its title, and the callback that receives the host
 * activity and the accumulated state bundle when Finish is chosen.
 */
package com.telnedor.prtgandroid.wizards;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

public interface WizardModel {
    public List<WizardPage> pages();
    public String title(Context c);
    public void wizardFinished(WizardActivity activity, Bundle data);
}
