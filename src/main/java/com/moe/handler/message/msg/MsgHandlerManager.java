/*
 * Dispatches a received message by its msgType to one handler from a static table that is filled
 * once when the class loads. A type with no entry, such as the local notice type -10, returns
 * false. Any other type returns the handler's own result.
 */
package com.moe.handler.message.msg;

import com.db.model.MMessage;

import java.util.HashMap;
import java.util.Map;

public class MsgHandlerManager {
    /**
     * Each handler instance is reused for every message of its type, so any field it holds is
     * shared across all those messages.
     */
    private static Map<Integer, IMsgHandler> handlers = new HashMap<>();

    static {
        handlers.put(1, new TextMessageHandler());

        handlers.put(2, new ImageMessageHandler());

        handlers.put(3, new AudioMessageHandler());

        handlers.put(4, new VideoMessageHandler());

        handlers.put(7, new PullbackMessageHandler());

        handlers.put(11, new AddFriendMessageHandler());

        handlers.put(12, new AllowAddFriendMessageHandler());

        // Insertion order does not matter for lookup; 150 and 14 sitting between other keys has no
        // effect.
        handlers.put(150, new ClearMessageHandler());

        handlers.put(14, new RemoveGroupMemberSelfMessageHandler());

        // The group-event handlers registered from here on turn off the base-class chat push and
        // room update.
        handlers.put(101, new AddGroupMemberMessageHandler());

        handlers.put(102, new RemoveGroupMemberMessageHandler());

        handlers.put(111, new AddGroupAdminMessageHandler());

        handlers.put(112, new RemoveGroupAdminMessageHandler());

        handlers.put(120, new UpdateGroupProfileMessageHandler());

        handlers.put(161, new PayTrasferMessageHandler());

        handlers.put(162, new PayPersonalRedBegMessageHandler());

        handlers.put(163, new PayGroupRedBegMessageHandler());

        handlers.put(164, new PayRecvPersonalRedBagMessageHandler());

        handlers.put(165, new PayRecvGroupRedBagMessageHandler());
    }

    public static boolean execute(MMessage mMessage) {
        IMsgHandler handler = handlers.get(mMessage.getMsgType());
        if (handler != null) {
            // A null message throws here, before any lookup.
            return handler.handle(mMessage);
        }

        return false;
    }
}
