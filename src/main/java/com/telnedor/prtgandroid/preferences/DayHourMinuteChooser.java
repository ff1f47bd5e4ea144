/*
 * Shows a dialog where an interval is typed as two-digit day, hour and minute fields on a ten-key
 * pad, keeps it between one minute and 99 days 23 hours 59 minutes, stores it in the settings and
 * reports it back. onCreateDialog restores state, splits mCurrentMillis into digit pairs and wires
 * the keys. Each key press shifts a digit into the focused pair through addValue, and showValue
 * then redraws all fields and recomputes mCurrentMillis. Tapping a field's text moves the focus
 * with setFocus. On OK the clamped value is written under mIntervalKey and passed to the target
 * fragment or, failing that, to mListener.
 */
package com.telnedor.prtgandroid.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.UpdateIntervalInterface;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.util.concurrent.TimeUnit;

public class DayHourMinuteChooser extends DialogFragment implements View.OnClickListener{

    private final float inactiveDestAlpha = 0.5f;
    private final float activeDestAlpha = 1f;
    /**
     * One minute; also the result when every field is zero.
     */
    private static final long MINIMUM_UPDATE_TIME = 60000L;
    /**
     * Equals 99 days + 23 hours + 59 minutes in milliseconds; larger digit entries such as 99
     * hours are clamped down to it.
     */
    private static final long MAXIMUM_UPDATE_TIME = 8639940000L;
    private int mTitleResource;

    private UpdateIntervalInterface mListener;
    /**
     * Used only when the no-arg constructor runs and no saved state replaces it.
     */
    private String mIntervalKey = "update_interval_in_millis";
    /**
     * Stays -1 unless setObjectId or saved state sets it; it is passed unchanged to the callback.
     */
    private int mObjectId = -1;

    /**
     * After onCreateDialog every redraw replaces this with the clamped value of the digits, so it
     * is what gets saved on rotation and reported on OK.
     */
    long mCurrentMillis;

    TextView mMinutesTextView;
    TextView mHoursTextView;
    TextView mDaysTextView;

    /**
     * Each pair holds {tens, ones}, each digit 0 to 9.
     */
    int[] mCurrentDayValues = new int[] { 0, 0 };
    int[] mCurrentHourValues = new int[] { 0, 0 };
    int[] mCurrentMinuteValues = new int[] { 0, 0 };
    /**
     * Aliases one of the three pairs rather than copying it, so addValue writes straight into the
     * focused field's digits.
     */
    int[] mCurrentArray = mCurrentMinuteValues;

    private View mDaysFocusedView;
    private View mHoursFocusedView;
    private View mMinutesFocusedView;

    public enum CurrentFocus {
        MINUTES,
        HOURS,
        DAYS
    }

    private CurrentFocus mCurrentFocus;
    private View mActiveFocusedView;
    private View mActiveFocusedTextView;

    private boolean mShowDays = false;
    /**
     * Set by updateCurrentMillis so that a rebuild from saved state keeps the newly given key and
     * millis instead of the bundle's.
     */
    private boolean reopened = false;

    /**
     * Android recreates fragments through this constructor; settings then come from the saved
     * bundle, and mListener stays null unless setListener is called.
     */
    public DayHourMinuteChooser() {

    }

    public DayHourMinuteChooser(int titleResource, String intervalKey, long currentMillis, boolean showDays, UpdateIntervalInterface listener) {

        mShowDays = showDays;
        mTitleResource = titleResource;
        mListener = listener;

        mIntervalKey = intervalKey;

         mCurrentMillis = currentMillis;
    }

    /**
     * Shifts left like a calculator display: with {4, 5}, pressing 7 gives {5, 7}, and the old
     * tens digit 4 is lost.
     */
    private void addValue(int value) {

        mCurrentArray[0] = mCurrentArray[1];
        mCurrentArray[1] = value;

    }

