/*
 * Contract through which a page hands its results to WizardActivity, which merges the returned
 * bundle into the shared state; null adds nothing.
 */
package com.telnedor.prtgandroid.wizards;

import android.os.Bundle;

public interface WizardFragmentInterface {
    public Bundle dataForNextPage();
}
