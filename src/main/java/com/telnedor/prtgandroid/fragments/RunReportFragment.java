package com.telnedor.prtgandroid.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.utility.ViewUtilities;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This fragment presents a user interface to run an ad-hoc report. The fragment is created with the required report ID & name.
 */
public class RunReportFragment extends BackstackFragment implements View.OnClickListener {

    // The report ID
    private int mId;

    // The report name
    private String mName;

    // The UI
    private Button mRunReportButton;

    // The EditText field for the user's email address
    private EditText mEmail;

    // The RadioGroup of action items
    private RadioGroup mRadioGroup;

    // The RadioGroup of compression items
    private RadioGroup mCompressionGroup;

    // The start & end Date
    private Date mStartDate, mEndDate;

    // The start & end TextViews
    private TextView mStartTextView, mEndTextView;

    // The activity's container listener
    private ContainerListener mCallback;

    private ScrollView mScrollView;
    private ProgressBar mProgressBar;

    /**
     * This method updates the start and end date text views based on the internal start/end date variables
     * set by the quick date buttons & by the range calendar dialogs. This ensures that the text is always
     * up to date.
     */
    private void formatDate() {
        // Set the text fields to show the user the currently selected date
        DateFormat df = new SimpleDateFormat("EEE, MMM d, yyyy");
        String start = df.format(mStartDate);
        String end = df.format(mEndDate);
        mStartTextView.setText(start);
        mEndTextView.setText(end);
    }

