/*
 * Provides a search screen over a content-provider table of OUI prefixes and company names. On
 * first creation it compares a version number from the app's manifest metadata with the last
 * imported version. If the manifest's is newer, a background task replaces the whole table from a
 * raw resource while a non-cancelable dialog is shown. A spinner switches the single edit field
 * between prefix search and company search by swapping its input filter and text watcher. Each
 * watcher writes a LIKE selection and argument into shared fields and restarts loader 0, whose
 * cursor feeds the list adapter.
 */
package com.telnedor.prtgandroid.tools;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.provider.MacAddressContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MACDatabaseFragment extends ToolsFragment implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both selections are completed by the watchers, which append '%' to the typed text, so each
     * matches values that begin with the input.
     */
    private static final String mOuiSelection = "oui LIKE ?";
    private static final String mCompanySelection = "company LIKE ?";
    /**
     * Built once in onCreateView and swapped into the edit field whenever the lookup mode changes.
     */
    private InputFilter[] manFilters;
    private InputFilter[] hexFilters;

    /**
     * Shared by both watchers; set while HexWatcher rewrites the Editable so the afterTextChanged
     * fired by its own clear and append returns at once instead of recursing.
     */
    private boolean mFormatting = false;
    private ToolsListener mToolsListener;
    private HexFilter mHexFilter;
    private ManufacturerFilter mManufacturerFilter;
    private Spinner mLookupSpinner;
    private ManufacturerWatcher mManufacturerWatcher;
    private HexWatcher mHexWatcher;
    private EditText mLookupValue;
    private ListView mResultsListView;

    /**
     * Read by onCreateLoader, so they must be set before restartLoader is called; null for both
     * means no WHERE clause and every row is listed. Both are saved and restored across
     * recreation.
     */
    private String mSelection = null;
    private String[] mSelectionArgs = null;
    private SimpleCursorAdapter mAdapter;

    private ProgressDialog mImportingDialog = null;

    /**
     * Spinner index: 0 selects hex OUI mode, any other value selects company mode.
     */
    private int mPosition = 0;

    /**
     * The dialog shown here is closed by MacImporter.onPostExecute; the version is passed through
     * the task so it can be stored only after the import.
     */
    private void loadData(int version) {
        Integer v = version;
        mImportingDialog = new ProgressDialog(getActivity());
        mImportingDialog.setIndeterminate(true);
        mImportingDialog.setIndeterminateDrawable(new CircularProgressBar(getActivity()).getIndeterminateDrawable());
        mImportingDialog.setMessage(getResources().getString(R.string.tools_mac_importing));
        mImportingDialog.setCancelable(false);
        mImportingDialog.show();
        new MacImporter().execute(v);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the last query so the restartLoader call below reruns that search after
        // recreation.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position");
            mSelection = savedInstanceState.getString("selection");
            mSelectionArgs = savedInstanceState.getStringArray("selection_args");
        }

        ApplicationInfo info = null;
        try {
            info = getActivity().getPackageManager()
                    .getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If getApplicationInfo fails, info stays null and no import is attempted. A missing
        // "mac_version" key reads as 1 against a stored default of 0, so the first run imports and
        // later runs skip because 1 > 1 is false.
        if ((info != null) && (info.metaData != null)) {
            int version = info.metaData.getInt("mac_version", 1);
            // Example: manifest value 3 with stored 2 imports; stored 3 skips.
            if (version > SettingsWrapper.getInt(getActivity(), "mac_version", 0)) {
                loadData(version);
            }
        }

        // Cursor column names, bound in the same order to the two TextViews below.
        String[] columns = new String[] { "company", "oui" };

        // and an array of the fields we want to bind those fields to
        int[] to = new int[] { R.id.companyTextView, R.id.ouiTextView };

        // create an adapter from the SimpleCursorAdapter
        mAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.tools_mac_list_item,
                null,
                columns,
                to,
                0);

        // The adapter starts without a cursor, so the list is empty until onLoadFinished swaps one
        // in. restartLoader is used so the new query picks up the current mSelection rather than
        // reusing an earlier loader.
        mResultsListView.setAdapter(mAdapter);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast listener is required; a host that doesn't implement ToolsListener fails here at
        // attach time.
        if (context instanceof ToolsListener) {
            mToolsListener = (ToolsListener)context;
        } else {
            throw new RuntimeException(this.getClass().getSimpleName() + " must be attached to an Activity that implements " + ToolsListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { "_id",
            "oui",
            "company"
        };
        // A null sort order leaves row order to the provider.
        return new CursorLoader(getActivity(),
                MacAddressContentProvider.MACS_URI,
                projection,
                mSelection,
                mSelectionArgs,
                null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tools_mac_database, container, false);

        mResultsListView = (ListView)view.findViewById(R.id.resultsListView);

        mManufacturerFilter = new ManufacturerFilter();
        mManufacturerWatcher = new ManufacturerWatcher();
        mHexFilter = new HexFilter();
        mHexWatcher = new HexWatcher();

        hexFilters = new InputFilter[] {mHexFilter};
        manFilters = new InputFilter[] {mManufacturerFilter};

        mLookupSpinner = (Spinner)view.findViewById(R.id.lookupTypeSpinner);
        mLookupValue = (EditText)view.findViewById(R.id.lookupValueEditText);
        mLookupValue.setImeOptions(EditorInfo.IME_ACTION_DONE);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.tools_mac_lookup_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLookupSpinner.setAdapter(adapter);

        // Read here as well because onCreateView runs before onActivityCreated, and the field must
        // be configured for the restored mode now.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position");
        }

        // Sets up the field for the current mode directly, without going through onItemSelected.
        if (mPosition == 0) {
            mLookupValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mLookupValue.setFilters(hexFilters);
            mLookupValue.addTextChangedListener(mHexWatcher);
        } else {
            mLookupValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mLookupValue.setFilters(manFilters);
            mLookupValue.addTextChangedListener(mManufacturerWatcher);
        }

        // attach the listener after layout so the initial selection doesn't clear the input
        mLookupSpinner.post(new Runnable() {
            @Override
            public void run() {
                mLookupSpinner.setOnItemSelectedListener(MACDatabaseFragment.this);
            }
        });

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        // Clearing the text fires the old mode's watcher first, which reruns the query with an
        // argument of just "%", so the list shows every row until new input arrives.
        mLookupValue.setText("");
        if (position == 0) {
            // Removes the other mode's watcher so only one watcher rewrites the selection.
            mLookupValue.removeTextChangedListener(mManufacturerWatcher);
            mLookupValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mLookupValue.setFilters(hexFilters);
            mLookupValue.addTextChangedListener(mHexWatcher);
        } else {
            mLookupValue.removeTextChangedListener(mHexWatcher);
            mLookupValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mLookupValue.setFilters(manFilters);
            mLookupValue.addTextChangedListener(mManufacturerWatcher);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor doesn't close the previous cursor; the loader manages the cursors it
        // delivers.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {

    }

    @Override
    public void onResume() {
        super.onResume();

        String title = getResources().getString(R.string.mac_database);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Takes the live spinner position, because mPosition is otherwise only set from saved
        // state.
        mPosition = mLookupSpinner.getSelectedItemPosition();
        outState.putInt("position", mPosition);
        outState.putString("selection", mSelection);
        outState.putStringArray("selection_args", mSelectionArgs);
    }

    @Override
    public void onStart() {
        super.onStart();
        Utilities.sendAnalyticScreen("MAC Database");
    }

    /**
     * Accepts an edit only if every inserted character is an uppercase hex digit or a colon.
     * Returning null keeps the input unchanged, while returning "" drops the whole inserted text,
     * valid characters included. For example, pasting "0A-1B" inserts nothing, and lowercase
     * letters are rejected too.
     */
    public static class HexFilter implements InputFilter {

        private char[] acceptArray;
        String accept = "ABCDEF0123456789" + ':';

        private HexFilter() {
            acceptArray = accept.toCharArray();
        }

        private boolean isOk(char character) {
            for (int i = 0; i < acceptArray.length; i++) {
                if (acceptArray[i] == character) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for(int i = start; i < end; i++) {

                // One bad character is enough to reject the whole range.
                if(!isOk(source.charAt(i))) return "";
            }

            return null;
        }
    }

    /**
     * Returns null for every input, so nothing is changed; installing it replaces the hex filter
     * while in company mode.
     */
    public static class ManufacturerFilter implements InputFilter {

        private ManufacturerFilter() {
            super();
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return null;
        }
    }

    /**
     * An inner class because it writes the fragment's selection fields and restarts its loader.
     */
    public class HexWatcher implements TextWatcher {

        private HexWatcher() {
            super();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mFormatting) {
                mFormatting = true;

                // regroup the hex digits into colon-separated pairs
                StringBuilder sb = new StringBuilder(10);
                char[] chars = new char[s.length()];
                s.getChars(0, s.length(), chars, 0);
                int j = 0;
                // Strips existing colons and puts one before every pair after the first. Typing
                // "0A1B2" becomes "0A:1B:2". Deleting back to "0A:1B:" regroups "0A1B" into
                // "0A:1B", so a trailing colon never stays.
                for (int i =0; i < s.length(); i++) {
                    char c = chars[i];

                    if (c != ':') {
                        if ((j%2 == 0) && (j != 0)) {
                            sb.append(':');
                        }
                        sb.append(c);
                        j++;
                    }
                }
                // clear and append fire this watcher again, and the mFormatting flag makes that
                // call a no-op. The appended text passes HexFilter because it holds only hex
                // digits and colons.
                s.clear();
                s.append(sb.toString());

                // The '%' is appended after the text is written back, so it goes only into the
                // query argument, for example "0A:1B%".
                mSelectionArgs = new String[] { sb.append('%').toString() };
                mSelection = mOuiSelection;
                getLoaderManager().restartLoader(0, null, MACDatabaseFragment.this);

                mFormatting = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    public class ManufacturerWatcher implements TextWatcher {

        private ManufacturerWatcher() {
            super();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The edit is not altered here, so mFormatting is only checked, never set.
            if (!mFormatting) {

                mSelection = mCompanySelection;
                // Typing "Cis" sets the argument to "Cis%", matching company names that start with
                // it.
                mSelectionArgs = new String[] { new StringBuilder(s.toString()).append('%').toString() };
                getLoaderManager().restartLoader(0, null, MACDatabaseFragment.this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Takes the version number and returns it, or null when reading the resource fails.
     */
    public class MacImporter extends AsyncTask<Integer, Void, Integer> {

        private final Context mContext;

        private MacImporter() {
            super();
            // Uses the application context so the running task holds no reference to the activity.
            // It must be constructed while the fragment is attached, because getActivity is called
            // here.
            mContext = getActivity().getApplicationContext();
        }

        @Override
        public Integer doInBackground(Integer... params) {
            // Each line of the resource has the form "oui=company": the text before the first '='
            // becomes the prefix and the text after it the company.
            int version = params[0];

            InputStream in = mContext.getResources().openRawResource(R.raw.macmanufacturerlist);
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            ArrayList<ContentValues> list = new ArrayList<>();
            String record = null;

            // Every existing row is deleted before reading starts, so a read failure leaves the
            // table empty.
            mContext.getContentResolver().delete(MacAddressContentProvider.MACS_URI, null, null);
            try {
                while((record = bufferedReader.readLine()) != null) {
                    String[] fields = record.split("=");
                    ContentValues values = new ContentValues();
                    values.put("oui", fields[0]);
                    values.put("company", fields[1]);
                    list.add(values);
                }
            } catch (IOException e) {
                // On a read error the collected rows are never inserted and null is returned.
                return null;
            } finally {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }

            // All rows go to the provider in a single bulkInsert call.
            ContentValues[] valuesArray = list.toArray(new ContentValues[list.size()]);
            mContext.getContentResolver().bulkInsert(MacAddressContentProvider.MACS_URI, valuesArray);

            return version;
        }

        @Override
        public void onPostExecute(Integer version) {
            super.onPostExecute(version);
            // Stores the imported version so later onActivityCreated calls skip the import until
            // the manifest value rises.
            SettingsWrapper.Editor.newEditor(mContext).
                    writeInt("mac_version", version).commit();
            // A screen turned during the import has closed the dialog's window with its activity.
            if (mImportingDialog != null && isAdded()) {
                mImportingDialog.cancel();
            }
        }
    }

}
