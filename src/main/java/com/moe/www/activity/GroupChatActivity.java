/*
 * Fills BaseChatActivity's hooks for a group room through a GroupChatListAdapter built with the
 * group id. If the group is not stored, createAdapter returns null and the base closes the screen
 * before any other hook runs. The title and the 详情 button are set on every resume, and that button
 * opens the group's detail screen.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.db.model.MGroup;
import com.db.model.MMessage;
import com.db.service.MGroupService;
import com.moe.www.adapter.GroupChatListAdapter;
import com.moe.www.dao.MoeRoomDao;

import java.util.List;

/**
 * The chat of a group (extra "gid"), titled with the group's name; 详情 opens GroupDetailActivity.
 */
public class GroupChatActivity extends BaseChatActivity {
    private GroupChatListAdapter adapter;

    public static void open(Context context, String gid) {
        context.startActivity(new Intent(context, GroupChatActivity.class).putExtra("gid", gid));
    }

    /** The name may have changed on the detail screen. */
    @Override
    protected void onResume() {
        super.onResume();
        MGroup group = MGroupService.getInstance().find(roomId);
        // An unknown group shows an empty title, not its id.
        setTitleText(group != null ? group.getName() : "");
        addTitleButton("详情");
    }

    @Override
    protected void moreClick(View view) {
        GroupDetailActivity.open(this, roomId);
    }

    @Override
    protected int roomType() {
        return MoeRoomDao.ROOM_TYPE_GROUP;
    }

    /** The adapter needs the stored group. */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The field is only set when the group exists. Otherwise null makes BaseChatActivity
        // finish before rows() or the other hooks could read it.
        return MGroupService.getInstance().find(roomId) == null ? null : (adapter = new GroupChatListAdapter(this, roomId));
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
        // Same codes as the personal chat: 2 marks the row sent, 4 marks it failed, and other
        // states are ignored.
        if (state == 2) {
            adapter.resetSuccessByMsgId(mid);
        } else if (state == 4) {
            adapter.resetMessageFailerByMsgId(mid);
        }
    }

    @Override
    protected void pullBackMsg(String mid) {
        adapter.pullBackMsg(mid);
    }
}
