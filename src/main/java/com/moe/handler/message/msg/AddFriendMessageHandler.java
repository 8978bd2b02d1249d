package com.moe.handler.message.msg;

import com.db.model.MMessage;
import com.db.service.MNewFriendService;

/**
 * A friend request (msgType 11): kept in the new-friend list, whose unread count is posted.
 */
public class AddFriendMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    public AddFriendMessageHandler() {
        notifyChatActivity = false;
        updateRoom = false;
    }

    @Override
    public boolean process(MMessage mMessage) {
        mMessage.setHasRead(0);
        MNewFriendService.getInstance().save(mMessage, true);
        return true;
    }
}