    /**
     * Needs mActiveFocusedView and mActiveFocusedTextView, which onCreateDialog sets before any
     * field can be tapped.
     */
    private void setFocus(CurrentFocus tag) {

		/* If it does already have the focus, simply don't change it */
        if (tag == mCurrentFocus)
            return;

        final View viewToSetFocus;
        final View textViewToSetFocus;

        switch (tag) {
            case DAYS:
                viewToSetFocus = mDaysFocusedView;
                textViewToSetFocus = mDaysTextView;
                mCurrentArray = mCurrentDayValues;
                break;
            case HOURS:
                viewToSetFocus = mHoursFocusedView;
                textViewToSetFocus = mHoursTextView;
                mCurrentArray = mCurrentHourValues;
                break;
            default:
                viewToSetFocus = mMinutesFocusedView;
                textViewToSetFocus = mMinutesTextView;
                mCurrentArray = mCurrentMinuteValues;
                break;
        }

        mCurrentFocus = tag;
        // The old indicator is hidden and the old text dimmed before the references are replaced,
        // so exactly one field looks active.
        mActiveFocusedView.setVisibility(View.INVISIBLE);
        mActiveFocusedView = viewToSetFocus;
        mActiveFocusedView.setVisibility(View.VISIBLE);
        mActiveFocusedTextView.setAlpha(inactiveDestAlpha);
        mActiveFocusedTextView = textViewToSetFocus;
        mActiveFocusedTextView.setAlpha(activeDestAlpha);
    }

    /**
     * Show the numbers present in the three input arrays and update the current interval.
     */
    private void showValue() {

        String daysValue = String.valueOf(mCurrentDayValues[0]) + String.valueOf(mCurrentDayValues[1]);
        String hoursValue = String.valueOf(mCurrentHourValues[0]) + String.valueOf(mCurrentHourValues[1]);
        String minutesValue = String.valueOf(mCurrentMinuteValues[0]) + String.valueOf(mCurrentMinuteValues[1]);

        mDaysTextView.setText(daysValue);
        mHoursTextView.setText(hoursValue);
        mMinutesTextView.setText(minutesValue);

        // Keeps mCurrentMillis equal to what OK will store, including clamping.
        mCurrentMillis = getUpdateInterval();
    }

    public long getUpdateInterval() {
        // Example: days {0,1}, hours {0,2}, minutes {3,0} give 86400000 + 7200000 + 1800000 =
        // 95400000 ms.
        final int daysValue = mCurrentDayValues[0]*10 + mCurrentDayValues[1];
        final int hoursValue = mCurrentHourValues[0]*10 + mCurrentHourValues[1];
        final int minutesValue = mCurrentMinuteValues[0]*10 + mCurrentMinuteValues[1];

        final long updateTimeMillis = TimeUnit.MILLISECONDS.convert(daysValue, TimeUnit.DAYS)
            + TimeUnit.MILLISECONDS.convert(hoursValue, TimeUnit.HOURS)
            + TimeUnit.MILLISECONDS.convert(minutesValue, TimeUnit.MINUTES);

        // Digits can express up to 99 days 99 hours 99 minutes, which exceeds the maximum, so the
        // result is clamped at both ends.
        if (updateTimeMillis > MAXIMUM_UPDATE_TIME)
            return MAXIMUM_UPDATE_TIME;

        return updateTimeMillis < MINIMUM_UPDATE_TIME ? MINIMUM_UPDATE_TIME : updateTimeMillis;
    }

