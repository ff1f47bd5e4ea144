/*
 * OkHttp interceptor that copies each request with its User-Agent header set to the application
 * id, the version name and the Android release, then passes it down the chain.
 */
package com.telnedor.prtgandroid.network;

import android.os.Build;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;
import com.telnedor.prtgandroid.BuildConfig;

import java.io.IOException;

/**
 * Sends the app's name and version as the User-Agent of every request.
 */
public class UserAgentInterceptor implements Interceptor {
	/**
	 * Built once when the class loads.
	 */
	private static final String USER_AGENT = BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME
			+ " (Android " + Build.VERSION.RELEASE + ")";

	@Override
	public Response intercept(Chain chain) throws IOException {
		return chain.proceed(chain.request().newBuilder().header("User-Agent", USER_AGENT).build());
	}
}
