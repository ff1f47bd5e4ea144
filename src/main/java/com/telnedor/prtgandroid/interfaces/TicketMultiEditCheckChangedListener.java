/*
 * Listener told which list position changed its check state and which action type applies.
 */
package com.telnedor.prtgandroid.interfaces;

public interface TicketMultiEditCheckChangedListener {
	public enum ActionType {NONE, ASSIGN, RESOLVE, CLOSE, REOPEN}

	public void onCheckChanged(int position, ActionType actionType);
}
