/*
 * Every public builder gets a fresh Command from the private command helper with an action name,
 * chains setParam calls for that action's parameters, and returns the Command for the caller to
 * send. Optional fields go through putIfSet, so a null value adds no key at all. The profile,
 * friend and group update builders rely on this to leave fields unchanged. The six message
 * builders all go through sendMsg, which fixes the action ("msg" or "gmsg") and the msgType code.
 * No state is kept between calls.
 */
package com.moe.network.utils;

import java.util.List;
import java.util.Map;

/**
 * Builds each request the client sends.
 */
public class CommandWrapper {

    /**
     * This is the only place a Command is created, so the name passed here becomes the request's
     * action.
     */
    private static Command command(String action) {
        return new Command(action);
    }

    public static Command pingCommand() {
        return command("ping");
    }

    public static Command syncCommand() {
        return command("sync");
    }

    /**
     * Each map entry becomes one parameter, with the key turned into text by String.valueOf, so an
     * Integer key 7 is sent as "7". Values go in unchanged, and the map itself must not be null.
     */
    public static Command finCommand(Map fin) {
        Command command = command("fin");
        for (Object key : fin.keySet()) {
            command.setParam(String.valueOf(key), fin.get(key));
        }
        return command;
    }

    public static Command authCommand(String account, String password) {
        return command("auth").setParam("account", account).setParam("password", password);
    }

    /**
     * Shares the "auth" action with authCommand and differs only in carrying openid in place of
     * account and password.
     */
    public static Command authWxUserCommand(String openId) {
        return command("auth").setParam("openid", openId);
    }

    public static Command userInfoCommand() {
        return command("userInfo");
    }

    /** mute: 1 on, -1 off, 0 unchanged; a null avatar, signature or nickname stays unchanged. */
    public static Command userUpdateProfileCommand(String uid, int mute, String avatar, String signature, String nickName) {
        Command command = command("updateProfile");
        // 0 is the "unchanged" value, so it adds no key: mute -1 sends mute=-1, while mute 0 sends
        // no mute at all.
        if (mute != 0) {
            command.setParam("mute", mute);
        }
        putIfSet(command, "avatar", avatar);
        putIfSet(command, "signature", signature);
        // The last putIfSet returns the same command whether or not it adds nickname, so it can be
        // returned directly.
        return putIfSet(command, "nickname", nickName);
    }

    public static Command userUpdatePasswordProfileCommand(String newPassword) {
        return command("updatePassword").setParam("password", newPassword);
    }

    public static Command getUserProfileCommand(String uid) {
        return command("userProfile").setParam("uid", uid);
    }

    public static Command friendListCommandV2(int offset, int limit) {
        // The paged form of friendListCommand: offset and limit are sent as given, with no range
        // check.
        return command("friendList").setParam("offset", offset).setParam("limit", limit);
    }

    public static Command friendListCommand() {
        return command("friendList");
    }

    public static Command friendAddCommand(String uid) {
        return command("friendAdd").setParam("uid", uid);
    }

    public static Command friendAllowAddCommand(String uid) {
        return command("friendAllow").setParam("uid", uid);
    }

    public static Command friendDeleteCommand(String uid) {
        return command("friendDelete").setParam("uid", uid);
    }

    public static Command friendUpdateCommand(String uid, Integer allowStrangerAddFriend, String remarkName) {
        Command command = command("friendUpdate").setParam("uid", uid);
        // allowStrangerAddFriend is an Integer rather than an int so that null can mean unchanged;
        // it goes out under the shorter key "allowStranger", and remarkName under "remark".
        putIfSet(command, "allowStranger", allowStrangerAddFriend);
        return putIfSet(command, "remark", remarkName);
    }

    public static Command getDefaultFriendGroupCommand() {
        return command("defaultFriendGroup");
    }

    public static Command getFeedList(int type, String time) {
        return command("feedList").setParam("type", type).setParam("time", time);
    }

