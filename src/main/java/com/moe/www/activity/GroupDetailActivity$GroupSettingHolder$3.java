package com.moe.www.activity;

import android.view.View;

import com.moe.core.utils.dialog.ConfirmDialog;
import com.moe.widget.listener.OnMultiClickListener;

/**
 * Confirm listener for quitting the group: it sends the quit request, then closes the dialog
 * whatever the outcome.
 */
class GroupDetailActivity$GroupSettingHolder$3 extends OnMultiClickListener {
    final GroupDetailActivity.GroupSettingHolder holder;
    final ConfirmDialog confirmDialog;

    GroupDetailActivity$GroupSettingHolder$3(GroupDetailActivity.GroupSettingHolder holder, ConfirmDialog confirmDialog) {
        super();
        this.holder = holder;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public void onMultiClick(View v) {
        holder.sendQuiteRequest();
        confirmDialog.disMiss();
    }
}
