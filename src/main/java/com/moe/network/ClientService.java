/*
 * Builds request commands through CommandWrapper and sends them over the shared client, with write
 * as the one path every sender below takes. write tags each command with a packID, registers a
 * CommandFeature for its reply and may block on it. auth and authWxUser use mode 1
 * (writeWithConnect); all other senders use mode 2 (writeWithAuth). Senders passing ASYNC_TIME_OUT
 * return at once, while the rest wait up to TIME_OUT or TIME_OUT_LONG. A background thread,
 * started by startSync, drains a queue filled by addSyncTask and merges bursts of requests into
 * one sync command.
 */
package com.moe.network;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.moe.core.utils.HLog;
import com.moe.network.client.ClientManager;
import com.moe.network.client.NettyClient;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.client.feature.CommandFeatureManager;
import com.moe.network.utils.Command;
import com.moe.network.utils.CommandWrapper;
import com.moe.network.v1.AuthUser;
import com.moe.network.v1.ImClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 命令封装类
 * 命令需要返回
 */

public class ClientService {
    /**
     * Wait limits handed to CommandFeature.join by the blocking senders; TIME_OUT_LONG is used by
     * getAllGroup, addExp, removeExp and the sync loop.
     */
    public static final int TIME_OUT = 6000;
    public static final int TIME_OUT_LONG = 15000;
    /**
     * Any timeout of zero or below skips the join in write, so this value makes a call return
     * without waiting for its reply.
     */
    public static final int ASYNC_TIME_OUT = -1;
    public static final String TAG = "TCP-thread";

