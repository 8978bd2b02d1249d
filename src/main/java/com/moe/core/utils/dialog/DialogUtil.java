package com.moe.core.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.moe.www.R;

public class DialogUtil {

    /** A titled message with one 确定 button that closes it. */
    public static void showResultDialog(Context context, String msg, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.widget_ok, null)
                .show();
    }
}
