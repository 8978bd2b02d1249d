/*
 * Shows the member grid and settings panel of one chat group, whose id comes from the launching
 * intent. onCreate loads the group and the current user's membership from local services and
 * closes the screen if either is missing. It then sets up a five-column grid: member, add and
 * remove cells take one column and the settings row takes all five. loadGroupDetail rebuilds the
 * item list on every resume and whenever LiveDataBus posts a group or member update for it. The
 * settings holder sends mute and ban changes through ClientService, and only on a true "result"
 * does it save the new flags locally; a confirmed delete or quit also removes the room, group and
 * member rows before going to HomeActivity.
 */
package com.moe.www.activity;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.db.model.MGroup;
import com.db.model.MGroupMember;
import com.db.model.MRoom;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.db.service.MMessageService;
import com.db.service.MRoomService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.ConfirmDialog;
import com.moe.core.utils.dialog.ConfirmTipsDialog;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.ClientService;
import com.moe.network.MConstant;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.widget.listener.OnMultiClickListener;
import com.moe.www.R;
import com.moe.www.dao.MoeRoomDao;
import com.moe.www.fragment.home.model.GroupDetailModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * The inner holders read gid, group and meMember straight from the activity, so each bind uses
 * whatever the latest load put there.
 */
public class GroupDetailActivity extends BaseActivity {
    private RecyclerView mRvGroupDetail;
    private MemberAdapter memberAdapter;
    /**
     * Left package-private so ClearMessagesConfirmListener can read it through outer().gid.
     */
    String gid;
    private MGroup group;
    /**
     * Loaded once in onCreate and never reloaded; a grade above 0 enables admin controls and grade
     * 1 marks the owner. The mute switch updates this object in place.
     */
    private MGroupMember meMember;
    /**
     * A fresh list is built on every load and handed to the adapter, so no stale items carry over.
     */
    private ArrayList<GroupDetailModel> modelArrayList;

