/*
 * Every method ends in showToast; the two page variants also post the Activity's finish to the
 * same main-thread queue.
 */
package com.moe.core.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.moe.www.MOEApplication;

/**
 * Toasts from any thread: each is shown on the main thread.
 */
public class ToastUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, String msg) {
        // Uses the application context so a pending toast does not hold on to the Activity.
        MAIN.post(() -> Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
    }

    public static void showErrorToast(String msg) {
        showToast(MOEApplication.application, msg);
    }

    public static void showSuccessToast(String msg) {
        showToast(MOEApplication.application, msg);
    }

    public static void showSuccessAndFinishPage(Activity activity, String msg) {
        showToast(activity, msg);
        // Posted to the same Handler after the toast, so the toast is shown before the page
        // finishes.
        MAIN.post(activity::finish);
    }

    public static void showErrorAndFinishPage(Activity activity, String msg) {
        showToast(activity, msg);
        MAIN.post(activity::finish);
    }
}
