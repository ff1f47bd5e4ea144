/*
 * Gson adapter that reads numbers leniently as Integer: JSON null, an empty string or any text
 * Integer.parseInt rejects becomes 0, and anything else becomes the parsed int.
 */
package com.telnedor.prtgandroid.wrappers.typeadapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BlanksAreZeroNumbersTypeAdapter extends TypeAdapter<Number> {
    @Override
    public void write(JsonWriter jsonWriter, Number number) throws IOException {

    }

    @Override
    public Number read(JsonReader jsonReader) throws IOException {
        Integer value;
        if(jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            value = 0;
        }else {
            try {
                // nextString also accepts a number token, so 42 and "42" both yield 42, while
                // "1.5" fails parseInt and yields 0.
                String val = jsonReader.nextString();
                value = val.isEmpty() ? 0 : Integer.parseInt(val);
            } catch (NumberFormatException e) {
                value = 0;
            }
        }
        return value;
    }
}
