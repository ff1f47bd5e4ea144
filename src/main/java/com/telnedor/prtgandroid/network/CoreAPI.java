/*
 * Builds the request URL strings that the app sends to a monitoring server's HTTP API; no request
 * is made here. Most builders join the account's base URI and an endpoint path with the username
 * (passed through Utilities.encode) and the stored passhash, then add endpoint-specific
 * parameters. The instance builders read the shared mAccount field, which the constructor or
 * setAccount sets, while the static builders take an Account argument directly. The instance
 * builders dereference mAccount without a null check, so callers can use isAccountValid before
 * building.
 */
package com.telnedor.prtgandroid.network;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.utility.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class CoreAPI {

    /**
     * Log tag shared by the constructor and setAccount debug messages.
     */
    private static final String TAG = "CoreAPI";

    /**
     * Table names usable as the table argument of getTable, which appends the value unchanged
     * after &content=.
     */
    public static final String TABLE_CHANNELS = "channels";
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_LIBOBJECTS = "libobjects";
    public static final String TABLE_LIBRARIES = "library";
    public static final String TABLE_MAPS = "maps";
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_REPORTS = "reports";
    public static final String TABLE_SENSORS = "sensors";
    public static final String TABLE_SENSORS_XREF = "sensorxref";
    public static final String TABLE_STORED_REPORTS = "storedreports";
    public static final String TABLE_TICKETS = "tickets";
    public static final String TABLE_TICKET_DATA = "ticketdata";
    public static final String TABLE_USERGROUPS = "usergroups";
    public static final String TABLE_USERS = "users";
    public static final String TABLE_VALUES = "values";

    /**
     * Supplies the URI, username and passhash for every instance builder; it stays null if the
     * constructor received null, until setAccount replaces it.
     */
    private Account mAccount;

    /**
     * A null account is accepted and only skips the log line; the URL builders will then fail
     * until setAccount is called.
     */
    public CoreAPI(Account acc) {
        if (acc != null) {
            Log.d(TAG, "init with account: " + acc.mServer);
        }
        mAccount = acc;
    }

    /**
     * Static so it works with any account; the token is appended as given, without encoding.
     */
    public static String getCloudDeregistration(Account acc, String regId) {
        return String.format("%s/api/unregisterpush.htm?username=%s&passhash=%s&token=%s", acc.getUri(), Utilities.encode(acc.mUsername), acc.mPasshash, regId);
    }

    /**
     * Sends the device model, encoded, as the push name, and fixes mobile=2; the token goes in
     * unencoded.
     */
    public static String getCloudRegistration(Account acc, String regId) {
        return String.format("%s/api/registerpush.htm?username=%s&passhash=%s&name=%s&token=%s&mobile=2", acc.getUri(), Utilities.encode(acc.mUsername), acc.mPasshash, Utilities.encode(Build.MODEL), regId);
    }

    /**
     * Carries no credentials; it only appends the passhash endpoint path to the given URI.
     */
    public static String getPasshash(String uri) {
        return String.format(Locale.US, "%s/api/getpasshash.htm", uri);
    }

    /**
     * Status 0 = pause, Status 1 = resume
     */
    private String getPauseResume(int id, int status) {
        // The status becomes the action parameter: getPause passes 0 for an indefinite pause and
        // getResume passes 1.
        return String.format(Locale.US, "%s/api/pause.htm?username=%s&passhash=%s&id=%d&action=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id, status);
    }

    /**
     * Duration is added only when positive, and the message only when non-empty, so zero or
     * negative durations and null or empty messages leave just id and credentials.
     */
    public String getAcknowledgeAlarm(int id, int duration, String message) {
        String url = String.format(Locale.US, "%s/api/acknowledgealarm.htm?username=%s&passhash=%s&id=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id);
        StringBuilder sb = new StringBuilder(url);
        if (duration > 0) {
            sb.append("&duration=");
            sb.append(duration);
        }

        if (message != null && !message.isEmpty()) {
            try {
                // URLEncoder turns spaces into plus signs, so "disk full" becomes
                // &ackmsg=disk+full.
                String acknowledgeMessage = URLEncoder.encode(message, "utf-8");

                sb.append("&ackmsg=");
                sb.append(acknowledgeMessage);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * @param objectid the object id, left out of the url if negative
     * @param users the users to check; if null, "new" is sent instead
     * @return the url
     */
    public String getAllowedTicketUsers(int objectid, List<String> users) {
        // A negative objectid drops the objectid parameter, and null users sends id=new; for
        // objectid 5 and users [a, b] the tail is &objectid=5&id=a,b&. User names are joined
        // unencoded.
        return String.format("%s/api/userlist.json?username=%s&passhash=%s%s&id=%s&", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, objectid >= 0 ? ("&objectid=" + objectid) : "", users != null  ? TextUtils.join(",", users) : "new");
    }

    /**
     * Passes -1 so the objectid parameter is left out.
     */
    public String getAllowedTicketUsers(List<String> users) {
        return getAllowedTicketUsers(-1, users);
    }

    /**
     * The assignee is inserted as given; only the title is encoded.
     */
    public String getAssignTicket(String object, String title) {
        return String.format("%s/api/assignticket.htm?username=%s&passhash=%s&assigned=%s&content=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, object, Utilities.encode(title));
    }

    public String getAutoDiscover(int id) {
        return String.format(Locale.US, "%s/api/discovernow.htm?username=%s&passhash=%s&id=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id);
    }

    public String getChannelEdit(long id, int channel) {
        // The nested action URL is percent-encoded inside the outer query, and %% in the format
        // yields a literal %; id 42 and channel 3 give
        // action=/controls/channeledit.htm%3Fandroid%3Dtrue%26id%3D42%26channel%3d3.
        return String.format(Locale.US, "%s/wingui.htm?username=%s&passhash=%s&action=/controls/channeledit.htm%%3Fandroid%%3Dtrue%%26id%%3D%d%%26channel%%3d%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id, channel);
    }

    public String getChartLegend(int sensId) {
        return String.format(Locale.US, "%s/api/chartlegend.json?username=%s&passhash=%s&id=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, sensId);
    }

    /**
     * Carries credentials only; no ticket parameters are added here.
     */
    public String getCloseTicket() {
        return String.format("%s/api/closeticket.htm?username=%s&passhash=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash);
    }

    public String getEditTicket() {
        return String.format("%s/api/editticket.htm?username=%s&passhash=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash);
    }

    /**
     * Always sends action=toggle, so the same call both adds and removes the favorite.
     */
    public String getFavorite(int id) {
        return String.format(Locale.US, "%s/api/fave.htm?username=%s&passhash=%s&id=%d&action=toggle", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id);
    }

    public String getFullscreenGraph(int id, int width, int height, boolean darkMode) {
        // SVG chart with an encoded @@notitle@@ title, legend off and base font size 20; darkMode
        // selects theme 1, else 0.
        return String.format(Locale.US, "%s/chart.svg?type=graph&graphtitle=%%40%%40notitle%%40%%40&graphstyling=showLegend%%3D%%270%%27+baseFontSize%%3D%%2720%%27&username=%s&passhash=%s&width=%d&height=%d&id=%d&theme=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, width, height, id, darkMode ? 1 : 0);
    }

    public String getGraph(int channelId, int width, int height, boolean withLegend, boolean darkMode) {
        // PNG chart; the legend flag is the second format argument and lands as '1' or '0' inside
        // the encoded graphstyling value, with base font size 12.
        return String.format(Locale.US, "%s/chart.png?type=graph&graphstyling=showLegend%%3D%%27%d%%27+baseFontSize%%3D%%2712%%27&username=%s&passhash=%s&width=%d&height=%d&id=%d&theme=%d", mAccount.getUri(), withLegend ? 1 : 0, Utilities.encode(mAccount.mUsername), mAccount.mPasshash, width, height, channelId, darkMode ? 1 : 0);
    }

    /**
     * Get graph as vector graphics.
     */
    public String getGraphSvg(int channelId, int width, int height, boolean withLegend, boolean darkMode) {
        // Same parameters and argument order as getGraph; only the chart.svg path differs.
        return String.format(Locale.US, "%s/chart.svg?type=graph&graphstyling=showLegend%%3D%%27%d%%27+baseFontSize%%3D%%2712%%27&username=%s&passhash=%s&width=%d&height=%d&id=%d&theme=%d", mAccount.getUri(), withLegend ? 1 : 0, Utilities.encode(mAccount.mUsername), mAccount.mPasshash, width, height, channelId, darkMode ? 1 : 0);
    }

    public String getHistoricData(int id, String startDate, String endDate, int averagingInterval) {
        // Start and end dates are inserted as given, so callers must supply them already in
        // URL-safe form.
        return String.format(Locale.US, "%s/historicdata_html.htm?username=%s&passhash=%s&id=%d&sdate=%s&edate=%s&avg=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id, startDate, endDate, averagingInterval);
    }

    public String getLibraryOverview(int id) {
        return String.format(Locale.US, "%s/wingui.htm?username=%s&passhash=%s&action=/controls/liboverview.htm?id=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id);
    }

    public String getMap(int id) {
        // interval=0 and the bare noautoscale flag are fixed for every map.
        return String.format(Locale.US, "%s/mapshow.htm?username=%s&passhash=%s&interval=0&id=%d&noautoscale", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id);
    }

    public String getObjectEdit(long id) {
        // The encoded action tail is passed as an argument rather than written in the format
        // string, so its % signs need no doubling; id 7 ends the URL with
        // objectdata.htm%3Fandroid=true%26id%3D7.
        return String.format("%s/wingui.htm?username=%s&passhash=%s&action=/controls/objectdata.htm%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, "%3Fandroid=true%26id%3D" + id);
    }

    public String getObjectProperty(int id, String property) {
        // The property name is inserted without encoding.
        return String.format(Locale.US, "%s/api/getobjectproperty.htm?&show=text&username=%s&passhash=%s&id=%d&name=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id, property);
    }

    public String getObjectStatus(int id, String name) {
        return String.format(Locale.US, "%s/api/getobjectstatus.htm?username=%s&passhash=%s&id=%d&name=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id, name);
    }

    public String getOpenTicket() {
        return String.format("%s/api/addticket.htm?username=%s&passhash=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash);
    }

    /**
     * Pause Object (0 minutes = pause indefinite)
     */
    public String getPause(int id, int duration, String message) {
        // Zero selects the indefinite pause endpoint; any other value, including a negative one,
        // goes to pauseobjectfor with that duration.
        String link;

        if (duration == 0) {
            link = getPauseResume(id, 0);
        } else {
            link = String.format(Locale.US, "%s/api/pauseobjectfor.htm?username=%s&passhash=%s&id=%d&duration=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id, duration);
        }

        // append pause message
        if (message != null && !message.isEmpty()) {
            // The pause message goes through Utilities.encode, unlike getAcknowledgeAlarm, which
            // uses URLEncoder.
            link += "&pausemsg=" + Utilities.encode(message);
        }
        return link;
    }

    public String getRequestId(String udpType, int objId, int start, int count, String startDate, String endDate, String filter) {
        // First step of a two-step fetch: the server's reply supplies the request ID that
        // getUdpMessageList needs. Type, dates and filter are inserted unencoded.
        return String.format(Locale.US, "%s/api/requestudpmessagelist.htm?username=%s&passhash=%s&type=%s&id=%d&start=%d&count=%d&sdate=%s&edate=%s&filter=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, udpType, objId, start, count, startDate, endDate, filter);
    }

    public String getResolveTicket() {
        return String.format("%s/api/resolveticket.htm?username=%s&passhash=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash);
    }

    public String getResume(int id) {
        // Resume reuses the pause endpoint with action 1.
        return getPauseResume(id, 1);
    }

    public String getRunReport(int objId, String start, String stop, String procId, String email, String compression) {
        // Requests a manually bounded report period; the start, stop, processing, email and
        // compression values are inserted as given.
        return String.format(Locale.US, "%s/generatereport.htm?username=%s&passhash=%s&id=%d&report_period=manual&specific_period=0&manual_period_start=%s&manual_period_end=%s&report_processing=%s&report_emailaddress=%s&report_compressing=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, objId, start, stop, procId, email, compression);
    }

    public String getScanNow(int sensorId) {
        return String.format(Locale.US, "%s/api/scannow.htm?username=%s&passhash=%s&id=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, sensorId);
    }

    public String getSearch(String query) {
        // The search text is passed through Utilities.encode twice, unlike every other parameter
        // in this class.
        return String.format(Locale.US, "%s/api/searchall.json?username=%s&passhash=%s&searchtext=%s&output=json", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, Utilities.encode(Utilities.encode(query)));
    }

    public String getSensorTypes() {
        return String.format(Locale.US, "%s/api/sensortypesinuse.json?username=%s&passhash=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash);
    }

    public String getSetPriority(int id, int priority) {
        return String.format(Locale.US, "%s/api/setpriority.htm?username=%s&passhash=%s&id=%d&prio=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id, priority);
    }

    public String getSetTicketPriority(int id, int priority) {
        return String.format(Locale.US, "%s/api/setticketpriority.htm?username=%s&passhash=%s&id=%d&priority=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, id, priority);
    }

    public String getStaticGeoMap(int id, int width, int height) {
        // The id and size parameters are built first and encoded as one value for the nested what
        // URL, which points back at the same server; the screenshot request sets a 60000 timeout.
        String params = String.format(Locale.US, "id=%d&width=%d&height=%d", id, width, height);
        return String.format(Locale.US, "%s/controls/screenshot.htm?username=%s&passhash=%s&timeout=60000&what=%s/geomap_static.htm?%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, mAccount.getUri(), Utilities.encode(params));
    }

    public String getStaticMap(int id) {
        // The nested URL has only one parameter, so it is embedded without encoding.
        return String.format(Locale.US, "%s/controls/screenshot.htm?username=%s&passhash=%s&timeout=60000&what=%s/mapshow_static.htm?id=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, mAccount.getUri(), id);
    }

    public String getStatus() {
        // The status request always uses id=0.
        return String.format(Locale.US, "%s/api/getstatus.htm?id=0&username=%s&passhash=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash);
    }

    public String getTable(String table, @NonNull String[] columns, int objId, String filter) {
        // Defaults the sort order to probegroupdevice.
        return getTable(table, columns, objId, filter, "probegroupdevice");
    }

    public String getTable(String table, @NonNull String[] columns, int objId, String filter, String sortBy) {
        mAccount.mServer.isEmpty();
        StringBuilder sb = new StringBuilder(mAccount.getUri());
        sb.append("/api/table.json?output=json");
        sb.append("&username=").append(Utilities.encode(mAccount.mUsername));
        sb.append("&passhash=").append(mAccount.mPasshash);
        sb.append("&content=").append(table);
        // A null sortBy leaves the server's default order.
        if (sortBy != null) {
            sb.append("&sortby=").append(sortBy);
        }
        // Columns are joined with commas; the array must not be null.
        sb.append("&columns=").append(TextUtils.join(",", columns));

        // A negative objId leaves the id parameter out, as with getAllowedTicketUsers.
        if (objId >= 0) {
            sb.append("&id=").append(objId);
        }

        // The filter is appended raw, and an ampersand is added only if it lacks one, so
        // "filter_status=5" and "&filter_status=5" both yield &filter_status=5.
        if (filter != null && !filter.isEmpty()) {
            if (!filter.startsWith("&")) {
                sb.append('&');
            }
            sb.append(filter);
        }

        return sb.toString();
    }

    /**
     * Get a udp message list which was requested before from the server.
     * This request needs a request ID which can be acquired by using
     * link {@link #getRequestId(String, int, int, int, String, String, String)}
     *
     * @param udpType the udp message list type
     * @param requestId the request ID
     * @return the constructed corresponding URL
     */
    public String getUdpMessageList(String udpType, int requestId) {
        return String.format(Locale.US, "%s/api/udpmessageliststatus.json?username=%s&passhash=%s&type=%s&requestid=%d", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, udpType, requestId);
    }

    public String getUdpMessageListTable(int sensId, String udpType, int udpMsgId) {
        // Reads every message from start 0 with a very large count, newest first through
        // sortby=-datetime, for one sensor, type and message id.
        return String.format(Locale.US, "%s/api/table.json?output=json&username=%s&passhash=%s&id=%d&udptype=%s&udpmsgid=%d&start=0&count=20000000&sortby=-datetime&content=udpmessage&columns=datetime,source=textraw,host,message,value,msgid,name,knowntime,condition,location,procid,tags&subcheck=1&content=udpmessage", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash, sensId, udpType, udpMsgId);
    }

    public String getUsertags() {
        return String.format(Locale.US, "%s/api/usertags.json?username=%s&passhash=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash);
    }

    public boolean isAccountValid() {
        // Null-safe, unlike the builders, so it can guard them before any URL is built.
        return mAccount != null && mAccount.isValid();
    }

    public String postEditSettings() {
        // Carries credentials only; the settings themselves are not added here.
        return String.format(Locale.US, "%s/editsettings?username=%s&passhash=%s", mAccount.getUri(), Utilities.encode(mAccount.mUsername), mAccount.mPasshash);
    }

    /**
     * Logging reads newAcc.mServer first, so a null account throws here instead of being stored.
     */
    public void setAccount(Account newAcc) {
        Log.d(TAG, "set new account: " + newAcc.mServer);

        mAccount = newAcc;
    }

}
