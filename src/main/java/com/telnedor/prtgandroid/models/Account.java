/*
 * Holds one server account's login and display settings and converts it between three forms:
 * ContentValues for writing to the provider, Cursor rows for reading back, and a Parcel for
 * passing between components. readCursor reads columns by position, so it depends on the column
 * order of DatabaseHelper.ACCOUNT_PROJECTION. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. getUri builds the server address from mUseHttps and
 * mServer.
 */
package com.telnedor.prtgandroid.models;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.VersionedFeatures;

public class Account implements Parcelable {
	/**
	 * Account type codes, stored in the account_type column; new objects default to
	 * ACCOUNT_TYPE_TRADITIONAL (5).
	 */
	public static final int ACCOUNT_TYPE_SSO_GOOGLE = 0;
	public static final int ACCOUNT_TYPE_SSO_FACEBOOK = 1;
	public static final int ACCOUNT_TYPE_SSO_MICROSOFT = 2;
	public static final int ACCOUNT_TYPE_SSO_AMAZON = 3;
	public static final int ACCOUNT_TYPE_SSO_AUTH0 = 4;
	public static final int ACCOUNT_TYPE_TRADITIONAL = 5;

	/**
	 * Home page choices, stored as home_screen together with home_screen_id.
	 */
	public static final int HOME_PAGE_ROOT = 0;
	public static final int HOME_PAGE_FAVORITES = 1;
	public static final int HOME_PAGE_ALARMS = 2;

	public String mName = "";
	public String mServer = "";
	public String mUsername = "";
	public String mPassword = "";
	public String mPasshash = "";
	public String mErrorMessage = "";
	/**
	 * These defaults remain whenever loadAccount finds no row or is given id -1.
	 */
	public String mVersion = "1.1.1.1";
	public String mUserTimeZone = "UTC+00:00";
	public String mPrtgGuid = "";

	public boolean mUseHttps;
	public boolean mIsValid;
	public boolean mReadOnly;
	public boolean mReadOnlyAllowAcknowledge;
	public boolean mIsAdmin;
	public boolean mNotificationsEnabled = true;

	public int mHomePage = HOME_PAGE_ROOT;
	public int mHomePageId = 0;
	public int mUserId = -1;
	public int mAccountType = ACCOUNT_TYPE_TRADITIONAL;

	public long mId;

	public boolean mIsNew = true;
	public long mTicketNotificationsLastChecked = 0;

	public Account() {}

	/**
	 * Passing id -1 leaves every field at its default, since loadAccount returns before querying.
	 */
	public Account(Context context, long accountId) {
		this.loadAccount(context, accountId);
	}

	public Account(Cursor cursor) {
		this.readCursor(cursor);
	}

	/**
	 * Reads the 20 values in the same order writeToParcel writes them, with each boolean decoded
	 * from a byte where 1 means true. mHomePage and mHomePageId are not in the parcel, so an
	 * unparcelled copy has HOME_PAGE_ROOT and 0.
	 */
	private Account(Parcel p) {
		mName = p.readString();
		mServer = p.readString();
		mUsername = p.readString();
		mPassword = p.readString();
		mPasshash = p.readString();
		mErrorMessage = p.readString();
		mUseHttps = p.readByte() == 1;
		mIsValid = p.readByte() == 1;
		mId = p.readLong();
		mVersion = p.readString();
		mReadOnly = p.readByte() == 1;
		mReadOnlyAllowAcknowledge = p.readByte() == 1;
		mUserId = p.readInt();
		mUserTimeZone = p.readString();
		mIsNew = p.readByte() == 1;
		mTicketNotificationsLastChecked = p.readLong();
		mPrtgGuid = p.readString();
		mIsAdmin = p.readByte() == 1;
		mNotificationsEnabled = p.readByte() == 1;
		mAccountType = p.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", this.mName);
		contentValues.put("server", this.mServer);
		contentValues.put("use_https", this.mUseHttps ? 1 : 0);
		contentValues.put("username", this.mUsername);
		// If we have a passhash, the plain password is not stored.
		contentValues.put("password", Utilities.isEmpty(mPasshash) ? this.mPassword : "");
		contentValues.put("passhash", this.mPasshash);
		contentValues.put("version", this.mVersion);
		contentValues.put("is_valid", this.mIsValid ? 1 : 0);
		contentValues.put("invalid_error", this.mErrorMessage);
		contentValues.put("home_screen", this.mHomePage);
		contentValues.put("home_screen_id", this.mHomePageId);
		contentValues.put("read_only", this.mReadOnly ? 1 : 0);
		contentValues.put("read_only_allow_acknowledge", this.mReadOnlyAllowAcknowledge ? 1 : 0);
		contentValues.put("userid", this.mUserId);
		contentValues.put("timezone", this.mUserTimeZone);
		contentValues.put("is_new", this.mIsNew ? 1 : 0);
		contentValues.put("guid", this.mPrtgGuid);
		contentValues.put("ticket_notifications_last_checked", this.mTicketNotificationsLastChecked);
		// Unlike the flags above, these two are put as Boolean values; readCursor reads them back
		// with getInt(...) == 1.
		contentValues.put("is_admin", this.mIsAdmin);
		contentValues.put("notifications_enabled", this.mNotificationsEnabled);
		contentValues.put("account_type", this.mAccountType);

		return contentValues;
	}

