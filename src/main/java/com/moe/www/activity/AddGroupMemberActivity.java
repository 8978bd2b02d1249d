/*
 * Lists as candidates every stored friend who has no member record for the group id from the
 * intent. The title button sends the ids the adapter returns in one add-member request. The
 * request runs on a worker thread; its reply, or null, picks one of three toasts, and only success
 * closes the screen.
 */
package com.moe.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.db.model.MFriend;
import com.db.service.MFriendService;
import com.db.service.MGroupMemberService;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.utils.Command;
import com.moe.www.R;
import com.moe.www.adapter.AllMemberListAdapter;
import com.moe.www.fragment.home.model.FriendMoedl4Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds friends not yet in the group (extra "gid"); the members arrive with the server's push.
 */
public class AddGroupMemberActivity extends BaseActivity {
    private String gid;
    private AllMemberListAdapter adapter;

    public static void open(BaseActivity activity, String gid) {
        activity.startActivity(new Intent(activity, AddGroupMemberActivity.class).putExtra("gid", gid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_group_member;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("添加成员");
        addTitleButton("添加");
        gid = getIntent().getStringExtra("gid");
        List<FriendMoedl4Group> friends = new ArrayList<>();
        for (MFriend friend : MFriendService.getInstance().findAll()) {
            // A null lookup means the friend is not a member, so only those friends become rows;
            // this does one lookup per friend.
            if (MGroupMemberService.getInstance().find(gid, friend.getFid()) == null) {
                friends.add(FriendMoedl4Group.buildFriendModel(friend));
            }
        }
        // Both callbacks are empty, so changes in the list affect nothing outside the adapter.
        adapter = new AllMemberListAdapter(this, new CreatGroupWithNameActivity.IGetMemberListener() {
            @Override
            public void notifyAllFriendList(MFriend friend) {
            }

            @Override
            public void notifyMemberList(boolean isdelete, MFriend friend) {
            }
        });
        adapter.setMemberList(friends);
        RecyclerView list = findViewById(R.id.rv_add_group_member);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    protected void moreClick(View view) {
        List<String> ids = adapter.getMemberList();
        // With an empty id list nothing is sent and no loading dialog appears.
        if (ids.isEmpty()) {
            return;
        }
        showLoadingDialog(this);
        ThreadUtils.execute(() -> {
            // getResponse is called on the worker thread, and a null result is taken as a timeout.
            Command response = ClientService.groupAddMember(gid, ids).getResponse();
            dismissDialog();
            if (response == null) {
                ToastUtil.showErrorToast("请求超时，请检查网络");
            } else if (!response.getBooleanParam("result")) {
                ToastUtil.showErrorToast(response.getStringParam("msg"));
            } else {
                ToastUtil.showSuccessAndFinishPage(this, "请求成功");
            }
        });
    }
}
