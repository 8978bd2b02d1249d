package com.moe.core.utils.dialog;

import android.content.Context;
import android.view.View;

import com.moe.www.R;

/**
 * A message with a single 确定 button that runs the OK listener.
 */
public class ConfirmTipsDialog extends ConfirmDialog {

    public ConfirmTipsDialog(Context context, String message) {
        super(context, message);
        dialog.findViewById(R.id.tv_dialog_cancel).setVisibility(View.GONE);
        dialog.findViewById(R.id.v_dialog_btn_divider).setVisibility(View.GONE);
        okBtn.setOnClickListener(v -> disMiss());
    }
}
