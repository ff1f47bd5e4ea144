/*
 * Declares the screen side of the global status display: eight STATUS_TYPE_ codes, each selecting
 * one count view, and the calls a presenter uses to show, hide, flag and fill that display.
 */
package com.telnedor.prtgandroid.fragments.globalstatus;

public interface GlobalStatusFragment {

	final int STATUS_TYPE_UNUSUAL = 0;
	final int STATUS_TYPE_PAUSE = 1;
	final int STATUS_TYPE_UP = 2;
	final int STATUS_TYPE_WARN = 3;
	final int STATUS_TYPE_DOWNPART = 4;
	final int STATUS_TYPE_DOWNACK = 5;
	final int STATUS_TYPE_DOWN = 6;
	final int STATUS_TYPE_UNKNOWN = 7;

	public void ensureStatusLayoutIsVisible();

	public void finishedUpdating();

	public void hideStatusLayout();

	public void setError();

	public void setStatus(String value, int statusType, boolean animate);

}
