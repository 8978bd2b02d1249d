/*
 * Stores and reads strings in one private SharedPreferences file named moe_shared.
 */
package com.moe.core.utils;

import android.content.Context;

public class SharedUtil {
    private static final String NAME = "moe_shared";

    public static void putString(Context context, String key, String value) {
        // apply commits in memory at once and writes to disk in the background.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // A missing key yields "" rather than null.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
