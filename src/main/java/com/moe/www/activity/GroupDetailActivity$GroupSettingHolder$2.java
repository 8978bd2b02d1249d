package com.moe.www.activity;

import android.view.View;

import com.moe.core.utils.dialog.ConfirmDialog;
import com.moe.widget.listener.OnMultiClickListener;

/**
 * Confirm listener for deleting the group: it sends the delete request through the holder, then
 * closes the dialog.
 */
class GroupDetailActivity$GroupSettingHolder$2 extends OnMultiClickListener {
    final GroupDetailActivity.GroupSettingHolder holder;
    final ConfirmDialog confirmDialog;

    GroupDetailActivity$GroupSettingHolder$2(GroupDetailActivity.GroupSettingHolder holder, ConfirmDialog confirmDialog) {
        super();
        this.holder = holder;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public void onMultiClick(View v) {
        holder.sendDeleteRequest();
        confirmDialog.disMiss();
    }
}
