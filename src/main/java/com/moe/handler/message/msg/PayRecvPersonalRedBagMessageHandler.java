/*
 * Stores the incoming message, then parses its JSON content to read "redId", which is only printed
 * along with the message. Because both flags are true, the base class then pushes the message to
 * the open chat and updates its room.
 */
package com.moe.handler.message.msg;

import com.db.model.MMessage;
import com.db.service.MMessageService;
import com.moe.network.utils.JsonUtils;

import java.util.Map;

public class PayRecvPersonalRedBagMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    public PayRecvPersonalRedBagMessageHandler() {
        this.notifyChatActivity = true;
        this.updateRoom = true;
    }

    @Override
    public boolean process(MMessage mMessage) {
        MMessageService.getInstance().save(mMessage);
        // The save comes before parsing, so the message is already stored if toMap throws.
        Map<String, Object> mapJson = JsonUtils.toMap(mMessage.getContent());
        String redId = (String) mapJson.get("redId");
        System.out.println("PayRecvPersonalRedBagMessageHandler     redid : " + redId);
        System.out.println("PayRecvPersonalRedBagMessageHandler       msg : " + mMessage.toString());
        return true;
    }
}
