/*
 * Lets the user pick a start and end date-time and an interval, then requests historic data for
 * one object through mCoreAPI.getHistoricData and shows the returned URL in a WebView. The two
 * Calendar fields hold the chosen range, and setDateText turns them into the request strings
 * mStart and mEnd and into localized labels. The date rows open a picker dialog that edits a
 * calendar in place and then calls setDateText again. The start button first reveals the date
 * selection and on a second press validates the range and loads the data. mLatestUrl remembers the
 * last request, so a rebuilt view reloads it and sharing uses it.
 */
package com.telnedor.prtgandroid.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebViewClientCompat;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.utility.Utilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HistoricDataFragment extends BackstackFragment implements View.OnClickListener, ShareableFragmentInterface {
    /**
     * Must match the literal pattern used in setDateText, because onClick parses mStart and mEnd
     * back with this pattern.
     */
    private static String hDataDateFormat = "yyyy-MM-dd-HH-mm-ss";
    private TextView mEndTextView;
    private TextView mStartTextView;
    private Spinner mIntervalSpinner;
    private LinearLayout mDateLayout;
    /**
     * Request strings in the year-month-day-hour-minute-second dash format, written only by
     * setDateText and read by onClick.
     */
    private String mStart = null;
    private String mEnd = null;
    private String TAG = HistoricDataFragment.class.getSimpleName();
    /**
     * The selected range, created only while mEndCal is still null, so a rebuilt view keeps the
     * range chosen earlier while this instance lives.
     */
    private Calendar mStartCal = null;
    private Calendar mEndCal = null;
    private Button mStartButton;
    private LinearLayout mStartDateRow;
    private LinearLayout mEndDateRow;
    /**
     * URL of the last request; it stays null until the start button loads data, and
     * createContentView and getUrl then reuse it.
     */
    private String mLatestUrl = null;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Object id read in onActivityCreated from saved state or arguments; it stays 0 when neither
     * bundle is present.
     */
    private int mObjId;

    /**
     * Formats both calendars twice: into the fixed request strings and into labels that follow the
     * device's date and time settings. Call it after every calendar change, or the next request
     * would use stale strings.
     */
    private void setDateText() {
        Date start = this.mStartCal.getTime();
        Date end = this.mEndCal.getTime();

        // Locale.US keeps the digits and the form fixed whatever the device locale is, so onClick
        // can parse the strings back.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        this.mStart = formatter.format(start);
        this.mEnd = formatter.format(end);

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        this.mStartTextView.setText( dateFormat.format(start) + " " + timeFormat.format(start) );
        this.mEndTextView.setText( dateFormat.format(end) + " " + timeFormat.format(end) );
    }

    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.historic_data, null, false);
        this.mStartTextView = (TextView) v.findViewById(R.id.startDateText);
        this.mEndTextView = (TextView) v.findViewById(R.id.endDateText);
        this.mStartDateRow = (LinearLayout) v.findViewById(R.id.startDateRow);
        this.mEndDateRow = (LinearLayout) v.findViewById(R.id.endDateRow);
        this.mIntervalSpinner = (Spinner) v.findViewById(R.id.intervalSpinner);
        this.mStartButton = (Button) v.findViewById(R.id.startButton);
        this.mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        this.mStartButton.setOnClickListener(this);

        this.mStartDateRow.setOnClickListener(this);
        this.mEndDateRow.setOnClickListener(this);

        this.mDateLayout = (LinearLayout) v.findViewById(R.id.dateSelectionLayout);

        this.mWebView = (WebView) v.findViewById(R.id.webView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);

        // Both shouldOverrideUrlLoading variants return true, so the WebView does not follow links
        // away from the loaded page. shouldOverrideKeyEvent returning true keeps key events away
        // from the page. onPageFinished is the only callback that changes the UI.
        this.mWebView.setWebViewClient(new WebViewClientCompat() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceErrorCompat error) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reverses the state set before each loadUrl, when the WebView is hidden and the
                // progress bar shown.
                mWebView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return true;
            }
        });

        // Spinner labels come from one array, and onClick maps the selected position into the
        // parallel values array, so both arrays must keep the same order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.historic_data_interval_labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mIntervalSpinner.setAdapter(adapter);

        // Runs only on the first view creation and sets the default range to the last day, with
        // seconds zeroed. For example, opening at 14:37:52 gives an end of 14:37:00 and a start at
        // the same time one day earlier.
        if (this.mEndCal == null) {
            this.mEndCal = Calendar.getInstance();
            this.mEndCal.setTimeZone(TimeZone.getDefault());
            this.mEndCal.set(Calendar.SECOND, 0);

            // Cloned so the start can be moved back without changing the end calendar.
            this.mStartCal = (Calendar) mEndCal.clone();
            this.mStartCal.add(Calendar.DAY_OF_MONTH, -1);

            this.mStartCal.set(Calendar.SECOND, 0);
        }

        // On a rebuilt view after a request, hides the date selection and reloads the stored URL,
        // showing the progress bar until onPageFinished runs.
        if (this.mLatestUrl != null) {
            this.mDateLayout.setVisibility(View.GONE);
            this.mStartButton.setText(getString(R.string.show_date_selection_button));
            this.mWebView.setVisibility(View.GONE);
            this.mProgressBar.setVisibility(View.VISIBLE);

            this.mWebView.loadUrl(this.mLatestUrl);
        }

        // Runs on every creation so the labels and request strings match the calendars.
        setDateText();
        return v;
    }

    @Override
    public Bundle getState() {
        Bundle state = new Bundle();
        // Only the object id goes into the bundle; the range and the last URL are not saved.
        state.putInt("id", mObjId);

        return state;
    }

    @Override
    public String getSubject() {
        return getString(R.string.share_subject_historic_data, mGlobalAccount.mName);
    }

    @Override
    public String getUrl() {
        // mLatestUrl stays null until historic data has been requested
        if (this.mLatestUrl == null) {
            // Before any request, sharing points at the sensor page of this object; after a
            // request it uses the last request URL passed through Utilities.sanitizeUrl.
            return mGlobalAccount.getUri() + "/sensor.htm?id=" + mObjId + "&tabid=6";
        } else {
            return Utilities.sanitizeUrl(this.mLatestUrl);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle state = null;

        // Saved state takes priority over the arguments, read from the "state" key that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            state = savedInstanceState.getBundle("state");
        } else {
            state = getArguments();
        }

        if (state != null) {
            mObjId = state.getInt("id");
        }
    }

    @Override
    public void onClick(View v) {
        // The start button has two roles: while the date selection is hidden it only reveals it,
        // and while it is visible it validates the range and loads data.
        if (v == this.mStartButton) {
            if (this.mDateLayout.getVisibility() == View.GONE) {
                this.mDateLayout.setVisibility(View.VISIBLE);
                this.mStartButton.setText(getString(R.string.historic_data_start_button));
            } else {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat(HistoricDataFragment.hDataDateFormat, Locale.US);
                    Date startDate = formatter.parse(mStart);
                    Date endDate = formatter.parse(mEnd);
                    // before is strict, so an equal start and end also counts as invalid and shows
                    // the toast instead of loading.
                    if (startDate.before(endDate) == true) {
                        this.mDateLayout.setVisibility(View.GONE);
                        this.mStartButton.setText(getString(R.string.show_date_selection_button));

                        this.mWebView.setVisibility(View.GONE);
                        this.mProgressBar.setVisibility(View.VISIBLE);

                        int selectedIntervalPosition = this.mIntervalSpinner.getSelectedItemPosition();
                        String[] values = this.getResources().getStringArray(R.array.historic_data_interval_values);

                        // Falls back to 0 when the position has no matching entry; for example,
                        // position 4 with four values gives 0, while position 1 parses values[1].
                        int selectedIntervalValue = 0;

                        if (selectedIntervalPosition < values.length) {
                            selectedIntervalValue = Integer.parseInt(values[selectedIntervalPosition]);
                        }

                        // Stored before loading so that getUrl and a later createContentView use
                        // this request.
                        this.mLatestUrl = mCoreAPI.getHistoricData(this.mObjId, mStart, mEnd, selectedIntervalValue);

                        this.mWebView.loadUrl(this.mLatestUrl);

                    } else {
                        Toast.makeText(requireContext(),R.string.historic_data_invalid_interval, Toast.LENGTH_SHORT).show();
                    }
                } catch (ParseException | NullPointerException e) {
                }
            }
        } else if (v == this.mStartDateRow || v == this.mEndDateRow) {
            // Points at mStartCal or mEndCal itself, so the dialog's save edits the field
            // directly.
            final Calendar dateToEdit;

            if (v == this.mStartDateRow) {
                dateToEdit = this.mStartCal;
            } else {
                dateToEdit = this.mEndCal;
            }

            View dialog = getActivity().getLayoutInflater().inflate(R.layout.date_time_picker, null);

            final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
            datePicker.setCalendarViewShown(false);

            datePicker.updateDate(dateToEdit.get(Calendar.YEAR), dateToEdit.get(Calendar.MONTH), dateToEdit.get(Calendar.DAY_OF_MONTH));

            // Bounds only the day: the start cannot pass the end's day and the end cannot precede
            // the start's day. Times are not bounded, so an inverted range on the same day is
            // caught later by the before check in onClick.
            if (v == this.mStartDateRow) {
                datePicker.setMaxDate(this.mEndCal.getTimeInMillis());
            } else {
                datePicker.setMinDate(this.mStartCal.getTimeInMillis());
            }

            final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
            timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getActivity()));
            timePicker.setHour(dateToEdit.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(dateToEdit.get(Calendar.MINUTE));

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(dialog);
            dialogBuilder.setPositiveButton(R.string.save, (dialog1, which) -> {
                // Copies the date and time from the pickers and leaves seconds as they were, then
                // refreshes the labels and request strings.
                dateToEdit.set(Calendar.YEAR, datePicker.getYear());
                dateToEdit.set(Calendar.MONTH, datePicker.getMonth());
                dateToEdit.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                dateToEdit.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                dateToEdit.set(Calendar.MINUTE, timePicker.getMinute());

                setDateText();
            });
            // Cancel leaves the calendar untouched.
            dialogBuilder.setNegativeButton(R.string.cancel, null);
            dialogBuilder.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // mWebView is null until createContentView runs; pauseTimers applies to every WebView in
        // the process, so onResume must call resumeTimers to balance it.
        if (mWebView != null) {
            mWebView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mWebView != null) {
            mWebView.resumeTimers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the "state" key that onActivityCreated reads back.
        outState.putBundle("state", getState());
    }

    /**
     * Builds the arguments bundle with the "id" key that onActivityCreated reads; withId returns
     * this so calls can be chained.
     */
    public static class Bundler {
        private final Bundle mBundle = new Bundle();

        public Bundle bundle() {
            return mBundle;
        }

        public Bundler withId(int id) {
            mBundle.putInt("id", id);

            return this;
        }
    }
}
