package com.telnedor.prtgandroid.dashboard;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.models.Sensor;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;
import com.telnedor.prtgandroid.wrappers.typeadapter.BlanksAreZeroTypeAdapter;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

/**
 * Posts exactly one DashboardResultEvent per intent that carries an account. An intent without one
 * posts nothing.
 */
public class DashboardIntentService extends JobIntentService {

  /**
   * The id given to enqueueWork; all work for this service must use the same id.
   */
  public static int JOB_ID = 14852;

  /**
   * Fetches the global status and the filtered sensor table for the account and posts the result.
   *
   * @param intent The intent carrying the account
   */
  @Override
  public void onHandleWork(Intent intent) {
    DashboardResultEvent ret = new DashboardResultEvent();
    Account account = intent.getParcelableExtra("account");

    if (account == null) {
      return;
    }

    final String[] columns = new String[]{"name", "status", "objid", "message=textraw"};
    CoreAPI api = new CoreAPI(account);

    String statusURL = api.getStatus();

    try {
      String data = NetworkWrapper.fetch(statusURL);

      // Register a custom TypeAdapter that treats blank values as zero
      BlanksAreZeroTypeAdapter blankTA = new BlanksAreZeroTypeAdapter();
      final Gson adaptedGson = new GsonBuilder().registerTypeAdapter(String.class, blankTA).create();

      ret.globalStatusEvent = adaptedGson.fromJson(data, GlobalStatusEvent.class);

      // Statuses 5 and 14 are always requested, plus 4 and 10 when the warning and unusual
      // settings are on (both default to true). The large count lets all matching sensors fit in
      // one request.
      String apiURL = "&count=2000000&filter_status=5";

      apiURL += ("&filter_status=14");

      if (SettingsWrapper.getBoolean(getApplicationContext(), "dashboard_include_warnings",
          true)) {
        apiURL += "&filter_status=4";
      }

      if (SettingsWrapper.getBoolean(getApplicationContext(), "dashboard_include_unusuals", true)) {
        apiURL += "&filter_status=10";
      }

      apiURL = api.getTable("sensors", columns, -1, apiURL);

      // Fetch the URL data, de-serialize it and assign it to the result
      data = NetworkWrapper.fetch(apiURL);

      final Type sensorsInProgress = new TypeToken<Collection<Sensor>>() {
      }.getType();

      // 'sensors' is an array inside the root object, so it is parsed from that element
      final JsonParser parser = new JsonParser();
      final JsonObject root = parser.parse(data).getAsJsonObject();
      final JsonElement dataElement = root.get("sensors");

      // If the root has no "sensors" key, dataElement is null and mSensors ends up null.
      ret.mSensors = adaptedGson.fromJson(dataElement, sensorsInProgress);
    } catch (IOException | JsonParseException | IllegalStateException err) {
      // globalStatusEvent may already be set from the first request while mSensors stays null.
      ret.isError = true;
      ret.errorMessage = err.getLocalizedMessage();
    }
    EventBus.getDefault().post(ret);
  }
}
