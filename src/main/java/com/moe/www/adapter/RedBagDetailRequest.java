/*
 * Runs off the UI thread to open a group red bag on the server, then reacts to the result on the
 * UI thread. A true result opens RedBagDetailActivity with the response JSON, marks the stored
 * message read, then updates the list row through the holder's adapter. A false result or no
 * response shows an error toast. The loading dialog is dismissed on both the response and
 * no-response paths.
 */
package com.moe.www.adapter;

import com.db.model.MMessage;
import com.db.service.MMessageService;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.www.activity.BaseActivity;
import com.moe.www.activity.RedBagDetailActivity;

class RedBagDetailRequest implements Runnable {
    final GroupChatListAdapter.ChartHolder holder;
    final String redId;
    final BaseActivity activity;
    /**
     * Mid of the tapped row, which may be a notice row rather than the red-bag row itself.
     */
    final String msgId;

    RedBagDetailRequest(GroupChatListAdapter.ChartHolder holder, String redId, BaseActivity activity, String msgId) {
        this.holder = holder;
        this.redId = redId;
        this.activity = activity;
        this.msgId = msgId;
    }

    @Override
    public void run() {
        CommandFeature feature = ClientService.openGroupRedBag(holder.getAdapter().group.getGid(), redId);
        if (feature.hasResponse()) {
            activity.dismissDialog();
            Command response = feature.getResponse();
            if (response.getBooleanParam("result")) {

                RedBagDetailActivity.open(holder.itemView.getContext(), response.toJSON());

                // Only a message found in storage is marked read; the list row is then matched by
                // redId, not msgId.
                MMessage msg = MMessageService.getInstance().find(msgId);
                if (msg != null) {
                    msg.setHasRead(1);
                    MMessageService.getInstance().save(msg);

                    activity.runOnUiThread(() -> holder.getAdapter().resetRedBagState(redId));
                }

            } else {
                activity.runOnUiThread(() -> ToastUtil.showErrorToast("红包详情获取失败"));
            }
        } else {
            activity.runOnUiThread(() -> {
                activity.dismissDialog();
                ToastUtil.showErrorToast("红包详情获取失败");
            });
        }
    }
}
