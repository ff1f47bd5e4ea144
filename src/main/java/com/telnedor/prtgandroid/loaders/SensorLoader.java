/*
 * Fetches sensor data on a background thread by downloading and parsing two JSON documents,
 * keeping their "sensorxref" and "channels" arrays. When a chart URL is given, it then downloads
 * four chart images into the application's bitmap cache. Results and any failure travel back in a
 * SensorLoaderResponse, and a failure also posts an error event on the default EventBus.
 */
package com.telnedor.prtgandroid.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.AsyncTaskLoader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.cache.SensorGraphCache;
import com.telnedor.prtgandroid.events.ErrorAlertEvent;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import de.greenrobot.event.EventBus;

public class SensorLoader extends AsyncTaskLoader<SensorLoader.SensorLoaderResponse>{
	/**
	 * A fetch that fails leaves its array and every later one null, so callers check hasException
	 * before reading them.
	 */
	public class SensorLoaderResponse {
		public JsonArray sensorxref;
		public JsonArray channels;

		public boolean hasException;
		public Exception exception;

		public SensorLoaderResponse() {
			sensorxref = null;
			channels = null;

			hasException = false;
			exception = null;
		}
	}

	private String mSensorUrl;
	private String mChannelUrl;
	private String mChartUrl;
	private String mCacheKey;

	public SensorLoader(Context context, String sensorUrl, String channelUrl, String cacheKey, String chartUrl) {
		super(context);
		mSensorUrl = sensorUrl;
		mChannelUrl = channelUrl;
		mChartUrl = chartUrl;
		mCacheKey = cacheKey;
	}

	@Override
	protected void onStartLoading() {
		// forceLoad runs on every start, so each start triggers a full network fetch and no
		// earlier result is reused.
		forceLoad();
	}

	@Override
	public SensorLoaderResponse loadInBackground() {
		SensorLoaderResponse response = new SensorLoaderResponse();

		try {
			// check sensors
			String rawJson = NetworkWrapper.fetch(mSensorUrl);

			// One parser serves both JSON documents.
			JsonParser parser = new JsonParser();

			JsonObject result = parser.parse(rawJson).getAsJsonObject();

			response.sensorxref = result.getAsJsonArray("sensorxref");

			// get channels
			rawJson = NetworkWrapper.fetch(mChannelUrl);

			result = parser.parse(rawJson).getAsJsonObject();

			response.channels = result.getAsJsonArray("channels");

			// chart images
			if (mChartUrl != null) {
				PRTGDroid application = PRTGDroid.getInstance();
				SensorGraphCache cache = application.getBitmapCache();
	
				Bitmap image = null;
				// Charts use graphid 0 to 3 and are cached under the key with suffix _1 to _4; for
				// key "s42", graphid=2 is stored as "s42_3".
				String imageUrl = mChartUrl + "&graphid=0&graphtitle=Live%20Data";
				
				try {
					image = NetworkWrapper.getDrawable(imageUrl);
				} catch (Exception e) {}
	
				if (image != null) {
					cache.put(mCacheKey + "_1", image);
					image.recycle();
				}
	
				imageUrl = mChartUrl + "&graphid=1&graphtitle=Graph%20One";
				image = null;
	
				try {
					image = NetworkWrapper.getDrawable(imageUrl);
				} catch (Exception e) {}
	
				if (image != null) {
					cache.put(mCacheKey + "_2", image);
					image.recycle();
				}
	
				imageUrl = mChartUrl + "&graphid=2&graphtitle=Graph%20Two";
				image = null;
	
				try {
					image = NetworkWrapper.getDrawable(imageUrl);
				} catch (Exception e) {}
	
				if (image != null) {
					cache.put(mCacheKey + "_3", image);
					image.recycle();
				}
	
				imageUrl = mChartUrl + "&graphid=3&graphtitle=Graph%20Three";
				image = null;
	
				try {
					image = NetworkWrapper.getDrawable(imageUrl);
				} catch (Exception e) {}
	
				if (image != null) {
					cache.put(mCacheKey + "_4", image);
					image.recycle();
				}
			}
		} catch (Exception e) {
			response.hasException = true;
			response.exception = e;

			ErrorAlertEvent alert = new ErrorAlertEvent();
			alert.message = e.getLocalizedMessage();
			EventBus.getDefault().post(alert);
		}

		return response;
	}
}
