/*
 * Shows an error message centred in a vertical LinearLayout whose background colour is set
 * together with the message. The text view is created in code rather than inflated from a layout.
 * Tapping anywhere on the view opens a fixed help web page in an app that handles view intents, if
 * one is installed.
 */
package com.telnedor.prtgandroid.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

public class ErrorMessageView extends LinearLayout {

    private TextView mErrorMessageTextView;

    public ErrorMessageView (Context context) {
        super(context);
        init(context);
    }

    public ErrorMessageView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ErrorMessageView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        this.setClickable(true);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://kb.vendor.example/en/topic/25523-what-is-overload-protection"));
                // Starting the activity only when one resolves the intent avoids the
                // ActivityNotFoundException thrown when no app can open the page; otherwise the
                // tap does nothing.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        });

        this.setOrientation(LinearLayout.VERTICAL);
        mErrorMessageTextView = new AppCompatTextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // Gravity in the layout params centres the text view horizontally within this vertical
        // layout.
        params.gravity = Gravity.CENTER;
        mErrorMessageTextView.setLayoutParams(params);
        this.addView(mErrorMessageTextView);
    }

    /**
     * The colour is an ARGB int, not a resource id, and it replaces the background of the whole
     * view.
     */
    public void setMessage(String errorMessage, @ColorInt int backgroundColor) {
        mErrorMessageTextView.setText(errorMessage);
        this.setBackgroundColor(backgroundColor);
    }
}
