/*
 * Applies a "members joined group" event whose JSON content carries "total_count" and
 * "memberMapList". The group is found by the message's toId and is fetched from the server once if
 * it is missing. If the logged-in user is among the new members, the whole member list is
 * reloaded. Otherwise each member is saved and gets a stored, pushed "joined" notice, and one
 * postUI call follows the loop. Both base-class steps are off.
 */
package com.moe.handler.message.msg;

import android.util.Log;

import com.db.model.MGroup;
import com.db.model.MGroupMember;
import com.db.model.MMessage;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.db.service.MMessageService;
import com.moe.core.utils.HLog;
import com.moe.network.ClientService;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.JsonUtils;
import com.moe.network.utils.MapUtils;
import com.evsarix.GroupMemberProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AddGroupMemberMessageHandler extends AbstractMsgHandler implements IMsgHandler {

    public AddGroupMemberMessageHandler() {
        this.notifyChatActivity = false;
        updateRoom = false;
    }

    @Override
    public boolean process(MMessage mMessage) {
        HLog.i("RECV_MESSAGE", getClass().getName() + ": " + mMessage);
        String gid = mMessage.getToId();
        MGroup mGroup = MGroupService.getInstance().find(gid);
        if (mGroup == null) {   // 如果找不到群组，就同步群组信息。
            // The server profile is requested with the long timeout, and the local store is
            // checked again. A second miss drops the event before any member is touched.
            ClientService.getGroupProfileV2(gid, ClientService.TIME_OUT_LONG);
            mGroup = MGroupService.getInstance().find(gid);
        }

        if (mGroup == null) {
            return false;
        }

        Map<String, Object> mapJson = JsonUtils.toMap(mMessage.getContent());
        // The group's count is replaced by the one in the message and saved before any member.
        mGroup.setTotalCount(MapUtils.getIntValue(mapJson, "total_count"));
        MGroupService.getInstance().save(mGroup, true);

        List<Map<String, Object>> memberList = (List<Map<String, Object>>) mapJson.get("memberMapList");
        // Built only to test whether the logged-in user joined. A duplicate mid keeps its last
        // entry, but the loop below still walks every list item.
        Map<String, Map<String, Object>> membersByMid = new HashMap<>();

        for (Map<String, Object> map : memberList) {
            membersByMid.put(MapUtils.getString(map, "mid"), map);
        }

        // When the logged-in user is among the new members, reload the whole member list instead
        if (membersByMid.containsKey(UserInfoBean.getId())) {
            // Returning here skips the per-member notices and the postUI call below.
            GroupMemberProvider.LoadGroupMember(mGroup, 2);
            return false;
        } else {
            for (Map<String, Object> map : memberList) {
                String mid = MapUtils.getString(map, "mid");
                String name = MapUtils.getString(map, "name");
                String head = MapUtils.getString(map, "head");

                MGroupMember mGroupMember = new MGroupMember();
                // The grade is copied from the message as given.
                mGroupMember.setGrade(MapUtils.getIntValue(map, "grade"));
                mGroupMember.setMid(mid);
                mGroupMember.setName(name);
                mGroupMember.setGid(gid);
                mGroupMember.setAvatar(head);
                // Members are saved with false, and a single postUI(true) after the loop follows
                // them.
                MGroupMemberService.getInstance().save(mGroupMember, false);

                // One notice per new member: three members produce three stored notices and three
                // notify calls.
                MMessage recvMemberAdd = new MMessage();
                recvMemberAdd.setState(2);
                recvMemberAdd.setMid("and-" + UUID.randomUUID().toString());
                recvMemberAdd.setToId(mMessage.getToId());
                recvMemberAdd.setMsgType(-10);
                recvMemberAdd.setFromId(UserInfoBean.getId());
                recvMemberAdd.setIndexKey(mMessage.getToId());
                recvMemberAdd.setContent(name + " 加入群组");
                recvMemberAdd.setMextFromAvatar(head);
                recvMemberAdd.setMextFromName(mMessage.getMextFromName());
                recvMemberAdd.setTime(System.currentTimeMillis());

                MMessageService.getInstance().save(recvMemberAdd);
                Log.i("RECV_MESSAGE", recvMemberAdd.toString());
                // The notice's fromId is the logged-in user, so unless its type is 2 it routes to
                // toId, the group chat.
                notifyChatActivity(recvMemberAdd);
            }
        }
        MGroupMemberService.getInstance().postUI(true);

        return false;
    }
}
