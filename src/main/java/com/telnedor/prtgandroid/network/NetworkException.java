package com.telnedor.prtgandroid.network;

import java.io.IOException;

/**
 * An HTTP answer outside 2xx (and 3xx where redirects count as success), with its status code.
 */
public class NetworkException extends IOException {
	private final int mStatusCode;

	public NetworkException(int statusCode, String message) {
		super(statusCode + " " + message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
