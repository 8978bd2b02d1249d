/*
 * Lets the signed-in user set a new login password. Each edit runs afterTextChanged, which enables
 * or disables the title view mTvMore depending on whether the trimmed field is empty. moreClick
 * digests the text with Md5 and sends it through ClientService.updatePassword on a worker thread.
 * A true "result" stores the same digest in the saved AuthUser and closes the page with a success
 * toast; any other outcome dismisses the loading dialog and shows an error toast.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.network.utils.Md5;
import com.moe.network.v1.AuthUser;
import com.moe.widget.UIKits;
import com.moe.www.R;

public class ResetPasswordActivity extends BaseActivity implements TextWatcher {

    /**
     * Single input; its trimmed text is both the enable check and the value that gets digested and
     * sent.
     */
    private EditText mEditNewPw;

    /**
     * Plain launch with no request code, so the caller receives no result from this page.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ResetPasswordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addTitleButton("完成");
        setTitleText("密码重置");
        mEditNewPw = findViewById(R.id.edit_new_pw);
        // Registering this activity as the watcher is what lets afterTextChanged re-check the
        // field after every edit.
        mEditNewPw.addTextChangedListener(this);
        UIKits.linkEditAndDel(mEditNewPw, findViewById(R.id.iv_new_pw_del));

    }

    @Override
    protected void moreClick(View view) {
        super.moreClick(view);
        //网络请求
        String newPassword = mEditNewPw.getText().toString().trim();
        // Whitespace-only input such as "   " trims to "" and only shows the empty-password toast,
        // with no dialog or request.
        if (!TextUtils.isEmpty(newPassword)){
            showLoadingDialog(this);
            // The digest is computed on the UI thread and captured by the worker lambda, so the
            // request never sees the raw text.
            String handledPassword = Md5.md5(newPassword);
            ThreadUtils.execute(() -> {
                CommandFeature feature = ClientService.updatePassword(handledPassword);
                // Two failure paths end the same way: no response at all, or a response whose
                // "result" is false; both close the dialog and show the retry toast.
                if (feature.hasResponse()) {
                    Command command = feature.getResponse();
                    if (command.getBooleanParam("result")) {
                        //成功密码重置
                        AuthUser authUser = AuthUser.getAuthUser();
                        // The stored password is the same Md5 digest that was sent, so the local
                        // AuthUser matches what the server accepted.
                        authUser.setPassword(Md5.md5(newPassword));
                        authUser.save();
                        ToastUtil.showSuccessAndFinishPage(this, "设置成功");

                    } else {
                        //在本页面提示错误。
                        dismissDialog();
                        ToastUtil.showErrorToast("操作错误，请重试");
                    }
                } else {
                    dismissDialog();
                    ToastUtil.showErrorToast("操作错误，请重试");
                }
            });

        }else {
            //toast提示用户
            ToastUtil.showErrorToast("密码不可以为空");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Reads the field rather than s and trims it, so a field of only spaces still disables the
        // button.
        String newPassword = mEditNewPw.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)){
            mTvMore.setEnabled(false);
        } else {
            mTvMore.setEnabled(true);
        }
    }


}
