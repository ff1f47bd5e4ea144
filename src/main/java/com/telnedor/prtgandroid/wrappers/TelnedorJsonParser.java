package com.telnedor.prtgandroid.wrappers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnedor.prtgandroid.wrappers.typeadapter.BlanksAreZeroTypeAdapter;

/**
 * Hooks into the GSON lib to parse JSON, reading blank strings as zeros.
 */
public class TelnedorJsonParser {

    public static <T> T parseWithZeros(final String json, final Class<T> type) {
        BlanksAreZeroTypeAdapter zeroTA = new BlanksAreZeroTypeAdapter();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(String.class, zeroTA)
                .create();
        T parsed = gson.fromJson(json, type);

        return parsed;
    }
}
