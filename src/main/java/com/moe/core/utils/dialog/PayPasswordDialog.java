/*
 * Builds the dialog once in the constructor with the keyboard forced open, and routes the password
 * box's full-length callback to a listener that can be set at any time before the last digit is
 * typed.
 */
package com.moe.core.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

import com.moe.widget.view.PasswordEditText;
import com.moe.www.R;

/**
 * Shows what is being paid (title and amount) and a 6-digit pay password box. The 6th digit
 * closes the dialog and hands the password to the listener.
 */
public class PayPasswordDialog {

    public interface OnPayPasswordListener {
        void onPassword(String password);
    }

    private final Dialog dialog;
    private OnPayPasswordListener listener;

    public PayPasswordDialog(Context context, String title, String moneyText) {
        dialog = new Dialog(context, R.style.widget_dialog);
        dialog.setContentView(R.layout.widget_dialog_pay_password);
        // Keeps the soft keyboard shown whenever the dialog's window has focus, so digits can be
        // typed without tapping the box first.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ((TextView) dialog.findViewById(R.id.tv_pay_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_pay_money)).setText("￥" + moneyText);
        PasswordEditText password = dialog.findViewById(R.id.et_pay_password);
        // Dismisses first and then reports the password; with no listener set, the password is
        // dropped and only the dialog closes.
        password.setPasswordFullListener(pw -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onPassword(pw);
            }
        });
        password.requestFocus();
    }

    /**
     * The field is read only when the last digit arrives, so setting it after show() still takes
     * effect.
     */
    public void setListener(OnPayPasswordListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }
}
