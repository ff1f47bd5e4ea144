/*
 * Events the library fragment forwards to its presenter: options menu creation and selection,
 * clicks on a node, and back presses, which return whether they were consumed.
 */
package com.telnedor.prtgandroid.fragments.library;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.telnedor.prtgandroid.framework.Presenter;
import com.telnedor.prtgandroid.models.LibraryNode;

public interface LibraryPresenter extends Presenter<LibraryFragment> {
	void onOptionsItemSelected(MenuItem item);
	void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
	void onClick(LibraryNode node);
	boolean onBackPressed();
}
