/*
 * Turns the server's sync reply into local messages: each list entry becomes an MMessage and is
 * dispatched by MsgHandlerManager, and its mid is gathered for one fin acknowledgement sent after
 * the whole batch.
 */
package com.moe.handler.message;

import com.db.model.MMessage;
import com.moe.handler.BaseHandler;
import com.moe.handler.message.msg.MsgHandlerManager;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.ClientService;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sync reply: each waiting message is handed to its handler, then fin tells the server they
 * arrived, so it drops them, and the room list is told to reload.
 */
public class ResSyncHandler extends BaseHandler {

    @Override
    public boolean process(Command command) {
        List<Map<String, Object>> list = command.getParam("list", List.class);
        // A failed reply or an empty list returns false, sends no fin and triggers no reload.
        if (!isOK(command) || list == null || list.isEmpty()) {
            return false;
        }
        List<String> mids = new ArrayList<>();
        for (Map<String, Object> item : list) {
            // Each message is dispatched before its mid is listed, and fin is sent only after the
            // loop ends, so if a dispatch throws, no fin goes out for that batch.
            MsgHandlerManager.execute(parse(item));
            mids.add(MapUtils.getString(item, "mid"));
        }
        Map<String, Object> fin = new HashMap<>();
        fin.put("mids", mids);
        // For entries with mids a and b, the fin map is {mids: [a, b]}, in list order.
        ClientService.syncFin(fin);
        // The empty string carries nothing; the event itself is the signal.
        LiveDataBus.get().with(ELiveDataBusKey.M_ROOM_LIST_UPDATE.name()).postValue("");
        return true;
    }

    static MMessage parse(Map<String, Object> item) {
        MMessage message = new MMessage();
        message.setMid(MapUtils.getString(item, "mid"));
        message.setFromId(MapUtils.getString(item, "fromId"));
        message.setToId(MapUtils.getString(item, "toId"));
        message.setType(MapUtils.getIntValue(item, "type"));
        message.setMsgType(MapUtils.getIntValue(item, "msgType"));
        message.setContent(MapUtils.getString(item, "content"));
        message.setTime(MapUtils.getLongValue(item, "time"));
        message.setMextFromName(MapUtils.getString(item, "name"));
        message.setMextFromAvatar(MapUtils.getString(item, "avatar"));
        // State 2 keeps synced messages out of the state-1 set that MessageSendProvider resends.
        message.setState(2);
        return message;
    }
}
