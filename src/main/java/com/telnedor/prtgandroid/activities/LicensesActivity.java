package com.telnedor.prtgandroid.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.LicenseListAdapter;

import java.util.ArrayList;

/**
 * Displays the licenses used in this application.
 */
public class LicensesActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());

        setContentView(R.layout.licenses_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // If the layout has no toolbar, the action bar must come from the theme, since
        // getSupportActionBar is dereferenced right after.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ExpandableListView list = findViewById(R.id.expandableListView);

        ArrayList<LicenseListAdapter.LicenseItem> licenses = new ArrayList<>();
        // L is a short alias for the license shared by most entries; the other entries name their
        // license type explicitly.
        LicenseListAdapter.LicenseType L = LicenseListAdapter.LicenseType.APACHE_2;
        licenses.add(new LicenseListAdapter.LicenseItem("androidsvg", "(C) Paul LeBeau, Cave Rock Software Ltd", L));
        licenses.add(new LicenseListAdapter.LicenseItem("butterknife", "(C) Jake Wharton", L));
        licenses.add(new LicenseListAdapter.LicenseItem("CWAC-WakefulIntentService", "(C) CommonsWare, LLC", L));
        licenses.add(new LicenseListAdapter.LicenseItem("disklrucache", "(C) Jake Wharton, (C) The Android Open Source Project", L));
        licenses.add(new LicenseListAdapter.LicenseItem("dnsjava", "(C) Brian Wellington", LicenseListAdapter.LicenseType.BSD));
        licenses.add(new LicenseListAdapter.LicenseItem("eventbus", "(C) Markus Junginger", L));
        licenses.add(new LicenseListAdapter.LicenseItem("gson", "(C) Google Inc", L));
        licenses.add(new LicenseListAdapter.LicenseItem("jsoup", "(C) Jonathan Hedley", LicenseListAdapter.LicenseType.MIT));
        licenses.add(new LicenseListAdapter.LicenseItem("smoothprogressbar", "(C) Antoine Merle", L));
        licenses.add(new LicenseListAdapter.LicenseItem("stickylistheaders", "(C) Emil Sj\u00f6lander", L));
        licenses.add(new LicenseListAdapter.LicenseItem("transitionsbackport", "(C) St\u00e9phane Gu\u00e9rin", L));

        LicenseListAdapter adapter = new LicenseListAdapter(this, licenses);
        // loadLicenses receives the activity as its context and runs before the adapter is
        // attached to the list.
        adapter.loadLicenses(this);

        list.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled above arrives as android.R.id.home. It is handled like Back and
        // consumed by returning true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
