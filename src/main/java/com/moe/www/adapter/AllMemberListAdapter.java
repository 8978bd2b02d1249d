/*
 * Adapter for a checkable list of people built from FriendMoedl4Group models, each holding its own
 * checked flag. The list is filled either directly through setMemberList or, for removal, from a
 * group's stored members. Each tap flips the model's flag, redraws its checkbox and reports the
 * change to the IGetMemberListener, and getMemberList collects the ticked ids.
 */
package com.moe.www.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.db.model.MGroupMember;
import com.db.service.MGroupMemberService;
import com.moe.core.utils.ImageUtil;
import com.moe.network.MConstant;
import com.moe.network.bean.UserInfoBean;
import com.moe.www.R;
import com.moe.www.activity.CreatGroupWithNameActivity;
import com.moe.www.fragment.home.model.FriendMoedl4Group;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of people to tick (members to remove, friends to add); a tap on a row toggles it.
 */
public class AllMemberListAdapter extends RecyclerView.Adapter<AllMemberListAdapter.Holder> {
    private final Context context;
    private final CreatGroupWithNameActivity.IGetMemberListener listener;
    /**
     * Starts empty, so getItemCount and getMemberList work before any list is set.
     */
    private List<FriendMoedl4Group> memberList = new ArrayList<>();

    public AllMemberListAdapter(Context context, CreatGroupWithNameActivity.IGetMemberListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** The group's members that may be removed: neither me nor the owner or an admin. */
    public void setMembers4Delte(String gid) {
        List<FriendMoedl4Group> list = new ArrayList<>();
        for (MGroupMember member : MGroupMemberService.getInstance().findAll(gid)) {
            // Skips the user's own entry and anyone with a grade above 0, so only ordinary members
            // can be picked for removal.
            if (!member.getMid().equals(UserInfoBean.getId()) && member.getGrade() <= 0) {
                list.add(FriendMoedl4Group.buildMemberModel(member));
            }
        }
        setMemberList(list);
        notifyDataSetChanged();
    }

    /**
     * Only replaces the list; the caller must call notifyDataSetChanged afterwards, as
     * setMembers4Delte does.
     */
    public void setMemberList(List<FriendMoedl4Group> memberList) {
        this.memberList = memberList;
    }

    /** The ids of the ticked people. */
    public List<String> getMemberList() {
        List<String> ids = new ArrayList<>();
        for (FriendMoedl4Group model : memberList) {
            if (model.isChecked()) {
                // Each ticked model gives its friend's fid, in list order; with none ticked the
                // result is an empty list.
                ids.add(model.getFriend().getFid());
            }
        }
        return ids;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_select_member, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FriendMoedl4Group model = memberList.get(position);
        ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(model.getFriend().getAvatar()), holder.avatar, 15);
        holder.name.setText(MConstant.getShowName(model.getFriend()));
        // The checked state lives in the model, not the view, so a recycled row is redrawn with
        // its own model's state.
        holder.check.setChecked(model.isChecked());
        holder.itemView.setOnClickListener(v -> {
            model.setChecked(!model.isChecked());
            holder.check.setChecked(model.isChecked());
            // The listener gets the negation of the new state: ticking a row sets checked to true
            // and passes false, and unticking passes true.
            listener.notifyMemberList(!model.isChecked(), model.getFriend());
        });
    }

    @Override
    public int getItemCount() {
        return memberList.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final CheckBox check;
        final ImageView avatar;
        final TextView name;

        Holder(@NonNull View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.cb_select_member);
            avatar = itemView.findViewById(R.id.iv_select_member_avatar);
            name = itemView.findViewById(R.id.tv_select_member_name);
        }
    }
}
