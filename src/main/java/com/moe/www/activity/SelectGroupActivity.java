/*
 * Lists the user's stored groups and forwards one message to the group the user picks. The content
 * and type travel in the intent. The group list is read once in onCreate and backs the adapter,
 * whose rows open a confirmation dialog with the group's avatar and name. Confirming sends the
 * message as a group-room message and hands the activity to ToastUtil.showSuccessAndFinishPage.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.db.model.MGroup;
import com.db.service.MGroupService;
import com.evsarix.MessageSendProvider;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.ConfirmAvatarDialog;
import com.moe.network.MConstant;
import com.moe.widget.listener.OnMultiClickListener;
import com.moe.www.R;
import com.moe.www.dao.MoeRoomDao;

import java.util.List;

/**
 * Forwards a message (extras "content" and "type") to one of the user's groups, after a
 * confirmation, as SelectFriendActivity does for friends.
 */
public class SelectGroupActivity extends BaseActivity {

    public static void open(Context context, String content, int msgType) {
        context.startActivity(new Intent(context, SelectGroupActivity.class).putExtra("content", content).putExtra("type", msgType));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_group;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("选择群组");
        String content = getIntent().getStringExtra("content");
        // 0 when the extra is missing; the value is passed to MessageSendProvider unchanged.
        int msgType = getIntent().getIntExtra("type", 0);
        // Read once, so groups added or removed while this screen is open do not show up in the
        // list.
        List<MGroup> groups = MGroupService.getInstance().findAll();
        RecyclerView list = findViewById(R.id.rv_all_groups_select);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // ViewHolder is abstract, hence the empty anonymous subclass; all views are looked
                // up on itemView at bind time.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                MGroup group = groups.get(position);
                // Computed once per bind and reused both for the row image and for the
                // confirmation dialog.
                String avatar = MConstant.getGroupHeadUrlById(group.getGid());
                ((TextView) holder.itemView.findViewById(R.id.tv_friend_name)).setText(group.getName());
                ImageUtil.loadRoundCornerImg(avatar, holder.itemView.findViewById(R.id.iv_friend_img), 15);
                holder.itemView.setOnClickListener(v -> {
                    ConfirmAvatarDialog dialog = new ConfirmAvatarDialog(SelectGroupActivity.this, "发送给：", avatar, group.getName());
                    dialog.setOnOkListener(new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(View view) {
                            // The dialog is closed before sending, and the message goes out with
                            // MoeRoomDao.ROOM_TYPE_GROUP, so the gid is treated as a group room
                            // id.
                            dialog.disMiss();
                            MessageSendProvider.sendMessage(group.getGid(), MoeRoomDao.ROOM_TYPE_GROUP, content, msgType);
                            ToastUtil.showSuccessAndFinishPage(SelectGroupActivity.this, " 转发成功");
                        }
                    });
                    dialog.show();
                });
            }

            @Override
            public int getItemCount() {
                return groups.size();
            }
        });
    }
}
