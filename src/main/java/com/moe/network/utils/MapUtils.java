/*
 * Every getter reads through getObject, so a null map acts like an empty one; the Integer and
 * primitive forms build on getLong.
 */
package com.moe.network.utils;

import java.util.Map;

/**
 * Typed reads from a parsed JSON map: an absent key gives null, or 0 for the *Value forms.
 */
public class MapUtils {

    public static Object getObject(Map map, Object key) {
        return map == null ? null : map.get(key);
    }

    public static String getString(Map map, Object key) {
        Object value = getObject(map, key);
        // Numbers parsed from JSON into Object maps arrive as Double, so whole ones print without
        // ".0": 12.0 gives "12", while 12.5 stays "12.5".
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    public static Long getLong(Map map, Object key) {
        Object value = getObject(map, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Text is parsed as a double and then truncated, so "3.9" gives 3; text that is not a
            // number gives null rather than an exception.
            return value == null ? null : (long) Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer getInteger(Map map, Object key) {
        Long value = getLong(map, key);
        // intValue keeps only the low 32 bits, so 2147483648 becomes -2147483648; getIntValue
        // narrows the same way.
        return value == null ? null : value.intValue();
    }

    public static long getLongValue(Map map, Object key) {
        Long value = getLong(map, key);
        return value == null ? 0 : value;
    }

    public static int getIntValue(Map map, Object key) {
        return (int) getLongValue(map, key);
    }
}
