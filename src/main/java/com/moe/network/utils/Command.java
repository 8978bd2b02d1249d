package com.moe.network.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One protocol message: {"action":"…","params":{…}}. toJSON and parse are inverse.
 */
public class Command {
    /** Whole numbers, which parsing reads as doubles, are written back without a fraction. */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Double.class,
            (JsonSerializer<Double>) (value, type, context) -> value == Math.rint(value) && !value.isInfinite()
                    ? new JsonPrimitive(value.longValue()) : new JsonPrimitive(value)).create();

    private String action;
    private Map<String, Object> params = new LinkedHashMap<>();

    public Command() {
    }

    public Command(String action) {
        this.action = action;
    }

    public static Command parse(String json) {
        Command command = GSON.fromJson(json, Command.class);
        if (command.params == null) {
            command.params = new LinkedHashMap<>();
        }
        return command;
    }

    public String getAction() {
        return action;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Command setParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    /**
     * Converts the param to the type: nested maps become beans, numbers become the asked kind.
     */
    public <T> T getParam(String key, Class<T> type) {
        Object value = params.get(key);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        return GSON.fromJson(GSON.toJsonTree(value), type);
    }

    public String getStringParam(String key) {
        Object value = params.get(key);
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    public int getIntParam(String key) {
        return (int) getLongParam(key);
    }

    public long getLongParam(String key) {
        Object value = params.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : (long) Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBooleanParam(String key) {
        Object value = params.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public String toJSON() {
        JsonObject json = new JsonObject();
        json.addProperty("action", action);
        json.add("params", GSON.toJsonTree(params));
        return json.toString();
    }

    @Override
    public String toString() {
        return toJSON();
    }
}
