// Part of the server stand-in (see StubServer): the profile update, the third-party openid check
// and the SMS codes for registration and login (each code is printed here in place of an SMS).
package com.moe.stub;

import com.moe.network.utils.Command;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ProfileActions {
    /** msgid -> {phone, code} of each code sent. */
    private static final Map<String, String[]> codes = new HashMap<>();
    private static final Random RANDOM = new Random();

    static void register(StubServer server) {
        Store store = server.store;
        server.onSocket("updateProfile", (session, request) -> {
            Store.User user = store.users.get(session.uid);
            if (request.getParams().containsKey("mute")) {
                user.mute = request.getIntParam("mute") == 1;
            }
            String avatar = request.getStringParam("avatar");
            String nickname = request.getStringParam("nickname");
            String signature = request.getStringParam("signature");
            user.avatar = avatar != null ? avatar : user.avatar;
            user.nickname = nickname != null ? nickname : user.nickname;
            user.signature = signature != null ? signature : user.signature;
            return StubServer.ok();
        });
        server.onHttp("checkOpenid", (session, request) ->
                StubServer.ok().setParam("exist", store.findByOpenid(request.getStringParam("openid")) != null));
        server.onHttp("getCode", (session, request) -> store.findByAccount(request.getStringParam("phone")) != null
                ? StubServer.fail("手机号已注册") : sendCode(request.getStringParam("phone")));
        server.onHttp("checkCode", (session, request) ->
                checked(request) != null ? StubServer.ok() : StubServer.fail("验证码错误"));
        server.onHttp("getCodeForLogin", (session, request) -> store.findByAccount(request.getStringParam("phone")) == null
                ? StubServer.fail("手机号未注册") : sendCode(request.getStringParam("phone")));
        server.onHttp("checkCodeForLogin", (session, request) -> {
            Store.User user = store.findByAccount(checked(request));
            // the stored md5, which the client then sends as its login password
            return user == null ? StubServer.fail("验证码错误") : StubServer.ok().setParam("pwd", user.password);
        });
    }

    private static Command sendCode(String phone) {
        if (phone == null || phone.isEmpty()) {
            return StubServer.fail("请输入手机号");
        }
        String msgid = UUID.randomUUID().toString();
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(msgid, new String[]{phone, code});
        System.out.println("SMS to " + phone + ": " + code);
        return StubServer.ok().setParam("msgid", msgid);
    }

    /** The phone whose code the request (msgid, code) matches, or null; a code works once. */
    private static String checked(Command request) {
        String[] sent = codes.get(request.getStringParam("msgid"));
        if (sent == null || !sent[1].equals(request.getStringParam("code"))) {
            return null;
        }
        codes.remove(request.getStringParam("msgid"));
        return sent[0];
    }
}
