/*
 * Shows one sensor's name and HTML message from its launch extras, colors the title by status, and
 * offers two delayed confirmation views that send messages to the phone node named by device_id.
 * On the acknowledge view, the first tap swaps in the cancel icon and sets a 5000 ms total time,
 * and a second tap resets it. When the view reports that its timer has finished, "/acknowledge" is
 * sent. The phone's answer arrives in onMessageReceived: "/success" opens a success confirmation
 * with request code 0, which ends the activity with result 1024. "/error" or a failed send opens a
 * failure confirmation with request code 1, which restores the acknowledge view.
 */
package com.telnedor.prtgandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.DelayedConfirmationView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;

public class SensorDetailsActivity extends Activity
        implements DelayedConfirmationView.DelayedConfirmationListener, MessageApi.MessageListener {

    /**
     * Only this view gets the two-step tap handling; the view-on-phone confirmation uses its own
     * listener set in onCreate.
     */
    private DelayedConfirmationView acknowledgeView;
    private Drawable cancelIcon;
    private Drawable acknowledgeIcon;
    private ScrollView contentScroll;
    private View progressView;
    private String deviceId;
    private long accountId;
    private int objid;
    /**
     * Created lazily by ensureClient and released in onStop, so null means no open connection.
     */
    private WearableConnection messageClient = null;
    /**
     * True between the first tap on the acknowledge view and either a second tap or a reset after
     * an error; it decides which branch onTimerSelected takes.
     */
    private boolean cancelPending = false;


    private void sendAcknowledge() {
        ensureClient();

        // The payload is account id and object id joined by a colon, e.g. accountId 7 and objid
        // 2003 give "7:2003"; sendLaunch builds the same string.
        String data = String.format("%d:%d", accountId, objid);

        messageClient.sendMessage(deviceId, "/acknowledge", data.getBytes(), new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult result) {
                handleResult(result);
            }

            public void handleResult(MessageApi.SendMessageResult res) {
                // A successful send only means the message was delivered; the real outcome comes
                // later as a "/success" or "/error" message, so meanwhile the progress view is
                // shown.
                if (res.getStatus().isSuccess()) {
                    showContent();
                }
                else {
                    showError(res.getStatus().getStatusMessage());
                }
            }
        });
    }

    /**
     * Builds the connection on first use after onCreate or after onStop has cleared it, and
     * registers this activity so replies reach onMessageReceived.
     */
    private void ensureClient() {
        if (messageClient == null) {
            messageClient = new WearableConnection(this);
            messageClient.addListener(this);
        }
    }

    /**
     * Returns the screen to its state before the first tap: content visible, progress hidden,
     * acknowledge icon restored and the pending flag cleared so the next tap starts over.
     */
    private void resetConfirmation() {
        cancelPending = false;
        contentScroll.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        acknowledgeView.setImageDrawable(acknowledgeIcon);
        acknowledgeView.l();
    }

    private void showError(String errorMessage) {
        Log.d("PRTG", "Error: " + errorMessage);

        Intent errorIntent = new Intent(this, ConfirmationActivity.class);
        errorIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                ConfirmationActivity.FAILURE_ANIMATION);
        errorIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, errorMessage);
        // Request code 1 makes onActivityResult restore the acknowledge view when the failure
        // screen closes, instead of finishing.
        startActivityForResult(errorIntent, 1);
    }

    private void sendLaunch() {
        ensureClient();

        String data = String.format("%d:%d", accountId, objid);

        messageClient.sendMessage(deviceId, "/launch", data.getBytes(), new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult result) {
                handleResult(result);
            }

            public void handleResult(MessageApi.SendMessageResult res) {
                if (res.getStatus().isSuccess()) {
                    Intent ackIntent = new Intent(SensorDetailsActivity.this, ConfirmationActivity.class);
                    ackIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                            ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                    // Started without a request code, so closing this confirmation does not reach
                    // onActivityResult.
                    startActivity(ackIntent);
                }
                else {
                    showError(res.getStatus().getStatusMessage());
                }
            }
        });
    }

    /**
     * Despite the name, it hides the scrollable content and shows the progress view while the
     * phone handles the acknowledgement.
     */
    private void showContent()
    {
        contentScroll.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMessageReceived(MessageEvent message) {

        String requestPath = message.getPath();

        try {
            // Decoding failures and any other exception below end in the catch block, which shows
            // the exception message on a failure screen.
            String messageResponseString = new String(message.getData(), "UTF-8");

            if (requestPath.equals("/success")) {

                Intent ackIntent = new Intent(this, ConfirmationActivity.class);
                ackIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                        ConfirmationActivity.SUCCESS_ANIMATION);
                // Request code 0 marks the success screen; its result ends this activity in
                // onActivityResult.
                startActivityForResult(ackIntent, 0);
            }
            else if (requestPath.equals("/error")) {
                showError(messageResponseString);
            }
        }
        catch (Exception ex) {
            showError(ex.getMessage());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PRTG", "Request Code: " + requestCode);

        // Code 0 comes only from the success confirmation; every other code, in practice 1 from
        // showError, resets the acknowledge view.
        if (requestCode == 0) {

            // ack has completed
            setResult(1024);
            // SensorListActivity reloads its list when it gets 1024 for its request code 1.
            finish();
        }
        else {

            // error confirmation
            resetConfirmation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_details);

        contentScroll = (ScrollView) findViewById(R.id.contentScrollView);
        progressView = findViewById(R.id.progressView);

        acknowledgeView = (DelayedConfirmationView) findViewById(R.id.acknowledgeConfirmationView);
        acknowledgeView.setListener(this);

        DelayedConfirmationView confirmationView = (DelayedConfirmationView) findViewById(R.id.viewOnPhoneConfirmationView);
        confirmationView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {

            @Override
            public void onTimerFinished(View view) {

            }

            @Override
            public void onTimerSelected(View view) {

                // A tap on the second confirmation view sends "/launch" with the same
                // "account:object" payload.
                sendLaunch();
            }
        });

        Resources res = getResources();
        acknowledgeIcon = res.getDrawable(R.drawable.ic_action_acknowledge);
        cancelIcon = res.getDrawable(R.drawable.ic_action_cancel);

        // onSaveInstanceState copies every launch extra into the saved bundle, so after recreation
        // the same keys are read from it.
        Bundle b = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;

        String name = b.getString("name");
        int status = b.getInt("status");
        String message = b.getString("message");

        boolean canAcknowledge = b.getBoolean("can_acknowledge", false);
        accountId = b.getLong("account_id");
        deviceId = b.getString("device_id");
        objid = b.getInt("objid");

        // With no acknowledge permission, or a status of 4, the acknowledge control is hidden
        // completely.
        if (!canAcknowledge || status == 4) {

            acknowledgeView.setVisibility(View.GONE);
        }

        TextView titleView = (TextView) findViewById(R.id.name);
        titleView.setText(name);

        TextView messageView = (TextView) findViewById(R.id.message);
        messageView.setText(Html.fromHtml(message));

        // Status 4 gets the warning color and 5 the down color; any other value gets black text on
        // a white title.
        if (status == 4) {

            titleView.setBackgroundColor(getResources().getColor(R.color.warning));
        }
        else if (status == 5) {

            titleView.setBackgroundColor(getResources().getColor(R.color.down));
        }
        else {

            titleView.setBackgroundColor(Color.WHITE);
            titleView.setTextColor(Color.BLACK);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the launch extras instead of the current fields, so the restored screen shows the
        // original sensor.
        outState.putAll(getIntent().getExtras());
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (messageClient != null) {

            messageClient.removeListener(this);
            messageClient.disconnect();
            // Clearing the field makes ensureClient build a new connection if a message is sent
            // after the activity restarts.
            messageClient = null;
        }
    }

    @Override
    public void onTimerFinished(View view) {

        // Runs only when the view's timer completes without a second tap cancelling it.
        sendAcknowledge();
    }

    @Override
    public void onTimerSelected(View view) {

        if (!cancelPending) {

            cancelPending = true;
            acknowledgeView.setImageDrawable(cancelIcon);
            // Gives the user 5000 ms to tap again and cancel before the acknowledgement is sent.
            acknowledgeView.setTotalTimeMs(5000);
            acknowledgeView.m();
        }
        else {

            resetConfirmation();
        }
    }
}
