/*
 * Shows one group's members in a RecyclerView and lets the viewer search them and, by long press,
 * manage them. The list has a header row and owner and admin rows, then a second header and the
 * ordinary member rows, all read from MGroupMemberService. It is built in onCreate, rebuilt when
 * the bus posts this group's member-update event, and rebuilt on every edit of the search text.
 * Menu choices send ClientService commands on a ThreadUtils worker, and a grade change is written
 * back to its row on the UI thread only after the server reports success. The adapter and holders
 * read the activity's gid, group and meMember, so onCreate must set them before any row is bound
 * or pressed.
 */
package com.moe.www.activity;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.model.MFriend;
import com.db.model.MGroup;
import com.db.model.MGroupMember;
import com.db.service.MFriendService;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ThreadUtils;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.ClientService;
import com.moe.network.MConstant;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.ListUtils;
import com.moe.widget.view.BottomListDialog;
import com.moe.www.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Consumer;
import kotlin.Unit;

/**
 * The activity is its own TextWatcher for the search field; only afterTextChanged does any work,
 * and the other two callbacks are empty.
 */
public class GroupMemberListActivity extends BaseActivity implements TextWatcher {
    private RecyclerView mRvListAllMembers;
    private EditText mEditSearchMember;
    /**
     * Group id taken from the "gid" extra; it is the lookup key for every member query and the
     * suffix of the member-update event key.
     */
    private String gid;
    private MemberListAdapter memberListAdapter;
    /**
     * Looked up once in onCreate and not reloaded, so search, the admin commands and the click
     * handling all use this snapshot.
     */
    private MGroup group;
    /**
     * The viewer's own membership row; its grade decides whether a long press opens a menu and
     * which entries that menu holds.
     */
    private MGroupMember meMember;

