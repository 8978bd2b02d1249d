/*
 * Demotes a group member and records it in the group's chat. The member is found by group id and
 * member id, set to grade 0 and saved, then a local notice message is built, stored and sent to
 * the open chat.
 */
package com.moe.handler.message.msg;

import com.db.model.MGroupMember;
import com.db.model.MMessage;
import com.db.service.MGroupMemberService;
import com.db.service.MMessageService;
import com.moe.network.bean.UserInfoBean;

import java.util.UUID;

/**
 * An admin demoted (msgType 112): the content is the member's id in group toId. The member goes
 * back to grade 0 and a notice is stored and posted, as AddGroupAdminMessageHandler does.
 */
public class RemoveGroupAdminMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    public RemoveGroupAdminMessageHandler() {
        notifyChatActivity = false;
        updateRoom = false;
    }

    @Override
    public boolean process(MMessage mMessage) {
        MGroupMember member = MGroupMemberService.getInstance().find(mMessage.getToId(), mMessage.getContent());
        // An unknown member returns false, and no notice is written.
        if (member == null) {
            return false;
        }
        member.setGrade(0);
        MGroupMemberService.getInstance().save(member, true);

        MMessage notice = new MMessage();
        notice.setState(2);
        // Each notice gets a fresh random mid, so repeated demotions store separate rows.
        notice.setMid("and-" + UUID.randomUUID().toString());
        notice.setToId(mMessage.getToId());
        notice.setMsgType(-10);
        notice.setType(2);
        notice.setFromId(UserInfoBean.getId());
        notice.setIndexKey(mMessage.getToId());
        // The text names the demoted member by the stored name, while the sender name is that of
        // whoever sent the demotion.
        notice.setContent(member.getName() + " 被取消管理员");
        notice.setMextFromAvatar(member.getAvatar());
        notice.setMextFromName(mMessage.getMextFromName());
        notice.setTime(System.currentTimeMillis());
        MMessageService.getInstance().save(notice);
        // Posted directly here because the constructor turned off the base class's
        // notifyChatActivity step.
        notifyChatActivity(notice);
        return true;
    }
}
