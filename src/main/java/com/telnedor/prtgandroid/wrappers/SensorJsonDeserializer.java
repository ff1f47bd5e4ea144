/*
 * Gson deserializer for Sensor that binds the JSON with a plain Gson instance, then replaces seven
 * text fields with the visible text Jsoup extracts, so tags and HTML entities do not reach the
 * model.
 */
package com.telnedor.prtgandroid.wrappers;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.telnedor.prtgandroid.models.Sensor;

import java.lang.reflect.Type;

import org.jsoup.Jsoup;

public class SensorJsonDeserializer implements JsonDeserializer<Sensor> {

	@Override
	public Sensor deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) {
		// A fresh Gson is used because deserializing Sensor through the context would re-enter
		// this deserializer wherever it is registered for Sensor.
		Gson gson = new Gson();
		Sensor sensor = gson.fromJson(json, Sensor.class);

        sensor.probe = Jsoup.parse(sensor.probe).text();
        sensor.group = Jsoup.parse(sensor.group).text();
        sensor.name = Jsoup.parse(sensor.name).text();
        sensor.device = Jsoup.parse(sensor.device).text();
        sensor.sensor = Jsoup.parse(sensor.sensor).text();
        sensor.message_raw = Jsoup.parse(sensor.message_raw).text();
        sensor.lastvalue = Jsoup.parse(sensor.lastvalue).text();
        
		return sensor;
	}
}
