package com.moe.www.activity;

import android.view.View;

import com.db.service.MMessageService;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.ConfirmDialog;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.widget.listener.OnMultiClickListener;

class GroupDetailActivity$GroupSettingHolder$4 extends OnMultiClickListener {
    final GroupDetailActivity.GroupSettingHolder holder;
    final ConfirmDialog confirmDialog;

    GroupDetailActivity$GroupSettingHolder$4(GroupDetailActivity.GroupSettingHolder holder, ConfirmDialog confirmDialog) {
        super();
        this.holder = holder;
        this.confirmDialog = confirmDialog;
    }

    /**
     * Clears the local messages of the holder's group, found through outer(). It then posts an
     * empty string on CLEAR_FRIEND_MESSAGE so listeners refresh, and closes the dialog.
     */
    @Override
    public void onMultiClick(View v) {
        MMessageService.getInstance().deleteMessageListById(holder.outer().gid);
        ToastUtil.showSuccessToast("操作成功");
        LiveDataBus.get().with(ELiveDataBusKey.CLEAR_FRIEND_MESSAGE.name()).postValue("");
        confirmDialog.disMiss();
    }
}
