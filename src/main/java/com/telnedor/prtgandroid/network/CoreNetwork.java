/*
 * Fetches PRTG API URLs built by a CoreAPI instance through one shared static OkHttp client and
 * turns the replies into strings, JSON objects, bitmaps, files or a parsed status event. The text
 * and JSON reads all go through fetch, which retries failed requests after a fixed pause and
 * inflates deflate-encoded bodies by hand. getJsonObject can also read from and fill the app's
 * timed JSON cache, keyed by URL. The Observable methods do their blocking work only when
 * subscribed, and the trap/syslog lookup runs as an AsyncTask that polls the server before it
 * reads the final table. The client's TLS, timeout and redirect settings come from init.
 */
package com.telnedor.prtgandroid.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.cache.PRTGTimedCache;
import com.telnedor.prtgandroid.cache.SensorGraphCache;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.fragments.sensor.UdpMessagesPresenter;
import com.telnedor.prtgandroid.ssl.PRTGTrustManager;
import com.telnedor.prtgandroid.wrappers.TelnedorJsonParser;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.TlsVersion;
import com.squareup.okhttp.internal.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;

public class CoreNetwork {

	/**
	 * Runs the multi-step trap/syslog query off the UI thread and passes the final JSON table to
	 * the presenter on the UI thread; any failure becomes a null result, which is dropped without
	 * a callback.
	 */
	public class TrapOrSyslogMessagesAsyncTask extends AsyncTask<Object, Void, JsonObject> {
		private UdpMessagesPresenter mCallback;

		public TrapOrSyslogMessagesAsyncTask (UdpMessagesPresenter callback) {
			this.mCallback = callback;
		}

		@Override
		public JsonObject doInBackground(Object... arguments) {
			// Arguments are positional and must follow the order that getTrapOrSyslogMessages
			// passes them in; the int casts unbox Integer values and throw ClassCastException,
			// caught below as a RuntimeException, if a different type is passed.
			String searchText = arguments[0].toString();
			int count = (int)arguments[1];
			int startIndex = (int)arguments[2];
			int minimumSeverity = (int)arguments[3];
			String sourceAddress = arguments[4].toString();
			String sourcePort = arguments[5].toString();
			String destinationAddress = arguments[6].toString();
			try {
				String requestInitUrl = mCoreAPI.getRequestId(searchText, count, startIndex, minimumSeverity, sourceAddress, sourcePort, destinationAddress);
				String requestInitResponse = fetch(requestInitUrl);
				// The whole body of the first response is used as the request id; Integer.valueOf
				// parses it on every use, so a non-numeric body raises NumberFormatException,
				// which is caught and gives a null result.
				String requestId = requestInitResponse;
				int progress = 0;
				int requestCount = 0;
				// poll until the server has finished building the list, at most 10 times
				while (progress < 100 && requestCount < 10) {
					String createListUrl = mCoreAPI.getUdpMessageList(searchText, Integer.valueOf(requestId));
					JsonObject createListObj = getJsonObject(createListUrl, false);
					JsonElement progressElement = createListObj.get("progress");
					// A reply with no "progress" member makes get return null and getAsInt throw
					// NullPointerException, which ends the task with a null result.
					progress = progressElement.getAsInt();
					if (progress < 100)
						Thread.sleep(1000);
					requestCount++;
				}

				// Reached either when progress hits 100 or after the tenth poll, so the table can
				// be requested before the server reports it complete; the cache is bypassed here.
				String url = mCoreAPI.getUdpMessageListTable(count,  searchText, Integer.valueOf(requestId));
				return getJsonObject(url, false);
			}
			catch (IOException|InterruptedException|RuntimeException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void onPostExecute(JsonObject result) {
			if (result != null)
				mCallback.onTrapOrSyslogMessage(result);
		}
	}

	/**
	 * Sends the pairs as a form-encoded POST body on the calling thread, with no retries, and
	 * returns the body text. A 3xx reply counts as success, and because init turns off redirect
	 * following, its own body is returned. Any other non-2xx status closes the body and throws
	 * NetworkException with the code and message.
	 */
	public static String blockingPost(String url, List<Pair<String, String>> params) throws IOException {
		String query = buildQuery(params);

		OkHttpClient client = mOkClient;
		RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), query);
		Request request = new Request.Builder()
			.url(url)
			.addHeader("Accept", "*/*")
			.post(body)
			.build();

