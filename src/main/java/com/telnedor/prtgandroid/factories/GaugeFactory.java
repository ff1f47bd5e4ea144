/*
 * Builds a gauge from a channel's JSON: a channel with a "lookups" member becomes a LookupGauge
 * and any other channel becomes a plain Gauge. Both types then fill themselves from the same
 * object through loadJson.
 */
package com.telnedor.prtgandroid.factories;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.interfaces.GaugeInterface;
import com.telnedor.prtgandroid.models.gauges.Gauge;
import com.telnedor.prtgandroid.models.gauges.LookupGauge;

public class GaugeFactory {
    public static GaugeInterface gaugeFromJson(JsonObject channel) {
        GaugeInterface newGauge;
        if(channel.has("lookups"))
            newGauge = new LookupGauge();
        else
            newGauge = new Gauge();


        newGauge.loadJson(channel);

        return newGauge;
    }
}
