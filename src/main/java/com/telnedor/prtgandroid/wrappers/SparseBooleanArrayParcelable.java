/*
 * A SparseBooleanArray that can be written to a Parcel. The constructor copies every key and value
 * of the given array. writeToParcel writes this array through Parcel's SparseBooleanArray support,
 * and CREATOR reads it back into a new copy.
 */
package com.telnedor.prtgandroid.wrappers;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A copy of a SparseBooleanArray that can go into a Bundle or an Intent.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

    public static final Creator<SparseBooleanArrayParcelable> CREATOR = new Creator<SparseBooleanArrayParcelable>() {
        @Override
        public SparseBooleanArrayParcelable createFromParcel(Parcel source) {
            // readSparseBooleanArray returns a plain array, which the copy constructor wraps.
            return new SparseBooleanArrayParcelable(source.readSparseBooleanArray());
        }

        @Override
        public SparseBooleanArrayParcelable[] newArray(int size) {
            return new SparseBooleanArrayParcelable[size];
        }
    };

    public SparseBooleanArrayParcelable(SparseBooleanArray array) {
        for (int i = 0; i < array.size(); i++) {
            put(array.keyAt(i), array.valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSparseBooleanArray(this);
    }
}
