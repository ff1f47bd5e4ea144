/*
 * Wraps one dnsjava Record so it can pass between Android components as a Parcelable, writing the
 * record with writeSerializable and restoring it with readSerializable and a cast back to Record.
 */
package com.telnedor.prtgandroid.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.xbill.DNS.Record;

public class ResolverResult implements Parcelable {

    public Record record;

    private ResolverResult(Parcel in) {
        record = (Record) in.readSerializable();
    }

    public ResolverResult(Record record) {
        this.record = record;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(record);
    }

    public static final Creator<ResolverResult> CREATOR = new Creator<ResolverResult>() {
        @Override
        public ResolverResult createFromParcel(Parcel source) {
            return new ResolverResult(source);
        }

        @Override
        public ResolverResult[] newArray(int size) {
            return new ResolverResult[size];
        }
    };
}
