/*
 * Shows a group's announcement, read from the local MGroup for the "gid" extra. It lets members
 * with a non-zero grade edit and save it. Members with grade 0 get a disabled field and no save
 * button. The save button routes to moreClick, which checks the trimmed length and sends
 * groupUpdateProfile on a ThreadUtils worker. On success it stores the text in the local group,
 * posts non-empty text on UPDATE_ANNOUNCE, returns it to the caller under "announce" and finishes.
 */
package com.moe.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.db.model.MGroup;
import com.db.model.MGroupMember;
import com.db.service.MGroupMemberService;
import com.db.service.MGroupService;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.ClientService;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.www.R;

public class EditGroupAnnounceActivity extends BaseActivity {
    private String        gid;
    private EditText      mEditAnnounce;
    private LinearLayout  mLlBottemLine;
    private MGroup        group;
    private MGroupMember  meMember;


    public static void open(BaseActivity baseActivity, String gid) {
        Intent it = new Intent(baseActivity, EditGroupAnnounceActivity.class);
        it.putExtra("gid", gid);
        baseActivity.startActivityForResult(it, Constant.RequestKey.R_KEY_EDIT_GROUP_ANNOUNCE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("设置群公告");
        initTitleWithNoMoreBtn();
        gid = getIntent().getStringExtra("gid");
        group = MGroupService.getInstance().find(gid);
        meMember = MGroupMemberService.getInstance().find(gid, UserInfoBean.getId());
        mEditAnnounce = findViewById(R.id.edit_group_annouce);
        mLlBottemLine = findViewById(R.id.ll_announce_bottem);
        // The member record comes from the local store for the current user's id. Grade 0 is
        // treated as read-only, and any other grade may edit.
        if (meMember.getGrade() == 0) {
            //不可编辑
            mEditAnnounce.setCursorVisible(false);
            mEditAnnounce.setEnabled(false);
            mEditAnnounce.setClickable(false);
        } else {
            addTitleButton("保存");
        }
        // The field is pre-filled only when an announcement exists, so an empty one leaves the
        // field blank.
        if (!TextUtils.isEmpty(group.getAnnouncement())) {
            mEditAnnounce.setText(group.getAnnouncement());
        }

        mEditAnnounce.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This only warns; it does not cut the text. The warning appears from 250
                // characters on, yet moreClick rejects only a trimmed length above 250. For
                // example, exactly 250 characters shows the toast while typing but still saves,
                // while 251 is refused.
                if (s.length() >= 250) {
                    ToastUtil.showErrorToast("字数最多250字");
                }
            }
        });


    }

    @Override
    protected void moreClick(View view) {
        super.moreClick(view);
        // The text is trimmed, so surrounding spaces neither count toward the limit nor get saved.
        String announce = mEditAnnounce.getText().toString().trim();
        if(announce.length() > 250){
            ToastUtil.showErrorToast("字数最多250字");
            return;
        }
        // When the group is not found locally, the tap does nothing.
        if(group != null){
            ThreadUtils.execute(() -> {
                CommandFeature feature = ClientService.groupUpdateProfile(
                        gid,
                        "",
                        null,
                        null,
                        announce
                );
                // A null response is treated like a refusal and shows the timeout toast.
                Command command = feature.getResponse();
                if (command != null && command.getBooleanParam("result")) { // 请求成功
                    group.setAnnouncement(announce);
                    MGroupService.getInstance().save(group,true);
                    // An empty announcement is still saved locally and returned in the result
                    // intent, but it is not posted on the bus.
                    if (!TextUtils.isEmpty(announce)) {
                        LiveDataBus.get().with(ELiveDataBusKey.UPDATE_ANNOUNCE.name()).postValue(announce);
                    }
                    // The caller receives the saved text under "announce" together with RESULT_OK.
                    Intent it = new Intent();
                    it.putExtra("announce", announce);
                    setResult(RESULT_OK,it);
                    ToastUtil.showSuccessAndFinishPage(this,"请求成功");
                } else {
                    ToastUtil.showErrorToast("请求超时，请检查网络");
                }
            });
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_group_announce;
    }
}
