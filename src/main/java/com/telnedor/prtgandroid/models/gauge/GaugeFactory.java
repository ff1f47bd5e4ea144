/*
 * Chooses the gauge class from the shape of the JSON object and then loads the same JSON into the
 * new gauge.
 */
package com.telnedor.prtgandroid.models.gauge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class GaugeFactory {
    private static final String TAG = GaugeFactory.class.getSimpleName();

    public static Gauge gaugeFromJson(JsonObject json) {
        Gauge gauge = null;

        if (json.has("lookups")) {
            JsonArray lookups = json.get("lookups").getAsJsonArray();

            if (lookups.size() > 0) {
                JsonArray lookupElement = lookups.get(0).getAsJsonArray();

                // The fifth item of the first lookup entry selects the subclass: 1 bitfield, 2
                // range, 3 boolean. An empty list, a shorter entry or any other code falls back to
                // the donut gauge.
                if (lookupElement.size() > 4) {
                    String lookUpType = lookupElement.get(4).getAsString();
                    switch (lookUpType) {
                        case "1":
                            gauge = new BitfieldGauge();
                            break;
                        case "2":
                            gauge = new RangeGauge();
                            break;
                        case "3":
                            gauge = new BooleanGauge();
                            break;
                        default:
                            gauge = null;
                            break;
                    }
                }
            }
            if (gauge == null) {
                gauge = new DonutGauge();
            }
        } else {
            // Objects without lookups get the standard gauge.
            gauge = new StandardGauge();
        }

        // Every branch yields a non-null gauge at this point; loadJson may still mark it invalid.
        gauge.loadJson(json);

        return gauge;
    }
}
