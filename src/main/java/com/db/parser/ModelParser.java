package com.db.parser;

import android.text.TextUtils;

import com.db.model.MFriend;
import com.db.model.MGroup;
import com.db.model.MMessage;
import com.db.model.MRoom;
import com.db.model.MUser;
import com.db.service.MFriendService;
import com.db.service.MGroupService;
import com.db.service.MRoomService;
import com.db.service.MUserService;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.Command;
import com.moe.www.dao.MoeRoomDao;

public class ModelParser {

    /** The room of a message: the group for type 2, else the side that is not the logged-in user. */
    public static String roomId(MMessage message) {
        if (message.getType() == 2 || TextUtils.equals(message.getFromId(), UserInfoBean.getId())) {
            return message.getToId();
        }
        return message.getFromId();
    }

    /**
     * The room a message belongs to, its stored state (unread, pin, mute) kept and its preview,
     * time and unread count brought up to this message. Null for a local notice (msgType -10), a
     * group not stored, or an own message to an unknown user with no room yet.
     */
    public static MRoom buildRoom(MMessage message) {
        if (message.getMsgType() == -10) {
            return null;
        }
        String rid = roomId(message);
        boolean fromMe = TextUtils.equals(message.getFromId(), UserInfoBean.getId());
        MRoom room = MRoomService.getInstance().find(rid);
        if (room == null) {
            room = new MRoom();
            room.setRid(rid);
            room.setType(message.getType() == 2 ? MoeRoomDao.ROOM_TYPE_GROUP : MoeRoomDao.ROOM_TYPE_PERSONAL);
        }

        // Avatars are stored as given (no MConstant URL yet); an existing room keeps its own.
        if (message.getType() == 2) {
            MGroup group = MGroupService.getInstance().find(rid);
            if (group == null) {
                return null;
            }
            room.setTitle(group.getName());
        } else {
            MFriend friend = MFriendService.getInstance().find(rid);
            if (friend != null) {
                room.setTitle(TextUtils.isEmpty(friend.getAlias()) ? friend.getNickname() : friend.getAlias());
                if (room.getAvatar() == null) {
                    room.setAvatar(friend.getAvatar());
                }
            } else if (!fromMe) {
                room.setTitle(message.getMextFromName());
                if (room.getAvatar() == null) {
                    room.setAvatar(message.getMextFromAvatar());
                }
            } else if (room.getTitle() == null) {
                return null;
            }
        }

        if (TextUtils.equals(MoeRoomDao.getCurrentRoomID(), rid)) {
            room.setUnread(0);
            room.setIsAt(false);
        } else if (!fromMe) {
            room.setUnread(room.getUnread() + 1);
            if (message.getType() == 2 && mentionsMe(message)) {
                room.setIsAt(true);
            }
        }
        room.setContent(showText(message));
        room.setTime(message.getTime());
        return room;
    }

    /** A user profile reply: uid, nickname, avatar, remark (may be absent), isFriend. */
    public static MFriend parse(Command command) {
        MFriend friend = new MFriend();
        friend.setLoginUserId(UserInfoBean.getId());
        friend.setFid(command.getStringParam("uid"));
        friend.setNickname(command.getStringParam("nickname"));
        friend.setAvatar(command.getStringParam("avatar"));
        friend.setAlias(command.getStringParam("remark"));
        friend.setFriend(command.getBooleanParam("isFriend"));
        return friend;
    }

    /** A mention is typed as "@name " text. */
    private static boolean mentionsMe(MMessage message) {
        MUser me = MUserService.getInstance().find();
        return message.getMsgType() == 1 && me != null && !TextUtils.isEmpty(me.getNickname())
                && message.getContent() != null && message.getContent().contains("@" + me.getNickname());
    }

    /** The room list's preview text, as MessageSendProvider.getShowText. */
    private static String showText(MMessage message) {
        int msgType = message.getMsgType();
        if (msgType == 2)
            return "[图片消息]";
        else if (msgType == 3)
            return "[语音消息]";
        else if (msgType == 4)
            return "[视频消息]";
        else if (msgType == 161)
            return "[转账]";
        else if (msgType == 164 || msgType == 165 || msgType == 162 || msgType == 163)
            return "[红包消息]";
        return message.getContent();
    }
}
