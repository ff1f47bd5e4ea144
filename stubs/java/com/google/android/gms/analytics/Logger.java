// Stand-in for the analytics client library's Logger (not served): it keeps the level it is set to.
package com.google.android.gms.analytics;

public class Logger {
    private int mLogLevel;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
