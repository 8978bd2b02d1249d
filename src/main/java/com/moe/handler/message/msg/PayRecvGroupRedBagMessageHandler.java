/*
 * Persists the incoming message unchanged. Because both flags are true, the base class follows
 * with the chat push and the room update.
 */
package com.moe.handler.message.msg;

import com.db.model.MMessage;
import com.db.service.MMessageService;

public class PayRecvGroupRedBagMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    public PayRecvGroupRedBagMessageHandler() {
        this.notifyChatActivity = true;
        this.updateRoom = true;
    }

    @Override
    public boolean process(MMessage mMessage) {
        MMessageService.getInstance().save(mMessage);
        return true;
    }
}
