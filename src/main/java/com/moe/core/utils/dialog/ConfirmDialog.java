package com.moe.core.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.moe.widget.listener.OnMultiClickListener;
import com.moe.www.R;

/**
 * A message with 取消 and 确定. 取消 closes the dialog; 确定 runs the OK listener, which closes
 * the dialog itself with disMiss().
 */
public class ConfirmDialog {
    protected final Dialog dialog;
    protected final TextView okBtn;

    public ConfirmDialog(Context context, String message) {
        dialog = new Dialog(context, R.style.widget_dialog);
        dialog.setContentView(R.layout.widget_dialog_confirm);
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(message);
        dialog.findViewById(R.id.tv_dialog_cancel).setOnClickListener(v -> disMiss());
        okBtn = dialog.findViewById(R.id.tv_dialog_ok);
    }

    public ConfirmDialog(Context context, String message, OnMultiClickListener onOk) {
        this(context, message);
        setOnOkListener(onOk);
    }

    public void setOnOkListener(OnMultiClickListener listener) {
        okBtn.setOnClickListener(listener);
    }

    public void show() {
        dialog.show();
    }

    /** Safe from any thread: Dialog.dismiss posts to the dialog's thread. */
    public void disMiss() {
        dialog.dismiss();
    }
}
