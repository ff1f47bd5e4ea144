/*
 * Shows the dashboard settings as a list of checkbox rows, two of them followed by a help row, and
 * writes each tap straight back to stored settings. onCreate reads the current values through
 * SettingsWrapper and hands the rows to a SettingsAdapter. onItemClick flips the tapped row's
 * flag, updates its visible checkbox and passes the setting name and new value to commitToggle.
 */
package com.telnedor.prtgandroid.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.SettingsAdapter;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.util.ArrayList;
import java.util.List;

public class Dashboard extends BaseSettingsSubActivity implements AdapterView.OnItemClickListener {

    private SettingsAdapter mAdapter;
    private ListView mListView;


    /**
     * Ordinals serve as the row ids given to each SettingsAdapterItem, so reordering these
     * constants changes those ids.
     */
    public enum Items {
        WARNINGS,
        UNUSUALS,
        FULLSCREEN
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_without_switch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.listView);

        final SettingsWrapper wrapper = new SettingsWrapper(this);

        final List<SettingsAdapter.SettingsAdapterItem> items = new ArrayList<SettingsAdapter.SettingsAdapterItem>(4);
        SettingsAdapter.SettingsAdapterItem item;

        item = new SettingsAdapter.SettingsAdapterItem(Items.WARNINGS.ordinal(), R.drawable.settings_icon_include_warning, getString(R.string.dashboard_include_warnings), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        item.setSettingsName("dashboard_include_warnings");
        // A missing stored value defaults to true here; the unusuals row below defaults to false
        // and the full-screen row to true.
        item.isChecked = wrapper.getBoolean(item.settingsName, true);
        items.add(item);

        item = new SettingsAdapter.SettingsAdapterItem(Items.UNUSUALS.ordinal(), R.drawable.settings_icon_include_unusual, getString(R.string.dashboard_include_unusuals), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        item.setSettingsName("dashboard_include_unusuals");
        item.isChecked = wrapper.getBoolean(item.settingsName, false);
        items.add(item);

        // Help rows carry the id of the checkbox row they explain and no settings name;
        // onItemClick ignores them by their type, not their id.
        items.add(new SettingsAdapter.SettingsAdapterItem(Items.UNUSUALS.ordinal(), 0, getString(R.string.settings_dashboard_help), null, SettingsAdapter.SettingsAdapterItemType.HELP));

        item = new SettingsAdapter.SettingsAdapterItem(Items.FULLSCREEN.ordinal(), R.drawable.settings_icon_dashboard_fullscreen, getString(R.string.settings_dashboard_use_fullscreen), null, SettingsAdapter.SettingsAdapterItemType.CHECKBOX);
        item.setSettingsName("dashboard_use_full_screen");
        item.isChecked = wrapper.getBoolean(item.settingsName, true);
        items.add(item);

        items.add(new SettingsAdapter.SettingsAdapterItem(Items.FULLSCREEN.ordinal(), 0, getString(R.string.settings_dashboard_fullscreen_help), null, SettingsAdapter.SettingsAdapterItemType.HELP));

        mAdapter = new SettingsAdapter(this, items);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final SettingsAdapter.SettingsAdapterItem item           = mAdapter.getItem(position);
        final SettingsAdapter.SettingsAdapterItemType itemType = item.type;

        // Help and subheader rows are text only, so a tap on them changes nothing.
        if (itemType == SettingsAdapter.SettingsAdapterItemType.HELP || itemType == SettingsAdapter.SettingsAdapterItemType.SUBHEADER) {
            return;
        }

        // The in-memory item is flipped first so the adapter draws the new state whenever this row
        // is bound again.
        item.isChecked = !item.isChecked;

        // Only the tapped row's checkbox is updated, instead of refreshing the whole list; the
        // null check skips the update when the row view has no such checkbox.
        CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
        if (cb != null) {
            cb.setChecked(item.isChecked);
        }

        // commitToggle receives the row's settings key, for example dashboard_use_full_screen,
        // together with the flipped value.
        commitToggle(item.settingsName, item.isChecked);
    }
}
