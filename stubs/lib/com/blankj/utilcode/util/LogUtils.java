// Stand-in for AndroidUtilCode's LogUtils (com.blankj:utilcode 1.30.7 is served, but under
// Robolectric its static set-up makes a Handler on the calling thread and reads
// /proc/<pid>/cmdline, so it fails off the main thread): logs to logcat and appends to a log file
// in the app's files dir.
package com.blankj.utilcode.util;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void i(Object... contents) {
        StringBuilder text = new StringBuilder();
        for (Object content : contents) {
            text.append(text.length() > 0 ? " " : "").append(content);
        }
        Log.i(TAG, text.toString());
    }

    public static synchronized void file(String tag, Object content) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "util_" + day + ".txt"), true)) {
                out.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag + " " + content + "\n");
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "log file: " + e);
        }
    }
}
