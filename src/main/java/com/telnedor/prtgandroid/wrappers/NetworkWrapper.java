/*
 * Wraps one shared OkHttp client for fetching text, bitmaps and SVG pictures with retries. init
 * must run first to set HTTP/1.1, the timeouts, the user-agent interceptor, the TLS connection
 * specs and a PRTGTrustManager-backed socket factory. fetch retries failed calls after a fixed
 * pause, aborts at once on HTTP 401 or a TLS handshake failure, and inflates raw-deflate bodies.
 * getSVG builds on fetch, while getDrawable runs its own retry loop.
 */
package com.telnedor.prtgandroid.wrappers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telnedor.prtgandroid.network.NetworkException;
import com.telnedor.prtgandroid.network.UserAgentInterceptor;
import com.telnedor.prtgandroid.ssl.PRTGTrustManager;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.TlsVersion;
import com.squareup.okhttp.internal.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * This class wraps the network part.
 */
public class NetworkWrapper {
	private static final int HTTP_RETRIES				= 3;
	/**
	 * Pause in milliseconds between attempts; with 3 attempts, a persistent failure adds about 1 s
	 * of sleep to the request times.
	 */
	private static final int HTTP_RETRY_SLEEP			= 500;

	private static OkHttpClient mOkClient = new OkHttpClient();

	private static BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();