	public long getId() {
		return this.mId;
	}

	public String getName() {
		return this.mName;
	}

	public String getPassword() {
		return this.mPassword;
	}

	public String getUri() {
		return (this.mUseHttps ? "https://" : "http://") + this.mServer;
	}

	public String getUsername() {
		return this.mUsername;
	}

	public boolean isValid() {
		return this.mIsValid;
	}

	public boolean isVersionHighEnough(String version) {
		return VersionedFeatures.isVersionHigher(version, mVersion);
	}

	public void loadAccount(Context context, long id) {
		// -1 means no stored account, so the object keeps its defaults and no query runs.
		if (id == -1) return;

        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(PRTGContentProvider.ACCOUNTS_URI, id),
                DatabaseHelper.ACCOUNT_PROJECTION, null, null, null
        );

        // A null cursor leaves all fields at their defaults.
        if (cursor == null) return;

        // Only the first row is read; an empty result leaves the defaults untouched.
        if (cursor.moveToNext()) {
            this.readCursor(cursor);
        }

        cursor.close();
    }

	/**
	 * Column indexes 0 to 21 are positional and follow ACCOUNT_PROJECTION; reordering that
	 * projection silently shifts every field.
	 */
	public void readCursor(Cursor cursor) {
		this.mName = cursor.getString(0);
		this.mServer = cursor.getString(1);
		this.mUsername = cursor.getString(2);
		this.mPassword = cursor.getString(3);
		this.mPasshash = cursor.getString(4);
		this.mUseHttps = cursor.getInt(5) == 1;
		this.mIsValid = cursor.getInt(6) == 1;
		this.mErrorMessage = cursor.getString(7);
		this.mId = cursor.getLong(8);
		this.mVersion = cursor.getString(9);
		this.mHomePage = cursor.getInt(10);
		this.mHomePageId = cursor.getInt(11);
		this.mReadOnly = cursor.getInt(12) == 1;
		this.mReadOnlyAllowAcknowledge = cursor.getInt(13) == 1;
		this.mUserId = cursor.getInt(14);
		this.mUserTimeZone = cursor.getString(15);
		this.mIsNew = cursor.getInt(16) == 1;
		this.mTicketNotificationsLastChecked = cursor.getLong(17);
		this.mPrtgGuid = cursor.getString(18);
		// Only the guid is normalised from null to ""; the other string columns are taken as the
		// cursor returns them.
		this.mPrtgGuid = this.mPrtgGuid == null ? "" : this.mPrtgGuid;
		this.mIsAdmin = cursor.getInt(19) == 1;
		this.mNotificationsEnabled = cursor.getInt(20) == 1;
		this.mAccountType = cursor.getInt(21);
	}

	@Override
	public String toString() {
		// Returns only the server, not the account name.
		return mServer;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mName);
		out.writeString(mServer);
		out.writeString(mUsername);
		out.writeString(mPassword);
		out.writeString(mPasshash);
		out.writeString(mErrorMessage);
		out.writeByte((byte) (mUseHttps ? 1 : 0));
		out.writeByte((byte) (mIsValid ? 1 : 0));
		out.writeLong(mId);
		out.writeString(mVersion);
		out.writeByte((byte) (mReadOnly ? 1 : 0));
		out.writeByte((byte) (mReadOnlyAllowAcknowledge ? 1 : 0));
		out.writeInt(mUserId);
		out.writeString(mUserTimeZone);
		out.writeByte((byte) (mIsNew ? 1 : 0));
		out.writeLong(mTicketNotificationsLastChecked);
		out.writeString(mPrtgGuid);
		out.writeByte((byte) (mIsAdmin ? 1 : 0));
		out.writeByte((byte) (mNotificationsEnabled ? 1 : 0));
		out.writeInt(mAccountType);
	}

	public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
		@Override
		public Account createFromParcel(Parcel p) {
			return new Account(p);
		}

		@Override
		public Account[] newArray(int length) {
			return new Account[length];
		}
	};
}