    /** kind is "msg" for a person, "gmsg" for a group. */
    public static Command sendMsg(String kind, String content, String msgId, String toId, int msgType) {
        // Every message builder ends here; the caller's packageId is sent as msgid, and toid is a
        // user id for "msg" or a group id for "gmsg".
        return command(kind).setParam("content", content).setParam("msgid", msgId)
                .setParam("toid", toId).setParam("msgType", msgType);
    }

    public static Command textMsg(String toUid, String packageId, String msg) {
        // msgType codes used by all six message builders: 1 is text, 2 is image and 3 is voice.
        // For 2 and 3 the content is the file's URL rather than text.
        return sendMsg("msg", msg, packageId, toUid, 1);
    }

    public static Command imgMsg(String toUid, String packageId, String imgUrl) {
        return sendMsg("msg", imgUrl, packageId, toUid, 2);
    }

    public static Command voiceMsg(String toUid, String packageId, String url) {
        return sendMsg("msg", url, packageId, toUid, 3);
    }

    public static Command textGroupMsg(String groupId, String packageId, String msg) {
        // The group forms mirror the personal ones; only the "gmsg" action and a group id as toid
        // differ.
        return sendMsg("gmsg", msg, packageId, groupId, 1);
    }

    public static Command imgGroupMsg(String groupId, String packageId, String imgUrl) {
        return sendMsg("gmsg", imgUrl, packageId, groupId, 2);
    }

    public static Command voiceGroupMsg(String groupId, String packageId, String url) {
        return sendMsg("gmsg", url, packageId, groupId, 3);
    }

    public static Command groupCreateCommand(String initName) {
        return command("groupCreate").setParam("name", initName);
    }

    public static Command groupCreateCommand() {
        // Same action as the named overload, but with no name parameter.
        return command("groupCreate");
    }

    public static Command groupGetGroupsCommandV2() {
        return command("groupListV2");
    }

    public static Command groupProfileV2Command(String groupId) {
        return command("groupProfileV2").setParam("groupid", groupId);
    }

    public static Command groupMembersProfileV2(String groupId, int offset, int limit) {
        return command("groupMembersV2").setParam("groupid", groupId).setParam("offset", offset).setParam("limit", limit);
    }

    public static Command groupAddMemberCommand(String groupId, List<String> memberIds) {
        // The whole id list goes in as one "members" parameter, not one key per member.
        return command("groupAddMember").setParam("groupid", groupId).setParam("members", memberIds);
    }

    public static Command groupRemoveMemberCommand(String groupId, List<String> memberIds) {
        return command("groupRemoveMember").setParam("groupid", groupId).setParam("members", memberIds);
    }

    /** banned: 1 bans the member, 0 lifts it. */
    public static Command groupMemberBanned(String groupId, String uid, int banned) {
        return command("groupMemberBanned").setParam("groupid", groupId).setParam("uid", uid).setParam("banned", banned);
    }

    /** grade: 0 member, 1 owner, 2 admin. */
    public static Command groupMemberGrade(String groupId, String uid, int grade) {
        return command("groupMemberGrade").setParam("groupid", groupId).setParam("uid", uid).setParam("grade", grade);
    }

    /**
     * A null or empty name and null flags stay unchanged; the flags are 1 on, -1 off: banned
     * stops members' chat, bannedAddFriend stops members adding each other.
     */
    public static Command groupUpdateProfileCommand(String groupId, String name, Integer banned, Integer bannedAddFriend, String announcement) {
        Command command = command("groupUpdateProfile").setParam("groupid", groupId);
        // Unlike the other optional fields, name is also skipped when empty, so name "" leaves it
        // unchanged, while announcement "" is still sent.
        if (name != null && !name.isEmpty()) {
            command.setParam("name", name);
        }
        // banned and bannedAddFriend are Integers so that null means unchanged, and putIfSet
        // leaves them out.
        putIfSet(command, "banned", banned);
        putIfSet(command, "bannedAddFriend", bannedAddFriend);
        return putIfSet(command, "announcement", announcement);
    }

