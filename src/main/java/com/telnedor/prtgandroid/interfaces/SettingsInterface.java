/*
 * Callbacks that receive a clicked settings item and the id of an account to delete.
 */
package com.telnedor.prtgandroid.interfaces;

public interface SettingsInterface {
	public void onClick(String item);
	public void deleteLastAccount(long accountId);
}
