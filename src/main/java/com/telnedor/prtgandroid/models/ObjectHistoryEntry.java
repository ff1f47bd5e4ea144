/*
 * Plain holder for one history entry: time, message, raw message and user.
 */
package com.telnedor.prtgandroid.models;

public class ObjectHistoryEntry {
    public String datetime;
    public String message;
    public String message_raw;
    public String user;
}
