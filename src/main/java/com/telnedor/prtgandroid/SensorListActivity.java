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

import o0.h_2;
import o0.k_2;
import o0.l_2;

import q0.e_2;
import q0.g_2;

import y.f_2;
import y.i_2;
import y.j_2;

/**
 * Lists alarms from the phone. It asks the first device in the returned list for /alarms, then
 * fills the list from the /alarms or /error message that comes back.
 */
public class SensorListActivity extends Activity implements h_2.a_2,
        WearableListView.ClickListener, SwipeRefreshLayout.OnRefreshListener {

    private f_2 apiClient;

    private WearableListView alarmList;
    private SensorListAdapter adapter;

    private View contentView;
    private SwipeRefreshLayout refreshLayout;
    private TextView errorText;
    private View errorView;

    private String deviceId;

    private f_2 buildApiClient(Context c) {

        return new f_2.a_2(c).a(l_2.m).b();
    }

    private void loadDevices() {

        refreshLayout.setRefreshing(true);

        l_2.d.a(apiClient).e(new j_2() {
            @Override
            public void a(i_2 result) {

                handleResult((k_2.a_2) result);
            }

            public void handleResult(k_2.a_2 res) {

                // Only the first device is used; an empty list shows the connect-to-phone error.
                List devices = res.h();

                if (devices.size() > 0) {

                    String device = ((o0.j_2) devices.get(0)).a();

                    loadAlarms(device);
                }
                else {

                    showError("Please connect to your phone.");
                }
            }
        });
    }

    private void loadAlarms(String nodeId) {

        // The alarm data comes back later through a(...). This result is acted on only when
        // sending failed.
        l_2.c.b(apiClient, nodeId, "/alarms", null).e(new j_2() {
            @Override
            public void a(i_2 result) {

                handleResult((h_2.b_2) result);
            }

            public void handleResult(h_2.b_2 res) {

                if (!res.i().l()) {

                    showError(res.i().k());
                }
            }
        });
    }

    /**
     * Callable from any thread because view changes are posted to the UI thread. It also stops the
     * refresh spinner.
     */
    private void showError(final String errorMessage) {

        Log.d("PRTG", "Error: " + errorMessage);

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
    public void a(o0.i_2 message) {

        String alarmResponseString = "";
        String requestPath = message.f();
        // Taken from every incoming message and handed to the details screen, which sends its
        // requests to this id.
        this.deviceId = message.b();

        Log.d("PRTG", "onMessageReceived");

        try {

            if (requestPath.equals("/alarms")) {

                alarmResponseString = new String(message.e(), "UTF-8");

                g_2 parser = new g_2();

                // Cleared before parsing, so a malformed reply leaves an empty list behind the
                // error view.
                adapter.clear();

                e_2 response = parser.b(alarmResponseString).f();

                // A reply without "results" stops here; parse and type errors land in the catch
                // below.
                if(!response.q("results")) {
                    showError("Invalid response from the app");
                    return;
                }

                q0.a_2 results = response.p("results").e();

                int resultCount = results.size();

                for (int i = 0; i < resultCount; i++) {

                    e_2 result = results.o(i).f();

                    String name = result.p("name").i();
                    int status = result.p("status").d();

                    // Rows with -1 carry only a name. Their message stays null and their ids stay
                    // -1, and onClick refuses to open them.
                    if (status != -1 && status != 4 && status != 5) {

                        continue;
                    }

                    String message_ = null;
                    boolean can_acknowledge = false;
                    long account_id = -1;
                    int objid = -1;

                    if (status >= 0) {
                        message_ = result.p("message").i();
                        can_acknowledge = result.p("can_acknowledge").a();
                        account_id = result.p("account_id").h();
                        objid = result.p("objid").d();
                    }

                    SensorListAdapter.SensorItem item = new SensorListAdapter.SensorItem(name, status, message_);
                    item.acknowledgeable = can_acknowledge;
                    item.accountId = account_id;
                    item.objId = objid;

                    adapter.addItem(item);
                }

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

                alarmResponseString = new String(message.e(), "UTF-8");

                showError(alarmResponseString);
            }
        }
        catch (Exception ex) {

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

        // Null rows and -1 rows cannot be opened.
        if (null == item) {

            return;
        }

        if (item.status == -1) {

            return;
        }

        Intent showAlarmIntent = new Intent(this, SensorDetailsActivity.class);
        showAlarmIntent.putExtra("name", item.name);
        showAlarmIntent.putExtra("status", item.status);
        showAlarmIntent.putExtra("message", item.message);
        showAlarmIntent.putExtra("can_acknowledge", item.acknowledgeable);
        showAlarmIntent.putExtra("objid", item.objId);
        showAlarmIntent.putExtra("account_id", item.accountId);
        showAlarmIntent.putExtra("device_id", deviceId);
        // Request code 1 pairs with result 1024 in onActivityResult to trigger a reload.
        startActivityForResult(showAlarmIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("PRTG", "Request Code: " + requestCode);

        // Only a completed acknowledgement reloads; leaving the details screen any other way keeps
        // the current list.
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

            @Override
            public void c(int index) {

                // Pull-to-refresh is allowed only at index 0; elsewhere a downward swipe goes to
                // the list.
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

        apiClient.d();

        l_2.c.c(apiClient, this);

        if (adapter.getItemCount() == 0) {

            refreshLayout.setRefreshing(true);

            loadDevices();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (apiClient != null) {

            l_2.c.a(apiClient, this);
            apiClient.f();
        }
    }
}
