/*
 * Plain holder for a stored report's name, raw name and object id.
 */
package com.telnedor.prtgandroid.models;

public class StoredReport {
    public String name;
    public String name_raw;
    public int objid;
}
