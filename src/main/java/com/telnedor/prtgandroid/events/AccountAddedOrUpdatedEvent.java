/*
 * Plain holder pairing an Account with a multipleConnection flag, both set by the constructor and
 * left publicly mutable.
 */
package com.telnedor.prtgandroid.events;

import com.telnedor.prtgandroid.models.Account;

public class AccountAddedOrUpdatedEvent {
    public Account account;
    public boolean multipleConnection;

    public AccountAddedOrUpdatedEvent(Account account, boolean multipleConnection) {
        this.account = account;
        this.multipleConnection = multipleConnection;
    }
}
