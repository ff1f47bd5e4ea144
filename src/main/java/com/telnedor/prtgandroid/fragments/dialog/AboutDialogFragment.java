/*
 * Shows the about dialog with the app version and a button that opens the licenses screen and
 * closes the dialog. The logo works as a tap counter: three taps show counting toasts, and the
 * fourth opens PingActivity. mCounter holds the count across taps. On a few fixed calendar days,
 * chosen by showEasterEggButton, an extra button is revealed that opens GameOfLifeActivity.
 */
package com.telnedor.prtgandroid.fragments.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.LicensesActivity;
import com.telnedor.prtgandroid.seriousbusiness.PingActivity;
import com.telnedor.prtgandroid.seriousbusiness.gameoflife.GameOfLifeActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Number of logo taps since the last PingActivity launch, from 0 to 3. It lives only in this
     * instance, so a new dialog starts counting from 0.
     */
    private int mCounter = 0;

    /**
     * Decides from the device's current date whether the Game of Life button is shown. It checks a
     * fixed set of month/day pairs, day 256 of the year and the last Friday of July, and returns
     * false when none match.
     */
    private boolean showEasterEggButton() {
        GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // New Year's Day
        if (month == Calendar.JANUARY && day == 1) {
            return true;
        }

        // April Fool's Day
        if (month == Calendar.APRIL && day == 1) {
            return true;
        }

        if (month == Calendar.MAY && day == 21) {
            return true;
        }

        // The 256th day of the year is always September 13 (except on leap years)
        if (cal.get(Calendar.DAY_OF_YEAR) == 256) {
            return true;
        }

        // The last Friday in July
        if (month == Calendar.JULY) {
            // A fresh calendar is used so that setting the weekday fields does not disturb the
            // date read above. DAY_OF_WEEK Friday with DAY_OF_WEEK_IN_MONTH -1 resolves to the
            // last Friday of the current month, which is July here. For example, if July's Fridays
            // fall on the 5th, 12th, 19th and 26th, the get below returns 26, and only the 26th
            // matches.
            cal = (GregorianCalendar) Calendar.getInstance();
            cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);

            if (day == cal.get(Calendar.DAY_OF_MONTH)) {
                return true;
            }
        } else if (month == Calendar.DECEMBER && day == 26) {
            // Boxing day
            return true;
        }

        return false;
    }

    private void showGameOfLifeEasterEgg() {
        Intent intent = new Intent(getActivity(), GameOfLifeActivity.class);
        startActivity(intent);
    }

    private void showLicensesBox() {
        Intent intent = new Intent(getActivity(), LicensesActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a toast and cancels it after 500 ms, which is shorter than LENGTH_SHORT would keep it
     * on screen. The Handler posts to the looper of the calling thread, which is the main thread
     * when called from onClick.
     */
    private void showShortToast(String message) {
        final Toast internalToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        internalToast.show();

        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                internalToast.cancel();
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        // At counts 0 to 2 a tap only counts up and shows a toast. At count 3 the tap launches
        // PingActivity and resets the counter, so the next tap starts a new round.
        switch (mCounter) {
        case 0:
            showShortToast("One");
            ++mCounter;
            break;
        case 1:
            showShortToast("Two");
            ++mCounter;
            break;
        case 2:
            showShortToast("Three");
            ++mCounter;
            break;
        case 3:
            showShortToast("Ping!");
            Intent intent = new Intent(getActivity(), PingActivity.class);
            startActivity(intent);
            mCounter = 0;
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested on the existing dialog before its content is set,
        // so it is done here ahead of returning the view.
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.about_dialog_fragment, container, false);
        TextView versionView = view.findViewById(R.id.versionTextView);
        ImageButton logoButton = view.findViewById(R.id.logo);

        logoButton.setOnClickListener(this);

        Button licensesButton = view.findViewById(R.id.licensesButton);
        licensesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicensesBox();
                dismiss();
            }
        });
        // Only on qualifying days is the button made visible and given a click handler. Otherwise
        // it keeps whatever visibility the layout gives it.
        if (showEasterEggButton()) {
            Button golButton = view.findViewById(R.id.golButton);
            golButton.setVisibility(View.VISIBLE);
            golButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGameOfLifeEasterEgg();
                }
            });
        }

        versionView.setText("23.1.0");

        return view;
    }
}
