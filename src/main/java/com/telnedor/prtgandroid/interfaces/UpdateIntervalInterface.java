/*
 * Callback that receives a chosen interval as an id, an int text value and an int interval value.
 */
package com.telnedor.prtgandroid.interfaces;

public interface UpdateIntervalInterface {
    public void updateIntervalChosen(long id, int intervalText, int intervalValue);
}
