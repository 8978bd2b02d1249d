package com.moe.handler.message.msg;

import com.evsarix.MessageSendProvider;
import com.moe.network.ClientService;

/**
 * Runs after login: starts the sync loop that fetches waiting messages, and the sender that
 * (re)sends the messages still in state 1.
 */
public class CheckMsgRunnable implements Runnable {

    @Override
    public void run() {
        ClientService.startSync();
        MessageSendProvider.start();
    }
}
