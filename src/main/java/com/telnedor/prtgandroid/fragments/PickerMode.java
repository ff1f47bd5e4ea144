/*
 * Enumerates two modes, PAUSE and ACKNOWLEDGE, carrying no further data.
 */
package com.telnedor.prtgandroid.fragments;

public enum PickerMode {
    PAUSE,
    ACKNOWLEDGE
}
