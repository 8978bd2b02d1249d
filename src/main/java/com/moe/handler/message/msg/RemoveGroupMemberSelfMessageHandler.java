package com.moe.handler.message.msg;

import com.db.model.MMessage;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.db.service.MMessageService;
import com.db.service.MRoomService;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;

/**
 * The user left a group, was removed or the group was deleted (msgType 14, toId the group): the
 * group, its members, messages and room go, and OUT_GROUP is posted with the gid. No member update
 * is posted: a member list rebuilt for a deleted group finds no owner; OUT_GROUP closes it.
 */
public class RemoveGroupMemberSelfMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    public RemoveGroupMemberSelfMessageHandler() {
        notifyChatActivity = false;
        updateRoom = false;
    }

    @Override
    public boolean process(MMessage mMessage) {
        String gid = mMessage.getToId();
        MGroupService.getInstance().delete(gid, true);
        MGroupMemberService.getInstance().deleteAll(gid, false);
        MMessageService.getInstance().deleteMessageListById(gid);
        MRoomService.getInstance().delete(gid, true);
        LiveDataBus.get().with(ELiveDataBusKey.OUT_GROUP.name()).postValue(gid);
        return true;
    }
}
