// Part of the server stand-in (see StubServer): groups. Create, list, profile, members in pages,
// add/remove, grade, ban, mute, profile update, quit, delete, and group messages ("gmsg"). Each
// change reaches the members as a message: 101/102 members added/removed, 111/112 admin set/unset,
// 120 profile changed, 14 to whoever leaves the group (removed, quit, or the group deleted).
package com.moe.stub;

import com.google.gson.Gson;
import com.moe.network.utils.Command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GroupActions {

    static void register(StubServer server) {
        Store store = server.store;
        // Every group message the server relays, keyed by its mid, kept so that a recall (type 7)
        // can find the original's sender and time. Only gmsg reads or writes it.
        Map<String, Map<String, Object>> sent = new HashMap<>();
        // Returns only the new group's id; the caller's uid is passed to Store.newGroup together
        // with the name.
        server.onSocket("groupCreate", (session, request) ->
                StubServer.ok().setParam("groupid", store.newGroup(request.getStringParam("name"), session.uid).id));
        // Scans every group and keeps those that list the caller as a member.
        server.onSocket("groupListV2", (session, request) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Group group : store.groups.values()) {
                if (group.members.containsKey(session.uid)) {
                    list.add(entry(group));
                }
            }
            return StubServer.ok().setParam("list", list);
        });
        server.onSocket("groupProfileV2", (session, request) -> {
            // A group that exists but does not list the caller gets the same "group not found"
            // reply as a missing one.
            Store.Group group = store.groups.get(request.getStringParam("groupid"));
            if (group == null || !group.members.containsKey(session.uid)) {
                return StubServer.fail("群不存在");
            }
            Map<String, Object> entry = entry(group);
            // Unwraps the list-entry shape into the two top-level params this reply uses.
            return StubServer.ok().setParam("group", entry.get("group")).setParam("total_count", entry.get("total_count"));
        });
        server.onSocket("groupMembersV2", (session, request) -> {
            Store.Group group = store.groups.get(request.getStringParam("groupid"));
            if (group == null || !group.members.containsKey(session.uid)) {
                return StubServer.fail("群不存在");
            }
            // Pages over the member ids with the same offset and limit clamping as the other
            // lists.
            List<String> ids = new ArrayList<>(group.members.keySet());
            int from = Math.min(request.getIntParam("offset"), ids.size());
            List<Map<String, Object>> members = new ArrayList<>();
            for (String mid : ids.subList(from, Math.min(from + request.getIntParam("limit"), ids.size()))) {
                Map<String, Object> member = member(store, group, mid);
                // mute is 1 when the member has muted the group with groupMute, else -1.
                member.put("mute", group.muted.contains(mid) ? 1 : -1);
                members.add(member);
            }
            return StubServer.ok().setParam("groupid", group.id).setParam("members", members);
        });
        server.onSocket("groupAddMember", (session, request) -> {
            // managed gives the group only to a caller whose grade is non-zero, so owners (1) and
            // admins (2) may add members.
            Store.Group group = managed(store, session, request);
            if (group == null) {
                return StubServer.fail("没有权限");
            }
            List<Map<String, Object>> added = new ArrayList<>();
            for (Object mid : request.getParam("members", List.class)) {
                // Unknown uids and existing members are skipped, and each new member gets grade 0.
                if (store.users.containsKey(mid) && !group.members.containsKey(mid)) {
                    group.members.put((String) mid, 0);
                    added.add(member(store, group, (String) mid));
                }
            }
            Map<String, Object> content = new HashMap<>();
            content.put("total_count", group.members.size());
            content.put("memberMapList", added);
            // Type 101 goes to every member after the additions, including the new ones and the
            // caller. It is sent even when nothing was added, with an empty memberMapList.
            tell(server, group.members.keySet(), session.uid, group.id, 101, new Gson().toJson(content));
            return StubServer.ok();
        });
        server.onSocket("groupRemoveMember", (session, request) -> {
            Store.Group group = managed(store, session, request);
            if (group == null) {
                return StubServer.fail("没有权限");
            }
            List<String> removed = new ArrayList<>();
            for (Object mid : request.getParam("members", List.class)) {
                Integer grade = group.members.get(mid);
                // Grade 1 is never removed, so the owner stays. An admin or a plain member can be
                // removed by an owner or by an admin.
                if (grade != null && grade != 1) {
                    group.members.remove(mid);
                    removed.add((String) mid);
                }
            }
            // The removed users get type 14 naming the group. The remaining members then get 102;
            // this works because the removed users are already out of the map.
            tell(server, removed, session.uid, group.id, 14, group.id);
            removed(server, session.uid, group, removed);
            return StubServer.ok();
        });
        server.onSocket("groupMemberGrade", (session, request) -> {
            Store.Group group = store.groups.get(request.getStringParam("groupid"));
            String mid = request.getStringParam("uid");
            // Only the owner (grade 1) may change grades, the target must be a member, and the
            // owner cannot change their own grade.
            if (group == null || !Integer.valueOf(1).equals(group.members.get(session.uid)) || !group.members.containsKey(mid)
                    || mid.equals(session.uid)) {
                return StubServer.fail("没有权限");
            }
            // Any requested grade other than 2 becomes 0, so requesting 1 gives 0 and a second
            // owner cannot be made.
            int grade = request.getIntParam("grade") == 2 ? 2 : 0;
            group.members.put(mid, grade);
            // Type 111 is sent when the member becomes an admin and 112 when they go back to 0;
            // the content is the member's uid.
            tell(server, group.members.keySet(), session.uid, group.id, grade == 2 ? 111 : 112, mid);
            return StubServer.ok();
        });
        server.onSocket("groupMemberBanned", (session, request) -> {
            Store.Group group = managed(store, session, request);
            if (group == null) {
                return StubServer.fail("没有权限");
            }
            // banned 1 adds the uid to the per-member ban list and any other value removes it; the
            // uid is not checked against the member list.
            if (request.getIntParam("banned") == 1) {
                group.bannedMembers.add(request.getStringParam("uid"));
            } else {
                group.bannedMembers.remove(request.getStringParam("uid"));
            }
            return StubServer.ok();
        });
        // Muting is the caller's own setting; it only changes the mute flag that groupMembersV2
        // reports.
        server.onSocket("groupMute", (session, request) -> {
            Store.Group group = store.groups.get(request.getStringParam("groupid"));
            if (group == null || !group.members.containsKey(session.uid)) {
                return StubServer.fail("群不存在");
            }
            if (request.getIntParam("mute") == 1) {
                group.muted.add(session.uid);
            } else {
                group.muted.remove(session.uid);
            }
            return StubServer.ok();
        });
        server.onSocket("groupUpdateProfile", (session, request) -> {
            Store.Group group = managed(store, session, request);
            if (group == null) {
                return StubServer.fail("没有权限");
            }
            String name = request.getStringParam("name");
            // Only fields present in the request change. A missing or empty name keeps the old
            // one, and presence is tested with getParam before reading the int or string.
            if (name != null && !name.isEmpty()) {
                group.name = name;
            }
            if (request.getParam("banned") != null) {
                group.banned = request.getIntParam("banned") == 1;
            }
            if (request.getParam("bannedAddFriend") != null) {
                group.bannedAddFriend = request.getIntParam("bannedAddFriend") == 1;
            }
            if (request.getParam("announcement") != null) {
                group.announcement = request.getStringParam("announcement");
            }
            // Type 120 goes to every member, even when the request changed nothing.
            tell(server, group.members.keySet(), session.uid, group.id, 120, group.id);
            return StubServer.ok();
        });
        server.onSocket("groupQuit", (session, request) -> {
            Store.Group group = store.groups.get(request.getStringParam("groupid"));
            Integer grade = group == null ? null : group.members.get(session.uid);
            // A null grade covers both a missing group and a caller who is not a member. The owner
            // is refused, so a group always keeps its owner.
            if (grade == null || grade == 1) {
                return StubServer.fail(grade == null ? "群不存在" : "群主不能退出群组");
            }
            group.members.remove(session.uid);
            // Same order as removal: the quitter gets 14, then the remaining members get 102.
            tell(server, Collections.singletonList(session.uid), session.uid, group.id, 14, group.id);
            removed(server, session.uid, group, Collections.singletonList(session.uid));
            return StubServer.ok();
        });
        server.onSocket("groupDelete", (session, request) -> {
            Store.Group group = store.groups.get(request.getStringParam("groupid"));
            if (group == null || !Integer.valueOf(1).equals(group.members.get(session.uid))) {
                return StubServer.fail("没有权限");
            }
            // The group leaves the store first, but its member map is still read from the removed
            // object, so every former member, the owner included, gets type 14.
            store.groups.remove(group.id);
            tell(server, group.members.keySet(), session.uid, group.id, 14, group.id);
            return StubServer.ok();
        });
        server.onSocket("gmsg", (session, request) -> {
            Store.Group group = store.groups.get(request.getStringParam("toid"));
            int msgType = request.getIntParam("msgType");
            // Every reply echoes the client's msgid and type, so the client can match it to what
            // it sent.
            Command reply = new Command().setParam("msgid", request.getStringParam("msgid")).setParam("type", msgType);
            if (group == null || !group.members.containsKey(session.uid)) {
                return reply.setParam("result", false).setParam("msg", "你已不在该群中");
            }
            // Type 7 is a recall whose content is the mid of the message to recall. Only its
            // sender may recall it, and only within RECALL_LIMIT milliseconds of the original's
            // time. A recall skips the ban check.
            if (msgType == 7) {
                Map<String, Object> original = sent.get(request.getStringParam("content"));
                if (original == null || !session.uid.equals(original.get("fromId"))
                        || System.currentTimeMillis() - (Long) original.get("time") > MessageActions.RECALL_LIMIT) {
                    return reply.setParam("result", false).setParam("msg", "消息已超过2分钟，无法撤回");
                }
            } else if (group.members.get(session.uid) == 0 && (group.banned || group.bannedMembers.contains(session.uid))) {
                return reply.setParam("result", false).setParam("msg", group.banned ? "全员禁言中" : "你已被禁言");
            }
            Map<String, Object> message = MessageActions.message(store, session.uid, group.id, 2, msgType,
                    request.getStringParam("msgid"), request.getStringParam("content"));
            // Storing under the mid that MessageActions.message assigned is what lets a later
            // recall find this message; recall messages are stored too.
            sent.put((String) message.get("mid"), message);
            // Delivered to every member except the sender, who only gets the reply.
            for (String uid : group.members.keySet()) {
                if (!uid.equals(session.uid)) {
                    MessageActions.deliver(server, uid, message);
                }
            }
            return reply.setParam("result", true);
        });
    }

    /** The group when the user is its owner or an admin, else null. */
    private static Store.Group managed(Store store, StubServer.Session session, Command request) {
        Store.Group group = store.groups.get(request.getStringParam("groupid"));
        Integer grade = group == null ? null : group.members.get(session.uid);
        // Grade 0 is a plain member and null means not a member or no such group; both give null.
        return grade == null || grade == 0 ? null : group;
    }

    /** A group list entry: {group:{id,name,announcement,top,bannedAddFriend,banned}, total_count}. */
    private static Map<String, Object> entry(Store.Group group) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("id", group.id);
        fields.put("name", group.name);
        fields.put("announcement", group.announcement);
        // The boolean flags go out as 1 or 0.
        fields.put("top", group.top ? 1 : 0);
        fields.put("bannedAddFriend", group.bannedAddFriend ? 1 : 0);
        fields.put("banned", group.banned ? 1 : 0);
        Map<String, Object> entry = new HashMap<>();
        entry.put("group", fields);
        entry.put("total_count", group.members.size());
        return entry;
    }

    private static Map<String, Object> member(Store store, Store.Group group, String mid) {
        Store.User user = store.users.get(mid);
        Map<String, Object> member = new HashMap<>();
        member.put("mid", mid);
        member.put("name", user.nickname);
        member.put("head", user.avatar);
        // The grade is read from the group's map: 0 member, 1 owner, 2 admin.
        member.put("grade", group.members.get(mid));
        return member;
    }

    /** Tells the remaining members who left. */
    private static void removed(StubServer server, String from, Store.Group group, List<String> removed) {
        Map<String, Object> content = new HashMap<>();
        content.put("memberList", removed);
        content.put("total_count", group.members.size());
        tell(server, group.members.keySet(), from, group.id, 102, new Gson().toJson(content));
    }

    /** A server-made group message to each of the users. */
    private static void tell(StubServer server, Iterable<String> uids, String from, String gid, int msgType, String content) {
        // One message, with a fresh random id, is built once and the same object is handed to each
        // recipient in turn.
        Map<String, Object> message = MessageActions.message(server.store, from, gid, 2, msgType, UUID.randomUUID().toString(), content);
        for (String uid : uids) {
            MessageActions.deliver(server, uid, message);
        }
    }
}
