// Part of the server stand-in (see StubServer): everything the servers keep, in memory.
package com.moe.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    public static class User {
        public String id;
        public String username;
        public String nickname;
        public String avatar = "";
        public String password = "";
        public String phone = "";
        public String openid = "";
        public String signature = "";
        public int sex;
        public boolean mute;
    }

    public static class Group {
        public String id;
        public String name = "";
        public String announcement = "";
        /** member uid -> grade: 0 member, 1 owner, 2 admin; in joining order. */
        public final Map<String, Integer> members = new LinkedHashMap<>();
        /** Members banned from chatting. */
        public final Set<String> bannedMembers = new HashSet<>();
        /** Members who muted the group's notifications. */
        public final Set<String> muted = new HashSet<>();
        public boolean banned;
        public boolean bannedAddFriend;
        public boolean top;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    private int nextGroupId = 20001;
    /** uid -> (friend uid -> remark, "" when none). */
    public final Map<String, Map<String, String>> friends = new HashMap<>();
    /** Each user's messages not yet acknowledged by fin. */
    public final Map<String, List<Map<String, Object>>> inbox = new HashMap<>();
    private int nextId = 10001;

    public User newUser(String nickname) {
        User user = new User();
        user.id = String.valueOf(nextId++);
        user.nickname = nickname;
        users.put(user.id, user);
        return user;
    }

    public Group newGroup(String name, String ownerId) {
        Group group = new Group();
        group.id = String.valueOf(nextGroupId++);
        group.name = name == null ? "" : name;
        group.members.put(ownerId, 1);
        groups.put(group.id, group);
        return group;
    }

    /** The user whose id, login name or phone is the account. */
    public User findByAccount(String account) {
        for (User user : users.values()) {
            if (account != null && (account.equals(user.id) || account.equals(user.username) || account.equals(user.phone))) {
                return user;
            }
        }
        return null;
    }

    public User findByOpenid(String openid) {
        for (User user : users.values()) {
            if (openid != null && !openid.isEmpty() && openid.equals(user.openid)) {
                return user;
            }
        }
        return null;
    }

    public boolean areFriends(String a, String b) {
        return friends.containsKey(a) && friends.get(a).containsKey(b);
    }

    public List<Map<String, Object>> inboxOf(String uid) {
        List<Map<String, Object>> list = inbox.get(uid);
        if (list == null) {
            list = new ArrayList<>();
            inbox.put(uid, list);
        }
        return list;
    }
}
