/*
 * String constants used as keys when storing and reading values in Android Bundles.
 */
package com.telnedor.prtgandroid.wrappers;

/**
 * All our Bundle keys.
 */
public class BundleKeys {
    /**
     * Same key string as QRUrlParser.Keys.OBJECT_ID and, for NAME, QRUrlParser.Keys.NAME.
     */
    public static final String OBJECT_ID = "id";
    public static final String ACCOUNT = "account";
    public static final String SENSOR_NAME = "sensorname";

    public static final String CHANNEL_ID = "channelid";
    public static final String CHANNEL_NAME = "channelname";

    public static final String POSITION = "position";
    public static final String CHANNELS = "channelgraphfilter";

    public static final String NAME = "name";
}
