/*
 * Wraps one shared Gson instance to parse JSON text into a string-keyed map and to turn any object
 * back into JSON text.
 */
package com.moe.network.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static Map<String, Object> toMap(String json) {
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