    /**
     * Puts the group id under the same "gid" key that onCreate reads back.
     */
    public static void open(Context context, String gid) {
        Intent intent = new Intent(context, GroupMemberListActivity.class);
        intent.putExtra("gid", gid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("群组成员");
        gid = getIntent().getStringExtra("gid");
        group = MGroupService.getInstance().find(gid);
        mRvListAllMembers = findViewById(R.id.rv_all_group_members);
        mEditSearchMember = findViewById(R.id.edit_search_member);
        // Rows are inflated with a null parent, so they carry no layout params and RecyclerView
        // falls back to these defaults; MATCH_PARENT width makes each row span the list instead of
        // wrapping its content.
        mRvListAllMembers.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        mEditSearchMember.addTextChangedListener(this);
        // The event key is the enum name plus gid, so only updates for this group fire here. It
        // rebuilds the full sectioned list and installs a new adapter, which drops any search
        // filter that was showing.
        LiveDataBus.get().with(ELiveDataBusKey.M_GROUP_MEMBER_UPDATE.name()+gid,String.class).observe(this,new Observer<String>() {
            @Override
            public void onChanged(@Nullable String o) {
                ArrayList<MemberListModel> list = new ArrayList<>();
                MGroupMember owner = MGroupMemberService.getInstance().findOwner(gid);
                list.add(MemberListModel.buildTextItem("群主、群管理员"));
                list.add(MemberListModel.buildMemberItem(owner));
                for (MGroupMember groupMemberDb : MGroupMemberService.getInstance().findAdminList(gid, 10000)) {
                    list.add(MemberListModel.buildMemberItem(groupMemberDb));
                }
                list.add(MemberListModel.buildTextItem("群成员"));
                for (MGroupMember groupMemberDb : MGroupMemberService.getInstance().findMemberList(gid, 100000)) {
                    list.add(MemberListModel.buildMemberItem(groupMemberDb));
                }
                memberListAdapter = new MemberListAdapter(GroupMemberListActivity.this, list);
                mRvListAllMembers.setAdapter(memberListAdapter);
                memberListAdapter.notifyDataSetChanged();
            }
        });
        // This key has no gid suffix, so any OUT_GROUP post sends the user to HomeActivity,
        // whichever group it concerns.
        LiveDataBus.get().with(ELiveDataBusKey.OUT_GROUP.name(),String.class).observe(this,new Observer<String>() {
            @Override
            public void onChanged(@Nullable String o) {
                System.out.println("out_group -- chat activity 删除了我");
                HomeActivity.open(GroupMemberListActivity.this);
            }
        });
        // Looked up with the current user's id; popupSettingMenu and the long-press check
        // dereference it.
        meMember = MGroupMemberService.getInstance().find(gid,UserInfoBean.getId());

        // Initial sectioned list. For example, an owner, one admin and two members give six items:
        // header at 0, owner at 1, admin at 2, header at 3, members at 4 and 5.
        ArrayList<MemberListModel> list = new ArrayList<>();
        MGroupMember owner = MGroupMemberService.getInstance().findOwner(gid);

        list.add(MemberListModel.buildTextItem("群主、群管理员"));
        list.add(MemberListModel.buildMemberItem(owner));
        for (MGroupMember groupMemberDb : MGroupMemberService.getInstance().findAdminList(gid, 10000)) {
            list.add(MemberListModel.buildMemberItem(groupMemberDb));
        }
        list.add(MemberListModel.buildTextItem("群成员"));
        for (MGroupMember groupMemberDb : MGroupMemberService.getInstance().findMemberList(gid, 100000)) {
            list.add(MemberListModel.buildMemberItem(groupMemberDb));
        }
        memberListAdapter = new MemberListAdapter(this, list);
        mRvListAllMembers.setAdapter(memberListAdapter);

    }



    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_member_list;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * An empty query restores the sectioned list. Any other text gives a flat list with no headers
     * from findLikeNameWord. Both paths reuse the current adapter through setList, so the adapter
     * must already exist, which onCreate ensures.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        List<MemberListModel> list = new ArrayList<>();
        if (text.length() == 0) {
            MGroupMember owner = MGroupMemberService.getInstance().findOwner(gid);
            list.add(MemberListModel.buildTextItem("群主、群管理员"));
            list.add(MemberListModel.buildMemberItem(owner));
            for (MGroupMember groupMemberDb : MGroupMemberService.getInstance().findAdminList(gid, 10000)) {
                list.add(MemberListModel.buildMemberItem(groupMemberDb));
            }
            list.add(MemberListModel.buildTextItem("群成员"));
            for (MGroupMember groupMemberDb : MGroupMemberService.getInstance().findMemberList(gid, 100000)) {
                list.add(MemberListModel.buildMemberItem(groupMemberDb));
            }
        } else {
            for (MGroupMember groupMemberDb : MGroupMemberService.getInstance().findLikeNameWord(group.getGid(), text)) {
                //显示备注名
                MFriend friend = MFriendService.getInstance().find(groupMemberDb.getMid());
                if (friend != null) {
                    groupMemberDb.setName(MConstant.getShowName(friend));
                }
                list.add(MemberListModel.buildMemberItem(groupMemberDb));
            }
        }
        memberListAdapter.setList(list);
        memberListAdapter.notifyDataSetChanged();

    }

    /**
     * Tagged item: modelType says which field is meaningful. With ITEM_TEXT the header text is
     * used, and with ITEM_MEMBER the groupMember is used.
     */
    static class MemberListModel {
        private MGroupMember groupMember;
        private String text;
        private int modelType;

        public static MemberListModel buildTextItem(String text) {
            MemberListModel member = new MemberListModel();
            member.modelType = MemberListAdapter.ITEM_TEXT;
            member.text = text;
            return member;
        }

        public static MemberListModel buildMemberItem(MGroupMember groupMember) {
            MemberListModel member = new MemberListModel();
            member.modelType = MemberListAdapter.ITEM_MEMBER;
            member.groupMember = groupMember;
            return member;
        }
    }

    /**
     * An inner, non-static adapter, so it can read the activity's group and meMember and call
     * runOnUiThread. setList swaps in the given list without copying it.
     */
    class MemberListAdapter extends RecyclerView.Adapter {
        List<MemberListModel> list;

        public static final int ITEM_TEXT = 0;
        public static final int ITEM_MEMBER = 1;
        private Context mContext;

