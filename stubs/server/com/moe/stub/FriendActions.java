// Part of the server stand-in (see StubServer): the friend list, user profiles, friend requests
// (11) and acceptances (12), remarks, deleting, the login password and the home tabs' pages.
package com.moe.stub;

import com.moe.network.utils.Command;
import com.moe.network.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FriendActions {
    /**
     * getMainPage and the single page of getJnPageV2 both point at this address; the "home"
     * handler serves an HTML body.
     */
    static final String HOME_PAGE = "http://server.example:5010/api/home";

    static void register(StubServer server) {
        Store store = server.store;
        // target uid -> uids that asked to be friends
        Map<String, Set<String>> requests = new HashMap<>();

        // Builds every entry first and then cuts out the page, so offset and limit count friends.
        server.onSocket("friendList", (session, request) -> {
            List<Map<String, Object>> all = new ArrayList<>();
            for (String fid : friendsOf(store, session.uid).keySet()) {
                all.add(entry(store, session.uid, fid));
            }
            // Same clamping as the other paged lists: an offset past the end gives an empty page
            // rather than an error.
            int from = Math.min(request.getIntParam("offset"), all.size());
            int to = Math.min(from + request.getIntParam("limit"), all.size());
            return StubServer.ok().setParam("list", new ArrayList<>(all.subList(from, to)));
        });
        server.onSocket("userProfile", (session, request) -> {
            String uid = request.getStringParam("uid");
            Store.User user = store.users.get(uid);
            if (user == null) {
                return StubServer.fail("用户不存在");
            }
            // The remark is null when the profile is not the caller's friend, and isFriend comes
            // from store.areFriends.
            return AccountActions.profile(user).setParam("remark", friendsOf(store, session.uid).get(uid))
                    .setParam("isFriend", store.areFriends(session.uid, uid));
        });
        server.onSocket("friendAdd", (session, request) -> {
            String uid = request.getStringParam("uid");
            if (!store.users.containsKey(uid)) {
                return StubServer.fail("用户不存在");
            }
            // A set per target, so repeated requests from one asker count once. The only check is
            // that the target exists; existing friendship is not looked at.
            requests.computeIfAbsent(uid, k -> new HashSet<>()).add(session.uid);
            // The target hears of the request as a message of type 11 sent from the asker.
            MessageActions.deliver(server, uid, MessageActions.message(store, session.uid, uid, 1, 11,
                    UUID.randomUUID().toString(), "请求添加你为好友"));
            return StubServer.ok();
        });
        server.onSocket("friendAllow", (session, request) -> {
            String uid = request.getStringParam("uid");
            // Here the caller is the one who was asked and uid is the asker. remove both checks
            // and uses up the request, so allowing it twice fails the second time.
            Set<String> askers = requests.get(session.uid);
            if (askers == null || !askers.remove(uid)) {
                return StubServer.fail("没有该好友申请");
            }
            // Friendship is stored both ways with an empty remark, which makes entry show the
            // nickname.
            friendsOf(store, session.uid).put(uid, "");
            friendsOf(store, uid).put(session.uid, "");
            // The asker gets type 12 carrying the new friend as the asker will list it. The reply
            // carries the asker as the accepting user lists them.
            MessageActions.deliver(server, uid, MessageActions.message(store, session.uid, uid, 1, 12,
                    UUID.randomUUID().toString(), JsonUtils.toJson(entry(store, uid, session.uid))));
            return StubServer.ok().setParam("friend", entry(store, session.uid, uid));
        });
        server.onSocket("friendDelete", (session, request) -> {
            String uid = request.getStringParam("uid");
            // Removes both directions with no check, so deleting someone who is not a friend still
            // answers ok; pending requests are left as they are.
            friendsOf(store, session.uid).remove(uid);
            friendsOf(store, uid).remove(session.uid);
            return StubServer.ok();
        });
        server.onSocket("friendUpdate", (session, request) -> {
            String uid = request.getStringParam("uid");
            if (!store.areFriends(session.uid, uid)) {
                return StubServer.fail("对方不是你的好友");
            }
            String remark = request.getStringParam("remark");
            // A request without a remark leaves the old one. An empty remark is stored, and entry
            // then falls back to the nickname.
            if (remark != null) {
                friendsOf(store, session.uid).put(uid, remark);
            }
            return StubServer.ok();
        });
        server.onSocket("updatePassword", (session, request) -> {
            // Overwrites the stored password for the session's uid with the request's value.
            store.users.get(session.uid).password = request.getStringParam("password");
            return StubServer.ok();
        });

        server.onHttp("getMainPage", (session, request) -> new Command().setParam("body", HOME_PAGE));
        server.onHttp("home", (session, request) ->
                new Command().setParam("body", "<html><body><h1>主页</h1></body></html>"));
        // The body is a JSON string holding a name and a list with exactly one page.
        server.onHttp("getJnPageV2", (session, request) -> {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("id", 1);
            page.put("url", HOME_PAGE);
            page.put("title", "使用指南");
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", "锦囊");
            body.put("list", Collections.singletonList(page));
            return new Command().setParam("body", JsonUtils.toJson(body));
        });
    }

    /**
     * computeIfAbsent creates an empty map the first time, so callers can put and remove with no
     * null check; even a plain lookup leaves an entry for the uid in store.friends.
     */
    static Map<String, String> friendsOf(Store store, String uid) {
        return store.friends.computeIfAbsent(uid, k -> new HashMap<>());
    }

    /** The friend fid as the user uid lists it: {f, n, h, l, r}; l from the shown name. */
    static Map<String, Object> entry(Store store, String uid, String fid) {
        Store.User friend = store.users.get(fid);
        String remark = friendsOf(store, uid).get(fid);
        // The shown name is the remark unless it is null or empty, in which case it is the
        // nickname.
        String name = remark == null || remark.isEmpty() ? friend.nickname : remark;
        char first = name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("f", fid);
        entry.put("n", friend.nickname);
        entry.put("h", friend.avatar);
        // The letter comes from the shown name's first character, upper-cased. Remark "bob" gives
        // "B"; a name starting with a non-Latin character such as a Chinese one, or an empty name,
        // gives "#".
        entry.put("l", first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#");
        entry.put("r", remark == null ? "" : remark);
        return entry;
    }
}
