/*
 * Shows the syslog or trap messages of one sensor for a chosen time range and text filter.
 * onCreate restores the type, object id, paging values and filter from saved state or from the
 * arguments. createContentView builds the list and two date fields. A click on the filter button,
 * or a resume, sends a request through mCoreNetwork with this fragment as the callback, and
 * onTrapOrSyslogMessage replaces the list with the parsed reply. The two Calendar fields hold the
 * range, and setDateText has to run after they change so that the query strings and the shown
 * labels agree.
 */
package com.telnedor.prtgandroid.fragments.sensor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.models.SyslogMessage;
import com.telnedor.prtgandroid.models.TrapMessage;
import com.telnedor.prtgandroid.models.UdpMessage;
import com.telnedor.prtgandroid.recyclerview.adapter.UdpMessagesAdapter;
import com.telnedor.prtgandroid.recyclerview.decorator.DividerDecoration;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class UdpMessagesFragment extends BackstackFragment implements UdpMessagesPresenter, View.OnClickListener {

    /**
     * Compared with mType to pick both the help text and the message class; any other type yields
     * no parsed messages.
     */
    private String TYPE_SYSLOG = "syslog";

    private String TYPE_TRAP = "trap";

    private RecyclerView mRecyclerView;

    private UdpMessagesAdapter mAdapter;

    private TextInputEditText mFilterTextInput;

    private TextInputLayout mFilterTextLayout;

    private Button mFilterButton;

    private CircularProgressBar mProgressBar;

    private TextView mStartTextView;

    private TextView mEndTextView;

    /**
     * Query-format range text, written only by setDateText and sent with each request.
     */
    private String mStartDateText;

    private String mEndDateText;

    private String mType;

    /**
     * Sensor object id; 0 counts as unset and keeps onResume from loading.
     */
    private int mObjId;

    /**
     * mStart and mCount are passed unchanged to every request and persisted with the state.
     */
    private int mStart = 0;

    private int mCount = 20000000;

    private String mSDate = "2008-06-30-09-00-00";

    private String mEDate = "";

    private String mFilter = "";

    /**
     * Null until the first createContentView. From then on both calendars hold the picked range,
     * and they survive view recreation within this instance.
     */
    private Calendar mEndCal = null;

    private Calendar mStartCal = null;

    /**
     * Needs both calendars set. The query strings use a fixed Locale.US pattern, so their digits
     * and field order do not follow the device locale. The labels use the device's own date and
     * time formats. For example, a time of 09:05:00 ends the query string in 09-05-00.
     */
    private void setDateText() {
        Date start = mStartCal.getTime();
        Date end = mEndCal.getTime();
        DateFormat ql_format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        mStartDateText = ql_format.format(start);
        mEndDateText = ql_format.format(end);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        mStartTextView.setText(dateFormat.format(start) + " " + timeFormat.format(start));
        mEndTextView.setText(dateFormat.format(end) + " " + timeFormat.format(end));
    }

    @Override
    public View createContentView(LayoutInflater inflater, Bundle data) {
        View root = inflater.inflate(R.layout.sensor_messages, null, false);
        mStartTextView = (TextView) root.findViewById(R.id.startDateText);
        mStartTextView.setOnClickListener(this);
        mEndTextView = (TextView) root.findViewById(R.id.endDateText);
        mEndTextView.setOnClickListener(this);
        mFilterTextLayout = (TextInputLayout) root.findViewById(R.id.messageFilterLayout);
        mFilterTextLayout.setOnClickListener(this);
        mFilterTextInput = (TextInputEditText) root.findViewById(R.id.messageFilter);
        mFilterButton = (Button) root.findViewById(R.id.filterButton);
        mProgressBar = (CircularProgressBar) root.findViewById(R.id.progressBar);
        mRecyclerView = root.findViewById(R.id.recyclerViewMessages);
        mAdapter = new UdpMessagesAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.addItemDecoration(new DividerDecoration(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mFilterButton.setOnClickListener(this);
        // Only the first view build sets the default range; later builds keep what the user
        // picked.
        if (mEndCal == null) {
            mEndCal = Calendar.getInstance();
            mEndCal.setTimeZone(TimeZone.getDefault());
            // The pickers edit only hours and minutes, so seconds zeroed here stay zero. An end of
            // 14:35:20 becomes 14:35:00, and the start becomes 14:35:00 one month earlier.
            mEndCal.set(Calendar.SECOND, 0);
            mStartCal = (Calendar) mEndCal.clone();
            mStartCal.add(Calendar.MONTH, -1);
            mStartCal.set(Calendar.SECOND, 0);
        }
        // Fills the query strings before any request can read them.
        setDateText();
        return root;
    }

    @Override
    public Bundle getState() {
        // Like onSaveInstanceState, this bundle includes the filter.
        Bundle bundle = new Bundle();
        // Uses the same keys that onCreate reads.
        bundle.putString("type", mType);
        bundle.putInt("id", mObjId);
        bundle.putInt("start", mStart);
        bundle.putInt("count", mCount);
        bundle.putString("sdate", mSDate);
        bundle.putString("edate", mEDate);
        bundle.putString("filter", mFilter);
        return bundle;
    }

    @Override
    public void onClick(View v) {
        if (v == mFilterButton) {
            // The list stays hidden and the spinner shown until onTrapOrSyslogMessage swaps them
            // back.
            mRecyclerView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            // The typed filter is stored before the request, so it is the value saved with the
            // state.
            mFilter = mFilterTextInput.getText().toString();
            mCoreNetwork.getTrapOrSyslogMessages(this, mType, mObjId, mStart, mCount, mStartDateText, mEndDateText, mFilter);
        } else if (v == mFilterTextLayout) {
            String title;
            String message;
            String manualUrl;
            // mType must be set by onCreate before this click. Each known type gets its own help
            // text and manual page; any other type gets an empty dialog.
            if (mType.equals(TYPE_SYSLOG)) {
                title = getString(R.string.syslog_message_filter_dialog_title);
                message = getString(R.string.syslog_message_filter_dialog_message);
                manualUrl = "https://docs.example/manuals/prtg/syslog_receiver_sensor#filter_rules";
            } else if (mType.equals(TYPE_TRAP)) {
                title = getString(R.string.snmp_trap_message_filter_dialog_title);
                message = getString(R.string.snmp_trap_message_filter_dialog_message);
                manualUrl = "https://docs.example/manuals/prtg/snmp_trap_receiver_sensor#filter_rules";
            } else {
                title = "";
                message = "";
                manualUrl = "https://docs.example/manuals/prtg";
            }
            // Copied to a final local so the anonymous listener below can capture it.
            final String finalDialogManualUrl = manualUrl;
            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(Html.fromHtml(message))
                    // Just click OK
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    // Go into the PRTG manual
                    .setNeutralButton(R.string.sensor_message_filter_dialog_neutral, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Check if a browser is actually available
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalDialogManualUrl));
                            // resolveActivity returns null when no installed app handles the view
                            // intent; startActivity would then throw, so a toast is shown instead.
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(getActivity(), "The web browser is not available in this environment!",
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    })
                    .show();
        } else if (v == mStartTextView || v == mEndTextView) {
            // The captured calendar is the field itself, so Save edits mStartCal or mEndCal in
            // place.
            final Calendar currentCalendar;
            if (v == mStartTextView) {
                currentCalendar = mStartCal;
            } else {
                currentCalendar = mEndCal;
            }
            View pickerView = getActivity().getLayoutInflater().inflate(R.layout.date_time_picker, null);
            final DatePicker datePicker = (DatePicker) pickerView.findViewById(R.id.datePicker);
            datePicker.setCalendarViewShown(false);
            datePicker.updateDate(currentCalendar.get(Calendar.YEAR),
                    currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
            // The start date cannot pass the end date, and the end date cannot fall before the
            // start date.
            if (v == mStartTextView) {
                datePicker.setMaxDate(mEndCal.getTimeInMillis());
            } else {
                datePicker.setMinDate(mStartCal.getTimeInMillis());
            }
            final TimePicker timePicker = (TimePicker) pickerView.findViewById(R.id.timePicker);
            timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getActivity()));
            timePicker.setHour(currentCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(currentCalendar.get(Calendar.MINUTE));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(pickerView);
            builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Seconds are not touched here and keep their earlier value.
                    currentCalendar.set(Calendar.YEAR, datePicker.getYear());
                    currentCalendar.set(Calendar.MONTH, datePicker.getMonth());
                    currentCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                    currentCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                    currentCalendar.set(Calendar.MINUTE, timePicker.getMinute());
                    // Refreshes both the query strings and the labels. No request is sent until
                    // the filter button is pressed or the fragment resumes.
                    setDateText();
                }
            });
            // Cancel leaves the calendar as it was.
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        // Saved state wins over the arguments; the saved bundle sits under the state key that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            bundle = savedInstanceState.getBundle("state");
        } else {
            bundle = getArguments();
        }
        if (bundle != null) {
            mType = bundle.getString("type");
            mObjId = bundle.getInt("id");
            mStart = bundle.getInt("start");
            // A count of 0, which is also what getInt returns for a missing key, keeps the
            // default; missing strings likewise keep their defaults.
            if (bundle.getInt("count") != 0)
                mCount = bundle.getInt("count");
            if (bundle.getString("sdate") != null)
                mSDate = bundle.getString("sdate");
            if (bundle.getString("edate") != null)
                mEDate = bundle.getString("edate");
            if (bundle.getString("filter") != null)
                mFilter = bundle.getString("filter");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading while the type is null or the id is 0, as when no arguments were given.
        if (mType != null && mObjId != 0) {
            Calendar calendar = Calendar.getInstance();
            // The end is pushed one month past now. A resume on the 15th keeps the 15th of the
            // next month as mEDate. The reload asks for the picker range shown, as the filter
            // button does.
            calendar.add(Calendar.MONTH, 1);
            mEDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(calendar.getTime());
            mCoreNetwork.getTrapOrSyslogMessages(this, mType, mObjId, mStart, mCount, mStartDateText, mEndDateText, mFilter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The filter is written here, so after recreation mFilter keeps the applied filter.
        outState.putBundle("state", new Bundler()
                .withType(mType)
                .withId(mObjId)
                .withStart(mStart)
                .withCount(mCount)
                .withSDate(mSDate)
                .withEDate(mEDate)
                .withFilter(mFilter)
                .bundle());
    }

    @Override
    public void onTrapOrSyslogMessage(JsonObject message) {
        // Each element is parsed by mType into a SyslogMessage or a TrapMessage. Any other type
        // skips every element, and the list ends up empty.
        Gson gson = new Gson();
        JsonArray messageArray = message.getAsJsonArray("udpmessage");
        List<UdpMessage> messageList = new ArrayList<>();
        for (JsonElement obj : messageArray) {
            UdpMessage udpMessage;
            if (mType.equals(TYPE_SYSLOG)) {
                udpMessage = gson.fromJson(obj, SyslogMessage.class);
            } else if (mType.equals(TYPE_TRAP)) {
                udpMessage = gson.fromJson(obj, TrapMessage.class);
            } else {
                continue;
            }
            messageList.add(udpMessage);
        }
        // Clearing first makes each reply replace the list rather than add to it.
        mAdapter.clearItems();
        mAdapter.appendItems(messageList);
        // Reverses the loading state set by the filter button.
        mRecyclerView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fluent writer of the keys onCreate reads. Every with call writes into one Bundle, and bundle
     * returns that same object, so later with calls still change it.
     */
    public static class Bundler {

        private final Bundle mBundle;

        public Bundler() {
            mBundle = new Bundle();
        }

        public Bundle bundle() {
            return mBundle;
        }

        public Bundler withCount(int count) {
            mBundle.putInt("count", count);
            return this;
        }

        public Bundler withEDate(String eDate) {
            mBundle.putString("edate", eDate);
            return this;
        }

        public Bundler withFilter(String filter) {
            mBundle.putString("filter", filter);
            return this;
        }

        public Bundler withId(int id) {
            mBundle.putInt("id", id);
            return this;
        }

        public Bundler withSDate(String sDate) {
            mBundle.putString("sdate", sDate);
            return this;
        }

        public Bundler withStart(int start) {
            mBundle.putInt("start", start);
            return this;
        }

        public Bundler withType(String type) {
            mBundle.putString("type", type);
            return this;
        }
    }
}
