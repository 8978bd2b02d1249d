/*
 * Fills BaseChatActivity's hooks for a one-to-one room by delegating each of them to a
 * ChatListAdapter. The title is set once, after the base has read the room id and loaded the room.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.db.model.MFriend;
import com.db.model.MMessage;
import com.db.service.MFriendService;
import com.moe.network.MConstant;
import com.moe.www.adapter.ChatListAdapter;
import com.moe.www.dao.MoeRoomDao;

import java.util.List;

/**
 * The one-to-one chat with a friend (extra "uid"), titled with the friend's name.
 */
public class ChatActivity extends BaseChatActivity {
    private ChatListAdapter adapter;

    public static void open(Context context, String uid) {
        context.startActivity(new Intent(context, ChatActivity.class).putExtra("uid", uid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // roomId was read from the "uid" extra by super.onCreate. When the friend is not stored,
        // the raw id becomes the title.
        MFriend friend = MFriendService.getInstance().find(roomId);
        setTitleText(friend != null ? MConstant.getShowName(friend) : roomId);
    }

    @Override
    protected int roomType() {
        return MoeRoomDao.ROOM_TYPE_PERSONAL;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Stores the adapter in the field as it returns it, because rows() and the other hooks
        // read that field. It is never null, so a personal chat always stays open.
        return adapter = new ChatListAdapter(this);
    }

    @Override
    protected List<MMessage> rows() {
        return adapter.getList();
    }

    @Override
    protected void addTop(List<MMessage> messages) {
        adapter.addTop(messages);
    }

    @Override
    protected void addBottem(MMessage message) {
        adapter.addBottem(message);
    }

    @Override
    protected void resetState(String mid, int state) {
        // Only state 2 (sent) and state 4 (failed) change a row. Any other state is ignored.
        if (state == 2) {
            adapter.resetMMessageSuccessByMsgId(mid);
        } else if (state == 4) {
            adapter.resetMMessageFailerByMsgId(mid);
        }
    }

    @Override
    protected void pullBackMsg(String mid) {
        adapter.pullBackMsg(mid);
    }
}
