/*
 * Builds request URL strings for the server's HTTP API and sends nothing itself; callers receive
 * the finished string. Almost every builder formats the Account's getUri() base, then the
 * URL-encoded mUsername, then authenticationType() unencoded as a parameter name with the encoded
 * authentication() as its value, followed by endpoint-specific parameters. Free text such as
 * search text, messages and device names goes through encode. Dates, tokens, property names and
 * user ids are inserted exactly as passed. getPause and getResume share getPauseResume, the two
 * getTable overloads take their content value from ContentType, and getPasshash is the only
 * builder that takes raw credentials instead of an Account.
 */
package com.telnedor.prtgandroid.wrappers;

import android.os.Build;
import android.text.TextUtils;

import com.telnedor.prtgandroid.models.Account;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class JsonAPI {

    /**
     * Returns "" for null so no "null" text reaches a URL, and otherwise UTF-8 form encoding, e.g.
     * "a b&c" becomes "a+b%26c"; if the charset is rejected the text is returned unencoded.
     */
    public static String encode(String string) {
        String res;
        if (string == null) {
            res = "";
        } else {
            try {
                res = URLEncoder.encode(string, "utf-8");
            } catch (UnsupportedEncodingException e) {
                res = string;
            }
        }
        return res;
    }

    /**
     * Takes the server prefix as given and appends "/api/...", so a server ending in '/' would
     * produce "//api"; only username and password are encoded.
     */
    public static String getPasshash(String server, String username, String password) {
        return String.format(Locale.US, "%s/api/getpasshash.htm?username=%s&password=%s",
                server, encode(username), encode(password));
    }

    public static String getFavorite(Account account, int id) {
        // Placeholder order shared by the Account builders: base URI, encoded user name, the
        // authentication parameter name, then its encoded value.
        return String.format(Locale.US, "%s/api/fave.htm?username=%s&%s=%s&id=%d&action=toggle",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), id);
    }

    /**
     * searchText is encoded, so null gives an empty searchtext value.
     */
    public static String getSearch(Account account, String searchText) {
        return String.format(Locale.US, "%s/api/searchall.json?username=%s&%s=%s&searchtext=%s&output=json",
                account.getUri(),
                encode(account.mUsername), account.authenticationType(), encode(account.authentication()),
                encode(searchText));
    }

    public static String getStatus(Account account) {
        return String.format(Locale.US, "%s/api/getstatus.htm?id=0&username=%s&%s=%s",
                account.getUri(),
                encode(account.mUsername), account.authenticationType(), encode(account.authentication()));
    }

    @SuppressWarnings("WeakerAccess")
    public static String getSetPriority(Account account, int id, int priority) {
        return String.format(Locale.US, "%s/api/setpriority.htm?username=%s&%s=%s&id=%d&prio=%d",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), id, priority);
    }

    /**
     * noautoscale is appended as a bare flag with no value.
     */
    public static String getMap(Account account, int id) {
        return String.format(Locale.US, "%s/mapshow.htm?username=%s&%s=%s&interval=0&id=%d&noautoscale",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), id);
    }

    @SuppressWarnings("WeakerAccess")
    public static String getStaticMap(Account account, int id) {
        // The what value is a second URL on the same server; it is the last parameter and contains
        // no '&', so its inner "?id=" stays part of that value.
        return String.format(Locale.US, "%s/controls/screenshot.htm?username=%s&%s=%s&timeout=60000&what=%s/mapshow_static.htm?id=%d",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), account.getUri(), id);
    }

    @SuppressWarnings("WeakerAccess")
    public static String getStaticGeoMap(Account account, int id, int width, int height) {
        // This inner query has several '&'-separated fields, so it is encoded as a whole:
        // id=5&width=300&height=200 becomes id%3D5%26width%3D300%26height%3D200, which keeps the
        // fields inside what instead of turning them into outer parameters.
        String param = String.format(Locale.US, "id=%d&width=%d&height=%d", id, width, height);
        return String.format(Locale.US, "%s/controls/screenshot.htm?username=%s&%s=%s&timeout=60000&what=%s/geomap_static.htm?%s",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), account.getUri(), encode(param));
    }

    public static String getAutoDiscover(Account account, int id) {
        return String.format(Locale.US, "%s/api/discovernow.htm?username=%s&%s=%s&id=%d",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), id);
    }

    @SuppressWarnings("WeakerAccess")
    public static String getHistoricData(Account account, int id, String start, String end, int avg) {
        // start and end are inserted unencoded, so they must already be URL-safe.
        return String.format(Locale.US, "%s/historicdata_html.htm?username=%s&%s=%s&id=%d&sdate=%s&edate=%s&avg=%d",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), id, start, end, avg);
    }

    @SuppressWarnings("WeakerAccess")
    public static String getLibraryOverview(Account account, int id) {
        // The action value is a path carrying its own unencoded "?id=", which works because it is
        // the final parameter.
        return String.format(Locale.US, "%s/wingui.htm?username=%s&%s=%s&action=/controls/liboverview.htm?id=%d",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), id);
    }

    /**
     * A duration of 0 switches to pause.htm with action=0 through getPauseResume; any other
     * duration uses pauseobjectfor.htm. For example, id 7, duration 0 and message "x y" end in
     * "&id=7&action=0&pausemsg=x+y".
     */
    public static String getPause(Account account, int id, int duration, String message) {
        String ret;
        if (duration == 0) {
            ret = getPauseResume(account, id, 0);
        } else {
            ret = String.format(Locale.US, "%s/api/pauseobjectfor.htm?username=%s&%s=%s&id=%d&duration=%d",
                    account.getUri(), encode(account.mUsername), account.authenticationType(),
                    encode(account.authentication()), id, duration);
        }
        // The message is appended to whichever URL was chosen; null or empty adds nothing.
        if (message != null && !message.isEmpty())
            ret += "&pausemsg=" + encode(message);
        return ret;
    }

    public static String getScanNow(Account account, int id) {
        return String.format(Locale.US, "%s/api/scannow.htm?username=%s&%s=%s&id=%d",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), id);
    }

    public static String getResume(Account account, int id) {
        // Resume and pause share one endpoint and differ only in action: 1 here, 0 from getPause.
        return getPauseResume(account, id, 1);
    }

    private static String getPauseResume(Account account, int id, int status) {
        return String.format(Locale.US, "%s/api/pause.htm?username=%s&%s=%s&id=%d&action=%d",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), id, status);
    }

    /**
     * ackTime of 0 or less omits duration. The message is encoded inline rather than through
     * encode, so if UTF-8 is rejected the message is dropped and a stack trace printed, instead of
     * being sent raw.
     */
    public static String getAcknowledgeAlarm(Account account, int objectId, int ackTime, String message) {
        final String baseUrl = "%s/api/acknowledgealarm.htm?username=%s&%s=%s&id=%d";
        String url = String.format(Locale.US, baseUrl, account.getUri(),
                encode(account.mUsername),
                account.authenticationType(),
                encode(account.authentication()),
                objectId);

        StringBuilder sb = new StringBuilder(url);
        boolean hasDurationParameter = ackTime > 0;
        if (hasDurationParameter) {
            sb.append("&duration=").append(ackTime);
        }

        if (message != null && !message.isEmpty()) {
            try {
                String escapedMessage = URLEncoder.encode(message, "utf-8");

                sb.append("&ackmsg=");
                sb.append(escapedMessage);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static String getGraph(Account account, int objectId, int width, int height, boolean legend) {
        // graphstyling is already percent-encoded in the format string: each %% prints as %, so
        // legend true yields showLegend%3D%271%27+baseFontSize%3D%2712%27, which reads
        // showLegend='1' baseFontSize='12' once decoded.
        return String.format(Locale.US, "%s/chart.png?type=graph&graphstyling=showLegend%%3D%%27%d%%27+baseFontSize%%3D%%2712%%27&username=%s&%s=%s&width=%d&height=%d&id=%d",
                account.getUri(),
                legend ? 1 : 0,
                encode(account.mUsername),
                account.authenticationType(),
                encode(account.authentication()),
                width,
                height,
                objectId);
    }

    public static String getGraphSvg(Account account, int objectId, int width, int height, boolean legend) {
        // Same parameters as getGraph, but the request asks for chart.svg instead of chart.png.
        return String.format(Locale.US, "%s/chart.svg?type=graph&graphstyling=showLegend%%3D%%27%d%%27+baseFontSize%%3D%%2712%%27&username=%s&%s=%s&width=%d&height=%d&id=%d",
                account.getUri(),
                legend ? 1 : 0,
                encode(account.mUsername),
                account.authenticationType(),
                encode(account.authentication()),
                width,
                height,
                objectId);
    }

    @SuppressWarnings("ConstantConditions")
    public static String getFullscreenGraph(Account account, int objectId, int width, int height) {
        // The legend is fixed off and the font size is 20 rather than 12; graphtitle is the
        // percent-encoded text @@notitle@@.
        return String.format(Locale.US, "%s/chart.svg?type=graph&graphtitle=%%40%%40notitle%%40%%40&graphstyling=showLegend%%3D%%270%%27+baseFontSize%%3D%%2720%%27&username=%s&%s=%s&width=%d&height=%d&id=%d",
                account.getUri(),
                encode(account.mUsername),
                account.authenticationType(),
                encode(account.authentication()),
                width,
                height,
                objectId);
    }

    /**
     * Because %s formats an enum through toString, each constant is sent as its lower-case value
     * in getTable's content parameter; e.g. SENSORS_XREF gives content=sensorxref.
     */
    public enum ContentType {
        HISTORY("history"), MESSAGES("messages"), MAPS("maps"), REPORTS("reports"),
        CHANNELS("channels"), SENSORS("sensors"), SENSORS_XREF("sensorxref"),
        STORED_REPORTS("storedreports"), TODOS("todos"), TICKETS("tickets"),
        TICKET_DATA("ticketdata"), LIBRARIES("library"), USERS("users"),
        USERGROUPS("usergroups");

        private String mValue;

        ContentType(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    public static String getTable(Account account, ContentType content, String[] columns,
                                  int id, String filter) {
        // Defaults the sortby value to "probegroupdevice".
        return getTable(account, content, columns, id, filter, "probegroupdevice");
    }

    public static String getObjectProperty(Account account, int id, String name)
    {
        // name is inserted unencoded.
        return String.format(Locale.US,
                "%s/api/getobjectproperty.htm?username=%s&%s=%s&id=%d&name=%s",
                account.getUri(),
                encode(account.mUsername),
                account.authenticationType(),
                encode(account.authentication()),
                id,
                name);
    }

    public static String postEditSettings(Account account)
    {
        // The URL carries only the endpoint and credentials; no settings parameters are added
        // here.
        return String.format(Locale.US,
                "%s/editsettings?username=%s&%s=%s",
                account.getUri(),
                encode(account.mUsername),
                account.authenticationType(),
                encode(account.authentication()));
    }

    public static String getTable(Account account, ContentType content, String[] columns,
                                  int id, String filter, String order) {
        // A null account fails here with UnsupportedOperationException rather than later in
        // getUri.
        if (account == null)
            throw new UnsupportedOperationException("Account is null");

        final String base = "%s/api/table.json?output=json&username=%s&%s=%s&content=%s&sortby=%s&columns=";

        String url = String.format(Locale.US, base,
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), content, order);
        StringBuilder sb = new StringBuilder(url);

        // Column names are joined with commas and are not encoded.
        sb.append(TextUtils.join(",", columns));
        // A negative id leaves the id parameter out entirely.
        if (id >= 0)
            sb.append("&id=").append(id);
        // filter is raw query text, and '&' is added only when it is missing, so
        // "filter_type=ping" and "&filter_type=ping" give the same URL. With columns {objid,name},
        // id 10 and that filter the URL ends in "columns=objid,name&id=10&filter_type=ping".
        if (filter != null && !filter.isEmpty()) {
            if (!filter.startsWith("&"))
                sb.append('&');
            sb.append(filter);
        }
        return sb.toString();
    }

    public static String getSensorTypes(Account account) {
        return String.format(Locale.US, "%s/api/sensortypesinuse.json?username=%s&%s=%s",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()));
    }

    public static String getUsertags(Account account) {
        return String.format(Locale.US, "%s/api/usertags.json?username=%s&%s=%s",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()));
    }

    public static String getCloseTicket(Account account) {
        // No numeric placeholders are used, so leaving out Locale.US does not change the output;
        // as in the next three methods, only the endpoint and credentials are built.
        return String.format("%s/api/closeticket.htm?username=%s&%s=%s",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()));
    }

    public static String getResolveTicket(Account account) {
        return String.format("%s/api/resolveticket.htm?username=%s&%s=%s",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()));
    }

    public static String getOpenTicket(Account account) {
        return String.format("%s/api/addticket.htm?username=%s&%s=%s",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()));
    }

    public static String getEditTicket(Account account) {
        return String.format("%s/api/editticket.htm?username=%s&%s=%s",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()));
    }

    public static String getAllowedTicketUsers(Account account, List<String> assignedUsers) {
        // -1 is the "no object" value that makes the overload below omit objectid.
        return getAllowedTicketUsers(account, -1, assignedUsers);
    }

    public static String getAllowedTicketUsers(Account account, int objectId,  List<String> assignedUsers){
        // A negative objectId omits "&objectid=". id holds the assigned names joined by commas,
        // unencoded, or "new" when the list is null, and a trailing '&' is always left. For
        // example, objectId 4 and [a, b] end in "&objectid=4&id=a,b&".
        return String.format("%s/api/userlist.json?username=%s&%s=%s%s&id=%s&",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), objectId >= 0 ? "&objectid=" + objectId : "", assignedUsers != null ? TextUtils.join(",", assignedUsers) : "new");
    }

    public static String getAssignTicket(Account account, String userId, String text) {
        // userId is inserted as given; only the text content is encoded.
        return String.format("%s/api/assignticket.htm?username=%s&%s=%s&assigned=%s&content=%s",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), userId, encode(text));
    }

    public static String getSetTicketPriority(Account account, int id, int prio) {
        return String.format(Locale.US, "%s/api/setticketpriority.htm?username=%s&%s=%s&id=%d&priority=%d",
                account.getUri(), encode(account.mUsername), account.authenticationType(),
                encode(account.authentication()), id, prio);
    }

    public static String getObjectEdit(Account account, long id) {
        // The pre-encoded inner query is passed as an argument rather than written into the
        // format, so its % signs are not read as format specifiers; the long id is appended by
        // concatenation.
        return String.format("%s/wingui.htm?username=%s&%s=%s&action=/controls/objectdata.htm%s", account.getUri(),
                encode(account.mUsername), account.authenticationType(), encode(account.authentication()),
                "%3Fandroid=true%26id%3D" + id);
    }

    public static String getChannelEdit(Account account, long id, int channelid) {
        // The inner query is written into the format with %% escapes; id 12 and channel 3 give
        // "channeledit.htm%3Fandroid%3Dtrue%26id%3D12%26channel%3d3".
        return String.format(Locale.US, "%s/wingui.htm?username=%s&%s=%s&action=/controls/channeledit.htm%%3Fandroid%%3Dtrue%%26id%%3D%d%%26channel%%3d%d", account.getUri(),
                encode(account.mUsername), account.authenticationType(), encode(account.authentication()),
                id, channelid);
    }

    public static String getRunReport(Account account, int id, String start, String end, String processing, String email, String compressing) {
        // report_period=manual and specific_period=0 are fixed. start, end, processing, email and
        // compressing are all inserted unencoded.
        return String.format(Locale.US, "%s/generatereport.htm?username=%s&%s=%s&id=%d&report_period=manual&specific_period=0&manual_period_start=%s&manual_period_end=%s&report_processing=%s&report_emailaddress=%s&report_compressing=%s",
                account.getUri(),
                encode(account.mUsername), account.authenticationType(), encode(account.authentication()),
                id, start, end, processing, email, compressing);
    }

    public static String getCloudDeregistration(Account account, String token) {
        // The token is inserted unencoded.
        return String.format("%s/api/unregisterpush.htm?username=%s&%s=%s&token=%s",
                account.getUri(),
                encode(account.mUsername), account.authenticationType(), encode(account.authentication()),
                token);
    }

    public static String getCloudRegistration(Account account, String token) {
        // The device model from Build.MODEL is encoded into name, the token is inserted as given,
        // and mobile=2 is fixed.
        return String.format("%s/api/registerpush.htm?username=%s&%s=%s&name=%s&token=%s&mobile=2",
                account.getUri(),
                encode(account.mUsername), account.authenticationType(), encode(account.authentication()),
                encode(Build.MODEL),
                token);
    }

    public static String getChartLegend(Account account, int id) {
        return String.format(Locale.US, "%s/api/chartlegend.json?username=%s&%s=%s&id=%d",
                account.getUri(),
                encode(account.mUsername), account.authenticationType(), encode(account.authentication()),
                id);
    }
}
