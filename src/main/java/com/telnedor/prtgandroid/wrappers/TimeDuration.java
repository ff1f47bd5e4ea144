/*
 * Named durations in minutes, from 5 up to 1440 for one day, with INDEFINITELY set to 0.
 */
package com.telnedor.prtgandroid.wrappers;

public final class TimeDuration {

    private TimeDuration() {}

    public static final int INDEFINITELY = 0;
    public static final int FIVE_MINUTES = 5;
    public static final int FIFTEEN_MINUTES = 15;
    public static final int THIRTY_MINUTES = 30;
    public static final int ONE_HOUR = 60;
    public static final int THREE_HOURS = 180;
    public static final int ONE_DAY = 1440;
}
