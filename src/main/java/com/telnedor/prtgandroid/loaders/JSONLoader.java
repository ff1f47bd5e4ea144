/*
 * Loads each given URL in order on a background thread, parses each response as a JSON object, and
 * returns them in URL order inside a JSONLoaderResponse. When an app instance is supplied, raw
 * response strings are read from and stored in its timed JSON cache, with 60 passed as each
 * entry's timing argument. Any failure posts an ErrorAlertEvent on the default EventBus, and the
 * loader then returns null instead of a response.
 */
package com.telnedor.prtgandroid.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.cache.PRTGTimedCache;
import com.telnedor.prtgandroid.events.ErrorAlertEvent;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

public class JSONLoader extends AsyncTaskLoader<JSONLoader.JSONLoaderResponse> {

	private String[] mUrls;
    private PRTGTimedCache<String,String> mCache = null;
	public JSONLoader(Context context) {
		super(context);
	}
	
	public JSONLoader(Context context, PRTGDroid app, String... urls) {
		super(context);
		this.mUrls = urls;
		if (app != null) {
			mCache = app.getJsonCache();
		}
	}
	
	private JsonObject getJsonObject(String url) throws IOException {
		String rawJson = null;
		if (mCache != null) {
			rawJson = mCache.get(url);
		}
		
		// On a cache miss, or when there is no cache, the response is fetched and cached; if the
		// fetch throws, nothing is cached.
		if (rawJson== null) {
			rawJson = NetworkWrapper.fetch(url);
			if (mCache != null) {
				mCache.put(url, rawJson, 60);
			}
		}
		
		JsonParser parser = new JsonParser();
		try {
			// A response that parses but is not an object, such as an array, fails in
			// getAsJsonObject; that error is caught in loadInBackground.
			return parser.parse(rawJson).getAsJsonObject();
		} catch (JsonSyntaxException e) {
			new StringBuilder().append("Invalid JSON data: ").append(rawJson);
			throw e;
		}
	}
	
	@Override
	public JSONLoaderResponse loadInBackground() {
		JSONLoaderResponse loaderResponse = new JSONLoaderResponse();
		
		try {
			loaderResponse.results = new ArrayList<JsonObject>();
			// If any URL fails, the results already collected are dropped, because the whole load
			// returns null.
			for (String url : mUrls) {
				JsonObject result = getJsonObject(url);
				loaderResponse.results.add(result);
			}
		} catch (Exception e) {
			loaderResponse.hasException = true;
			loaderResponse.exception = e;
			
			ErrorAlertEvent event = new ErrorAlertEvent();
			event.message = e.getLocalizedMessage();
			EventBus.getDefault().post(event);
			// Callers receive null here rather than loaderResponse, so they must check for null
			// instead of reading hasException.
			return null;
		}

		return loaderResponse;
	}

	@Override
	public void onStartLoading() {
		// Every start triggers a new background load; repeats within a cache entry's lifetime are
		// served by mCache rather than the network.
		forceLoad();
	}
	
	static public class JSONLoaderResponse {
		public ArrayList<JsonObject> results;
		public boolean hasException = false;
		public Exception exception = null;
	}
}
