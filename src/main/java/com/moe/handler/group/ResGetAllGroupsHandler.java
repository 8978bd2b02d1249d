/*
 * Stores the reply that lists the logged-in user's groups. Each entry of the "list" parameter is
 * parsed into an MGroup, and member loading is requested for that group. The whole batch is then
 * written in one updateAll call. parse is static and combines the entry's nested "group" map with
 * the entry-level "total_count".
 */
package com.moe.handler.group;

import com.db.model.MGroup;
import com.db.service.MGroupService;
import com.moe.handler.BaseHandler;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;
import com.evsarix.GroupMemberProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResGetAllGroupsHandler extends BaseHandler {
    @Override
    public boolean process(Command command) {
        // If BaseHandler.isOK rejects the command, nothing is parsed or stored.
        if (!isOK(command)) {
            return false;
        }
        List<MGroup> groups = new ArrayList<MGroup>();
        List<Map<String, Map<String, Object>>> list = command.getParam("list", List.class);
        for (Map<String, Map<String, Object>> map : list) {
            MGroup group = parse(map);
            groups.add(group);

            // Member loading is requested per group inside the loop, before updateAll writes the
            // batch.
            GroupMemberProvider.LoadGroupMemberAsync(group, 1);
        }

        MGroupService.getInstance().updateAll(groups);

        return false;
    }

    public static MGroup parse(Map<String, Map<String, Object>> map) {
        // The group fields come from the nested "group" map, while the count comes from the outer
        // entry map.
        Map<String, Object> group = (Map<String, Object>) MapUtils.getObject(map, "group");

        int totalCount = MapUtils.getIntValue(map, "total_count");

        MGroup mGroup = new MGroup();
        mGroup.setTotalCount(totalCount);
        mGroup.setId(null);
        // Ties the parsed group to the account that is currently logged in.
        mGroup.setLoginUserId(UserInfoBean.getId());
        mGroup.setGid(MapUtils.getString(group, "id"));
        mGroup.setName(MapUtils.getString(group, "name"));
        mGroup.setAnnouncement(MapUtils.getString(group, "announcement"));
        // Each of these flags is true only when the value is exactly 1. Any other value gives
        // false.
        mGroup.setMakeTop(MapUtils.getIntValue(group, "top") == 1);
        mGroup.setBannedAddFriend(MapUtils.getIntValue(group, "bannedAddFriend") == 1);
        mGroup.setBanned(MapUtils.getIntValue(group, "banned") == 1);

        return mGroup;
    }
}
