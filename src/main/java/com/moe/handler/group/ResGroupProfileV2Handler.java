/*
 * Stores one group profile taken from a reply command. parse builds an MGroup from the command's
 * "group" map and its top-level "total_count", and process saves it with the flag true. The field
 * mapping matches ResGetAllGroupsHandler.parse, but values are read from the command instead of
 * from a list entry.
 */
package com.moe.handler.group;

import com.db.model.MGroup;
import com.db.service.MGroupService;
import com.moe.handler.BaseHandler;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;

import java.util.Map;

public class ResGroupProfileV2Handler extends BaseHandler {
    @Override
    public boolean process(Command command) {
        // A command rejected by isOK leaves the stored group untouched.
        if (!isOK(command)) {
            return false;
        }

        MGroup mGroup = parse(command);
        MGroupService.getInstance().save(mGroup, true);

        return false;
    }

    public static MGroup parse(Command command) {
        Map<String, Object> group = command.getParam("group", Map.class);
        int totalCount = command.getIntParam("total_count");

        MGroup mGroup = new MGroup();
        mGroup.setTotalCount(totalCount);
        mGroup.setId(null);
        mGroup.setLoginUserId(UserInfoBean.getId());
        mGroup.setGid(MapUtils.getString(group, "id"));
        mGroup.setName(MapUtils.getString(group, "name"));
        mGroup.setAnnouncement(MapUtils.getString(group, "announcement"));
        // Only the value 1 turns on top, bannedAddFriend or banned.
        mGroup.setMakeTop(MapUtils.getIntValue(group, "top") == 1);
        mGroup.setBannedAddFriend(MapUtils.getIntValue(group, "bannedAddFriend") == 1);
        mGroup.setBanned(MapUtils.getIntValue(group, "banned") == 1);

        return mGroup;
    }
}