		Response response = client.newCall(request).execute();
		if (!response.isSuccessful() && !response.isRedirect()) {
			response.body().close();
			throw new NetworkException(response.code(), response.message());
		}
		return response.body().string();
	}

	/**
	 * Joins the pairs as key=value separated by &, with each side URL-encoded as UTF-8. For
	 * example, [("a","1 2"),("b","x&y")] gives a=1+2&b=x%26y, and an empty list gives "". A null
	 * key or value makes URLEncoder.encode throw.
	 */
	private static String buildQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
		Boolean first = true;
		StringBuilder result = new StringBuilder();
		for (Pair<String, String> pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.first, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second, "UTF-8"));
		}

		return result.toString();
	}


	// HTTP request settings
	private static final int HTTP_RETRIES = 3;
	/**
	 * Pause in milliseconds between attempts in fetch, getDrawable and saveFile.
	 */
	private static final int HTTP_RETRY_SLEEP = 500;

	// HTTP client
	private static OkHttpClient mOkClient = new OkHttpClient();

	// extra settings for image loading
	private static BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();

	// inflates raw deflate data into a UTF-8 string; returns "" on failure
	private String deflate(byte[] data) {
		byte[] deflatedData = null;
		// Passing true (nowrap) makes the inflater expect raw deflate data, with no zlib header or
		// trailing checksum.
		Inflater decompresser = new Inflater(true);
		try {
			decompresser.setInput(data);
			// The buffer starts at the compressed size and grows as needed.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
			byte[] buf = new byte[1024];
			while (!decompresser.finished()) {
				int count = decompresser.inflate(buf);
				// When inflate yields nothing but still wants input or a dictionary, the data is
				// truncated or unusable; throwing here stops the loop from spinning forever.
				if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
					throw new DataFormatException("Incomplete deflate data");
				outputStream.write(buf, 0, count);
			}
			outputStream.close();
			deflatedData = outputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Frees the inflater's native memory whether or not inflation succeeded.
			decompresser.end();
		}
		// Any failure leaves deflatedData null, so the caller gets "" instead of an exception.
		String resultString = "";
		if (deflatedData != null) {
			try {
				resultString = new String(deflatedData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return resultString;
	}

	/**
	 * Downloads and decodes an image in up to HTTP_RETRIES attempts. Unlike fetch, a redirect
	 * counts as a failure here. Decoding uses the RGB_565 options set in init. If BitmapFactory
	 * cannot decode the bytes, it returns null, and that null is returned without a retry.
	 */
	private Bitmap getDrawable(String url) throws IOException {
		OkHttpClient client = mOkClient;
		Request request = new Request.Builder()
			.url(url)
			.addHeader("Accept-Encoding", "")
			.addHeader("Accept", "*/*")
			.build();

		Bitmap result = null;

		boolean retry = true;
		for (int i = 0; i < HTTP_RETRIES && retry; i++) {
			try  {
				Response response = client.newCall(request).execute();

				if (!response.isSuccessful()) {
					response.body().close();
					throw new NetworkException(response.code(), response.message());
				}

				InputStream is = response.body().byteStream();
				try {
					result = BitmapFactory.decodeStream(is, null, mBitmapOptions);
				} finally {
					is.close();
				}
				retry = false;
			}
			catch (IOException exception) {
				// Only the last attempt's error reaches the caller; earlier failures, including
				// non-2xx NetworkExceptions, wait and retry.
				if (i == HTTP_RETRIES - 1) {
					exception.printStackTrace();
					throw exception;
				}

				// wait before retrying
				try {
					Thread.sleep(HTTP_RETRY_SLEEP);
				} catch (InterruptedException sleepException) {
					sleepException.printStackTrace();
				}
			}
		}

		return result;
	}


	/**
	 * Returns the response's top-level JSON object. When useCache is set, it reads the app's JSON
	 * cache first and stores fresh fetches there; when it is false, the cache is neither read nor
	 * filled. The full URL is the key, so different query strings are separate entries. A
	 * top-level array or primitive makes getAsJsonObject throw IllegalStateException.
	 */
	private JsonObject getJsonObject(String url, boolean useCache) throws IOException {
		PRTGTimedCache<String, String> cache = null;
		String result = null;

		if (useCache) {
			cache = PRTGDroid.getInstance().getJsonCache();
			result = cache.get(url);
		}

		if (result == null) {
			result = fetch(url);
			// Stores the entry with a lifetime argument of 60; PRTGTimedCache decides the unit.
			if (cache != null)
				cache.put(url, result, 60);
		}

		JsonParser parser = new JsonParser();

		JsonObject jsonObject;
		try {
			jsonObject = parser.parse(result).getAsJsonObject();
		}
		catch (JsonSyntaxException e) {
			throw e;
		}

		return jsonObject;
	}

	/**
	 * Configures the static client and graph cache, so every CoreNetwork instance shares these
	 * settings.
	 */
	public static void init(Context context) {
		mSensorGraphCache = new SensorGraphCache(context);

		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which halves the memory of
		// each decoded bitmap.
		mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		// init OkHttp
		ConnectionSpec modernTLSSpec = ConnectionSpec.MODERN_TLS;
		// Keeps MODERN_TLS's other settings but allows TLS 1.2, 1.1 and 1.0.
		ConnectionSpec oldCompatibleTLSSpec = new ConnectionSpec.Builder(modernTLSSpec)
						.tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0).build();

		List<ConnectionSpec> specs = Util.immutableList(modernTLSSpec,
			ConnectionSpec.COMPATIBLE_TLS,
			oldCompatibleTLSSpec,
			ConnectionSpec.CLEARTEXT);

		// Only HTTP/1.1 is offered to servers.
		mOkClient.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
		mOkClient.setConnectTimeout(30, TimeUnit.SECONDS);
		mOkClient.setReadTimeout(60, TimeUnit.SECONDS);
		// Redirects are not followed, so fetch and blockingPost return the 3xx response body
		// rather than the target's.
		mOkClient.setFollowRedirects(false);
		mOkClient.networkInterceptors().add(new UserAgentInterceptor());

		try
		{
			// If any step here fails, the exception is only printed, and the client keeps OkHttp's
			// default socket factory, connection specs and hostname verifier, because all three
			// setters are inside this try.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			PRTGTrustManager trustManager = new PRTGTrustManager(context);
			sslContext.init(null, new X509TrustManager[] { trustManager }, new SecureRandom());
			mOkClient.setSslSocketFactory(sslContext.getSocketFactory());
			mOkClient.setConnectionSpecs(specs);

			// hostname verification goes through the trust manager, wrapping the browser-compatible verifier
			mOkClient.setHostnameVerifier(trustManager.getHostnameVerifier(new BrowserCompatHostnameVerifier()));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}

	/**
	 * Builds the endpoint URLs; this class only executes and parses them.
	 */
	private final CoreAPI mCoreAPI;

	public CoreNetwork(CoreAPI api)
	{
		mCoreAPI = api;
	}

	public String fetch(String url) throws IOException
	{
		return fetch(url, HTTP_RETRIES);
	}

	/**
	 * Makes a GET with up to retries attempts, HTTP_RETRY_SLEEP ms apart, and returns the body as
	 * text. For example, with retries = 3, two timeouts followed by a success make three calls
	 * with two 500 ms pauses, and three failures throw the third exception. A retries value of 0
	 * or less skips the loop entirely.
	 */
	public String fetch(String url, int retries) throws IOException
	{		
		OkHttpClient client = mOkClient;
		Request request = new Request.Builder()
						.url(url)
						.addHeader("Accept-Encoding", "deflate")
						.addHeader("Accept", "*/*")
						.build();

		Response response = null;
		boolean retry = true;
		for (int i = 0; i < retries && retry; i++)
		{
			try
			{
				response = client.newCall(request).execute();

				if (response.isSuccessful() || response.isRedirect())
				{
					retry = false;
				}
				else
				{
					response.body().close();
					throw new NetworkException(response.code(), response.message());
				}
			}
			catch (IOException exception)
			{
				// Do not retry for invalid credentials
				if (exception instanceof NetworkException &&
								((NetworkException) exception).getStatusCode() == 401)
				{
					throw exception;
				}

				if (i == retries - 1)
				{
					exception.printStackTrace();
					throw exception;
				}

				// wait before retrying
				try
				{
					Thread.sleep(HTTP_RETRY_SLEEP);
				}
				catch (InterruptedException sleepException)
				{
					sleepException.printStackTrace();
				}
			}
		}

		// Only happens when retries is 0 or less, because every other path either sets response or
		// throws.
		if (response == null)
			throw new IllegalStateException("An internal error occurred: no response was received");

		// deflate-encoded responses are inflated manually
		String contentEncodingHeader = response.header("Content-Encoding");
		String fetchResult;
		if (contentEncodingHeader != null && contentEncodingHeader.equals("deflate"))
			fetchResult = deflate(response.body().bytes());
		else
			fetchResult = response.body().string();

		// Records the latest body in quotes as a Crashlytics custom key, so crash reports carry
		// the last server reply.
		FirebaseCrashlytics.getInstance().setCustomKey("lastNetworkResult", '"' + fetchResult + '"');
		return fetchResult;
	}

	private static SensorGraphCache mSensorGraphCache;


	/**
	 * For each (cache key, URL) pair in order, emits the bitmap from the app's bitmap cache or
	 * downloads it. The first failure ends the stream with onError, and items already emitted stay
	 * delivered. The work runs on the thread that subscribes.
	 */
	public Observable<Pair<String, Bitmap>> getBitmaps(final List<Pair<String, String>> urls,
													   final boolean tryFromCache) {
		return Observable.create(new Observable.OnSubscribe<Pair<String, Bitmap>>() {
			@Override
			public void call(Subscriber<? super Pair<String, Bitmap>> subscriber) {
				try {
					Bitmap bitmap;
					for (Pair<String, String> pair : urls) {
						String key = pair.first;
						String url = pair.second;
						bitmap = null;
						if (tryFromCache)
							bitmap = PRTGDroid.getInstance().getBitmapCache().get(key);

						if (bitmap == null) {
							bitmap = getDrawable(url);
							// Downloads are cached even when tryFromCache is false, so a forced
							// reload also refreshes the cache.
							PRTGDroid.getInstance().getBitmapCache().put(key, bitmap);
						}

						subscriber.onNext(new Pair<>(key, bitmap));
					}
					subscriber.onCompleted();
				} catch (Exception ex) {
					subscriber.onError(ex);
				}
			}
		});
	}

	public Observable<JsonObject> getSearch(final String query) {
		return Observable.create(new Observable.OnSubscribe<JsonObject>() {
			@Override
			public void call(Subscriber<? super JsonObject> subscriber) {
				try {
					String searchUrl = mCoreAPI.getSearch(query);
					JsonObject jsonObject = getJsonObject(searchUrl, true);
					subscriber.onNext(jsonObject);
					subscriber.onCompleted();
				} catch (Exception ex) {
					subscriber.onError(ex);
				}
			}
		});
	}

	/**
	 * Always fetches fresh, bypassing the JSON cache, and parses with
	 * TelnedorJsonParser.parseWithZeros into a GlobalStatusEvent.
	 */
	public Observable<GlobalStatusEvent> getStatus() {
		return Observable.create(new Observable.OnSubscribe<GlobalStatusEvent>() {
			@Override
			public void call(Subscriber<? super GlobalStatusEvent> subscriber) {
				String jsonData;
				try {
					String url = mCoreAPI.getStatus();
					jsonData = fetch(url);
					GlobalStatusEvent result = TelnedorJsonParser.parseWithZeros(jsonData, GlobalStatusEvent.class);
					subscriber.onNext(result);
					subscriber.onCompleted();
				} catch (Exception ex) {
					subscriber.onError(ex);
				}
			}
		});
	}

	/**
	 * Same as the overload below, with the cache off.
	 */
	public Observable<JsonObject> getTable(final String table,
										   final String[] columns,
										   final int objid,
										   final String filter,
										   final String post) {
		return getTable(table, columns, objid, filter, post, false);
	}

	public Observable<JsonObject> getTable(final String table,
										   final String[] columns,
										   final int objid,
										   final String filter,
										   final String post,
										   final boolean useCache) {
		// defer builds the URL and makes the request again on each subscription, and it turns
		// exceptions into an error Observable instead of throwing from getTable.
		return Observable.defer(new Func0<Observable<JsonObject>>() {
			@Override
			public Observable<JsonObject> call() {
				try {
					String url = mCoreAPI.getTable(table, columns, objid, filter, post);
					return Observable.just(getJsonObject(url, useCache));
				} catch (Exception ex) {
					return Observable.error(ex);
				}
			}
		});
	}

	public Observable<String> getText(final String url) {
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				try {
					subscriber.onNext(fetch(url));
					subscriber.onCompleted();
				} catch (Exception ex) {
					subscriber.onError(ex);
				}
			}
		});
	}

	/**
	 * di and ma are passed to the task as count and start index, in that order. A new task is
	 * built per call because an AsyncTask can run only once.
	 */
	public void getTrapOrSyslogMessages(UdpMessagesPresenter callback,
										String searchText,
										int di,
										int ma,
										int minimumSeverity,
										String srcip,
										String srcport,
										String destip) {
		TrapOrSyslogMessagesAsyncTask task = new TrapOrSyslogMessagesAsyncTask(callback);
		task.execute(searchText, di, ma, minimumSeverity, srcip, srcport, destip);
	}

	/**
	 * The blocking POST runs only when subscribed, on the subscribing thread.
	 */
	public Observable<String> post(final String url, final List<Pair<String, String>> entities) {
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				try {
					subscriber.onNext(blockingPost(url, entities));
					subscriber.onCompleted();
				} catch (Exception ex) {
					subscriber.onError(ex);
				}
			}
		});
	}

	/**
	 * Streams the body to filename in 8 KB chunks, in up to HTTP_RETRIES attempts.
	 * FileOutputStream truncates the file on each attempt, so a partial write from a failed try is
	 * replaced.
	 */
	public void saveFile(String url, String filename) throws IOException {
		OkHttpClient client = mOkClient;
		Request request = new Request.Builder()
			.url(url)
			.addHeader("Accept-Encoding", "")
			.addHeader("Accept", "*/*")
			.build();

		InputStream inputStream = null;
		OutputStream outputStream = null;

		boolean retry = true;
		for (int i = 0; i < HTTP_RETRIES && retry; i++)
		{
			try  {
				Response response = client.newCall(request).execute();

				if (!response.isSuccessful()) {
					response.body().close();
					throw new NetworkException(response.code(), response.message());
				}

				int read;
				byte[] bytes = new byte[8192];
				inputStream = response.body().byteStream();
				outputStream = new FileOutputStream(filename);

				while ((read = inputStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, read);
				}
				retry = false;
			}
			catch (IOException exception) {
				if (i == HTTP_RETRIES - 1) {
					exception.printStackTrace();
					throw exception;
				}

				// wait before retrying
				try {
					Thread.sleep(HTTP_RETRY_SLEEP);
				} catch (InterruptedException sleepException) {
					sleepException.printStackTrace();
				}
			}
			finally {
				// Closes the streams after each attempt, whether it failed or succeeded.
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
		}
	}
}
