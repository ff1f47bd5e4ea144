// Stand-in for the analytics client library's Tracker (not served): it records each hit, with the
// tracker's own values (tracking id, screen name) merged in, and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mParams = new HashMap<>();
    public final List<Map<String, String>> sent = new ArrayList<>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(mParams);
        merged.putAll(hit);
        sent.add(merged);
    }
}
