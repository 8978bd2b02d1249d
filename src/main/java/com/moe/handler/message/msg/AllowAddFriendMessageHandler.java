package com.moe.handler.message.msg;

import com.db.model.MFriend;
import com.db.model.MMessage;
import com.db.service.MFriendService;
import com.db.service.MMessageService;
import com.moe.network.utils.JsonUtils;
import com.moe.www.fragment.home.FriendListFragment;

/**
 * A friend request accepted (msgType 12): the content is the new friend as a friend-list entry.
 * The friend is stored, and the message stays in the chat as the first line of the room.
 */
public class AllowAddFriendMessageHandler extends AbstractMsgHandler implements IMsgHandler {

    @Override
    public boolean process(MMessage mMessage) {
        MFriend friend = FriendListFragment.parse(JsonUtils.toMap(mMessage.getContent()));
        MFriendService.getInstance().save(friend, true);
        mMessage.setMsgType(-10);
        mMessage.setContent("你们已经是好友了，开始聊天吧");
        MMessageService.getInstance().save(mMessage);
        return true;
    }
}
