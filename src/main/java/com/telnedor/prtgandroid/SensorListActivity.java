/*
 * Lists alarms fetched from the phone and opens a detail screen for each one. Loading queries the
 * connected nodes and sends an empty "/alarms" message to the first node. The reply comes back
 * asynchronously to onMessageReceived, which parses the JSON, keeps only entries with status -1, 4
 * or 5, fills the adapter and updates the views on the UI thread. Failures at any step go through
 * showError, which stops the spinner and swaps the content for the error view. The API client is
 * connected and the listener added in onStart, and both are undone in onStop. A load starts on
 * swipe-to-refresh, on start if the list is empty, or when the detail screen returns 1024.
 */
package com.telnedor.prtgandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class SensorListActivity extends Activity implements MessageApi.MessageListener,
        WearableListView.ClickListener, SwipeRefreshLayout.OnRefreshListener {

    private GoogleApiClient apiClient;

    private WearableListView alarmList;
    private SensorListAdapter adapter;

    private View contentView;
    private SwipeRefreshLayout refreshLayout;
    private TextView errorText;
    private View errorView;

    /**
     * Node id of the last received message, passed to the detail screen as device_id so its
     * messages go to the phone that sent the list.
     */
    private String deviceId;

    private GoogleApiClient buildApiClient(Context c) {

        return new GoogleApiClient.Builder(c).addApi(Wearable.API).build();
    }

    private void loadDevices() {

        // The spinner stays on until showError or the UI update after parsing turns it off.
        refreshLayout.setRefreshing(true);

        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {

                handleResult(result);
            }

            public void handleResult(NodeApi.GetConnectedNodesResult res) {

                List<Node> devices = res.getNodes();

                // Only the first connected node is asked for alarms; with no node, the error view
                // asks the user to connect the phone.
                if (devices.size() > 0) {

                    String device = devices.get(0).getId();

                    loadAlarms(device);
                }
                else {

                    showError("Please connect to your phone.");
                }
            }
        });
    }

    private void loadAlarms(String nodeId) {

        // The request carries no payload, and a successful send only confirms delivery; the alarm
        // list itself arrives later through onMessageReceived with path "/alarms".
        Wearable.MessageApi.sendMessage(apiClient, nodeId, "/alarms", null).setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult result) {

                handleResult(result);
            }

            public void handleResult(MessageApi.SendMessageResult res) {

                if (!res.getStatus().isSuccess()) {

                    showError(res.getStatus().getStatusMessage());
                }
            }
        });
    }

    private void showError(final String errorMessage) {

        Log.d("PRTG", "Error: " + errorMessage);

        // Called from result callbacks and the message listener, so every view change is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                refreshLayout.setRefreshing(false);
                errorText.setText(errorMessage);
                contentView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onMessageReceived(MessageEvent message) {

        String alarmResponseString = "";
        String requestPath = message.getPath();
        // Set from every incoming message, including "/error" replies.
        this.deviceId = message.getSourceNodeId();

        Log.d("PRTG", "onMessageReceived");

        try {

            if (requestPath.equals("/alarms")) {

                alarmResponseString = new String(message.getData(), "UTF-8");

                JsonParser parser = new JsonParser();

                // The list is emptied before parsing, so a reply without "results" or one that
                // throws part-way leaves it empty or partly filled.
                adapter.clear();

                JsonObject response = parser.parse(alarmResponseString).getAsJsonObject();

                if(!response.has("results")) {
                    showError("Invalid response from the app");
                    return;
                }

                JsonArray results = response.get("results").getAsJsonArray();

                int resultCount = results.size();

                for (int i = 0; i < resultCount; i++) {

                    JsonObject result = results.get(i).getAsJsonObject();

                    // Every entry must have name and status; a missing field throws and ends in
                    // the catch block.
                    String name = result.get("name").getAsString();
                    int status = result.get("status").getAsInt();

                    // Filters entries, e.g. status 3 is skipped while 4, 5 and -1 are kept.
                    if (status != -1 && status != 4 && status != 5) {

                        continue;
                    }

                    String message_ = null;
                    boolean can_acknowledge = false;
                    long account_id = -1;
                    int objid = -1;

                    // Entries with status -1 carry only a name and status and keep the defaults
                    // null, false, -1 and -1; all others must also have message, can_acknowledge,
                    // account_id and objid.
                    if (status >= 0) {
                        message_ = result.get("message").getAsString();
                        can_acknowledge = result.get("can_acknowledge").getAsBoolean();
                        account_id = result.get("account_id").getAsLong();
                        objid = result.get("objid").getAsInt();
                    }

                    SensorListAdapter.SensorItem item = new SensorListAdapter.SensorItem(name, status, message_);
                    item.acknowledgeable = can_acknowledge;
                    item.accountId = account_id;
                    item.objId = objid;

                    adapter.addItem(item);
                }

                // Visibility, adapter notification and stopping the spinner are done together on
                // the UI thread after the whole reply is parsed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        alarmList.setVisibility(View.VISIBLE);
                        // Each account that answers adds a row; an empty reply follows the /error
                        // of every account that failed, and that error stays shown.
                        if (adapter.getItemCount() > 0) {
                            contentView.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();

                        refreshLayout.setRefreshing(false);
                    }
                });
            } else if (requestPath.equals("/error")) {

                alarmResponseString = new String(message.getData(), "UTF-8");

                showError(alarmResponseString);
            }
        }
        catch (Exception ex) {

            // JSON parse errors, missing fields, wrong field types and decoding failures all end
            // here and show the exception's localized message.
            ex.printStackTrace();

            String msg = ex.getLocalizedMessage();

            showError(msg);
        }
    }

    @Override
    public void onRefresh() {

        loadDevices();
    }

    @Override
    public void c() { }

    @Override
    public void onClick(WearableListView.k viewHolder) {

        int i = viewHolder.j();

        SensorListAdapter.SensorItem item = adapter.getItem(i);

        // Positions without an item are ignored.
        if (null == item) {

            return;
        }

        // Entries with status -1 have no details, so tapping them opens nothing.
        if (item.status == -1) {

            return;
        }

        // These keys must match what SensorDetailsActivity.onCreate reads.
        Intent showAlarmIntent = new Intent(this, SensorDetailsActivity.class);
        showAlarmIntent.putExtra("name", item.name);
        showAlarmIntent.putExtra("status", item.status);
        showAlarmIntent.putExtra("message", item.message);
        showAlarmIntent.putExtra("can_acknowledge", item.acknowledgeable);
        showAlarmIntent.putExtra("objid", item.objId);
        showAlarmIntent.putExtra("account_id", item.accountId);
        showAlarmIntent.putExtra("device_id", deviceId);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(showAlarmIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("PRTG", "Request Code: " + requestCode);

        // SensorDetailsActivity returns 1024 after a confirmed acknowledgement, so the list is
        // fetched again to reflect it.
        if (requestCode == 1 && resultCode == 1024) {

            refreshLayout.setRefreshing(true);
            loadDevices();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_list);

        errorView = findViewById(R.id.errorView);
        errorText = (TextView) findViewById(R.id.errorTextView);
        contentView = findViewById(R.id.content);

        alarmList = (WearableListView) findViewById(R.id.alarmList);

        apiClient = buildApiClient(this);

        adapter = new SensorListAdapter(this);
        alarmList.setAdapter(adapter);
        alarmList.setClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.prtg_logo_blue, R.color.prtg_logo_green,
                R.color.prtg_logo_orange, R.color.prtg_logo_red);

        alarmList.O1(new WearableListView.OnScrollListener() {

            @Override
            public void a(int i) {

            }

            @Override
            public void b(int scrollState) {

            }

            // Swipe-to-refresh is allowed only when the index passed here is 0, e.g. an index of 2
            // disables it.
            @Override
            public void c(int index) {

                refreshLayout.setEnabled(index == 0);
            }

            @Override
            public void d(int direction) {

            }
        });
    }

    @Override
    protected void onStart() {

        super.onStart();

        apiClient.connect();

        Wearable.MessageApi.addListener(apiClient, this);

        // An existing list is kept across stop and start; only an empty adapter triggers a fresh
        // load.
        if (adapter.getItemCount() == 0) {

            refreshLayout.setRefreshing(true);

            loadDevices();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (apiClient != null) {

            // The listener is removed before disconnecting, the reverse of the order used in
            // onStart.
            Wearable.MessageApi.removeListener(apiClient, this);
            apiClient.disconnect();
        }
    }
}
