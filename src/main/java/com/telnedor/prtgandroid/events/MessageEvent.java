/*
 * Carries a message string with a MessageType for sync start, sync finish, info or error; tag
 * stays null unless set after construction.
 */
package com.telnedor.prtgandroid.events;

public class MessageEvent {
    public enum MessageType {
        SYNC_STARTING,
        SYNC_FINISHED,
        INFO,
        ERROR
    };

    public String message;
    public MessageType syncUpdateType;
    public String tag = null;

    public MessageEvent(MessageType syncUpdateType, String message) {
        this.message = message;
        this.syncUpdateType = syncUpdateType;
    }
}
