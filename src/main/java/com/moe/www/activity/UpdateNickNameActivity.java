/*
 * Edits the user's nickname. The field starts with the stored nickname, and the title bar's 保存
 * button checks the input, sends it to the server in the background and saves it locally before
 * closing.
 */
package com.moe.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.db.model.MUser;
import com.db.service.MUserService;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.www.R;

/** Edits the nickname; answers its opener's request 1003 with RESULT_OK once saved. */
public class UpdateNickNameActivity extends BaseActivity {
    private EditText mEditName;

    public static void open(BaseActivity activity) {
        activity.startActivityForResult(new Intent(activity, UpdateNickNameActivity.class), Constant.RequestKey.R_KEY_EDIT_UPDATE_NICK_NAME);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_update_nick_name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("修改昵称");
        addTitleButton("保存");
        mEditName = findViewById(R.id.edit_nick_name);
        mEditName.setText(MUserService.getInstance().find().getNickname());
    }

    @Override
    protected void moreClick(View v) {
        String name = mEditName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showErrorToast("请填写昵称");
            return;
        }
        // The network update runs on a worker thread and is not awaited; only the name is passed,
        // with null and 0 for the other fields.
        ThreadUtils.execute(() -> ClientService.updateUserInfo(null, 0, null, null, name));
        // The local record is updated right away, before RESULT_OK is set, so the new name is
        // already stored when the opener gets the result.
        MUser me = MUserService.getInstance().find();
        me.setNickname(name);
        MUserService.getInstance().save(me);
        setResult(RESULT_OK);
        finish();
    }
}
