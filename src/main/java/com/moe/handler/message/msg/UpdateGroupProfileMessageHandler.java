package com.moe.handler.message.msg;

import com.db.model.MMessage;
import com.moe.network.ClientService;

/**
 * A group's profile changed (msgType 120, toId the group): the profile is fetched again; its
 * reply handler stores it and posts M_GROUP_UPDATE.
 */
public class UpdateGroupProfileMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    public UpdateGroupProfileMessageHandler() {
        notifyChatActivity = false;
        updateRoom = false;
    }

    @Override
    public boolean process(MMessage mMessage) {
        ClientService.getGroupProfileV2(mMessage.getToId(), ClientService.TIME_OUT_LONG);
        return true;
    }
}
