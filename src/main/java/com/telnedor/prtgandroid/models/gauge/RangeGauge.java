/*
 * Donut gauge for lookups where each entry covers a range of raw values rather than a single
 * value. buildLookupRangeDonut fills the inherited mLookupParts the same way the parent does, but
 * flags each part whose inclusive range holds the raw value. loadJson mirrors the parent's except
 * that it calls this builder. Layout and drawing are inherited unchanged, so every range still
 * gets an equal slice whatever its width.
 */
package com.telnedor.prtgandroid.models.gauge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.utility.Utilities;

import java.util.Collections;

public class RangeGauge extends DonutGauge {
    
    /*
         * Layout of one lookup entry:
         * 0=lower border, 1=name, 2=status data, 3=upper border
         */
    private void buildLookupRangeDonut(JsonArray data, int rawValue) {
        // Cleared first, so a reload replaces the parts instead of adding to them.
        mLookupParts.clear();

        int length = data.size();
        for (int i = 0; i < length; i++) {
            JsonArray element = data.get(i).getAsJsonArray();

            if (element.size() > 0) {
                // extract the type from the lookup:
                String tempType = element.get(2).getAsString();
                if (!Utilities.isEmpty(tempType)) {
                    int type = Integer.parseInt(tempType);
                    LookupPart lookupPart = new LookupPart();
                    int tempLowerValueJson = element.get(0).getAsInt();
                    // Upper border at index 3, read as an int like the lower border.
                    int tempHigherValueJson = element.get(3).getAsInt();

                    lookupPart.name = element.get(1).getAsString();

                    // Codes outside 0 to 3 leave type null, which draws and sorts as grey.
                    switch (type) {
                        case 0:
                            lookupPart.type = LookupPartType.GREY;
                            break;
                        case 1:
                            lookupPart.type = LookupPartType.GREEN;
                            break;
                        case 2:
                            lookupPart.type = LookupPartType.RED;
                            break;
                        case 3:
                            lookupPart.type = LookupPartType.YELLOW;
                            break;
                    }

                    // also check if in this part will be drawn the pointer:
                    if (tempLowerValueJson <= rawValue
                            && rawValue <= tempHigherValueJson) {
                        lookupPart.hasPointer = true;
                    }

                    mLookupParts.add(lookupPart);
                }
            }
        }

        // sort the lookupParts by their type and order:
        // * at first the green element
        // * after that the yellow ones
        // * red ones
        // * and after that the hidden (grey) ones
        Collections.sort(mLookupParts);
    }

    @Override
    public void loadJson(JsonObject json) {
        if (json.has("id")) {
            mId = json.get("id").getAsInt();
        }
        // Missing lookups or lastvalueraw only marks the gauge invalid, keeping any earlier name,
        // value and parts.
        if (json.has("lookups") && json.has("lastvalueraw")) {
            if (json.has("name")) {
                mName = json.get("name").getAsString();
            }
            if (json.has("status")) {
                mStatus = json.get("status").getAsInt();
            }
            if (json.has("lastvalue")) {
                lastValue = json.get("lastvalue").getAsString();
            }

            JsonArray lookups = json.get("lookups").getAsJsonArray();
            // intValue drops the fraction, so 19.6 becomes 19 and falls in a range that ends at
            // 19.
            int intValue = json.get("lastvalueraw").getAsBigDecimal().intValue();
            buildLookupRangeDonut(lookups, intValue);

        } else {
            mIsValid = false;
        }
    }
}