    @Override
    public void onClick(View v) {
        // Views without a digit tag only trigger a redraw.
        if (v.getTag() != null)
            addValue((Integer) v.getTag());

        showValue();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The fragment is rebuilt on configuration changes, so the bundle read below is what
        // carries the values across.
        setRetainInstance(false);
        // Matches the minutes view made active below, so setFocus's same-focus check compares
        // against the real state.
        mCurrentFocus = CurrentFocus.MINUTES;

        if (savedInstanceState != null) {

            // After updateCurrentMillis the fields already hold the new key and millis, which the
            // bundle would otherwise overwrite.
            if (!reopened) {
                mIntervalKey = savedInstanceState.getString("intervalKey");
                mCurrentMillis = savedInstanceState.getLong("currentMillis");
            }

            mShowDays = savedInstanceState.getBoolean("showDays", false);
            // The -1 default means no title, since the title is applied only when positive.
            mTitleResource = savedInstanceState.getInt("titleResource", -1);
            mObjectId = savedInstanceState.getInt("objId");
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.update_every_dialog, null);

        mDaysFocusedView = view.findViewById(R.id.daysFocusedView);
        mHoursFocusedView = view.findViewById(R.id.hoursFocusedView);
        mMinutesFocusedView = view.findViewById(R.id.minutesFocusedView);

        mDaysTextView = (TextView) view.findViewById(R.id.daysTextView);
        mDaysTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFocus(CurrentFocus.DAYS);
            }
        });

        // With days hidden the day field cannot be tapped, so its digits stay zero and never add
        // to the interval.
        if (!mShowDays) {
            mDaysTextView.setVisibility(View.GONE);
            final TextView labelTextView = (TextView) view.findViewById(R.id.dLabel);
            labelTextView.setVisibility(View.GONE);
        }

        mHoursTextView = (TextView) view.findViewById(R.id.hoursTextView);
        mHoursTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFocus(CurrentFocus.HOURS);
            }
        });

        mMinutesTextView = (TextView) view.findViewById(R.id.minutesTextView);

        // Typing starts in the minutes field each time the dialog is built.
        mActiveFocusedView = mMinutesFocusedView;
        mCurrentArray = mCurrentMinuteValues;
        mActiveFocusedTextView = mMinutesTextView;

        mDaysTextView.setAlpha(inactiveDestAlpha);
        mHoursTextView.setAlpha(inactiveDestAlpha);
        mMinutesTextView.setAlpha(activeDestAlpha);

        mMinutesTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setFocus(CurrentFocus.MINUTES);
            }
        });

        // Split the current interval into whole days (when shown), hours and the remaining minutes
        final long days = mShowDays ? TimeUnit.MILLISECONDS.toDays(mCurrentMillis) : 0;
        // Example: 90060000 ms with days shown gives days 1, hours 25 - 24 = 1, minutes 1501 - 60
        // - 1440 = 1; without days it gives hours 25, minutes 1.
        final long hours = TimeUnit.MILLISECONDS.toHours(mCurrentMillis) - TimeUnit.DAYS.toHours(days);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(mCurrentMillis) - TimeUnit.HOURS.toMinutes(hours)
                - TimeUnit.DAYS.toMinutes(days);

        // An interval under one minute would show all zeros; 1 minute matches the value
        // getUpdateInterval would clamp to.
        if (days == 0 && hours == 0 && minutes == 0) {
            minutes = 1;
        }

        // Only the last two digits of the day count fit, so 123 days becomes {2, 3}.
        mCurrentDayValues[1] = (int) (days % 10);
        mCurrentDayValues[0] = (int) ((days / 10) % 10);

        // Without days, only the last two digits of the hour count are kept, e.g. 123 hours is shown as 23.
        mCurrentHourValues[1] = (int) hours % 10;
        long leftoverHours = hours / 10;

        if (leftoverHours > 0)
            mCurrentHourValues[0] = (int) leftoverHours % 10;
        else
            mCurrentHourValues[0] = 0;

        mCurrentMinuteValues[1] = (int) minutes % 10;
        long leftoverMinutes = minutes / 10;

        if (leftoverMinutes > 0)
            mCurrentMinuteValues[0] = (int) leftoverMinutes % 10;
        else
            mCurrentMinuteValues[0] = 0;

        // Redraws from the digits and replaces mCurrentMillis with their clamped value, so any
        // part dropped above is also dropped from what is saved.
        showValue();

        // Each key's tag is its digit, which onClick casts to Integer and hands to addValue.
        Button oneButton = (Button) view.findViewById(R.id.oneButton);
        oneButton.setTag(Integer.valueOf(1));
        oneButton.setOnClickListener(this);

        Button twoButton = (Button) view.findViewById(R.id.twoButton);
        twoButton.setTag(Integer.valueOf(2));
        twoButton.setOnClickListener(this);

        Button threeButton = (Button) view.findViewById(R.id.threeButton);
        threeButton.setTag(Integer.valueOf(3));
        threeButton.setOnClickListener(this);

        Button fourButton = (Button) view.findViewById(R.id.fourButton);
        fourButton.setTag(Integer.valueOf(4));
        fourButton.setOnClickListener(this);

        Button fiveButton = (Button) view.findViewById(R.id.fiveButton);
        fiveButton.setTag(Integer.valueOf(5));
        fiveButton.setOnClickListener(this);

        Button sixButton = (Button) view.findViewById(R.id.sixButton);
        sixButton.setTag(Integer.valueOf(6));
        sixButton.setOnClickListener(this);

        Button sevenButton = (Button) view.findViewById(R.id.sevenButton);
        sevenButton.setTag(Integer.valueOf(7));
        sevenButton.setOnClickListener(this);

        Button eightButton = (Button) view.findViewById(R.id.eightButton);
        eightButton.setTag(Integer.valueOf(8));
        eightButton.setOnClickListener(this);

        Button nineButton = (Button) view.findViewById(R.id.nineButton);
        nineButton.setTag(Integer.valueOf(9));
        nineButton.setOnClickListener(this);

        Button zeroButton = (Button) view.findViewById(R.id.zeroButton);
        zeroButton.setTag(Integer.valueOf(0));
        zeroButton.setOnClickListener(this);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        // A null listener just dismisses, leaving the setting untouched.
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        // Both branches save and report identically; they differ only in the title and in when it
        // is set.
        if (!mShowDays) {
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The stored value and the reported mCurrentMillis agree because every key
                    // press refreshes mCurrentMillis through showValue.
                    SettingsWrapper.Editor.newEditor(getActivity()).writeLong(mIntervalKey, getUpdateInterval()).commit();

                    // A target fragment takes priority and receives the target request code; a
                    // plain listener receives -1 instead.
                    if (getTargetFragment() != null) {
                        ((UpdateIntervalInterface)getTargetFragment()).updateIntervalChosen(mCurrentMillis,
                                getTargetRequestCode(), mObjectId);
                    } else if (mListener != null) {
                        mListener.updateIntervalChosen(mCurrentMillis, -1, mObjectId);
                    }

                }
            });

            dialogBuilder.setTitle(R.string.settings_update_every);
            // Cleared so that a later rebuild from saved state reads the bundle again.
            reopened = false;

        } else {
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    SettingsWrapper.Editor.newEditor(getActivity()).writeLong(mIntervalKey, getUpdateInterval()).commit();

                    if (getTargetFragment() != null) {
                        ((UpdateIntervalInterface)getTargetFragment()).updateIntervalChosen(mCurrentMillis,
                                getTargetRequestCode(), mObjectId);
                    } else if (mListener != null) {
                        mListener.updateIntervalChosen(mCurrentMillis, -1, mObjectId);
                    }

                }
            });

            reopened = false;

            // Without a positive resource, such as the restored default -1, the dialog has no
            // title.
            if (mTitleResource > 0) {
                dialogBuilder.setTitle(mTitleResource);
            }
        }

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Digits and focus are not saved; they are rebuilt from currentMillis, with focus back on
        // minutes.
        super.onSaveInstanceState(outState);

        outState.putString("intervalKey", mIntervalKey);
        outState.putLong("currentMillis", mCurrentMillis);

        outState.putBoolean("showDays", mShowDays);
        outState.putInt("titleResource", mTitleResource);
        outState.putInt("objId", mObjectId);
    }

    /**
     * Needed after recreation, since the listener is not kept in the saved bundle.
     */
    public void setListener(UpdateIntervalInterface listener) {
        mListener = listener;
    }

    public void setObjectId(int objectId) {
        mObjectId = objectId;
    }

    /**
     * Call before the dialog is rebuilt so that onCreateDialog shows this value even when saved
     * state exists.
     */
    public void updateCurrentMillis(long millis) {
        reopened = true;
        mCurrentMillis = millis;
    }

}
