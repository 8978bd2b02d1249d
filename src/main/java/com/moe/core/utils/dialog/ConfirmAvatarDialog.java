/*
 * Builds a confirmation Dialog from a layout that shows a title, a Glide-loaded avatar and a name.
 * 取消 dismisses it, while 确定 does nothing until a listener is set through setOnOkListener.
 */
package com.moe.core.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.moe.widget.listener.OnMultiClickListener;
import com.moe.www.R;

/**
 * A title, an avatar with a name, and 取消 / 确定 (e.g. "发送给：" before forwarding).
 */
public class ConfirmAvatarDialog {
    private final Dialog dialog;
    private final TextView okBtn;

    public ConfirmAvatarDialog(Context context, String title, String avatarUrl, String name) {
        dialog = new Dialog(context, R.style.widget_dialog);
        dialog.setContentView(R.layout.widget_dialog_confirm_avatar);
        ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_dialog_name)).setText(name);
        ImageView avatar = dialog.findViewById(R.id.iv_dialog_avatar);
        // Glide.with(context) ties the image load to the lifecycle of that context.
        Glide.with(context).load(avatarUrl).into(avatar);
        dialog.findViewById(R.id.tv_dialog_cancel).setOnClickListener(v -> disMiss());
        okBtn = dialog.findViewById(R.id.tv_dialog_ok);
    }

    public void setOnOkListener(OnMultiClickListener listener) {
        // The dialog does not close itself on 确定; the listener has to call disMiss().
        okBtn.setOnClickListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void disMiss() {
        dialog.dismiss();
    }
}
