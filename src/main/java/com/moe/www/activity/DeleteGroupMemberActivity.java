/*
 * Removes chosen members from the group whose ID arrives as the "gid" extra. The adapter is loaded
 * through setMembers4Delte(gid), and its rows are replaced whenever the search text matches
 * members. The filter skips the current user and any member with a grade above 0. The title button
 * sends the IDs the adapter collected to ClientService.groupRemoveMember. On a true result it
 * returns RESULT_OK and finishes; otherwise it closes the loading dialog, adding a timeout toast
 * when there was no response.
 */
package com.moe.www.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.db.model.MFriend;
import com.db.model.MGroupMember;
import com.db.service.MGroupMemberService;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.www.R;
import com.moe.www.adapter.AllMemberListAdapter;
import com.moe.www.fragment.home.model.FriendMoedl4Group;
import com.moe.www.fragment.home.model.GroupDetailModel;

import java.util.ArrayList;
import java.util.List;

/*
 *   踢群里面的人
 */
public class DeleteGroupMemberActivity extends BaseActivity implements TextWatcher {

    /**
     * The page is started for a result, so after a successful removal the caller gets RESULT_OK
     * under Constant.RequestKey.R_KEY_EDIT_MEMBER.
     */
    public static void open(BaseActivity activity, String gid) {
        Intent intent = new Intent(activity, DeleteGroupMemberActivity.class);
        intent.putExtra("gid", gid);
        activity.startActivityForResult(intent, Constant.RequestKey.R_KEY_EDIT_MEMBER);
    }

    private RecyclerView mRvMembersList;
    private EditText mEditSearchMember;
    private String gid;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_delete_group_member;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addTitleButton("删除");
        setTitleText("删除成员");

        gid = getIntent().getStringExtra("gid");
        mRvMembersList = findViewById(R.id.lv_all_member_list);
        mEditSearchMember = findViewById(R.id.edit_search_4_del);
        mEditSearchMember.addTextChangedListener(this);
        // Rows get full-width, wrap-height default layout params.
        mRvMembersList.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // Both callbacks are empty because the selection is read back later from the adapter
        // through getMemberList in moreClick.
        allMemberListAdapter = new AllMemberListAdapter(this, new CreatGroupWithNameActivity.IGetMemberListener() {
            @Override
            public void notifyAllFriendList(MFriend mFriend) {

            }

            @Override
            public void notifyMemberList(boolean isdelete, MFriend friend) {

            }
        });
        mRvMembersList.setAdapter(allMemberListAdapter);
        List<GroupDetailModel> groupMemberList = new ArrayList<>();
        List<MGroupMember> allMembersForGroup = MGroupMemberService.getInstance().showListForDetail(gid, 5);
        for (MGroupMember member : allMembersForGroup) {
            if (!member.getMid().equals(UserInfoBean.getId())) {
                if (member.getGrade() <= 0) { //群主不能添加进来  不能删除自己
                    groupMemberList.add(GroupDetailModel.build(member));
                }
            }
        }
        allMemberListAdapter.setMembers4Delte(gid);// 获取到群中所有的成员  准备删除
    }


    @Override
    protected void moreClick(View view) {
        super.moreClick(view);
        // The adapter collects the IDs of the members to remove. An empty selection makes the
        // click do nothing, and no loading dialog appears.
        final List<String> deleteMembers = allMemberListAdapter.getMemberList();
        if (deleteMembers.size() > 0) {
            showLoadingDialog(this);
            CommandFeature feature = ClientService.groupRemoveMember(gid, deleteMembers);
            // With no response the user sees a timeout toast. A response whose result is false
            // only closes the dialog and leaves the page open.
            if (feature.hasResponse()) {
                final Command response = feature.getResponse();
                if (response.getBooleanParam("result")) {
                    ToastUtil.showSuccessToast("请求成功");
                    dismissDialog();
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    dismissDialog();
                }
            } else {
                dismissDialog();
                ToastUtil.showErrorToast("请求超时，请检查网络");
            }
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * This field is assigned in onCreate and read by both moreClick and afterTextChanged.
     */
    private AllMemberListAdapter allMemberListAdapter;

    @Override
    public void afterTextChanged(Editable s) {
        String keyword = s.toString();
        // The keyword is not trimmed. A null or empty result leaves the adapter's current rows in
        // place, so a search with no matches keeps showing the previous list.
        List<MGroupMember> list = MGroupMemberService.getInstance().findLikeNameWord(gid, keyword);
        if (list != null && list.size() > 0) {
            ArrayList<FriendMoedl4Group> models = new ArrayList<>();
            for (MGroupMember member : list) {
                // The current user and any member with a grade above 0 are left out. For example,
                // the grade-1 owner saved by CreatGroupWithNameActivity is never offered for
                // removal.
                if (!member.getMid().equals(UserInfoBean.getId())) {
                    if (member.getGrade() <= 0) { //群主不能添加进来  不能删除自己
                        models.add(FriendMoedl4Group.buildMemberModel(member));
                    }
                }
            }

            // The adapter's rows are replaced with FriendMoedl4Group models, and the whole list is
            // redrawn.
            allMemberListAdapter.setMemberList(models);
            allMemberListAdapter.notifyDataSetChanged();
        }
    }
}
