/*
 * Gson adapter for string fields that reads JSON null or an empty string as "0" and leaves other
 * values unchanged. Writing outputs the string as it is.
 */
package com.telnedor.prtgandroid.wrappers.typeadapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads strings where a blank or null value stands for zero, so "" reads as "0".
 */
public class BlanksAreZeroTypeAdapter extends TypeAdapter<String> {
    @Override
    public void write(JsonWriter jsonWriter, String value) throws IOException {
        jsonWriter.value(value);
    }

    @Override
    public String read(JsonReader jsonReader) throws IOException {
        // The null token must be used up with nextNull, or the reader stays on it.
        if(jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return "0";
        }
        String val = jsonReader.nextString();
        // Only "" maps to "0"; a string of spaces is not empty and comes back unchanged.
        return val.isEmpty() ? "0" : val;
    }
}
