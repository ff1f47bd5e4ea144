package com.telnedor.prtgandroid.events;

/**
 * Signals that the server version of an account has changed.
 */
public class VersionChangeEvent {
    public long accountId;
    public String newVersion;

    /**
     * accountId identifies the account whose server now reports newVersion.
     */
    public VersionChangeEvent(long accountId, String newVersion) {
        this.accountId = accountId;
        this.newVersion = newVersion;
    }
}
