package com.moe.network.client.feature;

import com.moe.core.utils.ThreadUtils;
import com.moe.network.utils.Command;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A request waiting for its reply, matched by packID.
 */
public class CommandFeature {
    private final Command request;
    private final CountDownLatch replied = new CountDownLatch(1);
    private volatile Command response;
    private volatile boolean needSleep;

    public CommandFeature(Command request) {
        this.request = request;
    }

    public String getPackID() {
        return request.getStringParam("packID");
    }

    /** Blocks until the reply arrives or the time is up. */
    public void join(long timeoutMs) {
        try {
            replied.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void complete(Command response) {
        this.response = response;
        replied.countDown();
    }

    public boolean hasResponse() {
        return response != null;
    }

    /** The reply, or null when none came. */
    public Command getResponse() {
        return response;
    }

    public void setNeedSleep(boolean needSleep) {
        this.needSleep = needSleep;
    }

    /** Sleeps ms when the request could not be sent (not yet authenticated). */
    public boolean isNeedSleep(long ms) {
        if (needSleep) {
            ThreadUtils.sleep(ms);
        }
        return needSleep;
    }
}
