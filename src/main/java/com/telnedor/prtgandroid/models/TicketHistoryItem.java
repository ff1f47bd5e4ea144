/*
 * Holds one entry of a ticket's history and carries it between Android components as a Parcelable.
 * The only declared constructor is private and reads from a Parcel in the same field order that
 * writeToParcel uses; CREATOR makes it available to the framework.
 */
package com.telnedor.prtgandroid.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TicketHistoryItem implements Parcelable {

    /**
     * Action codes numbered 0 through 5, one per ticket action name.
     */
    public static final int ACTION_OPEN = 0;
    public static final int ACTION_ASSIGN = 1;
    public static final int ACTION_EDIT = 2;
    public static final int ACTION_RESOLVE = 3;
    public static final int ACTION_CLOSE = 4;
    public static final int ACTION_REOPEN = 5;

    public double usertime;
    public String actions;
    public int actions_raw;
    public String content;
    public String datetime;
    public double datetime_raw;
    public String modifiedby;
    public int modifiedby_raw;
    public String user;
    public int user_raw;
    public String display_action;
    public String content_raw;

    /**
     * Reads must match writeToParcel field by field and type by type; usertime is not in the
     * parcel, so it stays 0.0 after a round trip.
     */
    private TicketHistoryItem(Parcel in) {
        actions = in.readString();
        actions_raw = in.readInt();
        content = in.readString();
        datetime = in.readString();
        datetime_raw = in.readDouble();
        modifiedby = in.readString();
        modifiedby_raw = in.readInt();
        user = in.readString();
        user_raw = in.readInt();
        display_action = in.readString();
        content_raw = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actions);
        dest.writeInt(actions_raw);
        dest.writeString(content);
        dest.writeString(datetime);
        dest.writeDouble(datetime_raw);
        dest.writeString(modifiedby);
        dest.writeInt(modifiedby_raw);
        dest.writeString(user);
        dest.writeInt(user_raw);
        dest.writeString(display_action);
        dest.writeString(content_raw);
    }

    public static final Parcelable.Creator<TicketHistoryItem> CREATOR = new Parcelable.Creator<TicketHistoryItem>() {
        @Override
        public TicketHistoryItem createFromParcel(Parcel source) {
            return new TicketHistoryItem(source);
        }

        @Override
        public TicketHistoryItem[] newArray(int size) {
            return new TicketHistoryItem[size];
        }
    };
}
