package com.telnedor.prtgandroid.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MonitoringServer;

/**
 * The stand-in server answers the app's calls from the world a test gives it. CoreAPI, CoreNetwork
 * and Account are not in the build yet, so the requests go through the same OkHttp client setup
 * as CoreNetwork's (HTTP/1.1, no redirects, the app's UserAgentInterceptor, NetworkException on
 * a non-2xx answer) and the answers are read by the app's GlobalStatusEvent and XmlParser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StandInServerTest {
    private static final String WORLD = "{'server':{'version':'23.2.84.1566'},"
            + "'users':[{'id':7,'name':'ann','password':'pw','passhash':'1234567890'}],"
            + "'objects':[{'id':0,'parent':-1,'kind':'group','name':'Root'},{'id':1,'parent':0,'kind':'probe','name':'Probe'},"
            + "{'id':2,'parent':1,'kind':'device','name':'dev'},"
            + "{'id':3,'parent':2,'kind':'sensor','name':'Ping','status':3,'channels':[{'id':0,'name':'Time','unit':'msec','lastvalue':12}]},"
            + "{'id':4,'parent':2,'kind':'sensor','name':'HTTP','status':5,'message':'refused'},"
            + "{'id':5,'parent':2,'kind':'sensor','name':'Disk','status':3},"
            + "{'id':6,'parent':2,'kind':'sensor','name':'CPU','status':7}]}";

    private MonitoringServer server;
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void setUp() {
        server = MonitoringServer.start(0, JsonParser.parseString(WORLD).getAsJsonObject());
        client.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        client.setFollowRedirects(false);
        client.networkInterceptors().add(new UserAgentInterceptor());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String fetch(String pathAndQuery, RequestBody form) throws IOException {
        Request.Builder b = new Request.Builder().url(server.baseUrl() + pathAndQuery).addHeader("Accept-Encoding", "deflate");
        Response response = client.newCall((form == null ? b : b.post(form)).build()).execute();
        if (!response.isSuccessful() && !response.isRedirect()) throw new NetworkException(response.code(), response.message());
        return response.body().string();
    }

    @Test
    public void statusAndSensorsComeFromTheWorld() throws IOException {
        String passhash = fetch("/api/getpasshash.htm", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "username=ann&password=pw")).trim();
        assertEquals("1234567890", passhash);
        String auth = "username=ann&passhash=" + passhash;

        GlobalStatusEvent status = new Gson().fromJson(fetch("/api/getstatus.htm?id=0&" + auth, null), GlobalStatusEvent.class);
        assertEquals("1", status.Alarms);
        assertEquals("2", status.UpSens);
        assertEquals("1", status.PausedSens);
        assertEquals("23.2.84.1566", status.Version);

        JsonObject table = JsonParser.parseString(fetch("/api/table.json?output=json&" + auth
                + "&content=sensors&sortby=probegroupdevice&columns=objid,sensor,device,status,lastvalue,priority,probegroupdevice&id=2"
                + "&filter_status=5&filter_status=3&sortby=-sensor&count=2&start=0", null)).getAsJsonObject();
        assertEquals(3, table.get("treesize").getAsInt());
        JsonArray rows = table.getAsJsonArray("sensors");
        assertEquals(2, rows.size());
        assertEquals("Ping", rows.get(0).getAsJsonObject().get("sensor").getAsString());
        assertEquals("12 msec", rows.get(0).getAsJsonObject().get("lastvalue").getAsString());
        assertEquals("[0,1,2,3]", rows.get(0).getAsJsonObject().get("probegroupdevice").toString());
        assertEquals(5, rows.get(1).getAsJsonObject().get("status_raw").getAsInt());

        String xml = fetch("/api/getobjectstatus.htm?" + auth + "&id=4&name=status", null);
        Map<?, ?> result = new XmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("5", result.get(XmlParser.TAG_RESULT));
    }

    @Test
    public void aWrongPasshashIsRefusedWith401() throws IOException {
        try {
            fetch("/api/getstatus.htm?id=0&username=ann&passhash=999", null);
            fail("expected a 401");
        } catch (NetworkException e) {
            assertEquals(401, e.getStatusCode());
        }
    }
}