    /**
     * onCreate reads the extra back under the same "gid" key.
     */
    public static void open(Context context, String gid) {
        Intent intent = new Intent(context, GroupDetailActivity.class);
        intent.putExtra("gid", gid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initTitleWithNoMoreBtn();
        this.setTitleText("群组成员");
        this.gid = this.getIntent().getStringExtra("gid");
        this.group = MGroupService.getInstance().find(gid);
        this.meMember = MGroupMemberService.getInstance().find(gid, UserInfoBean.getId());
        // Android skips onResume for an activity finished inside onCreate, so returning here keeps
        // loadGroupDetail from running with a null meMember.
        if (group == null || meMember == null) {
            finish();
            return;
        }
        mRvGroupDetail = findViewById(R.id.rv_group_detail_list);
        memberAdapter = new MemberAdapter(GroupDetailActivity.this);
        GridLayoutManager manager = new GridLayoutManager(GroupDetailActivity.this, 5);
        mRvGroupDetail.setAdapter(memberAdapter);
        // Example: an admin with five shown members gets 7 one-column cells, so the first row
        // holds five and the second holds two. The settings row needs all 5 spans, so it starts a
        // new row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 1: member, 3: add member, 4: remove member take one cell; 2: settings take the full row
                switch (memberAdapter.getItemViewType(position)) {
                    case 1:
                    case 3:
                    case 4:
                        return 1;
                    case 2:
                        return 5;
                    default:
                        return 0;
                }
            }
        });

        mRvGroupDetail.setLayoutManager(manager);

        // Registered under the bare key, so an update to any group reloads this screen. Observing
        // with the activity as owner ties the subscription to its lifecycle.
        LiveDataBus.get().with(ELiveDataBusKey.M_GROUP_UPDATE.name(), String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String gid) {//群信息修改
                loadGroupDetail();
            }
        });

        // The key carries the gid suffix, so only member changes of this group trigger a reload.
        LiveDataBus.get().with(ELiveDataBusKey.M_GROUP_MEMBER_UPDATE.name() + gid, String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String gid) {//群成员修改
                loadGroupDetail();
            }
        });
        // The posted gid is not compared with this group's; any out-group event sends the user
        // home.
        LiveDataBus.get().with(ELiveDataBusKey.OUT_GROUP.name(), String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String gid) {
                System.out.println("out_group -- chat activity 删除了我");
                HomeActivity.open(GroupDetailActivity.this);
            }
        });
        LiveDataBus.get().with(ELiveDataBusKey.CLEAR_ALL_MESSAGE.name(), String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String gid) {
                HomeActivity.open(GroupDetailActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up changes made in screens opened from here, such as a new
        // name, announcement or member list.
        loadGroupDetail();
    }

    /**
     * Items are built in a fixed order: members, then the add/remove pair for admins only, then
     * the settings row last. Example: an ordinary member with five shown members gets 6 items, and
     * an admin gets 8.
     */
    private void loadGroupDetail() {
        group = MGroupService.getInstance().find(gid);
        if (group == null) {
            ToastUtil.showErrorAndFinishPage(this, "群信息查询失败");
            return;
        }
        // Example title: a group named "Team" with total count 12 shows "Team(12)".
        this.setTitleText(group.getName() + "(" + group.getTotalCount() + ")");
        modelArrayList = new ArrayList<>();
        // Passes 5, the same number as the grid's column count.
        List<MGroupMember> listMember = MGroupMemberService.getInstance().showListForDetail(gid, 5);
        for (MGroupMember member : listMember) {
            modelArrayList.add(GroupDetailModel.build(member));
        }
        if (meMember.getGrade() > 0) {
            modelArrayList.addAll(GroupDetailModel.buildAddAndDelItem());
        }

        modelArrayList.add(GroupDetailModel.buildSettingItem(group));
        // notifyDataSetChanged redraws every cell, because the whole list was replaced.
        memberAdapter.setGroupDetailModelArrayList(modelArrayList);
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_detail;
    }

    /**
     * The view type is the model's getType value. Types 1, 3 and 4 share item_member_icon and
     * GroupMemberHolder, while type 2 uses item_group_setting and GroupSettingHolder.
     */
    private class MemberAdapter extends RecyclerView.Adapter {
        private Context mContext;

        ArrayList<GroupDetailModel> groupDetailModelArrayList;

        public MemberAdapter(Context mContext) {
            this.mContext = mContext;
        }

        public void setGroupDetailModelArrayList(ArrayList<GroupDetailModel> groupDetailModelArrayList) {
            this.groupDetailModelArrayList = groupDetailModelArrayList;
        }

        public ArrayList<GroupDetailModel> getGroupDetailModelArrayList() {
            return groupDetailModelArrayList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    viewHolder = new GroupMemberHolder(LayoutInflater.from(mContext).inflate(R.layout.item_member_icon, null));
                    break;
                case 4:
                    viewHolder = new GroupMemberHolder(LayoutInflater.from(mContext).inflate(R.layout.item_member_icon, null));
                    break;
                case 3:
                    viewHolder = new GroupMemberHolder(LayoutInflater.from(mContext).inflate(R.layout.item_member_icon, null));
                    break;
                case 2:
                    viewHolder = new GroupSettingHolder(LayoutInflater.from(mContext).inflate(R.layout.item_group_setting, null));
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder class, so every holder that is not a settings holder is
            // treated as a GroupMemberHolder.
            if (holder instanceof GroupSettingHolder) {
                ((GroupSettingHolder) holder).setData(groupDetailModelArrayList.get(position));
            } else {
                ((GroupMemberHolder) holder).setData(groupDetailModelArrayList.get(position));
            }

        }

        @Override
        public int getItemViewType(int position) {
            return groupDetailModelArrayList.get(position).getType();
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the first load sets the list, so the grid starts empty instead of
            // failing.
            return groupDetailModelArrayList == null ? 0 : groupDetailModelArrayList.size();
        }
    }

    /**
     * Binds the full-width settings row: mute, pin, admin-only ban switches, announcement, name
     * editing, and the delete, quit and clear-history actions.
     */
    class GroupSettingHolder extends RecyclerView.ViewHolder {
        private TextView mTvName;
        private Switch mSwMute;
        /**
         * Reloaded on each bind. When no local room exists yet, a new one is built in memory and
         * only saved once a mute or pin change writes it.
         */
        private MRoom room = null;
        private TextView mTvGroupId;
        private Switch mSwTop;
        private TextView mTvAnnounceHint;
        private LinearLayout mLlGroupOwnner;
        private Switch mSwitchAddFriend;
        private Switch mSwitchMemberCanChat;
        private TextView mTvBtnQuiteGroup;
        private TextView mTvBtnDeleteGroup;
        private TextView mTvClearMsg;

        public GroupSettingHolder(@NonNull View itemView) {
            super(itemView);
            mSwMute = itemView.findViewById(R.id.sw_mute);
            mTvName = itemView.findViewById(R.id.tv_group_name);
            mSwTop = itemView.findViewById(R.id.sw_top);
            mTvAnnounceHint = itemView.findViewById(R.id.tv_group_announce_hint);
            mTvBtnQuiteGroup = itemView.findViewById(R.id.tv_quite_group);
            mTvBtnDeleteGroup = itemView.findViewById(R.id.tv_del_group);
            mTvClearMsg = itemView.findViewById(R.id.tv_clear_hist_msgs);
            mSwitchAddFriend = itemView.findViewById(R.id.sw_group_can_not_add_friend);
            mSwitchMemberCanChat = itemView.findViewById(R.id.sw_group_can_not_chat);
            mLlGroupOwnner = itemView.findViewById(R.id.ll_group_ownner_setting);
            mTvGroupId = itemView.findViewById(R.id.tv_group_id);
        }

        @SuppressLint("CheckResult")
        public void setData(GroupDetailModel groupDetailModel) {
            // The fallback room takes its title from the group and its avatar from MConstant, with
            // type 2, zero unread and the current time.
            room = MRoomService.getInstance().find(gid);
            if (room == null) {
                room = new MRoom();
                room.setRid(gid);
                room.setUnread(0);
                room.setTitle(group.getName());
                room.setType(2);
                room.setTime(System.currentTimeMillis());
                room.setAvatar(MConstant.getGroupHeadUrlById(gid));
            }
            mTvName.setText(groupDetailModel.getGroupName());
            // Stored mute values are 1 for on and -1 for off, so only 1 shows the switch as
            // checked.
            mSwMute.setChecked(meMember.getMute() == 1);
            GroupSettingHolder holder = this;
            mSwMute.setOnCheckedChangeListener((button, b) -> {
                System.out.println("isChecked == " + b);
                showLoadingDialog(holder.itemView.getContext());
                holder.mSwMute.setEnabled(false);
                // The response is read straight after the call. On a true result, the member row
                // and the room's mute flag are both saved; on a false result or a null response,
                // the switch is flipped back to !b.
                CommandFeature feature = ClientService.groupMemberMute(gid, b ? 1 : -1);
                Command command = feature.getResponse();
                if (command != null) {
                    if (command.getBooleanParam("result")) {
                        meMember.setMute(b ? 1 : -1);
                        MGroupMemberService.getInstance().save(meMember, true);
                        room.setMakeMute(b ? 1 : -1);
                        MRoomService.getInstance().save(room, true);
                        ToastUtil.showSuccessToast("操作成功");
                    } else {
                        button.setChecked(!b);
                    }
                } else {
                    button.setChecked(!b);
                }
                // Re-enabling the switch and closing the loading dialog run on every path, success
                // or failure.
                holder.mSwMute.setEnabled(true);
                dismissDialog();
            });
            mTvGroupId.setText(group.getGid());//群ID
            mSwTop.setChecked(room.getMakeTop());//置顶
            // Pinning makes no server call; it only writes makeTop into the local room record.
            mSwTop.setOnCheckedChangeListener((button, b) -> {
                holder.mSwTop.setEnabled(false);
                showLoadingDialog(holder.itemView.getContext());
                holder.room.setMakeTop(b);
                MRoomService.getInstance().save(holder.room, true);
                holder.mSwTop.setEnabled(true);
                dismissDialog();
            });
            // Admins and owners (grade above 0) see the ban switches, loaded from the group's
            // stored flags.
            if (meMember.getGrade() > 0) {//如果是管理员或者群主
                mLlGroupOwnner.setVisibility(View.VISIBLE);
                mSwitchAddFriend.setChecked(group.getBannedAddFriend());
                mSwitchMemberCanChat.setChecked(group.getBanned());

                mSwitchAddFriend.setOnCheckedChangeListener((button, b) -> {
                    holder.mSwitchAddFriend.setEnabled(false);
                    showLoadingDialog(GroupDetailActivity.this);
                    // Only the add-friend ban argument is set (1 or -1); the other profile fields
                    // are passed as null.
                    CommandFeature feature = ClientService.groupUpdateProfile(group.getGid(), null, null, b ? 1 : -1, null);
                    // With no response, no toast is shown. Unless the change is applied, the switch
                    // goes back to the stored flag.
                    if (feature.hasResponse()) {
                        if (feature.getResponse().getBooleanParam("result")) {
                            group.setBannedAddFriend(b);
                            MGroupService.getInstance().save(group, true);
                            ToastUtil.showSuccessToast("请求成功");
                        } else {
                            ToastUtil.showErrorToast("请求失败");
                        }
                    }
                    // The switch is set from the stored flag, not from b. Example: turning it on
                    // while the flag is false with a false result leaves the flag false, so the
                    // switch returns to off.
                    button.setChecked(group.getBannedAddFriend());
                    holder.mSwitchAddFriend.setEnabled(true);
                    dismissDialog();
                });

                mSwitchMemberCanChat.setOnCheckedChangeListener((button, b) -> {
                    showLoadingDialog(GroupDetailActivity.this);
                    holder.mSwitchMemberCanChat.setEnabled(false);
                    // Same flow as the add-friend switch, but the value goes in the chat-ban
                    // argument position and the banned flag is the one updated.
                    CommandFeature feature = ClientService.groupUpdateProfile(group.getGid(), null, b ? 1 : -1, null, null);
                    if (feature.hasResponse()) {
                        if (feature.getResponse().getBooleanParam("result")) {
                            group.setBanned(b);
                            MGroupService.getInstance().save(group, true);
                            ToastUtil.showSuccessToast("请求成功");
                        } else {
                            ToastUtil.showErrorToast("请求失败");
                        }
                    }
                    button.setChecked(group.getBanned());
                    holder.mSwitchMemberCanChat.setEnabled(true);
                    dismissDialog();
                });
            } else {
                mLlGroupOwnner.setVisibility(View.GONE);
            }

            // throttleFirst with CLICK_DELAY milliseconds keeps only the first tap in each window,
            // so a double tap opens one screen.
            RxView.clicks(itemView.findViewById(R.id.tv_all_group_members)).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> {
                        GroupMemberListActivity.open(holder.itemView.getContext(), gid);
                    });

            RxView.clicks(mTvAnnounceHint).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(view -> {
                // Announcement editing has no grade check, unlike name editing below.
                EditGroupAnnounceActivity.open(GroupDetailActivity.this, groupDetailModel.getGroupId());
            });
            RxView.clicks(mTvName).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
                // Non-admins get a tips dialog instead of the name editor, and its OK button only
                // closes it.
                if (meMember.getGrade() > 0) {
                    EditGroupNameActivity.open(GroupDetailActivity.this, groupDetailModel.getGroupId());
                } else {
                    ConfirmTipsDialog dialog = new ConfirmTipsDialog(GroupDetailActivity.this, "只有群主或群管理员才能修改群名。");
                    dialog.setOnOkListener(new OnMultiClickListener() {
                        @Override
                        public void onMultiClick(View v) {
                            dialog.disMiss();
                        }
                    });
                    dialog.show();
                }
            });

            {
                String announce = group.getAnnouncement();
                // An empty announcement shows empty text aligned right; a non-empty one is aligned
                // left.
                mTvAnnounceHint.setText(StringUtils.isNotEmpty(announce) ? announce : "");
                if (StringUtils.isNotEmpty(announce)) {
                    mTvAnnounceHint.setGravity(Gravity.LEFT);
                } else {
                    mTvAnnounceHint.setGravity(Gravity.RIGHT);
                }
            }
            // Only grade 1 gets the delete button; every other grade, admins included, gets quit
            // instead.
            if (meMember.getGrade() == 1) {//是否是群主
                mTvBtnDeleteGroup.setVisibility(View.VISIBLE);
                mTvBtnQuiteGroup.setVisibility(View.GONE);
            } else {//非群主
                mTvBtnDeleteGroup.setVisibility(View.GONE);
                mTvBtnQuiteGroup.setVisibility(View.VISIBLE);
            }
            RxView.clicks(mTvBtnDeleteGroup).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
                ConfirmDialog confirmDialog = new ConfirmDialog(GroupDetailActivity.this, "确认删除");
                confirmDialog.setOnOkListener(new OnMultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        // The request runs before the dialog closes, so the dialog stays open
                        // until the request call returns.
                        sendDeleteRequest();
                        confirmDialog.disMiss();
                    }
                });
                confirmDialog.show();
            });

            RxView.clicks(mTvBtnQuiteGroup).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
                ConfirmDialog confirmDialog = new ConfirmDialog(GroupDetailActivity.this, "确认退出");
                confirmDialog.setOnOkListener(new OnMultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        sendQuiteRequest();
                        confirmDialog.disMiss();
                    }
                });
                confirmDialog.show();
            });

            RxView.clicks(mTvClearMsg).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
                ConfirmDialog confirmDialog = new ConfirmDialog(GroupDetailActivity.this, "确认清除");
                confirmDialog.setOnOkListener(new OnMultiClickListener() {
                    @Override
                    public void onMultiClick(View v) {
                        // Deletes this group's local messages and posts CLEAR_FRIEND_MESSAGE with
                        // an empty value. This activity observes CLEAR_ALL_MESSAGE, a different
                        // key.
                        MMessageService.getInstance().deleteMessageListById(gid);
                        ToastUtil.showSuccessToast("操作成功");
                        LiveDataBus.get().with(ELiveDataBusKey.CLEAR_FRIEND_MESSAGE.name()).postValue("");
                        confirmDialog.disMiss();
                    }
                });
                confirmDialog.show();
            });
        }

        /**
         * Does the same clearing as the clear-history button, with the listener given to the
         * dialog's constructor and no explicit disMiss call.
         */
        public void clearAllMessages() {
            new ConfirmDialog(GroupDetailActivity.this, "清空聊天记录", new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    MMessageService.getInstance().deleteMessageListById(gid);
                    ToastUtil.showSuccessToast("操作成功");
                    LiveDataBus.get().with(ELiveDataBusKey.CLEAR_FRIEND_MESSAGE.name()).postValue("");
                }
            }).show();
        }

        /**
         * Local cleanup runs only when a response exists and its result is true. It removes the
         * room, the group and all its members, resets the current room id to empty and opens
         * HomeActivity. Otherwise nothing changes and no message is shown.
         */
        final void sendDeleteRequest() {
            CommandFeature feature = ClientService.groupDelete(gid);
            if (feature.hasResponse()) {
                if (feature.getResponse().getBooleanParam("result")) {
                    MRoomService.getInstance().delete(gid, true);
                    MGroupService.getInstance().delete(gid, true);
                    MGroupMemberService.getInstance().deleteAll(gid, true);
                    MoeRoomDao.setCurrentRoomID("");
                    HomeActivity.open(itemView.getContext());
                }
            }
        }

        /**
         * Same response check and local cleanup as sendDeleteRequest, but the server call is
         * groupQuit.
         */
        final void sendQuiteRequest() {
            CommandFeature feature = ClientService.groupQuit(gid);
            if (feature.hasResponse()) {
                if (feature.getResponse().getBooleanParam("result")) {
                    MRoomService.getInstance().delete(gid, true);
                    MGroupService.getInstance().delete(gid, true);
                    MGroupMemberService.getInstance().deleteAll(gid, true);
                    MoeRoomDao.setCurrentRoomID("");
                    HomeActivity.open(itemView.getContext());
                }
            }
        }

        /**
         * Gives the nested listener classes a way to reach the enclosing activity.
         */
        GroupDetailActivity outer() {
            return GroupDetailActivity.this;
        }

        /**
         * Listener that closes a ConfirmTipsDialog when OK is tapped.
         */
        class DismissTipsListener extends OnMultiClickListener {
            final GroupDetailActivity.GroupSettingHolder holder;
            final ConfirmTipsDialog dialog;

            DismissTipsListener(GroupDetailActivity.GroupSettingHolder holder, ConfirmTipsDialog dialog) {
                super();
                this.holder = holder;
                this.dialog = dialog;
            }

            @Override
            public void onMultiClick(View v) {
                dialog.disMiss();
            }
        }

        /**
         * Same steps as the inline delete listener: send the request first, then close the confirm
         * dialog whatever the outcome.
         */
        class DeleteGroupConfirmListener extends OnMultiClickListener {
            final GroupDetailActivity.GroupSettingHolder holder;
            final ConfirmDialog confirmDialog;

            DeleteGroupConfirmListener(GroupDetailActivity.GroupSettingHolder holder, ConfirmDialog confirmDialog) {
                super();
                this.holder = holder;
                this.confirmDialog = confirmDialog;
            }

            @Override
            public void onMultiClick(View v) {
                holder.sendDeleteRequest();
                confirmDialog.disMiss();
            }
        }

        /**
         * Same steps as the inline quit listener: send the quit request, then close the dialog.
         */
        class QuitGroupConfirmListener extends OnMultiClickListener {
            final GroupDetailActivity.GroupSettingHolder holder;
            final ConfirmDialog confirmDialog;

            QuitGroupConfirmListener(GroupDetailActivity.GroupSettingHolder holder, ConfirmDialog confirmDialog) {
                super();
                this.holder = holder;
                this.confirmDialog = confirmDialog;
            }

            @Override
            public void onMultiClick(View v) {
                holder.sendQuiteRequest();
                confirmDialog.disMiss();
            }
        }

        /**
         * Reads gid through holder.outer() and runs the same local clearing and bus post as the
         * inline clear-history listener.
         */
        class ClearMessagesConfirmListener extends OnMultiClickListener {
            final GroupDetailActivity.GroupSettingHolder holder;
            final ConfirmDialog confirmDialog;

            ClearMessagesConfirmListener(GroupDetailActivity.GroupSettingHolder holder, ConfirmDialog confirmDialog) {
                super();
                this.holder = holder;
                this.confirmDialog = confirmDialog;
            }

            @Override
            public void onMultiClick(View v) {
                MMessageService.getInstance().deleteMessageListById(holder.outer().gid);
                ToastUtil.showSuccessToast("操作成功");
                LiveDataBus.get().with(ELiveDataBusKey.CLEAR_FRIEND_MESSAGE.name()).postValue("");
                confirmDialog.disMiss();
            }
        }
    }

    /**
     * One layout serves three cell kinds; setData picks the icon and tap action from the model
     * type.
     */
    class GroupMemberHolder extends RecyclerView.ViewHolder {
        private ImageView mIvMemberAvatar;
        private TextView mTvMemberName;

        public GroupMemberHolder(@NonNull View itemView) {
            super(itemView);
            mIvMemberAvatar = itemView.findViewById(R.id.iv_member_icon);
            mTvMemberName = itemView.findViewById(R.id.tv_member_name);
        }

        public void setData(GroupDetailModel groupDetailModel) {
            switch (groupDetailModel.getType()) {
                case 1:
                    // Loads the member's avatar URL from MConstant with a corner radius of 20.
                    ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(groupDetailModel.getMember().getAvatar()), mIvMemberAvatar, 20);
                    mTvMemberName.setText(groupDetailModel.getMemberName());
                    RxView.clicks(mIvMemberAvatar).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
                        // The group's ban flag is read at tap time, so a change saved after
                        // binding still applies.
                        if (!group.getBannedAddFriend()) {
                            String uid = groupDetailModel.getMemberId();
                            FriendDetailActivity.open(itemView.getContext(), uid);
                        }
                    });
                    break;
                case 3:
                    mIvMemberAvatar.setImageResource(R.drawable.icon_add2);
                    RxView.clicks(mIvMemberAvatar).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
                        // The item view was inflated with the adapter's context, which is this
                        // activity, so the cast to BaseActivity holds.
                        AddGroupMemberActivity.open((BaseActivity) itemView.getContext(), gid);
                    });
                    break;
                case 4:
                    // Remove cell: same pattern as the add cell, but it opens
                    // DeleteGroupMemberActivity.
                    mIvMemberAvatar.setImageResource(R.drawable.icon_remove2);
                    RxView.clicks(mIvMemberAvatar).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
                        DeleteGroupMemberActivity.open((BaseActivity) itemView.getContext(), gid);
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
