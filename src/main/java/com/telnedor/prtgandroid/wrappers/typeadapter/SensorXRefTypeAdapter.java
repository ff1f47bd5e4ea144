package com.telnedor.prtgandroid.wrappers.typeadapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads the text columns of a sensorxref row: numbers and booleans as their text, null as an
 * empty string, so the text fields are never null.
 */
public class SensorXRefTypeAdapter extends TypeAdapter<String> {
    @Override
    public void write(JsonWriter jsonWriter, String value) throws IOException {
        jsonWriter.value(value);
    }

    @Override
    public String read(JsonReader jsonReader) throws IOException {
        JsonToken token = jsonReader.peek();
        if(token == JsonToken.NULL) {
            jsonReader.nextNull();
            return "";
        }
        return token == JsonToken.BOOLEAN ? String.valueOf(jsonReader.nextBoolean()) : jsonReader.nextString();
    }
}