	private static String deflate(final byte[] in) {
		byte[] out = null;

		// In nowrap mode the inflater expects raw deflate data with no zlib header or checksum.
		Inflater inf = new Inflater(true);
		try {
			inf.setInput(in);

			ByteArrayOutputStream stream = new ByteArrayOutputStream(in.length);

			byte[] buf = new byte[1024];
			while (!inf.finished()) {
				int count = inf.inflate(buf);
				// A zero-byte step that needs more input means the stream ended early; the
				// exception is caught below and the method then returns an empty string.
				if (count == 0 && (inf.needsInput() || inf.needsDictionary())) {
					throw new DataFormatException("Incomplete compressed data");
				}
				stream.write(buf, 0, count);
			}
			stream.close();

			out = stream.toByteArray();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			inf.end();
		}

		String outStr = "";

		if (out != null) {
			try {
				outStr = new String(out, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return outStr;
	}

	public static String fetch(final String url) throws IOException {
		return fetch(url, HTTP_RETRIES);
	}

	/**
	 * Fetches the body of the given URL. IOExceptions are passed on to the caller undeclared.
	 */
	public static String fetch(final String url, final int retries) throws IOException {
		try {
			Request request = new Request.Builder()
					.url(url)
					.addHeader("Accept-Encoding", "deflate")
					.build();

			Response response = null;

			boolean retry=true;

			// A retries value of 0 skips the loop, leaving response null and ending in the
			// IllegalStateException below.
			for (int i = 0; i < retries && retry; i++) {

				try {
					response = mOkClient.newCall(request).execute();

					// Redirect codes count as success here, so their body is read and returned.
					// For other codes the body is closed before throwing, and the NetworkException
					// is handled by the catch like any other IOException.
					if (!(response.isSuccessful() || response.isRedirect())) {
						response.body().close();
						throw new NetworkException(response.code(), response.message());
					}

					//Only set to false on success because otherwise we want to keep retrying.
					retry = false;

				} catch (IOException e) {
					boolean immediatelyAbort = false;

					if (e instanceof NetworkException) {
						// Only abort in case of unauthorized
						immediatelyAbort = ((NetworkException) e).getStatusCode() == 401;
					} else if (e instanceof SSLHandshakeException) {
						immediatelyAbort = true;
					}

					if (immediatelyAbort) {
						throw e;
					}

					// Only the last attempt's exception is rethrown; earlier ones are dropped
					// after a pause. An interrupt during the pause is printed and the loop goes
					// on.
					if (i == retries-1) {
						// throw up
						e.printStackTrace();
						throw e;
					} else {
						try {
							Thread.sleep(HTTP_RETRY_SLEEP);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

			// If we reached this point and response is still null, something weird has happened.
			// If we break earlier, the exception is thrown again
			if (response == null) {
				throw new IllegalStateException("An internal error occurred: no response was received");
			}

			String body;

			String encoding = response.header("Content-Encoding");

			if (encoding != null && encoding.equals("deflate")) {
				body = deflate(response.body().bytes());
			} else {
				body = response.body().string();
			}

			// Each successful body, wrapped in quotes, overwrites the same crash-report key, so a
			// crash report shows the most recent response.
			FirebaseCrashlytics.getInstance().setCustomKey("lastNetworkResult", "\""+body+"\"");

			return body;
		} catch (IOException e) {
			// sneakyThrow never returns; the original exception propagates unchanged.
			throw sneakyThrow(e);
		}
	}

	public static OkHttpClient getClient() {
		return mOkClient;
	}

	public static Bitmap getDrawable(final String url) throws IOException {
		Request request = new Request.Builder()
				.url(url)
				.addHeader("Accept-Encoding","") //Avoids html/deflate responses
				.build();

		Bitmap output = null;

		boolean retry = true;

		for (int i = 0; i < HTTP_RETRIES && retry; i++) {

			try {

				Response response = mOkClient.newCall(request).execute();

				try {
					// Unlike fetch, no status aborts early here: a 401 is retried like any other
					// failure. The finally closes the body on both paths.
					if (!response.isSuccessful()) {
						throw new NetworkException(response.code(), response.message());
					}

					// decodeStream returns null for data it cannot decode, so the method can
					// return null without an exception.
					output = BitmapFactory.decodeStream(response.body().byteStream(), null, mBitmapOptions);
				} finally {
					response.body().close();
				}

				retry = false;

			} catch (IOException e) {
				if (i == HTTP_RETRIES - 1) {
					// throw up
					e.printStackTrace();
					throw e;
				} else {
					try {
						Thread.sleep(HTTP_RETRY_SLEEP);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		return output;
	}

	public static Picture getSVG(String url, int width, int height) throws IOException {
		String svgString = fetch(url);

		SVG svg;
		try {
			svg = SVG.getFromString(svgString);
		} catch (SVGParseException e) {
			e.printStackTrace();
			// Parse errors surface as an IOException carrying the parser's message.
			throw new IOException("Invalid SVG: " + e.getMessage());
		}

		return svg.renderToPicture(width, height);
	}

	public static void init(final Context context) {
		// RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
		mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		ConnectionSpec oldSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.tlsVersions(
						TlsVersion.TLS_1_2,
						TlsVersion.TLS_1_1,
						TlsVersion.TLS_1_0).build();
		// Tried in order: modern TLS, compatible TLS, a spec that also allows TLS 1.0 to 1.2, and
		// cleartext for http URLs.
		List<ConnectionSpec> specList = Util.immutableList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS,
				oldSpec, ConnectionSpec.CLEARTEXT);
		mOkClient.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
		mOkClient.setConnectTimeout(30, TimeUnit.SECONDS);
		mOkClient.setReadTimeout(60, TimeUnit.SECONDS);
		mOkClient.networkInterceptors().add(new UserAgentInterceptor());

		//Init the custom SSL certificate trust manager
		try {
			SSLContext sc = SSLContext.getInstance("TLS");

			PRTGTrustManager pTrustManager = new PRTGTrustManager(context);

			sc.init(null, new X509TrustManager[]{pTrustManager}, new SecureRandom());

			mOkClient.setSslSocketFactory(sc.getSocketFactory());
			// The connection specs are set inside the try, so if building the SSL context throws,
			// the client keeps its default specs, socket factory and hostname verifier.
			mOkClient.setConnectionSpecs(specList);
			mOkClient.setHostnameVerifier(
					pTrustManager.getHostnameVerifier(
							new BrowserCompatHostnameVerifier()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type variable is erased at runtime, so no check happens and the checked
		// exception is thrown as is.
		throw (T) thrown;
	}
}
