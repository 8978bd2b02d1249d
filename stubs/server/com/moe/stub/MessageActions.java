// Part of the server stand-in (see StubServer): one-to-one messages, recall, sync and fin. A
// message waits in the recipient's inbox until fin; an online recipient is told by a "newMsg" push.
package com.moe.stub;

import com.moe.network.utils.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageActions {
    static final long RECALL_LIMIT = 2 * 60 * 1000;

    static void register(StubServer server) {
        Store store = server.store;
        Map<String, Map<String, Object>> sent = new HashMap<>();
        server.onSocket("msg", (session, request) -> {
            String to = request.getStringParam("toid");
            int msgType = request.getIntParam("msgType");
            Command reply = new Command().setParam("msgid", request.getStringParam("msgid")).setParam("type", msgType);
            if (!store.users.containsKey(to)) {
                return reply.setParam("result", false).setParam("msg", "用户不存在");
            }
            if (msgType == 7) {
                Map<String, Object> original = sent.get(request.getStringParam("content"));
                if (original == null || !session.uid.equals(original.get("fromId"))
                        || System.currentTimeMillis() - (Long) original.get("time") > RECALL_LIMIT) {
                    return reply.setParam("result", false).setParam("msg", "消息已超过2分钟，无法撤回");
                }
            } else if (!store.areFriends(to, session.uid)) {
                return reply.setParam("result", false).setParam("msg", "对方不是你的好友，消息已发出但被拒收");
            }
            Map<String, Object> message = message(store, session.uid, to, 1, msgType,
                    request.getStringParam("msgid"), request.getStringParam("content"));
            sent.put((String) message.get("mid"), message);
            deliver(server, to, message);
            return reply.setParam("result", true);
        });
        server.onSocket("sync", (session, request) ->
                StubServer.ok().setParam("list", new ArrayList<>(store.inboxOf(session.uid))));
        server.onSocket("fin", (session, request) -> {
            List<?> mids = request.getParam("mids", List.class);
            store.inboxOf(session.uid).removeIf(m -> mids != null && mids.contains(m.get("mid")));
            return StubServer.ok();
        });
    }

    /** A message as the client's sync reads it. */
    static Map<String, Object> message(Store store, String from, String to, int type, int msgType, String mid, String content) {
        Store.User sender = store.users.get(from);
        Map<String, Object> message = new HashMap<>();
        message.put("mid", mid);
        message.put("fromId", from);
        message.put("toId", to);
        message.put("type", type);
        message.put("msgType", msgType);
        message.put("content", content);
        message.put("time", System.currentTimeMillis());
        message.put("name", sender.nickname);
        message.put("avatar", sender.avatar);
        return message;
    }

    /** Keeps the message for the user and tells an open connection that messages wait. */
    static void deliver(StubServer server, String uid, Map<String, Object> message) {
        server.store.inboxOf(uid).add(message);
        server.push(uid, new Command("newMsg"));
    }
}
