/*
 * Logs under the fixed tag MOE; String.valueOf makes a null msg print as "null".
 */
package com.moe.core.utils;

import android.util.Log;

public class MLog {
    private static final String TAG = "MOE";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
