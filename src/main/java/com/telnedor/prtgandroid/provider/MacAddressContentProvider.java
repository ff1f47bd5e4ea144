/*
 * Content provider for the MAC address prefix table. TableContentProvider does the querying and
 * writing; MACS_URI is the URI callers use.
 */
package com.telnedor.prtgandroid.provider;

import android.net.Uri;

import com.telnedor.prtgandroid.database.DatabaseHelper;

/**
 * The imported MAC address prefixes and their companies (table mac_addresses).
 */
public class MacAddressContentProvider extends TableContentProvider {

    public final static String AUTHORITY = "com.telnedor.prtgandroid.provider.macs";

    public final static Uri MACS_URI = Uri.parse("content://" + AUTHORITY + "/macs");

    public MacAddressContentProvider() {
        super(DatabaseHelper.MAC_DATABASE_TABLE);
    }
}
