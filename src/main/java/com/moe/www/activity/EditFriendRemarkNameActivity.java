/*
 * Lets the user set an alias for the friend whose id comes in the "fid" extra. The update button
 * is enabled only while the field is non-empty. onRemarkNameEdit trims the text and sends
 * friendUpdate on a ThreadUtils worker. On success it writes the alias to the local MFriend,
 * writes the title of the matching MRoom if one exists, returns RESULT_OK and finishes. A refusal
 * shows the server's "msg". The loading dialog is dismissed on the main looper after every
 * outcome.
 */
package com.moe.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.db.model.MFriend;
import com.db.model.MRoom;
import com.db.service.MFriendService;
import com.db.service.MRoomService;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.widget.UIKits;
import com.moe.www.R;

/**
 * 修改备注
 */
public class EditFriendRemarkNameActivity extends BaseActivity {
    private EditText mEditRemarkName;
    private Button   mBtnUpdate;
    private String   fid; //好友id

    /**
     * Started for a result so the caller gets RESULT_OK after a successful update and can refresh.
     */
    public static void open(BaseActivity baseActivity, String fid) {
        Intent it = new Intent(baseActivity, EditFriendRemarkNameActivity.class);
        it.putExtra("fid", fid);
        baseActivity.startActivityForResult(it, Constant.RequestKey.R_KEY_EDIT_FRIEND_REMARK_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("修改备注");
        initTitleWithNoMoreBtn();
        fid = getIntent().getStringExtra("fid");
        mEditRemarkName = findViewById(R.id.edit_friend_remark_name);
        mBtnUpdate = findViewById(R.id.btn_update);
        UIKits.linkEditAndDel(mEditRemarkName, findViewById(R.id.iv_friend_remark_name_del));
        mEditRemarkName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only emptiness is checked here, not whitespace. For example, "   " enables the
            // button, but onRemarkNameEdit trims it to "" and shows the empty-name toast instead
            // of sending.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    mBtnUpdate.setEnabled(false);
                } else {
                    mBtnUpdate.setEnabled(true);
                }
            }
        });

    }

    public void onRemarkNameEdit(View view) {
        // Messages are posted through this main-looper handler because the work below runs off the
        // UI thread, and toasts and the dialog must be touched on the UI thread.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        String  name      = mEditRemarkName.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            showLoadingDialog(this);
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // The friend id and the trimmed name are sent. The reply is checked right
                    // after this call, on the same worker thread.
                    CommandFeature feature = ClientService.friendUpdate(fid, null, name);
                    // With no response, neither the success branch nor the error toast runs. Only
                    // the dialog dismissal below happens.
                    if (feature.hasResponse()) {
                        Command command = feature.getResponse();
                        if (command.getBooleanParam("result")) {
                            // The friend and the room are both looked up by fid. The room title is
                            // updated only when such a room exists locally.
                            MFriend friend = MFriendService.getInstance().find(fid);
                            friend.setAlias(name);
                            MFriendService.getInstance().save(friend, true);
                            MRoom room = MRoomService.getInstance().find(fid);
                            if (room != null) {
                                room.setTitle(name);
                                MRoomService.getInstance().save(room, true);
                            }
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            String msg = command.getStringParam("msg");
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showErrorToast(msg);
                                }
                            });
                        }

                    }
                    // Posted for every outcome, including success and no response, so the dialog
                    // never stays open.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                        }
                    });
                }
            });
        } else {
            ToastUtil.showErrorToast("备注名不可为空");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_friend_remarkname;
    }
}
