/*
 * Static helpers whose only shared state is the atomic counter behind generated view IDs. They
 * convert Delphi day-based timestamps to Unix milliseconds, strip credential query parameters from
 * URLs, cross-fade views, decode Base64 PNG icons and manage per-account icon directories.
 * setLanguage resolves a code through getDefaultLanguage and applies it. The connection-failure
 * notification depends on isOnline, and verifyServerName depends on isEmpty.
 */
package com.telnedor.prtgandroid.wrappers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Utilities {

	private static final double DELPHI_UNIXTIME_OFFSET = 25569.0;
	private static final int SECONDS_IN_DAY = 86400;

	/**
	 * Lock-free: it reads the counter, computes the successor and retries if another thread
	 * changed it in between. The value returned is the one before incrementing. When the counter
	 * holds 0x00FFFFFF, that value is returned and the counter resets to 1, so 0 is never
	 * produced.
	 */
	public static int generateViewId() {
		while (true) {
			final int result = sNextGeneratedId.get();
			// Keep generated IDs within 24 bits.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	// Using AtomicInteger so this stays thread safe
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	public static long delphiTimeToUnixTime(double delphiTime)
	{
		// Subtracting the offset turns days on the Delphi scale into days since the Unix epoch,
		// and multiplying gives seconds. Example: 25570.5 gives 1.5 days, then 129600 s, returned
		// as 129600000 ms after rounding to whole seconds.
		double tmp = (delphiTime - DELPHI_UNIXTIME_OFFSET) * SECONDS_IN_DAY;
		return Math.round(tmp) * 1000;
	}

	public static String sanitizeUrl(String url) {
		Uri uri = Uri.parse(url);
		Uri.Builder builder = uri.buildUpon();
		// Clears the query, then re-adds every parameter except username, password and passhash,
		// keeping repeated values in order; ?id=5&username=a&id=6 becomes ?id=5&id=6.
		builder.encodedQuery("");
		Set<String> names = uri.getQueryParameterNames();
		for (String name : names) {
			if (name.equals("username") || name.equals("password") || name.equals("passhash"))
				continue;

			List<String> values = uri.getQueryParameters(name);
			for (String value : values)
				builder.appendQueryParameter(name, value);

		}
		return builder.toString();
	}

	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				metrics);
	}

	@SuppressWarnings({ "deprecation" })
	public static void crossFadeViews(final View existing, final View replacement) {

		crossFadeViews(existing, replacement, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Hides the old view once its fade-out ends, so it no longer takes layout space.
				existing.setVisibility(View.GONE);
			}
		});

	}

	@SuppressWarnings("deprecation")
	public static void crossFadeViews(final View existing, final View replacement,
			AnimatorListenerAdapter listenerAdapter) {
		if (existing == null || replacement == null)
			return;

		// Stops fades still running from an earlier call so the new ones start from the alpha set
		// below.
		replacement.clearAnimation();
		replacement.animate().cancel();
		existing.clearAnimation();
		existing.animate().cancel();

		replacement.setAlpha(0.f);
		replacement.setVisibility(View.VISIBLE);

		final int mShortAnimTime = 300;

		try {
			// A view's animator keeps its listener between animations, so the replacement's is
			// cleared; only the outgoing 300 ms fade reports to the caller's listener.
			replacement.animate().alpha(1.f).setDuration(mShortAnimTime).setListener(null);
			existing.animate().alpha(0.f).setDuration(mShortAnimTime).setListener(listenerAdapter);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isEmpty(String str) {
	    if (str == null || str.length() == 0) {
	        return true;
	    }
	    // Any non-whitespace character makes the string non-empty; null, "" and " \t" all return
	    // true.
	    for (int i = 0, length = str.length(); i < length; i++) {
	        if (!Character.isWhitespace(str.codePointAt(i))) {
	            return false;
	        }
	    }
	    return true;
	}
	
	public static File getIconDirectory(Context context, long accountId)
	{
		// One subdirectory per account under the private files directory; it is not created here.
		return new File(context.getFilesDir(), "/deviceicons/" + accountId);
	}
	
	public static int getAppVersion(Context context) {
		// Falls back to 1 when the package lookup fails.
		int versionCode = 1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	// Recursively deletes a directory and its contents
	public static void deleteDirectory(File dir)
	{
		// A path that is not a directory, including a plain file, is left untouched. Children are
		// removed depth-first, so each directory is empty before its own delete.
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			int childrenLen = children.length;
			for (int i = 0; i < childrenLen; i++)
			{
				File child = new File(dir, children[i]);
				if (child.isDirectory())
					deleteDirectory(child);
				else
					child.delete();
			}
			dir.delete();
		}
	}

	public static Bitmap decodeBase64Bitmap(String base64)
	{
		Bitmap toReturn = null;

		String toStrip="data:image/png;base64,";
		if (base64.startsWith(toStrip))
			base64 = base64.substring(toStrip.length());

		try
		{
			// Accepts raw Base64 or a PNG data URI whose prefix was stripped above. Returns null
			// if decoding throws or BitmapFactory cannot read the bytes.
			byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
			toReturn = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return toReturn;
	}

	public static void sendAnalyticScreen(final String screenName) {
		PRTGDroid application = PRTGDroid.getInstance();
		// Verbose logging is set again on every call. The screen name stays on the shared tracker,
		// so later hits through it carry it too.
		GoogleAnalytics.getInstance(application).getLogger()
				.setLogLevel(Logger.LogLevel.VERBOSE);

		Tracker tracker = application.getTracker();
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public static String getDefaultLanguage(Context context) {

		String language = SettingsWrapper.getString(context, "display_language", "");

		// A stored display_language setting wins. Otherwise the device language is used if it is
		// listed in the supported values, else "en". For example, "de" gives "de" when listed, and
		// an unlisted language gives "en".
		if (language.isEmpty()) {

			String possibleLanguage = Locale.getDefault().getLanguage();
			String[] supportedLanguages = context.getResources().getStringArray(R.array.language_choice_values);

			// if we can match the default language with our supported languages
			// use it, else english
			language = "en";
			for (String s : supportedLanguages) {
				if (s.equals(possibleLanguage)) {
					language = s;
					break;
				}
			}

		}
		return language;
	}

	public static void setLanguage(Context context) {

		String language = getDefaultLanguage(context);

		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
	}

	public static boolean isOnline(Context context) {

		boolean result = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] info = cm.getAllNetworkInfo();

		// True as soon as any network reports connected; no networks at all yields false.
		for (NetworkInfo ni : info) {

			if (ni.isConnected()) {

				result = true;
				break;
			}
		}

		return result;
	}
	
	public static void showConnectionFailureNotificationIfNecessary(Context context, int accountId, String name) {
		
		// A notification is posted only while some network is connected; offline, the call does
		// nothing.
		if (Utilities.isOnline(context)) {
			
			Notification.Builder mBuilder = new Notification.Builder(
					context)
					.setContentTitle(
							context.getString(R.string.alert_connection_failure))
					.setContentText(
							context.getString(
									R.string.alert_connection_failure_text,
									name));

			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setAutoCancel(true);
			mBuilder.setSmallIcon(R.drawable.notification_icon);

			NotificationManager mNotificationManager =
					(NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);

			// The ID is a fixed base plus the account ID, so each account has one slot; account 2
			// uses 34446. A repeat failure replaces it, and setOnlyAlertOnce keeps the replacement
			// from alerting again.
			mNotificationManager.notify(
					34444 + accountId,
					mBuilder.getNotification());
		}
	}
	
	public static String verifyServerName(Context context, String serverName) {
		
		String errorString = null;
		
		if (isEmpty(serverName)) {
			errorString = context.getString(R.string.account_settings_server_error);
		}
		else {
			
			try {
	            // The scheme prefix lets URL parse a bare host. User info (user@host) or an
	            // explicit port (host:8080) is rejected with its own message, and unparsable input
	            // gets the invalid-hostname message. Null means the name is acceptable.
	            URL url = new URL("http://" + serverName);
	            
	            if (url.getUserInfo() != null)
	            	errorString = context.getString(R.string.account_settings_server_error_do_not_add_userinfo);
	            else if (url.getPort() != -1)
	            	errorString = context.getString(R.string.account_settings_server_error_do_not_add_port);
	            
	        } catch (MalformedURLException e) {
	            errorString = context.getString(R.string.account_settings_server_error_invalid_hostname);
	        }
			
		}
		
		return errorString;
	}
}