    /** mute: 1 mutes the group's notifications for this user, -1 unmutes. */
    public static Command groupMemberMuteCommand(String groupId, int mute) {
        // Here mute has no "unchanged" value; it is always sent.
        return command("groupMute").setParam("groupid", groupId).setParam("mute", mute);
    }

    public static Command groupMemberRemarknameCommand(String groupId, String remarkName) {
        return command("groupRemarkname").setParam("groupid", groupId).setParam("remark", remarkName);
    }

    public static Command groupDeleteCommand(String groupId) {
        return command("groupDelete").setParam("groupid", groupId);
    }

    public static Command groupQuitCommand(String groupId) {
        return command("groupQuit").setParam("groupid", groupId);
    }

    public static Command addExp(String face) {
        // The sticker is sent under the one-letter key "p".
        return command("addExp").setParam("p", face);
    }

    public static Command removeExp(int id) {
        return command("removeExp").setParam("id", id);
    }

    public static Command expList(int offset, int limit) {
        return command("expList").setParam("offset", offset).setParam("limit", limit);
    }

    public static Command getWalletDetail() {
        return command("walletDetail");
    }

    public static Command setPayPassword(String password) {
        return command("setPayPassword").setParam("password", password);
    }

    public static Command updatePayPassword(String oldPassword, String newPassword) {
        // The new password uses the same "password" key as setPayPassword; the old one goes under
        // "oldPassword".
        return command("updatePayPassword").setParam("oldPassword", oldPassword).setParam("password", newPassword);
    }

    public static Command orderBookList(int offset, int limit) {
        return command("orderList").setParam("offset", offset).setParam("limit", limit);
    }

    public static Command cashInfo() {
        return command("cashInfo");
    }

    /** Amounts are in fen. */
    public static Command getCash(String account, String tradeId, String platform, String amount, String payPassword) {
        return command("getCash").setParam("account", account).setParam("tradeid", tradeId)
                .setParam("platform", platform).setParam("amount", amount).setParam("payPassword", payPassword);
    }

    public static Command requestTrasnMoney(String uid, String tradeId, String amount, String note, String payPassword) {
        // Takes the same parameters as sendSimpleRedBag; only the action name differs.
        return command("transfer").setParam("toid", uid).setParam("tradeid", tradeId)
                .setParam("amount", amount).setParam("note", note).setParam("payPassword", payPassword);
    }

    public static Command sendSimpleRedBag(String uid, String tradeId, String amount, String note, String payPassword) {
        return command("sendRedBag").setParam("toid", uid).setParam("tradeid", tradeId)
                .setParam("amount", amount).setParam("note", note).setParam("payPassword", payPassword);
    }

    /** redType 1: each bag holds amount; 2 (lucky): amount is the total, shared at random. */
    public static Command sendGroupRedBag(String groupId, String tradeId, String amount, String count, int redType, String note, String payPassword) {
        // count is the number of bags. With amount "100" and count "5", redType 1 pays 100 into
        // each of five bags, 500 in all, while redType 2 shares the 100 among the five.
        return command("sendGroupRedBag").setParam("groupid", groupId).setParam("tradeid", tradeId)
                .setParam("amount", amount).setParam("count", count).setParam("redType", redType)
                .setParam("note", note).setParam("payPassword", payPassword);
    }

    public static Command openRedBag(String redId) {
        return command("openRedBag").setParam("redId", redId);
    }

    public static Command openGroupRedBag(String groupId, String redId) {
        // Unlike openRedBag, a group red bag also needs the groupid.
        return command("openGroupRedBag").setParam("groupid", groupId).setParam("redId", redId);
    }

    /**
     * Only null is filtered out; empty strings and 0 are still sent. The command comes back either
     * way so callers can chain or return it.
     */
    private static Command putIfSet(Command command, String key, Object value) {
        return value == null ? command : command.setParam(key, value);
    }
}
