package com.moe.core.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.moe.widget.listener.OnMultiClickListener;
import com.moe.www.R;

/**
 * A message with a single 确定 button that runs the OK listener.
 */
public class ConfirmTipsDialog {
    private final Dialog dialog;
    private final TextView okBtn;

    public ConfirmTipsDialog(Context context, String message) {
        dialog = new Dialog(context, R.style.widget_dialog);
        dialog.setContentView(R.layout.widget_dialog_confirm);
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(message);
        dialog.findViewById(R.id.tv_dialog_cancel).setVisibility(View.GONE);
        dialog.findViewById(R.id.v_dialog_btn_divider).setVisibility(View.GONE);
        okBtn = dialog.findViewById(R.id.tv_dialog_ok);
        okBtn.setOnClickListener(v -> disMiss());
    }

    public void setOnOkListener(OnMultiClickListener listener) {
        okBtn.setOnClickListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void disMiss() {
        dialog.dismiss();
    }
}
