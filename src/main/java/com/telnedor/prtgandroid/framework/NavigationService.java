/*
 * Declares the navigation contract for the fragment screens. init receives the FragmentManager.
 * navigateTo, navigateToRoot and navigateWithDelay choose the next screen by one of the integer
 * ids below plus an argument bundle, while showDialog opens a dialog by a DIALOG_ID_ value. The
 * other methods report the back stack and the active fragment and handle back navigation.
 */
package com.telnedor.prtgandroid.framework;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface NavigationService
{
	final int PROBE_GROUP_DEVICE = 0;

	final int DIALOG_ID_GRAPH = 0;
	final int DIALOG_ID_COMMENTS = 1;

	/**
	 * The screen ids are distinct from one another, and the values 9 and 11 are skipped. They
	 * overlap the dialog ids numerically, which does not clash because dialog ids go only to
	 * showDialog.
	 */
	final int MAPS = 1;
	final int REPORTS = 2;
	final int SENSORS = 3;
	final int SENSOR_DETAILS = 4;
	final int SENSOR_MENU = 5;
	final int LOG_MENU = 6;
	final int LOGS = 7;
	final int LIBRARIES = 8;
	final int HISTORIC_DATA = 10;
	final int TICKETS = 12;
	final int TICKET_DETAILS = 13;
	final int OBJECT_EDIT = 14;
	final int RUN_REPORT = 15;
	final int OBJECT_HISTORY = 16;
	final int CHANNEL_DETAILS = 17;
	final int REPORTS_LIST = 18;
	final int ALARMS = 19;
	final int NEWS = 20;
	final int SEARCH = 21;
	final int MAPS_LIST = 22;
	final int NATIVE_LIBRARY = 23;
	final int SENSOR_MESSAGES = 24;

	public void clearBackstack();

	public void displayNoInternetFragment();

	public boolean displayingNoInternetFragment();

	public Fragment getActiveFragment();

	public int getBackstackCount();

	public void goBack();

	public void init(FragmentManager fragmentManager);

	public boolean isActiveFragmentShareable();

	public void navigateTo(int nextFragmentId, Bundle nextFragmentArguments);

	public void navigateToRoot(int nextFragmentId, Bundle nextFragmentArguments);

	public void navigateWithDelay(int nextFragmentId, Bundle nextFragmentArguments);

	public boolean onBackPressed();

	public void showDialog(int dialogId, Bundle dialogArguments);

}
