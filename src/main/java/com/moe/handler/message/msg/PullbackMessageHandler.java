package com.moe.handler.message.msg;

import com.db.model.MMessage;
import com.db.service.MMessageService;

/**
 * A recall (msgType 7): the content is the recalled message's mid. The stored message becomes a
 * notice (msgType -10); the recall itself is posted to the open chat, which reloads that row.
 */
public class PullbackMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    public PullbackMessageHandler() {
        updateRoom = false;
    }

    @Override
    public boolean process(MMessage mMessage) {
        MMessage target = MMessageService.getInstance().find(mMessage.getContent());
        if (target == null) {
            return false;
        }
        target.setMsgType(-10);
        target.setContent(mMessage.getMextFromName() + " 撤回了一条消息");
        MMessageService.getInstance().save(target);
        return true;
    }
}
