/*
 * Builds gauges from channel JSON through GaugeFactory.gaugeFromJson, then checks which class is
 * chosen and what it computes. gauge() parses the JSON, builds the gauge and sets its colours from
 * the app's resources. buildValues(200, 200) is called before pointerRotation is read. painted()
 * records what a gauge draws by overriding drawCircle and drawRect. lookup() builds a channel with
 * three lookup entries whose last column, kind, picks the gauge type.
 */
package com.telnedor.prtgandroid.models.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gauges the sensor and channel screens build from a channel's data, and the values they show. */
@RunWith(RobolectricTestRunner.class)
public class GaugeFactoryTest {
    private static Gauge gauge(String channel) {
        Gauge g = GaugeFactory.gaugeFromJson(JsonParser.parseString(channel).getAsJsonObject());
        // Colours are set from resources before anything is painted or compared with color().
        g.setColors(RuntimeEnvironment.getApplication());
        return g;
    }

    private static String lookup(String kind, String value) {
        // value and kind are spliced in as raw text: value becomes a JSON number or string as
        // written, and kind fills the last column of every entry.
        return "{'id':4,'name':'State','lastvalue':'x','lastvalueraw':" + value + ",'status':3,'lookups':[[0,'Stopped','2',0,'" + kind
                + "'],[1,'Running','1',1,'" + kind + "'],[2,'Starting','3',2,'" + kind + "']]}";
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id, null);
    }

    /** What a gauge paints: "style color" per circle, "color" per rectangle. */
    private static List<String> painted(Gauge g) {
        List<String> out = new ArrayList<>();
        // Only circles and rectangles are recorded; every other drawing call goes to the 200 x 200
        // bitmap unseen.
        g.renderToCanvas(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                out.add(paint.getStyle() + " " + paint.getColor());
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                out.add(String.valueOf(paint.getColor()));
            }
        });
        return out;
    }

    @Test
    public void theDialPlacesLimitsAndTheValueOnItsScale() {
        StandardGauge g = (StandardGauge) gauge("{'id':2,'name':'Load','lastvalue':'30 %','lastvalueraw':30,'status':3,'graphminraw':0,"
                + "'graphmaxraw':200,'limitmode':1,'limitminwarning':20,'limitmaxwarning':100,'limitmaxerror':150}");
        g.buildValues(200, 200);
        assertEquals(2, g.getId());
        assertEquals("30 %", g.lastValueText);
        // Each Pair holds a start and a length in degrees, with the 270-degree dial spanning 0 to
        // 200. So 20 maps to 27, 100 to 135 and 150 to 202.5: yellow covers 0 to 27 and 135 onward
        // for 135 degrees, and red covers the last 67.5 degrees.
        assertEquals("[Pair{0.0 270.0}]", g.mGreenSegments.toString());
        assertEquals("[Pair{0.0 27.0}, Pair{135.0 135.0}]", g.mYellowSegments.toString());
        assertEquals("[Pair{202.5 67.5}]", g.mRedSegments.toString());
        // 30 of 200 is 15 % of the 270 degree sweep, which starts 135 degrees left of the top.
        assertEquals(0.15f * 270 - 135, g.pointerRotation, 0.01f);

        StandardGauge off = (StandardGauge) gauge("{'name':'Load','lastvalueraw':30,'status':3,'graphminraw':0,'graphmaxraw':200,"
                + "'limitmode':0,'limitmaxerror':150}");
        // With limitmode 0 the limits are ignored, so no yellow or red is built; this is checked
        // without calling buildValues.
        assertTrue(off.mYellowSegments.isEmpty() && off.mRedSegments.isEmpty());
    }

    @Test
    public void aValueBelowOneKeepsItsFractionOnTheDial() {
        StandardGauge g = (StandardGauge) gauge("{'name':'Load','lastvalue':'0.5','lastvalueraw':0.5,'status':3,'graphminraw':0,'graphmaxraw':1}");
        g.buildValues(200, 200);
        // 0.5 of 1 is the middle of the sweep: straight up.
        assertEquals(0f, g.pointerRotation, 0.01f);
    }

    @Test
    public void aValueBeyondTheGraphWidensTheScale() {
        StandardGauge g = (StandardGauge) gauge("{'name':'Load','lastvalueraw':250,'status':4,'graphminraw':0,'graphmaxraw':200,"
                + "'limitmode':1,'limitmaxwarning':100}");
        g.buildValues(200, 200);
        // 250 is past graphmaxraw 200, so the scale widens to 250 and the pointer sits at the end,
        // +135. The warning limit then maps to 100 / 250 * 270 = 108, which leaves 162 degrees of
        // yellow.
        assertEquals(135f, g.pointerRotation, 0.01f);
        assertEquals("[Pair{108.0 162.0}]", g.mYellowSegments.toString());
    }

    @Test
    public void blankBoundsAndLimitsCountAsAbsent() {
        StandardGauge g = (StandardGauge) gauge("{'name':'Load','lastvalueraw':500,'status':3,'graphminraw':'','graphmaxraw':'',"
                + "'limitmode':1,'limitmaxerror':''}");
        g.buildValues(200, 200);
        assertTrue(g.isValid());
        // With blank bounds the value 500 still places the pointer at 0 degrees, straight up, and
        // the blank error limit adds no red.
        assertEquals(0f, g.pointerRotation, 0.01f);
        assertTrue(g.mRedSegments.isEmpty());
        // A blank lastvalueraw makes the gauge invalid.
        assertFalse(gauge("{'name':'Load','lastvalueraw':'','status':3}").isValid());
    }

    @Test
    public void aPausedChannelShowsAGreyDialWithoutPointer() {
        StandardGauge g = (StandardGauge) gauge("{'name':'Load','lastvalueraw':30,'status':7,'graphminraw':0,'graphmaxraw':200,"
                + "'limitmode':1,'limitmaxerror':150}");
        // Status 7 builds no pointer and replaces the green with a full grey dial, before
        // buildValues is ever called.
        assertFalse(g.drawPointer);
        assertTrue(g.mGreenSegments.isEmpty());
        assertEquals("[Pair{0.0 270.0}]", g.mGreySegments.toString());
    }

    @Test
    public void theLookupKindPicksTheGauge() {
        assertTrue(gauge(lookup("1", "1")) instanceof BitfieldGauge);
        assertTrue(gauge(lookup("2", "1")) instanceof RangeGauge);
        assertTrue(gauge(lookup("3", "1")) instanceof BooleanGauge);
        // Both a blank kind and a 0 kind fall back to DonutGauge; comparing classes with
        // assertEquals also rules out a subclass.
        assertEquals(DonutGauge.class, gauge(lookup("", "1")).getClass());
        assertEquals(DonutGauge.class, gauge(lookup("0", "1")).getClass());
        // A channel without lookups gets a StandardGauge.
        assertTrue(gauge("{'name':'Load','lastvalueraw':1}") instanceof StandardGauge);
    }

    @Test
    public void aDonutPointsAtTheLookupOfTheValueWithSlicesByStatus() {
        // 1.7 points at the Running entry, whose value is 1; that entry is listed first and
        // carries the pointer.
        DonutGauge g = (DonutGauge) gauge(lookup("", "1.7"));
        assertEquals(4, g.getId());
        StringBuilder parts = new StringBuilder();
        for (DonutGauge.LookupPart p : g.mLookupParts) parts.append(p.name).append(p.hasPointer ? "* " : " ");
        assertEquals("Running* Starting Stopped ", parts.toString());

        // a lookup of a status code the gauge does not know is a grey slice, sorted last
        g = (DonutGauge) gauge("{'id':4,'name':'State','lastvalue':'x','lastvalueraw':1,'status':3,"
                + "'lookups':[[0,'Other','4',0,''],[1,'Running','1',1,'']]}");
        parts = new StringBuilder();
        for (DonutGauge.LookupPart p : g.mLookupParts) parts.append(p.name).append(p.hasPointer ? "* " : " ");
        // Status '4' is not one the gauge colours, so Other becomes a grey slice placed after
        // Running.
        assertEquals("Running* Other ", parts.toString());
    }

    @Test
    public void aRangePointsAtTheRangeHoldingTheValue() {
        // 75.3 falls in the entry from 50 to 100, so High gets the pointer and Low does not.
        RangeGauge g = (RangeGauge) gauge("{'id':1,'name':'Level','lastvalueraw':75.3,'lookups':[[0,'Low','1',49,'2'],[50,'High','2',100,'2']]}");
        assertEquals("High", g.mLookupParts.get(1).name);
        assertTrue(g.mLookupParts.get(1).hasPointer);
        assertFalse(g.mLookupParts.get(0).hasPointer);
        // A channel with no lastvalueraw is invalid.
        assertFalse(gauge("{'name':'Level','lookups':[[0,'Low','1',49,'2']]}").isValid());
    }

    @Test
    public void aSwitchColoursTheHalfOfItsValue() {
        List<String> on = painted(gauge("{'name':'Service','lastvalueraw':1,'lookups':[[0,'Stopped','2',0,'3'],[1,'Running','1',1,'3']]}"));
        // Entries 1 and 2 of the painted list are the two halves of the switch. With value 1 the
        // first half is unpainted (colour 0) and the second takes the up colour; with value 0 the
        // first half takes the down colour and the second is unpainted.
        assertEquals(List.of("0", String.valueOf(color(R.color.up_icon_bg))), on.subList(1, 3));
        List<String> off = painted(gauge("{'name':'Service','lastvalueraw':0,'lookups':[[0,'Stopped','2',0,'3'],[1,'Running','1',1,'3']]}"));
        assertEquals(List.of(String.valueOf(color(R.color.down_icon_bg)), "0"), off.subList(1, 3));
        // 5 matches neither switch value, 0 or 1, so the gauge is invalid.
        assertFalse(gauge("{'name':'Service','lastvalueraw':5,'lookups':[[0,'Stopped','2',0,'3'],[1,'Running','1',1,'3']]}").isValid());
    }

    @Test
    public void aBitfieldFillsTheCirclesOfTheSetBits() {
        // 5 sets bits 0 and 2.
        List<String> circles = painted(gauge("{'name':'Flags','lastvalueraw':5,'lookups':[[1,'A','1',1,'1'],[2,'B','2',2,'1'],[4,'C','3',4,'1']]}"));
        // 5 is 1 + 4, so the circles of A and C are filled and B's circle is only stroked. Each
        // colour follows the entry's status column: '1' up, '2' down, '3' warning.
        assertEquals(List.of("FILL_AND_STROKE " + color(R.color.up_icon_bg), "STROKE " + color(R.color.down_icon_bg),
                "FILL_AND_STROKE " + color(R.color.warning_icon_bg)), circles);
    }
}
