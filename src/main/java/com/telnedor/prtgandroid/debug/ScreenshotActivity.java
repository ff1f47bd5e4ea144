/*
 * Sets up the main layout with a toolbar, a navigation drawer toggle and fixed titles. It then
 * fills the global status fragment with hard-coded counts and inflates the global and search
 * menus, so the screen never depends on real account data.
 */
package com.telnedor.prtgandroid.debug;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.BaseActivity;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.fragments.globalstatus.GlobalStatusFragmentImpl;
import com.telnedor.prtgandroid.listeners.ContainerListener;

/**
 * Special Activity for screenshot creation. Shows the navigation drawer and a fixed global status.
 */
public class ScreenshotActivity extends BaseActivity implements ContainerListener {

	// Actionbar-specific code
	private DrawerLayout mDrawerLayout;

	/**
	 * Registered as the drawer listener, so the toolbar indicator follows the drawer opening and
	 * closing.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prtg_droid_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			setTitle("Mobile");
			toolbar.setTitle("Mobile");
			toolbar.setSubtitle("Admin");
		}

		final ActionBar ab = getSupportActionBar();

		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout = drawer;

		mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.reopen, R.string.close);
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setFocusableInTouchMode(false);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setHomeAsUpIndicator(R.drawable.ic_navigation_drawer);

		// Fixed sample counts: 7 alarms, 7 warnings, 4 paused and 8 up. Any other fields of the
		// event keep their defaults.
		GlobalStatusEvent event = new GlobalStatusEvent();
		event.Alarms = "7";
		event.WarnSens = "7";
		event.PausedSens = "4";
		event.UpSens = "8";

		// The cast requires that the layout's alertFragment is a GlobalStatusFragmentImpl.
		GlobalStatusFragmentImpl fragment = (GlobalStatusFragmentImpl) getSupportFragmentManager().findFragmentById(R.id.alertFragment);
		fragment.updateStatus(event);
	}

	/**
	 * Both menus are inflated into the same menu, so global actions and search appear together.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.global_menu, menu);
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	/**
	 * Left empty, so the titles set in onCreate stay fixed whatever a container requests.
	 */
	@Override
	public void setActionBarTitle(String mTitle, String subTitle) {

	}
}
