/*
 * Fills the field with the stored group's name. On 保存 it sends a profile update that carries only
 * the name, on a worker thread, while the loading dialog is shown. Only when the reply's "result"
 * is true are the stored group and its room updated with save(..., true), and then the page
 * finishes with a success toast. A null response or a false result only shows a toast and leaves
 * the page open.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.db.model.MGroup;
import com.db.model.MRoom;
import com.db.service.MGroupService;
import com.db.service.MRoomService;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.utils.Command;
import com.moe.www.R;

/**
 * Renames a group (extra "gid"); the new name is stored on the group and its room.
 */
public class EditGroupNameActivity extends BaseActivity {
    private String gid;
    private EditText mEditName;

    public static void open(Context context, String gid) {
        context.startActivity(new Intent(context, EditGroupNameActivity.class).putExtra("gid", gid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_group_name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("修改群名");
        addTitleButton("保存");
        gid = getIntent().getStringExtra("gid");
        mEditName = findViewById(R.id.edit_group_name);
        // When the group is not stored, the field starts empty.
        MGroup group = MGroupService.getInstance().find(gid);
        if (group != null) {
            mEditName.setText(group.getName());
        }
    }

    @Override
    protected void moreClick(View view) {
        // Trimmed, so a name made only of spaces counts as empty and is refused before any request
        // is sent.
        String name = mEditName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showErrorToast("群名不允许为空");
            return;
        }
        showLoadingDialog(this);
        ThreadUtils.execute(() -> {
            // Runs on the ThreadUtils worker. A null response is treated below as a timeout.
            Command response = ClientService.groupUpdateProfile(gid, name, null, null, null).getResponse();
            // Dismissed before any outcome is handled. dismissDialog posts to the UI thread
            // itself, so calling it here is fine.
            dismissDialog();
            if (response == null) {
                ToastUtil.showErrorToast("请求超时，请检查网络");
            } else if (!response.getBooleanParam("result")) {
                ToastUtil.showErrorToast(response.getStringParam("msg"));
            } else {
                // The group and its room each carry the name and are looked up again here. Either
                // one may be missing and is then skipped.
                MGroup group = MGroupService.getInstance().find(gid);
                if (group != null) {
                    group.setName(name);
                    MGroupService.getInstance().save(group, true);
                }
                MRoom room = MRoomService.getInstance().find(gid);
                if (room != null) {
                    room.setTitle(name);
                    MRoomService.getInstance().save(room, true);
                }
                ToastUtil.showSuccessAndFinishPage(this, "修改成功");
            }
        });
    }
}
