package com.moe.handler.message.msg;

import com.db.model.MFriend;
import com.db.model.MMessage;
import com.db.service.MFriendService;
import com.db.service.MMessageService;
import com.moe.network.utils.JsonUtils;
import com.moe.network.utils.MapUtils;

import java.util.Map;

/**
 * A friend request accepted (msgType 12): the content is the new friend as a friend-list entry.
 * The friend is stored, and the message stays in the chat as the first line of the room.
 */
public class AllowAddFriendMessageHandler extends AbstractMsgHandler implements IMsgHandler {

    @Override
    public boolean process(MMessage mMessage) {
        Map<String, Object> entry = JsonUtils.toMap(mMessage.getContent());
        MFriend friend = new MFriend();
        friend.setFid(MapUtils.getString(entry, "f"));
        friend.setNickname(MapUtils.getString(entry, "n"));
        friend.setAvatar(MapUtils.getString(entry, "h"));
        friend.setFirstLetter(MapUtils.getString(entry, "l"));
        friend.setAlias(MapUtils.getString(entry, "r"));
        MFriendService.getInstance().save(friend, true);
        mMessage.setMsgType(-10);
        mMessage.setContent("你们已经是好友了，开始聊天吧");
        MMessageService.getInstance().save(mMessage);
        return true;
    }
}
