/*
 * Carries an optional error message; the no-argument constructor leaves message null.
 */
package com.telnedor.prtgandroid.events;

public class ErrorAlertEvent {
    public String message;

    public ErrorAlertEvent() {
    }

    public ErrorAlertEvent(String message) {
        this.message = message;
    }
}
