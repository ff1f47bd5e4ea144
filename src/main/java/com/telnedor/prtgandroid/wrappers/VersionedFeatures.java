/*
 * Holds four-part dotted version strings and compares such strings numerically. isVersionHigher
 * returns false when either string fails to parse. needToUpdate uses only the first three parts
 * and lets an IllegalArgumentException from a malformed string reach the caller.
 */
package com.telnedor.prtgandroid.wrappers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionedFeatures {

    public static final String GRAPH_CHANNEL_LEGEND = "14.4.14.3663";
    public static final String TICKET_NOTIFICATIONS_SUPPORTED = "14.1.8.1016";
    public static final String MINIMUM_SUPPORTED_VERSION = "14.1.1.1";
    public static final String STATIC_MAPS = "14.1.8.1240";
    public static final String CLOUD_NOTIFICATIONS = "14.3.13.2501";
    public static final String SENSOR_TYPES_IN_USE = "14.2.12.2097";
    public static final String SEARCHABLE_TICKETS = "14.3.13.2466";
    public static final String SEARCH_TICKET_MESSAGE_IS_ALWAYS_RAW = "14.4.13.3399";

    /**
     * Drops the last dotted part, so "14.4.14.3663" becomes "14.4.14"; a string with no dot, or
     * whose only dot is at index 0, comes back unchanged.
     */
    public static String friendlyVersion(String actualVersion) {
        int lastDot = actualVersion.lastIndexOf('.');
        if (lastDot < 1) {
            return actualVersion;
        }
        return actualVersion.substring(0, lastDot);
    }

    /**
     * Needs three dot-separated numbers at the start and ignores what follows, so "14.1.8.1016"
     * gives {14, 1, 8}.
     */
    private static int[] getUpdateCheckVersionArray(String version) {
        Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(.*)");
        Matcher m = p.matcher(version);
        if (!m.matches())
            throw new IllegalArgumentException();

        return new int[]{Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }
    /**
     * "14.1.8.1016" yields {8, 14, 1016} without swap and {14, 8, 1016} with it; any text after
     * the fourth number is ignored.
     */
    private static int[] getVersionNumbers(String version, boolean regex_swap) {

        Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)(.*)");
        Matcher m = p.matcher(version);

        if (!m.matches())
            throw new IllegalArgumentException("Malformed version: " + version);

        // The swap flag decides whether the first or the third group is compared first;
        // the second group is never compared.
        if (regex_swap)
            return new int[]{Integer.parseInt(m.group(1)),Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
        else
            return new int[]{Integer.parseInt(m.group(3)),Integer.parseInt(m.group(1)), Integer.parseInt(m.group(4))};
    }

    public static boolean isVersionHigher(String existingLower, String suspectedHigher) {
        return isVersionHigher(existingLower, suspectedHigher, false);
    }
    public static boolean isVersionHigher(String existingLower, String suspectedHigher, boolean regex_swap) {
        // Integer.parseInt throws NumberFormatException on oversized numbers; that is a subclass
        // of IllegalArgumentException, so such input also ends in false.
        try {
            int[] lower = getVersionNumbers(existingLower, regex_swap);
            int[] higher = getVersionNumbers(suspectedHigher, regex_swap);

            for (int i = 0; i < higher.length; i++) {
                if (higher[i] != lower[i])
                    return higher[i] >= lower[i];
            }
        } catch (IllegalArgumentException ignore) {
            // Malformed versions are treated as not higher
        }

        // Same already not higher
        return false;
    }

    public static boolean needToUpdate(String actual, String maybe) {
        int[] actual_ = getUpdateCheckVersionArray(actual);
        int[] maybe_ = getUpdateCheckVersionArray(maybe);

        for (int i = 0; i < 3; i++) {
            if (actual_[i] != maybe_[i])
                return actual_[i] < maybe_[i];
        }

        // Same already not higher
        return false;
    }

}
