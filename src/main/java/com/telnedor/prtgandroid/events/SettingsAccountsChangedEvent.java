/*
 * Carries a list of Account objects, stored as passed without copying.
 */
package com.telnedor.prtgandroid.events;

import com.telnedor.prtgandroid.models.Account;

import java.util.ArrayList;

public class SettingsAccountsChangedEvent {
    public ArrayList<Account> accounts;

    public SettingsAccountsChangedEvent(ArrayList<Account> accounts) {
        this.accounts = accounts;
    }
}
