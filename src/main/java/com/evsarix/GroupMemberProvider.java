/*
 * Fetches a group's full member list from the server page by page and writes it to the local
 * member store in one call once the cursor passes the group's total count. The async entry point
 * hands the same work to a background executor. Each page's raw maps become member records tagged
 * with the reply's group id and the logged-in user id, and all pages are gathered in one list.
 * Nothing is written until the last page arrives, so an early return discards every page collected
 * so far.
 */
package com.evsarix;

import com.db.model.MGroup;
import com.db.model.MGroupMember;
import com.db.service.MGroupMemberService;
import com.moe.core.utils.ThreadUtils;
import com.moe.network.ClientService;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupMemberProvider {

    /**
     * Page size for each request. It is public and not final, so a change affects every later
     * load.
     */
    public static int GET_MEMBER_PAGE_LIMIT = 1000;

    public static void LoadGroupMemberAsync(MGroup group, int requestTag) {
        ThreadUtils.execute(() -> LoadGroupMember(group, requestTag));
    }

    public static void LoadGroupMember(MGroup group, int requestTag) {
        List<MGroupMember> allGroupMember = new ArrayList<>();
        int groupMembersCurrentPosition = 0;
        int pageLimit = GET_MEMBER_PAGE_LIMIT;
        // The stop test uses the total count carried by the passed group, not a count from any
        // reply.
        int groupMembersTotalCount = group.getTotalCount();
        while (true) {
            System.out.println("网络获取并填充群成员信息，调用区：" + requestTag + ", 群号: " + group.getGid() + ", 开始游标: " + groupMembersCurrentPosition + ", 群成员总数: " + groupMembersTotalCount);
            // Example: a total of 2500 with limit 1000 requests cursors 0, 1000 and 2000, then
            // 3000 > 2500 saves. With a total of 0, one request at cursor 0 still runs before
            // saving.
            if (groupMembersCurrentPosition > groupMembersTotalCount) {
                System.out.println(" - 请求结束 " + "网络获取并填充群成员信息，调用区：" + requestTag + ", 群号: " + group.getGid() + ", 开始游标: " + groupMembersCurrentPosition + ", 群成员总数: " + groupMembersTotalCount);
                long time = System.currentTimeMillis();
                // saveAll is keyed on the passed group's gid, while each member's own gid comes
                // from the reply's groupid.
                MGroupMemberService.getInstance().saveAll(group.getGid(), allGroupMember);
                System.out.println("ceshigroup gid: " + group.getGid() + ", " + (System.currentTimeMillis() - time));
                break;
            }

            try {
                CommandFeature groupMembersFeatureV2 = ClientService.getGroupMembersProfileV2(group.getGid(), groupMembersCurrentPosition, pageLimit, ClientService.TIME_OUT);
                if (groupMembersFeatureV2.hasResponse()) {
                    Command membersCmd = groupMembersFeatureV2.getResponse();
                    if (membersCmd.getBooleanParam("result")) {
                        String groupId = membersCmd.getStringParam("groupid");
                        List<Map> members = membersCmd.getParam("members", List.class);
                        for (Map member : members) {
                            MGroupMember groupMember = new MGroupMember();
                            groupMember.setAvatar(MapUtils.getString(member, "head"));
                            groupMember.setName(MapUtils.getString(member, "name"));
                            groupMember.setMid(MapUtils.getString(member, "mid"));
                            groupMember.setGrade(MapUtils.getIntValue(member, "grade"));
                            groupMember.setMute(MapUtils.getIntValue(member, "mute"));
                            groupMember.setGid(groupId);
                            groupMember.setLoginUserId(UserInfoBean.getId());
                            allGroupMember.add(groupMember);
                        }
                    } else {
                        return; // a refused page: the stored members stay
                    }
                    // The cursor advances only after a page is accepted; a thrown exception skips
                    // this line.
                    groupMembersCurrentPosition = groupMembersCurrentPosition + pageLimit;
                } else {
                    return; // no reply: the stored members stay
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After any exception the loop waits one second and comes back without moving the
                // cursor, so the same page is requested again with no cap on attempts.
                ThreadUtils.sleep(1000L);
            }
        }
    }

}
