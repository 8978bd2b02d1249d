package com.moe.www.fragment.home.model;

import com.db.model.MFriend;
import com.db.model.MGroupMember;

/**
 * A person in a pick list of the group screens (a group member or a friend), with its check mark.
 */
public class FriendMoedl4Group {
    private MFriend friend;
    private boolean checked;

    public static FriendMoedl4Group buildMemberModel(MGroupMember member) {
        MFriend friend = new MFriend();
        friend.setFid(member.getMid());
        friend.setNickname(member.getName());
        friend.setAvatar(member.getAvatar());
        return buildFriendModel(friend);
    }

    public static FriendMoedl4Group buildFriendModel(MFriend friend) {
        FriendMoedl4Group model = new FriendMoedl4Group();
        model.friend = friend;
        return model;
    }

    public MFriend getFriend() {
        return friend;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
