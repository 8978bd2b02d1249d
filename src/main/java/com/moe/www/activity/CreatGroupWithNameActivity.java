/*
 * Creates a chat group from a typed name. The title button stays disabled until the name field
 * holds text. A click trims the name, rejects a blank one and ignores clicks within 2000 ms of the
 * last accepted one. The create request runs on a worker thread. A reply with a non-empty group ID
 * saves the group, and the current user as its grade-1 member, to local storage and then opens the
 * group chat on the main thread. A missing reply or an empty ID shows an error instead. The page
 * finishes whenever it stops, so leaving it for the chat also ends it.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.db.model.MFriend;
import com.db.model.MGroup;
import com.db.model.MGroupMember;
import com.db.model.MUser;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.db.service.MUserService;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.www.R;

public class CreatGroupWithNameActivity extends BaseActivity implements TextWatcher {

    public static void open(Context context) {
        Intent intent = new Intent(context, CreatGroupWithNameActivity.class);
        context.startActivity(intent);
    }

    private EditText mEditGroupName;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_creat_group_with_name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addTitleButton("建群");
        setTitleText("建群");

        mEditGroupName = findViewById(R.id.edit_creat_group_name);
        mEditGroupName.addTextChangedListener(this);
        // The field starts empty, so the title button starts disabled. afterTextChanged turns it
        // on and off as the user types.
        mTvMore.setEnabled(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    /**
     * The field is static, so the 2000 ms gate is shared by all instances of this page and still
     * holds after the page is finished and reopened.
     */
    private static long lastClickTime; //上次点击的时间

    @Override
    protected void moreClick(View view) {
        super.moreClick(view);
        final String name = mEditGroupName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showErrorToast("群名不允许为空");
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // Example: a click at t=1500 ms after one accepted at t=0 gives 1500 < 2000 and is dropped
        // without a toast. A click at t=2000 passes, updates lastClickTime and shows the loading
        // dialog.
        if (currentTimeMillis - lastClickTime >= 2000) { //没有双击高速
            lastClickTime = currentTimeMillis;
            showLoadingDialog(this);
        } else {
            return;
        }

        System.out.println("groupCreate -- open    open");
        // The worker thread posts all of its dialog and toast work through this main-looper
        // handler.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                CommandFeature feature = ClientService.creatGroupWithName(name);
                // A null response means no reply came back, and it is reported as a timeout.
                Command response = feature.getResponse();
                if (response == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                            ToastUtil.showErrorToast("请求超时");
                        }
                    });
                } else {
                    final String groupid = response.getStringParam("groupid");
                    if (!TextUtils.isEmpty(groupid)) {
                        MGroup mGroup = new MGroup();
                        mGroup.setGid(groupid);
                        mGroup.setName(name);
                        MGroupService.getInstance().save(mGroup, true);
                        //群建立要添加一个管理成员   就是群主本身
                        MUser muser = MUserService.getInstance().find();
                        MGroupMember groupMember = new MGroupMember();
                        groupMember.setAvatar(muser.getAvatar());
                        groupMember.setGid(groupid);
                        groupMember.setGrade(1); //群主权限
                        groupMember.setMid(muser.getLoginUserId());
                        groupMember.setName(muser.getNickname());
                        MGroupMemberService.getInstance().save(groupMember, false);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog();
                                GroupChatActivity.open(CreatGroupWithNameActivity.this, groupid);
                            }
                        });
                    } else {
                        // Clearing the timestamp lets the next click through at once, rather than
                        // waiting out the 2000 ms.
                        lastClickTime = 0;  //有异常  要重新建群  不能加锁
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog();
                                ToastUtil.showErrorToast("创建失败");
                            }
                        });
                    }
                }
            }
        });

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Spaces count toward the length, so a name of only spaces enables the button. moreClick
        // then trims it and shows the empty-name error.
        mTvMore.setEnabled(s.length() > 0);
    }

    /**
     * This callback interface is passed into AllMemberListAdapter. DeleteGroupMemberActivity
     * supplies an implementation with empty bodies for both methods.
     */
    public interface IGetMemberListener {
        void notifyAllFriendList(MFriend friend);

        void notifyMemberList(boolean isdelete, MFriend friend);
    }
}
