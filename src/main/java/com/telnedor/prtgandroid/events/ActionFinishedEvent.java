/*
 * Reports how an action ended, SUCCESS or FAILURE, together with a message string in public
 * mutable fields.
 */
package com.telnedor.prtgandroid.events;

public class ActionFinishedEvent {
    public enum ActionStatus { SUCCESS, FAILURE };

    public ActionStatus status;
    public String message;

    public ActionFinishedEvent(ActionStatus status, String message) {
        this.status = status;
        this.message = message;
    }
}
