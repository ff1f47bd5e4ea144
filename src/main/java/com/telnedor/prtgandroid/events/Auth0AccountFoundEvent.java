/*
 * Carries a username and token; the constructor stores both exactly as given.
 */
package com.telnedor.prtgandroid.events;

public class Auth0AccountFoundEvent {
    public String username;
    public String token;

    public Auth0AccountFoundEvent(String username, String token) {
        this.username = username;
        this.token = token;
    }
}
