/*
 * Applies a "members removed from group" event whose JSON content has a "memberList" of member ids
 * and a "total_count". The group is fetched from the server once if it is missing. If the
 * logged-in user is in the list, the group and all its members are deleted locally. Otherwise the
 * listed members are deleted, the id list is passed to the message store for this group, and the
 * group's count is updated and saved.
 */
package com.moe.handler.message.msg;

import com.db.model.MGroup;
import com.db.model.MMessage;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.db.service.MMessageService;
import com.moe.core.utils.HLog;
import com.moe.network.ClientService;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.JsonUtils;
import com.moe.network.utils.MapUtils;

import java.util.List;
import java.util.Map;

public class RemoveGroupMemberMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    public RemoveGroupMemberMessageHandler() {
        this.notifyChatActivity = false;
        updateRoom = false;
    }

    @Override
    public boolean process(MMessage mMessage) {
        HLog.i("RECV_MESSAGE", getClass().getName() + ": " + mMessage);

        String gid = mMessage.getToId();
        MGroup mGroup = MGroupService.getInstance().find(gid);
        if (mGroup == null) {   // 如果找不到群组，就同步群组信息。
            // One server fetch and one more local lookup; a second miss drops the event.
            ClientService.getGroupProfileV2(gid, ClientService.TIME_OUT_LONG);
            mGroup = MGroupService.getInstance().find(gid);
        }

        if (mGroup == null) {
            return false;
        }

        Map<String, Object> mapJson = JsonUtils.toMap(mMessage.getContent());
        List<String> memberList = (List<String>) mapJson.get("memberList");

        // If the logged-in user was removed, drop the whole group locally
        for (String mid : memberList) {
            // The comparison starts from the logged-in id, so a null entry in the list does not
            // throw here.
            if (UserInfoBean.getId().equals(mid)) {
                MGroupService.getInstance().delete(gid, true);
                MGroupMemberService.getInstance().deleteAll(gid, true);
                return false;
            }
        }

        // Reached only when the logged-in user is not in the list.
        MGroupMemberService.getInstance().delete(gid, true, memberList);
        MMessageService.getInstance().deleteGroupMessageById(gid, memberList);
        // The count is updated only on this path. When the user was removed, the group itself is
        // already deleted.
        mGroup.setTotalCount(MapUtils.getIntValue(mapJson, "total_count"));
        MGroupService.getInstance().save(mGroup, true);

        return false;
    }
}
