/*
 * Starts MonitoringServer with a small world of one group, one probe, one device and four sensors,
 * adds the account ann, and runs the app's CoreNetwork calls against it, blocking on each RxJava
 * result. The status test checks the counts and version derived from the world. The table test
 * checks filtering, paging, sorting and derived columns. The last test checks that a wrong
 * passhash surfaces as a NetworkException with status 401.
 */
package com.telnedor.prtgandroid.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.models.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MonitoringServer;

/** The app's CoreAPI and CoreNetwork read the world a test gives the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    /**
     * Ping and Disk have status 3, HTTP has 5 and CPU has 7; the status call reports these as one
     * alarm, two up and one paused sensor.
     */
    private static final String WORLD = "{'server':{'version':'23.2.84.1566'},"
            + "'users':[{'id':7,'name':'ann','password':'pw','passhash':'1234567890'}],"
            + "'objects':[{'id':0,'parent':-1,'kind':'group','name':'Root'},{'id':1,'parent':0,'kind':'probe','name':'Probe'},"
            + "{'id':2,'parent':1,'kind':'device','name':'dev'},"
            + "{'id':3,'parent':2,'kind':'sensor','name':'Ping','status':3,'channels':[{'id':0,'name':'Time','unit':'msec','lastvalue':12}]},"
            + "{'id':4,'parent':2,'kind':'sensor','name':'HTTP','status':5,'message':'refused'},"
            + "{'id':5,'parent':2,'kind':'sensor','name':'Disk','status':3},"
            + "{'id':6,'parent':2,'kind':'sensor','name':'CPU','status':7}]}";

    private MonitoringServer server;
    private Account account;

    @Before
    public void setUp() {
        server = MonitoringServer.start(0, JsonParser.parseString(WORLD).getAsJsonObject());
        account = Harness.addAccount(server, "ann");
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    @Test
    public void statusAndSensorsComeFromTheWorld() {
        CoreNetwork network = new CoreNetwork(new CoreAPI(account));
        // toBlocking().single() waits for the one emitted event and rethrows a failure as a
        // RuntimeException.
        GlobalStatusEvent status = network.getStatus().toBlocking().single();
        assertEquals("1", status.Alarms);
        assertEquals("2", status.UpSens);
        assertEquals("1", status.PausedSens);
        assertEquals("23.2.84.1566", status.Version);

        // Under object 2, three sensors have status 5 or 3: Ping, HTTP and Disk. Sorted by
        // "-sensor", descending by name, they come as Ping, HTTP, Disk; count=2 and start=0 keep
        // the first two, while treesize still counts all three.
        JsonObject table = network.getTable("sensors", new String[]{"objid", "sensor", "status", "lastvalue", "probegroupdevice"},
                2, "&filter_status=5&filter_status=3&count=2&start=0", "-sensor").toBlocking().single();
        assertEquals(3, table.get("treesize").getAsInt());
        JsonArray rows = table.getAsJsonArray("sensors");
        assertEquals(2, rows.size());
        assertEquals("Ping", rows.get(0).getAsJsonObject().get("sensor").getAsString());
        // The value combines the first channel's lastvalue 12 with its unit.
        assertEquals("12 msec", rows.get(0).getAsJsonObject().get("lastvalue").getAsString());
        // The ids run from the root down to the sensor: group 0, probe 1, device 2, sensor 3.
        assertEquals("[0,1,2,3]", rows.get(0).getAsJsonObject().get("probegroupdevice").toString());
        assertEquals(5, rows.get(1).getAsJsonObject().get("status_raw").getAsInt());
    }

    @Test
    public void aWrongPasshashEndsIn401() {
        account.mPasshash = "999";
        try {
            new CoreNetwork(new CoreAPI(account)).getStatus().toBlocking().single();
            fail("expected a 401");
        } catch (RuntimeException e) {
            // The blocking call carries the NetworkException as the cause of the RuntimeException
            // it throws.
            assertEquals(401, ((NetworkException) e.getCause()).getStatusCode());
        }
    }
}