    /**
     * This method sets the mStartDate and mEndDate Date objects based on the ID of the quick date button clicked. e.g. the "Last month" button
     *
     * @param id The ID of the button that was clicked.
     */
    private void quickDate(final int id) {
        // Create a calendar object set to now
        Calendar start = new GregorianCalendar();
        start.setTimeInMillis(System.currentTimeMillis());

        // Create a calendar object set to now
        Calendar end = (GregorianCalendar) start.clone();

        switch (id) {
            case R.id.todayButton:
                // Add a day to the end calendar
                end.add(GregorianCalendar.DAY_OF_YEAR, 1);
                break;
            case R.id.yesterdayButton:
                // Subtract a day from the start calendar
                start.add(GregorianCalendar.DAY_OF_YEAR, -1);
                break;
            case R.id.lastWeekButton:
                // Which Monday is picked depends on the calendar's first day of the week. For
                // example, on a Wednesday the range runs from the previous week's Monday to this
                // week's Monday.
                end.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.MONDAY);
                start.add(GregorianCalendar.WEEK_OF_YEAR, -1);
                start.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.MONDAY);
                break;
            case R.id.lastMonthButton:
                // The range runs from the 1st of the previous month to the 1st of this month. For
                // example, on 15 March it is 1 Feb to 1 Mar. Setting day 1 after the month step
                // discards any clamping, such as 31 March becoming 28/29 Feb.
                end.set(GregorianCalendar.DAY_OF_MONTH, 1);
                start.add(GregorianCalendar.MONTH, -1);
                start.set(GregorianCalendar.DAY_OF_MONTH, 1);
                break;
            // Any other ID leaves start and end both at now.
            default:
                break;
        }

        if (start != null) {
            // Store the calendars' dates in the member variables for future reference
            mStartDate = start.getTime();
            mEndDate = end.getTime();

            // Update the text views
            formatDate();
        }
    }

    /**
     * This method actually runs the report by firing a URL request with the proper parameters from the UI.
     */
    private void runReport() {
        // Represent in request time units
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-00-00-00", Locale.US);

        // Build the start and end strings
        String start = df.format(mStartDate);
        String end = df.format(mEndDate);

        // Determine how the report will be handled
        String type = (mRadioGroup.getCheckedRadioButtonId() == R.id.runEmailRadio) ? "report_pdfandmail" : "report_pdf";

        // Get the email address with which to send the report (if applicable)
        String email = mEmail.getText().toString();
        // Only the plain run option clears the address. The type is "report_pdfandmail" only for
        // runEmailRadio.
        if (mRadioGroup.getCheckedRadioButtonId() == R.id.runRadio) {
            email = "";
        }

        // Get the compression property
        String compression = (mCompressionGroup.getCheckedRadioButtonId() == R.id.compressedRadio) ? "report_compressed" : "report_uncompressed";

        // Fire the task with parameters
        final RunReportTask task = new RunReportTask(getActivity(), mCallback);
        task.mFragmentWeakReference = new WeakReference<RunReportFragment>(this);
        task.execute(mCoreAPI.getRunReport(mId, start, end, type, email, compression));
    }

    private void startRunReport() {
        // The request starts only after the cross-fade ends, so the progress bar is already
        // showing when the network call begins.
        ViewUtilities.crossFadeViews(mScrollView, mProgressBar, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                runReport();
            }
        });
    }

    /**
     * This task runs the report by fetching the report URL over the network.
     */
    public static class RunReportTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Weak references keep the task from holding the activity and its listener alive after
         * they are destroyed.
         */
        private final WeakReference<Activity> mActivityWeakReference;
        private final WeakReference<ContainerListener> mListenerWeakReference;
        private WeakReference<RunReportFragment> mFragmentWeakReference;

        /**
         * This task will run the report by firing off the URL
         *
         * @param activity The activity, for showing the result to the user.
         * @param callback The activity's listener.
         */
        public RunReportTask(final Activity activity, final ContainerListener callback) {
            // Set the weak references
            mActivityWeakReference = new WeakReference<Activity>(activity);
            mListenerWeakReference = new WeakReference<ContainerListener>(callback);
        }

        @Override
        public Boolean doInBackground(final String... params) {
            // Get the activity if it is still alive, bail if it's not
            final Activity activity = mActivityWeakReference.get();
            // If the activity is already gone, no request is made.
            if (activity == null) {
                return Boolean.FALSE;
            }

            try {
                // Any fetch that returns without an IOException counts as success. The response
                // body is not examined.
                NetworkWrapper.fetch(params[0]);
                // Didn't throw? It's good!
                return Boolean.TRUE;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return Boolean.FALSE;
        }

        @Override
        public void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // Stop this if the request failed
            if (!result) {
                // A failed request brings the form back so the user can retry, with no navigation.
                final RunReportFragment fragment = (mFragmentWeakReference == null) ? null : mFragmentWeakReference.get();
                if (fragment != null && fragment.isAdded()) {
                    ViewUtilities.crossFadeViews(fragment.mProgressBar, fragment.mScrollView, new AnimatorListenerAdapter() { });
                    Toast.makeText(fragment.getActivity(), "The report could not be run", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Get the activity
            Activity activity = mActivityWeakReference.get();
            if (activity == null) {
                return;
            }

            // Tell the user the report is running
            Toast.makeText(activity, R.string.report_running, Toast.LENGTH_SHORT).show();

            // Navigation goes back only after a successful request while the activity still
            // exists.
            PRTGDroid.getInstance().getNavigationService().goBack();
        }
    }

    @Override
    public View createContentView(final LayoutInflater inflater, final Bundle savedInstanceState) {
        // Inflate the layout
        final View re = inflater.inflate(R.layout.run_report_now_dialog, null);

        // Bundle from orientation?
        Bundle bundle;
        // On a first load the values come from the arguments built by Bundler. After recreation
        // they come from the "state" bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            // Initial load
            bundle = getArguments();
        } else {
            // Orientation-change
            bundle = savedInstanceState.getBundle("state");
        }

        // Init invalid values
        long start = -1;
        long end = -1;

        // Get the dates
        if (bundle != null) {
            if (bundle.containsKey("id")) {
                mId = bundle.getInt("id");
            }
            if (bundle.containsKey("name")) {
                mName = bundle.getString("name");
            }
            // A missing key yields -1. Any value of 0 or less is replaced by the defaults below.
            start = bundle.getLong("start", -1);
            end = bundle.getLong("end", -1);
        }

        // Calculate 7 days ago
        final long last7days = System.currentTimeMillis() - (86400000l * 7);

        // If no valid start, use 7 days ago. If no valid end, use now.
        if (start <= 0) {
            start = last7days;
        }
        if (end <= 0) {
            end = System.currentTimeMillis();
        }

        // Convert these dates to date objects and store them in globals
        mStartDate = new Date(start);
        mEndDate = new Date(end);

        // Get the title object and set the title
        final TextView title = (TextView) re.findViewById(R.id.reportTitle);
        title.setText(mName);

        // The date range setter listener when the start date is picked
        final DatePickerDialog.OnDateSetListener startListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                // Get a Calendar with the user's selection
                final Calendar selection = new GregorianCalendar();
                selection.set(Calendar.YEAR, year);
                selection.set(Calendar.MONTH, monthOfYear);
                selection.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Grab the date from the calendar and store it in memory
                mStartDate = selection.getTime();

                // Update the UI
                formatDate();
            }
        };

        // The date range setter listener when the end date is picked
        final DatePickerDialog.OnDateSetListener endListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                // Get a Calendar with the user's selection
                final Calendar selection = new GregorianCalendar();
                // Same handling as the start picker: only year, month and day are replaced.
                selection.set(Calendar.YEAR, year);
                selection.set(Calendar.MONTH, monthOfYear);
                selection.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Grab the date from the calendar and store it in memory
                mEndDate = selection.getTime();

                // Update the UI
                formatDate();
            }
        };

        // Start date-related
        mStartTextView = (TextView) re.findViewById(R.id.startDateTextView);
        mStartTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Calendar cal = new GregorianCalendar();
                cal.setTime(mStartDate);
                // The dialog takes a zero-based month, which matches Calendar.MONTH.
                final DatePickerDialog dpd = new DatePickerDialog(getActivity(), startListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // The start picker cannot go past the current end date. The quick date buttons do
                // not go through this limit.
                dpd.getDatePicker().setMaxDate(mEndDate.getTime());
                dpd.show();
            }
        });

        // End date-related
        mEndTextView = (TextView) re.findViewById(R.id.endDateTextView);
        mEndTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Calendar cal = new GregorianCalendar();
                cal.setTime(mEndDate);
                final DatePickerDialog dpd = new DatePickerDialog(getActivity(), endListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // The end picker cannot go before the current start date.
                dpd.getDatePicker().setMinDate(mStartDate.getTime());
                dpd.show();
            }
        });

        // Get each button and set their OnClickListeners
        Button button = (Button) re.findViewById(R.id.todayButton);
        button.setOnClickListener(this);
        button = (Button) re.findViewById(R.id.yesterdayButton);
        button.setOnClickListener(this);
        button = (Button) re.findViewById(R.id.lastWeekButton);
        button.setOnClickListener(this);
        button = (Button) re.findViewById(R.id.lastMonthButton);
        button.setOnClickListener(this);

        // Get the Run Report button
        mRunReportButton = (Button) re.findViewById(R.id.runReportButton);
        mRunReportButton.setOnClickListener(this);

        // The EditText for email-related
        mEmail = (EditText) re.findViewById(R.id.emailEdit);

        // Listen for changes to this EditText for handling the button's enabled/disabled state
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Ignore
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Ignore
            }

            @Override
            public void afterTextChanged(final Editable emailTextEditable) {
                // Enable the button only when an address was entered
                mRunReportButton.setEnabled(emailTextEditable.length() != 0);
            }
        });

        // Get a reference to the compression RadioGroup
        mCompressionGroup = (RadioGroup) re.findViewById(R.id.compressionRadioGroup);

        // Get the email layout for show/hide state
        final LinearLayout emailLayout = (LinearLayout) re.findViewById(R.id.emailLayout);

        // Get the radio button group
        mRadioGroup = (RadioGroup) re.findViewById(R.id.radioButtonGroup);

        // Add a listener to determine the enabled state of the Run Report button
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // Send Email to selected
                if (checkedId == R.id.runEmailRadio) {
                    emailLayout.setVisibility(View.VISIBLE);
                    // If there is no text in the email field, disable the Run Report button
                    if (mEmail.getText().toString().length() == 0) {
                        mRunReportButton.setEnabled(false);
                    }
                } else { // No email needed: hide the email layout and enable the button
                    // Hide the email layout
                    emailLayout.setVisibility(View.GONE);
                    // Enable the button
                    mRunReportButton.setEnabled(true);
                }
            }
        });

        mScrollView = (ScrollView) re.findViewById(R.id.scrollView);
        mProgressBar = (ProgressBar) re.findViewById(R.id.progressBar);

        // Initialize the date display
        formatDate();

        return re;
    }

    @Override
    public Bundle getState() {
        final Bundle bundle = new Bundle();
        bundle.putString("name", mName);
        bundle.putInt("id", mId);
        // Dates are stored as epoch millis under the keys that createContentView reads back.
        bundle.putLong("start", mStartDate.getTime());
        bundle.putLong("end", mEndDate.getTime());
        return bundle;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Ensure the implementing activity is a listener and store the callback
        if (context instanceof ContainerListener) {
            mCallback = (ContainerListener) context;
        } else {
            // The fragment cannot work without a ContainerListener, because onResume and runReport
            // use mCallback.
            throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements " + ContainerListener.class.getSimpleName());
        }
    }

    @Override
    public void onClick(final View v) {
        // Every view registered with this listener other than Run Report is treated as a quick
        // date button.
        if (v.getId() != R.id.runReportButton) { // It came from a quick date button
            quickDate(v.getId());
        } else { // It came from the Run Report button

            // The email layout is visible and there's a missing email address
            if ((mRadioGroup.getCheckedRadioButtonId() == R.id.runEmailRadio) && (mEmail.getText().toString().length() == 0)) {
                return;
            }

            startRunReport();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update the title
        mCallback.setActionBarTitle(getString(R.string.run_report), mName);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final Bundle output = getState();
        // The state is nested under "state", the key createContentView looks for when
        // savedInstanceState is present.
        outState.putBundle("state", output);
    }

    /**
     * Builds the fragment arguments with the "id" and "name" keys read in createContentView. No
     * dates are set, so a new fragment starts with seven days ago to now.
     */
    public static class Bundler {

        private final Bundle mBundle;

        public Bundler() {
            mBundle = new Bundle();
        }

        public Bundle bundle() {
            return mBundle;
        }

        public Bundler withId(final int id) {
            mBundle.putInt("id", id);
            return this;
        }

        public Bundler withName(final String name) {
            mBundle.putString("name", name);
            return this;
        }
    }
}
