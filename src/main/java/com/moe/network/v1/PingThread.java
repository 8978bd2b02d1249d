/*
 * Keeps the TCP session alive by sending pings in a loop while unpaused, and forces a re-login or
 * reconnect when pings fail. The thread starts paused, so resumeThread must be called before any
 * ping is sent. pauseThread only sets the flag, so a check already running finishes first. The
 * lock object only coordinates waiting and waking between these calls and run.
 */
package com.moe.network.v1;

import com.moe.core.utils.ThreadUtils;
import com.moe.network.ClientService;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.ClientManager;
import com.moe.network.client.NettyClient;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.CommandWrapper;

import org.apache.commons.lang.StringUtils;

/**
 * Ping线程
 */
public class PingThread extends Thread {

    public static final String TAG = "TCP-PING";

    private final Object lock = new Object();

    private volatile boolean pause = true;
    private int pingCount = 0;
    private int pingLost = 0;

    public boolean isPause() {
        return pause;
    }

    public void pauseThread() {
        pause = true;
    }

    /**
     * Resets the miss counter before unpausing, so misses from an earlier session do not count
     * toward a reconnect.
     */
    public void resumeThread() {
        pingLost = 0;
        pause = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void onPause() throws InterruptedException {
        synchronized (lock) {
            // Rechecks pause in a loop, which covers spurious wakeups and pause being set again
            // before this thread wakes.
            while (pause) {
                lock.wait();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        try {
            while (true) {
                if (pause) {
                    onPause();
                    continue;
                }
                // interrupted() also clears the flag; this exception, like one thrown by wait, is
                // caught below and ends the thread for good.
                if (interrupted()) {
                    throw new InterruptedException();
                }

                check();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void check() {
        NettyClient client = ClientManager.getClient();
        String id = UserInfoBean.getId();
        if (StringUtils.isEmpty(id)) {
            return;
        }
        pingCount++;
        ImClient.log(TAG,"[" + pingCount +"]发起ping请求");
        CommandFeature feature = ClientService.write(CommandWrapper.pingCommand(), ClientService.TIME_OUT, 2);
        // A null result is handled as no connection or no auth: the client is dropped and a fresh
        // login starts from the saved credentials.
        if (feature == null) {
            ImClient.log(TAG,"[" + pingCount +"]TCP未连接或没有auth成功,");
            client.disconnect(NettyClient.ClientDisconnectState.CheckPing);
            ImClient.login(AuthUser.getAuthUser());
        } else if (!feature.hasResponse()) {
            // 连续2次未收到应答则重连
            pingLost++;
            // The first miss returns and the loop pings again at once; the second consecutive miss
            // reaches connectOnFailure, and later misses keep doing so until a response or
            // resumeThread resets the counter.
            if(pingLost < 2){
                return;
            }
            ImClient.log(TAG,"[" + pingCount +"]ping超时，即将重连");
            client.connectOnFailure(NettyClient.ConnectFailure.Ping);
        } else {
            pingLost = 0;
            ImClient.log(TAG,"[" + pingCount +"]收到ping结果：" + feature.getResponse().toJSON());
            // Only a successful ping waits 20 seconds before the next one; failures and misses go
            // straight back to the loop.
            ThreadUtils.sleep(20 * 1000L);
        }
    }
}
