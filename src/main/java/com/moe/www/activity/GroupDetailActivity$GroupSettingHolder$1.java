package com.moe.www.activity;

import android.view.View;

import com.moe.core.utils.dialog.ConfirmTipsDialog;
import com.moe.widget.listener.OnMultiClickListener;

/**
 * Closes the tip dialog shown to non-admins who tap the group name; it does nothing else.
 */
class GroupDetailActivity$GroupSettingHolder$1 extends OnMultiClickListener {
    final GroupDetailActivity.GroupSettingHolder holder;
    final ConfirmTipsDialog dialog;

    GroupDetailActivity$GroupSettingHolder$1(GroupDetailActivity.GroupSettingHolder holder, ConfirmTipsDialog dialog) {
        super();
        this.holder = holder;
        this.dialog = dialog;
    }

    @Override
    public void onMultiClick(View v) {
        dialog.disMiss();
    }
}