    public interface OnWriteResultListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Sends one command and returns the CommandFeature that tracks its reply. Before the client
     * reaches the AUTH state, only a command whose action is "auth" goes out. Any other command is
     * neither registered nor written, and its feature comes back flagged with needSleep. Example:
     * getUserInfo called while the client is still connecting gets an unsent feature back
     * immediately.
     */
    public static CommandFeature write(Command command, long timeout, int mode) {
        // Index 1 of the stack trace is the immediate caller, such as getFriendList, so the log
        // line names which sender ran and whether it ran on the main thread.
        String method = new Throwable().getStackTrace()[1].getMethodName();
        Log.i(TAG, method + "是否在主线程" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        // A packID set by the caller is kept; otherwise an "and-" prefixed random UUID is set, so
        // every command that leaves here carries an ID.
        if (command.getStringParam("packID") == null) {
            command.setParam("packID", "and-" + UUID.randomUUID().toString());
        }
        CommandFeature commandFeature = new CommandFeature(command);
        //未认证时只允许发送认证命令
        if ((ClientManager.getClient().getState() != NettyClient.ClientState.AUTH) && !command.getAction()
                .equals("auth")) {
            // The command is dropped here rather than queued; the flag is the only sign of this on
            // the returned feature.
            commandFeature.setNeedSleep(true);
        } else {
            // Registered before the write, so the feature is already held by the manager by the
            // time any reply to it can arrive.
            CommandFeatureManager.addCommandFeature(commandFeature);
            if (mode == 1) {
                ClientManager.getClient().writeWithConnect(command.toJSON());
            } else {
                ClientManager.getClient().writeWithAuth(command.toJSON());
            }
            // join waits for the reply for at most timeout; a caller passing ASYNC_TIME_OUT gets
            // the feature back straight away, possibly still unanswered.
            if (timeout > 0) {
                commandFeature.join(timeout);
            }
        }

        return commandFeature;
    }

    /**
     * Non-blocking because ResAuthHandler.loadUserInfo fires it together with other startup
     * requests and ignores the result.
     */
    public static CommandFeature getUserInfo() {
        Command command = CommandWrapper.userInfoCommand();
        HLog.i("send", command.toString());
        return write(command, ASYNC_TIME_OUT, 2);
    }

    /**
     * Blocks for up to TIME_OUT but throws the feature away, so the caller cannot tell whether a
     * reply came.
     */
    public static void getHomePage() {
        Command command = new Command("mainPage");
        write(command, TIME_OUT, 2);
    }

    /**
     * Account logins send the account and password; otherwise the stored openId goes through
     * authWxUserCommand, the same builder authWxUser uses for a fresh code.
     */
    public static CommandFeature auth(@NonNull AuthUser authInfo) {
        if (authInfo.isAccount()) {
            return write(CommandWrapper.authCommand(authInfo.getAccount(), authInfo.getPassword()), TIME_OUT, 1);
        } else {
            return write(CommandWrapper.authWxUserCommand(authInfo.getOpenId()), TIME_OUT, 1);
        }

    }

    public static CommandFeature authWxUser(String wxCode) {
        Command command = CommandWrapper.authWxUserCommand(wxCode);
        return write(command, TIME_OUT, 1);
    }

    /**
     * Sent without waiting; the main-thread check only goes to the log.
     */
    public static void updateUserInfo(String uid, int mute, String avatar, String signature, String nickName) {
        Log.i("TAG", "是否在主线程" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        Command command = CommandWrapper.userUpdateProfileCommand(uid, mute, avatar, signature, nickName);
        HLog.i("send", command.toString());
        write(command, ASYNC_TIME_OUT, 2);
    }

    public static CommandFeature getUserProfile(String uid) {
        Command command = CommandWrapper.getUserProfileCommand(uid);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    /**
     * Shorthand for the non-blocking form; the overload with a timeout lets a caller wait on the
     * reply instead.
     */
    public static void getFriendList() {
        getFriendList(ASYNC_TIME_OUT);
    }

    /**
     * Paged form: offset and limit choose the slice, and the caller decides how long to wait.
     */
    public static CommandFeature getFriendListV2(int offset, int limit, int timeout) {
        Command command = CommandWrapper.friendListCommandV2(offset, limit);
        HLog.i("send", command.toString());
        return write(command, timeout, 2);
    }

    public static CommandFeature getFriendList(int timeout) {
        Command command = CommandWrapper.friendListCommand();
        HLog.i("send", command.toString());
        return write(command, timeout, 2);
    }

    public static CommandFeature addFriend(String uid) {
        Command command = CommandWrapper.friendAddCommand(uid);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature allowAddFriend(String uid) {
        Command command = CommandWrapper.friendAllowAddCommand(uid);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature friendDelete(String uid) {
        Command command = CommandWrapper.friendDeleteCommand(uid);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    /**
     * The private text, image and voice senders return nothing, so the caller gets no
     * CommandFeature to check for a reply.
     */
    public static void sendPersonalStringMsg(String touid, String packageId, String msg) {
        Command command = CommandWrapper.textMsg(touid, packageId, msg);
        HLog.i("send", command.toString());
        write(command, ASYNC_TIME_OUT, 2);
    }

    public static void sendPersonalImgMsg(String touid, String packageId, String imgUrl) {
        Command command = CommandWrapper.imgMsg(touid, packageId, imgUrl);
        HLog.i("send", command.toString());
        write(command, ASYNC_TIME_OUT, 2);
    }

    public static void sendPersonalVoiceMsg(String touid, String packageId, String url) {
        Command command = CommandWrapper.voiceMsg(touid, packageId, url);
        HLog.i("send", command.toString());
        write(command, ASYNC_TIME_OUT, 2);
    }

    public static void sendGroupVoiceMsg(String groupId, String packageId, String url) {
        Command command = CommandWrapper.voiceGroupMsg(groupId, packageId, url);
        HLog.i("send", command.toString());
        write(command, ASYNC_TIME_OUT, 2);
    }

    public static void sendMsgAsync(String kind, String content, String msgId, String toId, int msgType) {
        Command command = CommandWrapper.sendMsg(kind, content, msgId, toId, msgType);
        HLog.i("send", command.toString());
        write(command, ASYNC_TIME_OUT, 2);
    }

    /**
     * Differs from sendMsgSync only by the extra isNeedSleep(TIME_OUT) call on the returned
     * feature, which also runs when write left the command unsent.
     */
    public static CommandFeature sendMsgV2(String kind, String content, String msgId, String toId, int msgType) {
        Command command = CommandWrapper.sendMsg(kind, content, msgId, toId, msgType);
        HLog.i("send", command.toString());
        CommandFeature commandFeature = write(command, TIME_OUT, 2);
        commandFeature.isNeedSleep(TIME_OUT);
        return commandFeature;
    }

    public static CommandFeature sendMsgSync(String kind, String content, String msgId, String toId, int msgType) {
        Command command = CommandWrapper.sendMsg(kind, content, msgId, toId, msgType);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    /**
     * Sent without waiting; the raw Map is passed unchanged to finCommand.
     */
    public static void syncFin(Map fin) {
        Command command = CommandWrapper.finCommand(fin);
        HLog.i("send", command.toString());
        write(command, ASYNC_TIME_OUT, 2);
    }

    public static CommandFeature creatGroupWithName(String initName) {
        Command command = CommandWrapper.groupCreateCommand(initName);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature creatGroup() {
        Command command = CommandWrapper.groupCreateCommand();
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    /**
     * Only the action name is logged here, not the full command built from the new password.
     */
    public static CommandFeature updatePassword(String newPassword) {
        Command command = CommandWrapper.userUpdatePasswordProfileCommand(newPassword);
        HLog.i("send", command.getAction());
        return write(command, TIME_OUT, 2);
    }

    /**
     * Unlike the private senders, the group text and image senders hand back their feature, though
     * it may still be unanswered because no wait takes place.
     */
    public static CommandFeature sendGroupImgMsg(String groupId, String packageId, String imgUrl) {
        Command command = CommandWrapper.imgGroupMsg(groupId, packageId, imgUrl);
        HLog.i("send", command.toString());
        return write(command, ASYNC_TIME_OUT, 2);
    }

    public static CommandFeature sendGroupStringMsg(String groupId, String packageId, String msg) {
        Command command = CommandWrapper.textGroupMsg(groupId, packageId, msg);
        HLog.i("send", command.toString());
        return write(command, ASYNC_TIME_OUT, 2);
    }


    public static CommandFeature groupAddMember(String groupId, List<String> memberIds) {
        Command command = CommandWrapper.groupAddMemberCommand(groupId, memberIds);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature groupRemoveMember(String groupId, List<String> memberIds) {
        Command command = CommandWrapper.groupRemoveMemberCommand(groupId, memberIds);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    /**
     * Paged like getFriendListV2, with both the page and the wait chosen by the caller.
     */
    public static CommandFeature getGroupMembersProfileV2(String groupId, int offset, int limit, int timeout) {
        Command command = CommandWrapper.groupMembersProfileV2(groupId, offset, limit);
        HLog.i("send", command.toString());
        return write(command, timeout, 2);
    }

    public static CommandFeature getGroupProfileV2(String groupId,int timeout) {
        Command command = CommandWrapper.groupProfileV2Command(groupId);
        HLog.i("send", command.toString());
        return write(command, timeout, 2);
    }

    public static CommandFeature groupMemberBanned(String groupId, String uid, int banned) {
        Command command = CommandWrapper.groupMemberBanned(groupId, uid, banned);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature groupMemberGrade(String groupId, String uid, int grade) {
        Command command = CommandWrapper.groupMemberGrade(groupId, uid, grade);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature groupUpdateProfile(String groupId, String name, Integer banned, Integer bannedAddFriend, String announcement) {
        Command command = CommandWrapper.groupUpdateProfileCommand(groupId, name, banned, bannedAddFriend, announcement);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature friendUpdate(String uid, Integer allowStrangerAddFriend, String remarkName) {
        Command command = CommandWrapper.friendUpdateCommand(uid, allowStrangerAddFriend, remarkName);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature groupMemberMute(String groupId, int mute) {
        Command command = CommandWrapper.groupMemberMuteCommand(groupId, mute);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature groupMemberRemarkname(String groupId, String remarkName) {
        Command command = CommandWrapper.groupMemberRemarknameCommand(groupId, remarkName);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature groupDelete(String groupId) {
        Command command = CommandWrapper.groupDeleteCommand(groupId);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature groupQuit(String groupId) {
        Command command = CommandWrapper.groupQuitCommand(groupId);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static void getDefaultFriendGroup() {
        Command cmd = CommandWrapper.getDefaultFriendGroupCommand();
        HLog.i("send", cmd.toString());
        write(cmd, TIME_OUT, 2);
    }

    public static void getFeedList(int type, String time) {
        Command command = CommandWrapper.getFeedList(type, time);
        HLog.i("send", command.toString());
        write(command, ASYNC_TIME_OUT, 2);
    }

    /**
     * The full group list gets TIME_OUT_LONG instead of the ordinary limit.
     */
    public static CommandFeature getAllGroup() {
        Command command = CommandWrapper.groupGetGroupsCommandV2();
        HLog.i("send", command.toString());
        return write(command, TIME_OUT_LONG, 2);
    }

    public static CommandFeature addExp(String face) {
        Command command = CommandWrapper.addExp(face);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT_LONG, 2);
    }

    public static CommandFeature removeExp(int id) {
        Command command = CommandWrapper.removeExp(id);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT_LONG, 2);
    }

    public static CommandFeature getExpList(int offset, int limit) {
        Command command = CommandWrapper.expList(offset, limit);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature getWalletDetail() {
        Command command = CommandWrapper.getWalletDetail();
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    /**
     * 设置支付密码
     */
    public static CommandFeature setPayPassword(String password) {
        // Like updatePassword, logs only the action instead of the command that carries the
        // password.
        Command command = CommandWrapper.setPayPassword(password);
        HLog.i("send", command.getAction());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature updatePayPassword(String oldPassword, String newPassword) {
        Command command = CommandWrapper.updatePayPassword(oldPassword, newPassword);
        HLog.i("send", command.getAction());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature orderBookList(int offset, int limit) {
        Command command = CommandWrapper.orderBookList(offset, limit);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    /**
     * Every sender here that takes a pay password logs only the action; senders without one log
     * the whole command.
     */
    public static CommandFeature getCash(String account, String tradeId, String platform, String amount, String payPassword) {
        Command command = CommandWrapper.getCash(account, tradeId, platform, amount, payPassword);
        HLog.i("send", command.getAction());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature requestTrasnMoney(String uid, String tradeId, String amount, String note, String payPassword) {
        Command command = CommandWrapper.requestTrasnMoney(uid, tradeId, amount, note, payPassword);
        HLog.i("send", command.getAction());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature sendSimpleRedBag(String uid, String tradeId, String amount, String note, String payPassword) {
        Command command = CommandWrapper.sendSimpleRedBag(uid, tradeId, amount, note, payPassword);
        HLog.i("send", command.getAction());
        return write(command, TIME_OUT, 2);
    }

    /**
     * Opening a red bag takes no pay password, so the whole command is logged.
     */
    public static CommandFeature openSimpleRedBag(String redId) {
        Command command = CommandWrapper.openRedBag(redId);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature sendGroupRedBag(String groupId, String tradeId, String amount, String count, int redType, String note, String payPassword) {
        Command command = CommandWrapper.sendGroupRedBag(groupId, tradeId, amount, count, redType, note, payPassword);
        HLog.i("send", command.getAction());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature openGroupRedBag(String groupId, String redId) {
        Command command = CommandWrapper.openGroupRedBag(groupId, redId);
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    public static CommandFeature getCashInfo() {
        Command command = CommandWrapper.cashInfo();
        HLog.i("send", command.toString());
        return write(command, TIME_OUT, 2);
    }

    /**
     * Each element stands for one pending sync request. Only the count matters, because the
     * Boolean values are never read. The list is synchronized because addSyncTask runs on the
     * callers' threads while syncThread drains it.
     */
    private static volatile List<Boolean> syncQueue = Collections.synchronizedList(new ArrayList<>());
    //轮询队列，多个待处理的sync请求合并为一次
    private static Thread syncThread = new Thread() {
        // Loops forever with no exit condition, and each pass sends at most one sync command.
        @Override
        public void run() {
            while (true) {
                try {
                    // Requests added within one 100 ms interval end up merged on the next pass.
                    sleep(100);
                    // Example: five addSyncTask calls between two passes leave the size at 5;
                    // clear and re-add leave 1, so one sync command goes out instead of five.
                    if (syncQueue.size() > 1) {
                        syncQueue.clear();
                        syncQueue.add(true);
                    }
                    if (syncQueue.size() > 0) {
                        // The entry is removed before the send. Requests queued while write blocks
                        // for up to TIME_OUT_LONG stay in the list and trigger one more sync on a
                        // later pass.
                        syncQueue.remove(0);
                        ImClient.log("mclient", "== 发起 ==   当前psh 未处理队列 ： " + syncQueue.size());
                        write(CommandWrapper.syncCommand(), TIME_OUT_LONG, 2);
                    }
                } catch (Exception e) {
                    // Catching every exception keeps the loop alive, since an exception that
                    // escaped run would end the only thread in this code that sends sync commands.
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Only enqueues a request; nothing is sent until startSync has started the thread, and then no
     * more than one sync goes out per pass.
     */
    public static void addSyncTask() {
        ImClient.log("mclient", "增加一个async事件");
        syncQueue.add(true);
    }

    public static void startSync() {
        ImClient.log("mclient", "== 启动sync任务 ==");
        try {
            // A Thread can be started only once. A second call throws IllegalThreadStateException,
            // which is caught and printed, and the loop that is already running carries on
            // unchanged.
            syncThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
