/*
 * Process-wide setup, run once in onCreate. It publishes the instance through a static field,
 * initialises MMKV storage, and creates and registers the WeChat API object. It then maps server
 * command names to handler objects in HandlerExecutor.
 */
package com.moe.www;

import android.app.Application;

import com.moe.handler.HandlerExecutor;
import com.moe.handler.group.ResGetAllGroupsHandler;
import com.moe.handler.group.ResGroupProfileV2Handler;
import com.moe.handler.message.ResMsgHandler;
import com.moe.handler.message.ResSyncFinHandler;
import com.moe.handler.message.ResSyncHandler;
import com.moe.handler.user.ResAuthHandler;
import com.moe.handler.user.ResUserInfoHandler;
import com.moe.network.ClientService;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mmkv.MMKV;

public class MOEApplication extends Application {
    public static final String WX_APP_ID = "1";

    public static MOEApplication application;
    public static IWXAPI mWxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        MMKV.initialize(this);
        // The same app id goes to both createWXAPI and registerApp, so the two must agree.
        mWxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        mWxApi.registerApp(WX_APP_ID);
        registerHandlers();
    }

    /** Each reply and push the client acts on, registered once. */
    private static void registerHandlers() {
        HandlerExecutor.addResHandler("auth", new ResAuthHandler());
        // One handler object serves both "msg" and "gmsg", so any state it keeps is shared by the
        // two command names.
        ResMsgHandler msgHandler = new ResMsgHandler();
        HandlerExecutor.addResHandler("msg", msgHandler);
        HandlerExecutor.addResHandler("gmsg", msgHandler);
        HandlerExecutor.addResHandler("fin", new ResSyncFinHandler());
        HandlerExecutor.addResHandler("sync", new ResSyncHandler());
        HandlerExecutor.addResHandler("userInfo", new ResUserInfoHandler());
        HandlerExecutor.addResHandler("groupListV2", new ResGetAllGroupsHandler());
        HandlerExecutor.addResHandler("groupProfileV2", new ResGroupProfileV2Handler());
        // The newMsg command is not read here; it only queues a sync task through ClientService.
        HandlerExecutor.addHandler("newMsg", command -> {
            ClientService.addSyncTask();
            return true;
        });
    }
}
