/*
 * Handles the server's reply to an authentication command and runs the requests made after login.
 * Any code other than 100 counts as a rejected login: the connection drops, the stored password is
 * blanked and the server's msg goes out on LiveDataBus. loadUserInfo requests profile and wallet
 * data, queues a sync and starts a message-check thread.
 */
package com.moe.handler.user;

import com.moe.core.utils.MLog;
import com.moe.handler.BaseHandler;
import com.moe.handler.message.msg.CheckMsgRunnable;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.ClientService;
import com.moe.network.client.ClientManager;
import com.moe.network.client.NettyClient;
import com.moe.network.utils.Command;
import com.moe.network.v1.AuthUser;
import com.moe.www.activity.HomeActivity;
import com.cyvilin.TradeManager;

/**
 * 属于响应命令
 * 系统消息
 */

public class ResAuthHandler extends BaseHandler {
    public static String URL_REQUEST_ID;

    @Override
    public boolean process(Command command) {
        int statusCode = command.getIntParam("code");
        MLog.e("登录返回 - >" + statusCode);
        // Only code 100 leaves the connection and the stored credentials alone; the method returns
        // true either way.
        if (statusCode != 100) {
            //认证失败，断开连接并清除密码
            ClientManager.getClient().disconnect(false, NettyClient.ClientDisconnectState.ResAuth);
            AuthUser authUser = AuthUser.getAuthUser();
            authUser.setPassword("");
            authUser.save();
            if (HomeActivity.homeActivity != null) {
                LiveDataBus.get().with(ELiveDataBusKey.LOGOUT.name()).postValue(command.getStringParam("msg"));
            } else {
                // With no home screen open, auto-login is also switched off before the "login-402"
                // channel receives the message.
                authUser.setAutoLogin(false);
                authUser.save();
                LiveDataBus.get().with("login-402").postValue(command.getStringParam("msg"));
            }
        }
        return true;
    }

    public static void loadUserInfo() {
        ClientService.getUserInfo();
        TradeManager.getWallet();
        ClientService.addSyncTask();
        new Thread(new CheckMsgRunnable()).start();
    }
}
