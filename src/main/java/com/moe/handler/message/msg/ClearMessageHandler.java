/*
 * Wipes one room locally in order: messages first, then the room itself, then CLEAR_ALL_MESSAGE
 * carries the room id to observers.
 */
package com.moe.handler.message.msg;

import com.db.model.MMessage;
import com.db.parser.ModelParser;
import com.db.service.MMessageService;
import com.db.service.MRoomService;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;

/**
 * Clear messages (msgType 150): the history of the message's room is deleted with its room.
 */
public class ClearMessageHandler extends AbstractMsgHandler implements IMsgHandler {
    /**
     * Turns off the base class's notifyChatActivity and updateRoom steps; this handler posts its
     * own event instead.
     */
    public ClearMessageHandler() {
        notifyChatActivity = false;
        updateRoom = false;
    }

    @Override
    public boolean process(MMessage mMessage) {
        String roomId = ModelParser.roomId(mMessage);
        MMessageService.getInstance().deleteMessageListById(roomId);
        MRoomService.getInstance().delete(roomId, true);
        LiveDataBus.get().with(ELiveDataBusKey.CLEAR_ALL_MESSAGE.name()).postValue(roomId);
        return true;
    }
}
