/*
 * Holds one monitoring sensor: its probe, group and device, its status, and its timing texts. It
 * can pass between Android components as a Parcelable. As a list row, createView inflates
 * sensor_list_item, keeps its text views in a ViewHolder tag, and calls populateView, which strips
 * HTML from the message and last value with Jsoup before showing them. The getters turn empty
 * timing fields into empty strings and can pull out the first span's text from HTML times.
 * compareTo orders sensors by where their raw status falls in RawStatusWrapper.OrderedStatus.
 */
package com.telnedor.prtgandroid.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.SegmentedListInterface;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.RawStatusWrapper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class Sensor implements Parcelable, SegmentedListInterface, Comparable {

    public int objid;
    public String probe;
    public String group;
    public String device;
    public String sensor;
    public String status;
    public String type_raw;
    public String message_raw;
    public String lastvalue;
    public String lastvalue_raw;
    public int priority;
    public boolean favorite;

    public String interval;
    public String type;
    public String lastcheck;
    public String lastup;
    public String lastdown;
    public String uptime;
    public String downtime;
    public String coverage;

    public String name;
    public int status_raw;
    public int[] probegroupdevice;

    /**
     * Transient, so both icons are left out of Java serialization and Gson's default output;
     * neither is written to the parcel either.
     */
    public transient BitmapDrawable deviceIcon;
    public transient Drawable statusIcon;

    public static class ViewHolder {
        TextView probeView;
        TextView groupView;
        TextView deviceView;
        TextView sensorView;
        TextView messageView;
        TextView lastValueView;

        private ViewHolder() {}
    }

    private transient ViewHolder mViewHolder;

    public Sensor() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * mirrored on the other, or later values shift into the wrong fields.
     */
    private Sensor(Parcel parcel) {
        objid = parcel.readInt();
        probe = parcel.readString();
        group = parcel.readString();
        device = parcel.readString();
        sensor = parcel.readString();
        status = parcel.readString();
        message_raw = parcel.readString();
        lastvalue = parcel.readString();
        lastvalue_raw = parcel.readString();
        priority = parcel.readInt();
        // favorite travels as a single byte, 1 for true and 0 for false.
        favorite = parcel.readByte() == 1;
        interval = parcel.readString();
        type = parcel.readString();
        lastcheck = parcel.readString();
        lastup = parcel.readString();
        lastdown = parcel.readString();
        uptime = parcel.readString();
        downtime = parcel.readString();
        coverage = parcel.readString();
        status_raw = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the fields written here are restored by the private constructor; every other field
     * keeps its default after a parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(objid);
        dest.writeString(probe);
        dest.writeString(group);
        dest.writeString(device);
        dest.writeString(sensor);
        dest.writeString(status);
        dest.writeString(message_raw);
        dest.writeString(lastvalue);
        dest.writeString(lastvalue_raw);
        dest.writeInt(priority);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeString(interval);
        dest.writeString(type);
        dest.writeString(lastcheck);
        dest.writeString(lastup);
        dest.writeString(lastdown);
        dest.writeString(uptime);
        dest.writeString(downtime);
        dest.writeString(coverage);
        dest.writeInt(status_raw);
    }

    public static final Parcelable.Creator<Sensor> CREATOR = new Parcelable.Creator<Sensor>() {
        @Override
        public Sensor createFromParcel(Parcel source) {
            return new Sensor(source);
        }

        @Override
        public Sensor[] newArray(int size) {
            return new Sensor[size];
        }
    };

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.sensor_list_item, null);
        mViewHolder = new ViewHolder();
        mViewHolder.probeView = (TextView) view.findViewById(R.id.probeTextView);
        mViewHolder.groupView = (TextView) view.findViewById(R.id.groupTextView);
        mViewHolder.deviceView = (TextView) view.findViewById(R.id.deviceTextView);
        mViewHolder.sensorView = (TextView) view.findViewById(R.id.sensorTextView);
        mViewHolder.messageView = (TextView) view.findViewById(R.id.messageTextView);
        mViewHolder.lastValueView = (TextView) view.findViewById(R.id.lastValueTextView);
        view.setTag(mViewHolder);
        populateView(view);
        return view;
    }

    @Override
    public void initialize(Context context) {

    }

    @Override
    public void populateView(View view) {
        // The view must come from createView, since the cast expects the ViewHolder stored in its
        // tag.
        mViewHolder = (ViewHolder) view.getTag();
        mViewHolder.probeView.setText(probe);
        mViewHolder.groupView.setText(group);
        mViewHolder.deviceView.setText(device);
        mViewHolder.sensorView.setText(sensor);
        // setCompoundDrawables keeps the drawable's own bounds, while the status icon below uses
        // intrinsic bounds, so deviceIcon needs bounds set beforehand but statusIcon does not.
        mViewHolder.deviceView.setCompoundDrawables(deviceIcon, null, null, null);
        // Parsing and taking text() turns markup into plain text; for example "<b>OK</b>" is shown
        // as "OK".
        mViewHolder.messageView.setText(Jsoup.parse(message_raw).text());
        mViewHolder.lastValueView.setText(Jsoup.parse(lastvalue).text());
        mViewHolder.sensorView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, null, null, null);
    }

    /**
     * Returns "" whenever Utilities.isEmpty reports the field empty, so callers can show the
     * result directly.
     */
    public String getUptime() {
        if (Utilities.isEmpty(uptime)) {
            return "";
        }
        return uptime;
    }

    public String getDowntime() {
        if (Utilities.isEmpty(downtime)) {
            return "";
        }
        return downtime;
    }

    public String getLastvalue() {
        if (Utilities.isEmpty(lastvalue)) {
            return "";
        }
        return lastvalue;
    }

    /**
     * With parseHtml set, returns the text of the first span element and falls back to the raw
     * string when there is none; for example "<span>a</span><span>b</span>" gives "a". An empty
     * field gives "" either way.
     */
    public String getLastcheck(boolean parseHtml) {
        if (Utilities.isEmpty(lastcheck)) {
            return "";
        }
        if (parseHtml) {
            Element doc = Jsoup.parse(lastcheck);
            if (doc == null) {
                return lastcheck;
            }
            Element first = doc.select("span").first();
            return first != null ? first.text() : lastcheck;
        }
        return lastcheck;
    }

    /**
     * Unlike getLastcheck, there is no empty check or span fallback here, so htmlFormat true
     * expects lastup to contain a span element.
     */
    public String getLastup(boolean htmlFormat) {
        if (htmlFormat) {
            return Jsoup.parse(lastup).select("span").first().text();
        }
        else {
            return lastup;
        }
    }

    public String getLastdown(boolean htmlFormat) {
        if (htmlFormat) {
            return Jsoup.parse(lastdown).select("span").first().text();
        }
        else {
            return lastdown;
        }
    }

    /**
     * True only for raw statuses 7 and 12.
     */
    public boolean canResume() {
        return status_raw == 7
                || status_raw == 12;
    }

    /**
     * Returns the difference of the two ordinals; for example ordinals 1 and 4 give -3, so this
     * sensor sorts first. The argument must be a Sensor, or the cast throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        Sensor anotherSensor = (Sensor) another;
        RawStatusWrapper.OrderedStatus anotherStatus = RawStatusWrapper.getOrderedStatus(anotherSensor.status_raw);
        RawStatusWrapper.OrderedStatus thisStatus = RawStatusWrapper.getOrderedStatus(status_raw);
        return thisStatus.ordinal() - anotherStatus.ordinal();
    }

    public boolean isPaused() {
        return RawStatusWrapper.isPaused(status_raw);
    }

    /**
     * Only raw status 5 counts here, so a sensor with raw status 13 (see isAcknowledged) is not
     * reported as down.
     */
    public boolean isDown() {
        return status_raw == 5;
    }

    public boolean isAcknowledged() {
        return status_raw == 13;
    }
}
