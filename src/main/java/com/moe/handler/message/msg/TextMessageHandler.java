package com.moe.handler.message.msg;

import com.db.model.MMessage;
import com.db.service.MMessageService;

/**
 * A 文字 message (msgType 1): stored, posted to the open chat and shown in its room.
 */
public class TextMessageHandler extends AbstractMsgHandler implements IMsgHandler {

    @Override
    public boolean process(MMessage mMessage) {
        MMessageService.getInstance().save(mMessage);
        return true;
    }
}
