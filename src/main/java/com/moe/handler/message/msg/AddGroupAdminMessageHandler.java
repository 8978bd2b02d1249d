/*
 * Applies a "member became admin" event. The message's toId names the group and its content names
 * the member. That member's grade is set to 2 and saved, and then a local notice is stored and
 * pushed to the open chat. Both base-class steps are switched off, so only the notice reaches the
 * chat.
 */
package com.moe.handler.message.msg;

import android.util.Log;

import com.db.model.MGroupMember;
import com.db.model.MMessage;
import com.db.service.MGroupMemberService;
import com.db.service.MMessageService;
import com.moe.core.utils.HLog;
import com.moe.network.bean.UserInfoBean;

import java.util.UUID;

public class AddGroupAdminMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    public AddGroupAdminMessageHandler() {
        this.notifyChatActivity = false;
        updateRoom = false;
    }

    @Override
    public boolean process(MMessage mMessage) {
        HLog.i("RECV_MESSAGE", getClass().getName() + ": " + mMessage);
        String gid = mMessage.getToId();
        String mid = mMessage.getContent();

        MGroupMember mGroupMember = MGroupMemberService.getInstance().find(gid, mid);
        // An unknown member gets no grade change and no notice.
        if (mGroupMember == null) {
            return false;
        }

        mGroupMember.setGrade(2);
        MGroupMemberService.getInstance().save(mGroupMember, true);

        MMessage recvAdminNotif = new MMessage();
        recvAdminNotif.setState(2);
        // Local notices take an "and-" prefix plus a random UUID as their id.
        recvAdminNotif.setMid("and-" + UUID.randomUUID().toString());
        recvAdminNotif.setToId(mMessage.getToId());
        recvAdminNotif.setMsgType(-10);
        recvAdminNotif.setFromId(UserInfoBean.getId());
        recvAdminNotif.setIndexKey(mMessage.getToId());
        recvAdminNotif.setContent(mGroupMember.getName()+ " 被设置为管理员");
        recvAdminNotif.setMextFromAvatar(mGroupMember.getAvatar());
        recvAdminNotif.setMextFromName(mMessage.getMextFromName());
        recvAdminNotif.setTime(System.currentTimeMillis());
        MMessageService.getInstance().save(recvAdminNotif);
        Log.i("RECV_MESSAGE", recvAdminNotif.toString());
        // Called directly because the constructor disabled the automatic step. The notice's fromId
        // is the logged-in user, so unless its type is 2 it is routed to toId, the group.
        notifyChatActivity(recvAdminNotif);

        return false;
    }

}
