// Part of the server stand-in (see StubServer): login, heartbeat, registration and the profile.
package com.moe.stub;

import com.moe.network.utils.Command;

public class AccountActions {

    static void register(StubServer server) {
        Store store = server.store;
        // A heartbeat; it answers the plain success command and reads nothing from the request.
        server.onSocket("ping", (session, request) -> StubServer.ok());
        server.onSocket("auth", (session, request) -> {
            String openid = request.getStringParam("openid");
            // A request that carries an openid is looked up by openid and skips the password check
            // below; any other request is looked up by account and must match the stored password.
            Store.User user = openid != null ? store.findByOpenid(openid) : store.findByAccount(request.getStringParam("account"));
            if (user == null || (openid == null && !user.password.equals(request.getStringParam("password")))) {
                return new Command().setParam("code", 401).setParam("msg", "账号或密码错误");
            }
            // Binding the uid to the session and putting the session in the online map lets later
            // deliveries reach this connection; a second auth for the same uid replaces the
            // earlier session in the map.
            session.uid = user.id;
            server.online.put(user.id, session);
            return new Command().setParam("code", 100).setParam("uid", user.id);
        });
        // Reads the user through session.uid, so it expects an earlier successful auth on this
        // session.
        server.onSocket("userInfo", (session, request) -> profile(store.users.get(session.uid))
                .setParam("username", store.users.get(session.uid).username)
                .setParam("mute", store.users.get(session.uid).mute));
        server.onHttp("register", (session, request) -> {
            String nickname = request.getStringParam("nickname");
            String openid = request.getStringParam("openid");
            if (nickname == null || nickname.isEmpty()) {
                return StubServer.fail("请填写昵称");
            }
            // Only account registrations are checked against findByAccount, because the nickname
            // becomes their username below; openid registrations skip this check.
            if (openid == null && store.findByAccount(nickname) != null) {
                return StubServer.fail("用户名已存在");
            }
            Store.User user = store.newUser(nickname);
            user.avatar = value(request.getStringParam("headimg"));
            // With no openid this is an account sign-up that stores username, password and phone;
            // otherwise the openid and sex are stored and no password is set.
            if (openid == null) {
                user.username = nickname;
                user.password = request.getStringParam("password");
                user.phone = value(request.getStringParam("phone"));
            } else {
                user.openid = openid;
                user.sex = request.getIntParam("sex");
            }
            return StubServer.ok().setParam("id", user.id);
        });
    }

    /** A user as the client reads it. */
    static Command profile(Store.User user) {
        // Handlers that need more fields chain setParam onto this result, as userInfo and
        // userProfile do.
        return StubServer.ok().setParam("uid", user.id).setParam("nickname", user.nickname)
                .setParam("avatar", user.avatar);
    }

    static String value(String s) {
        // Turns a missing optional parameter into an empty string, so avatar and phone are stored
        // as "" rather than null.
        return s == null ? "" : s;
    }
}
