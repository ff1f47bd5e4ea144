/*
 * Callback that receives a title and subtitle for the action bar.
 */
package com.telnedor.prtgandroid.listeners;

public interface ContainerListener {
	public abstract void setActionBarTitle(String title, String subtitle);
}
