/*
 * Keeps a list of rooms read from MRoomService and shows it through an inner adapter that reads
 * the same list. The list is re-read in full when the view is created, on each resume and whenever
 * M_ROOM_LIST_UPDATE is posted. Each reload clears the list, refills it and redraws every row.
 */
package com.moe.www.fragment.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.db.model.MRoom;
import com.db.service.MRoomService;
import com.moe.core.utils.ImageUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.MConstant;
import com.moe.www.R;
import com.moe.www.activity.ChatActivity;
import com.moe.www.activity.GroupChatActivity;
import com.moe.www.dao.MoeRoomDao;
import com.moe.www.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/** 消息 tab: the stored rooms (pinned, then newest first); a tap opens the room's chat. */
public class CommunicateListFragment extends BaseFragment {
    private final List<MRoom> rooms = new ArrayList<>();
    private RoomAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_communicate_list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.rv_room_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created before the first reload, because reload calls
        // notifyDataSetChanged on it.
        adapter = new RoomAdapter();
        list.setAdapter(adapter);
        reload();
        // The posted room id is ignored, and any update triggers a full reload. The observer is
        // bound to this fragment's lifecycle.
        LiveDataBus.get().with(ELiveDataBusKey.M_ROOM_LIST_UPDATE.name()).observe(this, rid -> reload());
    }

    /** Unread counts change while a chat is open, so the list is re-read on return. */
    @Override
    public void onResume() {
        super.onResume();
        // On first display this runs after the reload in onViewCreated, so the list is read twice
        // then. The adapter is already set, since onViewCreated comes before onResume.
        reload();
    }

    private void reload() {
        // Cleared and refilled in place, because the adapter holds no copy and reads rooms
        // directly.
        rooms.clear();
        rooms.addAll(MRoomService.getInstance().findAll());
        adapter.notifyDataSetChanged();
    }

    /**
     * This tab has no title bar action.
     */
    @Override
    protected void titleMoreClick(View view) {
    }

    private class RoomAdapter extends RecyclerView.Adapter<RoomHolder> {
        @NonNull
        @Override
        public RoomHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RoomHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RoomHolder holder, int position) {
            MRoom room = rooms.get(position);
            // The room type picks both the avatar source and the chat screen. Group rooms use the
            // rid for the group avatar and open GroupChatActivity; any other type uses the stored
            // avatar and opens ChatActivity.
            boolean group = room.getType() == MoeRoomDao.ROOM_TYPE_GROUP;
            holder.title.setText(room.getTitle());
            holder.content.setText(room.getContent());
            // The badge shows only for a positive count, but the text is set either way.
            holder.unread.setVisibility(room.getUnread() > 0 ? View.VISIBLE : View.GONE);
            holder.unread.setText(String.valueOf(room.getUnread()));
            ImageUtil.loadRoundCornerImg(group ? MConstant.getGroupHeadUrlById(room.getRid())
                    : MConstant.getUserHeadUrl(room.getAvatar()), holder.avatar, 8);
            holder.itemView.setOnClickListener(v -> {
                if (group) {
                    GroupChatActivity.open(v.getContext(), room.getRid());
                } else {
                    ChatActivity.open(v.getContext(), room.getRid());
                }
            });
        }

        @Override
        public int getItemCount() {
            return rooms.size();
        }
    }

    private static class RoomHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView title;
        final TextView content;
        final TextView unread;

        RoomHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_room_avatar);
            title = itemView.findViewById(R.id.tv_room_title);
            content = itemView.findViewById(R.id.tv_room_content);
            unread = itemView.findViewById(R.id.tv_room_unread);
        }
    }
}
