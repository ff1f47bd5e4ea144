/*
 * Plain Gson model for one message entry. Its twelve fields form pairs of a display form and a
 * _raw form, each bound to the JSON key in its @SerializedName. Gson fills the fields by
 * reflection, not through the accessors, which serve the rest of the app. @Expose only matters
 * when the Gson instance is built to require it, and then every field here is included both ways.
 * Fields missing from the JSON stay null, including the boxed conditionRaw and datetimeRaw, so
 * readers must check before unboxing.
 */
package com.telnedor.prtgandroid.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UdpMessage {
    @Expose
    @SerializedName("condition")
    private String condition;
    @Expose
    @SerializedName("condition_raw")
    private Integer conditionRaw;
    @Expose
    @SerializedName("datetime")
    private String datetime;
    @Expose
    @SerializedName("datetime_raw")
    private Double datetimeRaw;
    @Expose
    @SerializedName("host")
    private String host;
    @Expose
    @SerializedName("host_raw")
    private String hostRaw;
    @Expose
    @SerializedName("knowntime")
    private String knowntime;
    /**
     * Unlike datetimeRaw this raw time is a String, so a JSON number arrives as its text.
     */
    @Expose
    @SerializedName("knowntime_raw")
    private String knowntimeRaw;
    @Expose
    @SerializedName("location")
    private String location;
    @Expose
    @SerializedName("location_raw")
    private String locationRaw;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("message_raw")
    private String messageRaw;
    @Expose
    @SerializedName("msgid")
    private String msgid;
    @Expose
    @SerializedName("msgid_raw")
    private String msgidRaw;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("name_raw")
    private String nameRaw;
    @Expose
    @SerializedName("procid")
    private String procid;
    @Expose
    @SerializedName("procid_raw")
    private String procidRaw;
    @Expose
    @SerializedName("source")
    private String source;
    @Expose
    @SerializedName("source_raw")
    private String sourceRaw;
    @Expose
    @SerializedName("tags")
    private String tags;
    @Expose
    @SerializedName("tags_raw")
    private String tagsRaw;
    @Expose
    @SerializedName("value")
    private String value;
    @Expose
    @SerializedName("value_raw")
    private String valueRaw;

    /**
     * Getters return the stored reference as is, with no defaults, so any of them may return null.
     */
    public String getCondition() {
        return condition;
    }

    /**
     * Callers comparing this with an int must check for null first.
     */
    public Integer getConditionRaw() {
        return conditionRaw;
    }

    public String getDatetime() {
        return datetime;
    }

    public Double getDatetimeRaw() {
        return datetimeRaw;
    }

    public String getHost() {
        return host;
    }

    public String getHostRaw() {
        return hostRaw;
    }

    public String getKnowntime() {
        return knowntime;
    }

    public String getKnowntimeRaw() {
        return knowntimeRaw;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationRaw() {
        return locationRaw;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageRaw() {
        return messageRaw;
    }

    public String getMsgid() {
        return msgid;
    }

    public String getMsgidRaw() {
        return msgidRaw;
    }

    public String getName() {
        return name;
    }

    public String getNameRaw() {
        return nameRaw;
    }

    public String getProcid() {
        return procid;
    }

    public String getProcidRaw() {
        return procidRaw;
    }

    public String getSource() {
        return source;
    }

    public String getSourceRaw() {
        return sourceRaw;
    }

    public String getTags() {
        return tags;
    }

    public String getTagsRaw() {
        return tagsRaw;
    }

    public String getValue() {
        return value;
    }

    public String getValueRaw() {
        return valueRaw;
    }

    /**
     * Setters assign without checks; null and empty strings are stored as given.
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setConditionRaw(Integer conditionRaw) {
        this.conditionRaw = conditionRaw;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    /**
     * Takes a boxed Double, so passing null clears the raw time.
     */
    public void setDatetimeRaw(Double datetimeRaw) {
        this.datetimeRaw = datetimeRaw;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setHostRaw(String hostRaw) {
        this.hostRaw = hostRaw;
    }

    public void setKnowntime(String knowntime) {
        this.knowntime = knowntime;
    }

    public void setKnowntimeRaw(String knowntimeRaw) {
        this.knowntimeRaw = knowntimeRaw;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocationRaw(String locationRaw) {
        this.locationRaw = locationRaw;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageRaw(String messageRaw) {
        this.messageRaw = messageRaw;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public void setMsgidRaw(String msgidRaw) {
        this.msgidRaw = msgidRaw;
    }

    /**
     * The two forms of each pair are independent: setting name leaves nameRaw untouched, and
     * nothing keeps them in step.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setNameRaw(String nameRaw) {
        this.nameRaw = nameRaw;
    }

    public void setProcid(String procid) {
        this.procid = procid;
    }

    public void setProcidRaw(String procidRaw) {
        this.procidRaw = procidRaw;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSourceRaw(String sourceRaw) {
        this.sourceRaw = sourceRaw;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setTagsRaw(String tagsRaw) {
        this.tagsRaw = tagsRaw;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * When Gson serializes this object, a null here is left out of the output unless the Gson
     * instance has serializeNulls enabled.
     */
    public void setValueRaw(String valueRaw) {
        this.valueRaw = valueRaw;
    }

}
