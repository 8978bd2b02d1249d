/*
 * Applies the server's acknowledgement of a sent message. The local message is looked up by
 * "msgid" and set to state 2 on success or state 4 on failure, and the changed messages are then
 * posted as a sticky EventBus list. On failure, a separate local notice holding the server's "msg"
 * reason is also stored in the same chat.
 */
package com.moe.handler.message;

import android.util.Log;

import com.bean.IDGenerate;
import com.db.model.MMessage;
import com.db.service.MMessageService;
import com.moe.handler.BaseHandler;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.Command;
import com.moe.network.utils.ListUtils;

import org.greenrobot.eventbus.EventBus;

public class ResMsgHandler extends BaseHandler {
    @Override
    public boolean process(Command command) {

        String msgid = command.getStringParam("msgid");
        Log.i("SEND_MSG", "ResMsg 收到了消息发送返回值; msgid: " + msgid);
        // Acknowledgements with type 7 are dropped before the stored message is read.
        if (command.getIntParam("type") == 7) {
            return false;
        }

        MMessage mMessage = MMessageService.getInstance().find(msgid);
        // An unknown msgid is ignored, so nothing is saved or posted.
        if (mMessage == null) {
            return false;
        }

        boolean success = command.getBooleanParam("result");
        if (success) {
            Log.i("SEND_MSG", "ResMsg 消息发送成功确认; msgid: " + msgid);
            mMessage.setState(2);
            MMessageService.getInstance().save(mMessage);
            EventBus.getDefault().postSticky(ListUtils.toList(mMessage));
            return false;
        } else {
            String reason = command.getStringParam("msg");
            Log.i("SEND_MSG", "ResMsg 消息发送失败确认; msgid: " + msgid + ", 原因: " + reason);
            mMessage.setState(4);
            MMessageService.getInstance().save(mMessage);

            // The notice gets a fresh IDGenerate id and msgType -10, the same type the group
            // handlers give their locally built notices.
            MMessage failureNotice = new MMessage();
            failureNotice.setState(2);
            failureNotice.setMid(IDGenerate.create());
            failureNotice.setToId(mMessage.getToId());
            failureNotice.setMsgType(-10);
            failureNotice.setFromId(UserInfoBean.getId());
            // Using toId as the index key files the notice in the same chat as the failed message.
            failureNotice.setIndexKey(mMessage.getToId());
            failureNotice.setContent(reason);
            failureNotice.setMextFromAvatar(mMessage.getMextFromAvatar());
            failureNotice.setMextFromName(mMessage.getMextFromName());
            failureNotice.setTime(System.currentTimeMillis());

            MMessageService.getInstance().save(failureNotice);
            // tips is set after save, on the in-memory object that is posted below.
            mMessage.setTips(reason);
            EventBus.getDefault().postSticky(ListUtils.toList(mMessage, failureNotice));

            // Only the failure path returns true.
            return true;
        }
    }
}
