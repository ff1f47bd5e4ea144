/*
 * Gson model of a response that wraps a list of UdpMessage entries with a version string and a
 * treesize count, each field bound to the JSON key in its @SerializedName.
 */
package com.telnedor.prtgandroid.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrapOrSyslogMessages {
    @Expose
    @SerializedName("prtg-version")
    private String prtgVersion;
    @Expose
    @SerializedName("treesize")
    private Integer treesize;
    /**
     * Stays null, not an empty list, when the JSON has no udpmessage key, so callers must check
     * before iterating.
     */
    @Expose
    @SerializedName("udpmessage")
    private List<UdpMessage> udpmessage = null;

    public String getPrtgVersion() {
        return prtgVersion;
    }

    public Integer getTreesize() {
        return treesize;
    }

    public List<UdpMessage> getUdpmessage() {
        return udpmessage;
    }

    public void setPrtgVersion(String prtgVersion) {
        this.prtgVersion = prtgVersion;
    }

    public void setTreesize(Integer treesize) {
        this.treesize = treesize;
    }

    public void setUdpmessage(List<UdpMessage> udpmessage) {
        this.udpmessage = udpmessage;
    }
}