        public MemberListAdapter(Context context, ArrayList<MemberListModel> list) {
            mContext = context;
            this.list = list;
        }

        public void setList(List<MemberListModel> list) {
            this.list = list;
        }

        /**
         * viewType comes from getItemViewType, which is the item's modelType; any value other than
         * ITEM_TEXT gets a member holder.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == ITEM_TEXT) {
                return new TextHolder(LayoutInflater.from(mContext).inflate(R.layout.item_text_group_member, null));
            } else {
                return new MemberHolder4MemberList(LayoutInflater.from(mContext).inflate(R.layout.item_member, null));
            }
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).modelType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Member rows get isLast true only at the final index, where setData hides the
            // divider.
            if (holder instanceof TextHolder) {
                ((TextHolder) holder).setText(list.get(position).text);
            } else if (holder instanceof MemberHolder4MemberList) {
                ((MemberHolder4MemberList) holder).setData(list.size() - 1 == position);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Returns early for the viewer's own row and for the owner's row (grade 1). An owner
         * viewer gets all five entries. An admin (grade 2) gets mute, unmute and kick only for
         * grade-0 targets. For example, an admin pressing another admin builds an empty list and
         * returns without showing a dialog.
         */
        private void popupSettingMenu(int memberListPosition) {
            MGroupMember groupMember = list.get(memberListPosition).groupMember;
            if (TextUtils.equals(groupMember.getMid(), UserInfoBean.getId())) {
                return;
            }
            if (groupMember.getGrade() == 1) {
                //群主不能被设置
                return;
            }
            // This local list shadows the adapter's list field for the rest of the method; the
            // dialog callbacks below see only this one.
            ArrayList<String> list = new ArrayList<>();
            if (meMember.getGrade() == 1) {
                //群主可设置管理员
                list.add("设置管理员");
                list.add("取消管理员");
            }
            if (meMember.getGrade() == 1 ||
                (meMember.getGrade() == 2 && groupMember.getGrade() == 0)) {
                //群主可对任何人禁言踢人，管理员只能对普通群成员操作
                list.add("禁言用户");
                list.add("取消禁言");
                list.add("踢出群");
            }
            if (list.size() == 0) {
                return;
            }
            BottomListDialog bottomListDialog = new BottomListDialog(mContext);
            bottomListDialog.setList(list);
            bottomListDialog.setOnClickBottomListListener(new BottomListDialog.OnClickBottomListListener() {
                // Entries are matched by their label text, so these strings must stay identical to
                // the ones added above.
                @Override
                public void onClickItem(String s, int position) {
                    if (s.equals("设置管理员")) {
                        ThreadUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Grade 2 is sent for promote; memberListPosition is the index
                                // captured when the menu opened.
                                CommandFeature feature = ClientService.groupMemberGrade(group.getGid(), groupMember.getMid(), 2);
                                if (feature.hasResponse()) {
                                    boolean result = feature.getResponse().getBooleanParam("result");
                                    if (result){
                                        //设置管理员成功
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                groupMember.setGrade(2);//设置为群管理员
                                                notifyItemChanged(memberListPosition);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } else if (s.equals("取消管理员")) {
                        ThreadUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                // As with setting admin, the local grade goes to 0 only when the
                                // response's "result" is true.
                                CommandFeature feature = ClientService.groupMemberGrade(group.getGid(), groupMember.getMid(), 0);
                                if (feature.hasResponse() && feature.getResponse().getBooleanParam("result")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            groupMember.setGrade(0);//设置为群成员
                                            notifyItemChanged(memberListPosition);
                                        }
                                    });
                                }
                            }
                        });
                    } else if (TextUtils.equals(s, "禁言用户")) {
                        ThreadUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                CommandFeature feature = ClientService.groupMemberBanned(group.getGid(),groupMember.getMid(),1);
                                // The response is only awaited: its result is not read, and
                                // nothing local changes for mute, unmute or kick.
                                feature.hasResponse();
                            }
                        });

                    } else if (TextUtils.equals(s, "取消禁言")) {
                        ThreadUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                CommandFeature feature = ClientService.groupMemberBanned(group.getGid(), groupMember.getMid(), 0);
                                feature.hasResponse();
                            }
                        });

                    } else if (TextUtils.equals(s, "踢出群")) {
                        ThreadUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The single member id is wrapped in a one-element list for the
                                // removal command; the displayed list is not changed here.
                                CommandFeature feature = ClientService.groupRemoveMember(group.getGid(), ListUtils.toList(new String[] {groupMember.getMid()}));
                                feature.hasResponse();
                            }
                        });
                    }
                }

                @Override
                public void onClickBottom() {
                    // The dialog's bottom action only dismisses it; no command is sent.
                    bottomListDialog.disMiss();
                }
            });
            bottomListDialog.show();
        }

        class MemberHolder4MemberList extends RecyclerView.ViewHolder {
            private RelativeLayout mRlRoot;
            private ImageView mIvUAvatar;
            private TextView mTvUName;
            private ImageView mIvGradeType;
            private View mViewLine;
            public MemberHolder4MemberList(@NonNull View itemView) {
                super(itemView);
                mIvUAvatar = itemView.findViewById(R.id.iv_avatar_contact_item);
                mTvUName = itemView.findViewById(R.id.tv_uname_contact_item);
                mRlRoot = itemView.findViewById(R.id.rl_root_contact_item);
                mViewLine = itemView.findViewById(R.id.view_line_member);
                mIvGradeType = itemView.findViewById(R.id.iv_grade_icon);
            }


            /**
             * The member is read by getAdapterPosition rather than a passed-in index. Grade 1
             * shows the owner icon, grade 2 the admin icon, and any other grade hides the icon
             * with GONE so it takes no space.
             */
            public void setData(boolean isLast) {
                MemberHolder4MemberList holder = this;
                MGroupMember groupMember = list.get(holder.getAdapterPosition()).groupMember;
                ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(groupMember.getAvatar()), mIvUAvatar, 15);
                mTvUName.setText(groupMember.getName());
                System.out.println("--setData - "+groupMember.getId()+", -- "+groupMember.getGrade());
                if (groupMember.getGrade() == 1) {
                    mIvGradeType.setVisibility(View.VISIBLE);
                    mIvGradeType.setImageResource(R.drawable.icon_group_owner2);
                } else if (groupMember.getGrade() == 2) {
                    mIvGradeType.setVisibility(View.VISIBLE);
                    mIvGradeType.setImageResource(R.drawable.icon_group_manage2);
                } else {
                    mIvGradeType.setVisibility(View.GONE);
                }
                // throttleFirst passes only the first click in each Constant.CLICK_DELAY
                // millisecond window. When the group bans adding friends, clicks do nothing;
                // otherwise the member at the current position is resolved at click time and
                // opened.
                RxView.clicks(mRlRoot)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(view -> {
                        if (group.getBannedAddFriend()){
                            return;
                        }
                        String mid = list.get(holder.getAdapterPosition()).groupMember.getMid();
                        FriendDetailActivity.open(holder.itemView.getContext(), mid);
                    });
                //长按事件
                RxView.longClicks(mRlRoot)
                    .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Unit>() {
                        @Override
                        public void accept(Unit unit) throws Exception {
                            // Long press does anything only when the viewer's grade is above 0
                            // (owner or admin); popupSettingMenu then filters further by the
                            // target's grade.
                            if (meMember.getGrade() > 0) {
                                //我为群管理才能进行长按事件，群主设置管理员，禁言、踢人
                                popupSettingMenu(holder.getAdapterPosition());
                            }
                        }
                    });

                // INVISIBLE rather than GONE, so the last row keeps the divider's space but does
                // not draw it.
                mViewLine.setVisibility(isLast?View.INVISIBLE:View.VISIBLE);
            }

        }

        /**
         * Holder for the section header rows; it shows only the model's text.
         */
        class TextHolder extends RecyclerView.ViewHolder {
            private TextView mTvText;
            public TextHolder(@NonNull View itemView) {
                super(itemView);
                mTvText = itemView.findViewById(R.id.tv_group_member_item_text);
            }

            public void setText(String text) {
                mTvText.setText(text);
            }
        }
    }
}
