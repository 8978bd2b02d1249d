/*
 * Base for per-type message handlers. handle runs beforeHandle, then the subclass's process, then
 * optionally pushes the message to the open chat and rebuilds its room entry. The two protected
 * flags, which subclass constructors set, decide whether those last two steps run.
 * notifyChatActivity and updateRoom are public, so subclasses also call them for messages they
 * build themselves.
 */
package com.moe.handler.message.msg;

import android.text.TextUtils;
import android.util.Log;

import com.db.model.MMessage;
import com.db.model.MRoom;
import com.db.parser.ModelParser;
import com.db.service.MRoomService;
import com.moe.core.utils.HLog;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.ListUtils;
import com.moe.www.dao.MoeRoomDao;

import org.greenrobot.eventbus.EventBus;

public abstract class AbstractMsgHandler implements IMsgHandler {
    protected boolean notifyChatActivity = true;
    protected boolean updateRoom = true;

    @Override
    public boolean handle(MMessage message) {
        beforeHandle(message);

        // The results of beforeHandle and process are ignored, so handle always returns true.
        process(message);

        if (notifyChatActivity) {
            notifyChatActivity(message);
        }

        if (updateRoom) {
            updateRoom(message);
        }

        return true;
    }

    public boolean notifyChatActivity(MMessage mMessage) {
        // Picks the chat id. Type 2 messages and the user's own messages use toId, and any other
        // message uses its sender. Example: B sends to A, A is logged in, and the type is not 2,
        // so the chat id is B.
        if (mMessage.getType() == 2) {
            postBus(mMessage.getToId(), mMessage);
            System.out.println("2k07 是群的消息");

        } else if (TextUtils.equals(UserInfoBean.getId(), mMessage.getFromId())) {
            postBus(mMessage.getToId(), mMessage);
            System.out.println("2k07 是自己发的消息");

        } else {
            postBus(mMessage.getFromId(), mMessage);
            System.out.println("2k07 是别人发的消息");
        }
        return true;
    }

    private void postBus(String cid, MMessage mMessage) {
        System.out.println("2k07 postBus currCid: " + cid);
        // Posts only when the chat currently open in MoeRoomDao equals cid. Otherwise the message
        // is not pushed.
        if (TextUtils.equals(MoeRoomDao.getCurrentRoomID(), cid)) {
            Log.i("NOTIFY_RECV_MESSAGE", "post mMessage: " + mMessage);
            EventBus.getDefault().postSticky(ListUtils.toList(mMessage));
        }
    }

    public boolean updateRoom(MMessage mMessage) {
        MRoom mRoom = ModelParser.buildRoom(mMessage);
        // buildRoom can return null, in which case no room is saved.
        if (mRoom != null) {
            MRoomService.getInstance().save(mRoom, false);
            HLog.i("RECV_MESSAGE", getClass().getName() + "1  : " + mMessage);
            HLog.i("RECV_MESSAGE", getClass().getName() + "2  : " + mRoom);
        }
        return true;
    }

    public boolean beforeHandle(MMessage mMessage) {
        return true;
    }

    public abstract boolean process(MMessage mMessage);
}
