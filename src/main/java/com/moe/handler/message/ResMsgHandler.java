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

/**
 * Applies the server's reply for a sent message, found by "msgid".
 */
public class ResMsgHandler extends BaseHandler {
    @Override
    public boolean process(Command command) {

        String msgid = command.getStringParam("msgid");
        Log.i("SEND_MSG", "ResMsg 收到了消息发送返回值; msgid: " + msgid);
        // A reply of type 7 leaves the stored message untouched.
        if (command.getIntParam("type") == 7) {
            return false;
        }

        MMessage mMessage = MMessageService.getInstance().find(msgid);
        // A reply for an unknown msgid is dropped.
        if (mMessage == null) {
            return false;
        }

        boolean flag = command.getBooleanParam("result");
        if (flag) {
            Log.i("SEND_MSG", "ResMsg 消息发送成功确认; msgid: " + msgid);
            // On success the message moves to state 2 and is posted as a sticky one-item list.
            mMessage.setState(2);
            MMessageService.getInstance().save(mMessage);
            EventBus.getDefault().postSticky(ListUtils.toList(mMessage));
            return false;
        } else {
            String reason = command.getStringParam("msg");
            Log.i("SEND_MSG", "ResMsg 消息发送失败确认; msgid: " + msgid + ", 原因: " + reason);
            // On failure the message moves to state 4. A local notice (msgType -10) carrying the
            // server's reason is stored in the same conversation and posted with it. Only this
            // path returns true.
            mMessage.setState(4);
            MMessageService.getInstance().save(mMessage);

            MMessage mMessageRetract = new MMessage();
            mMessageRetract.setState(2);
            mMessageRetract.setMid(IDGenerate.create());
            mMessageRetract.setToId(mMessage.getToId());
            mMessageRetract.setMsgType(-10);
            mMessageRetract.setFromId(UserInfoBean.getId());
            mMessageRetract.setIndexKey(mMessage.getToId());
            mMessageRetract.setContent(reason);
            mMessageRetract.setMextFromAvatar(mMessage.getMextFromAvatar());
            mMessageRetract.setMextFromName(mMessage.getMextFromName());
            mMessageRetract.setTime(System.currentTimeMillis());

            MMessageService.getInstance().save(mMessageRetract);
            mMessage.setTips(reason);
            EventBus.getDefault().postSticky(ListUtils.toList(mMessage, mMessageRetract));

            return true;
        }
    }
}
