/*
 * Login screen for phone and password, with WeChat and QQ entry points. sendLogin saves the
 * account and MD5 password to AuthUser, starts a socket login through ImClient, and shows a
 * loading dialog that posts a 10 second timeout task. Results come back through LiveDataBus: the
 * auth event cancels the timeout and re-saves the password, and login-402 cancels it, shows the
 * message and closes the dialog. WeChat login sends an authorization request, QQ login is
 * delegated to the hosting EasyLoginActivity, and the text watcher keeps the login button enabled
 * only while both fields are filled.
 */
package com.moe.www.fragment.easylogin;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.SharedUtil;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.utils.Md5;
import com.moe.network.v1.AuthUser;
import com.moe.network.v1.ImClient;
import com.moe.www.MOEApplication;
import com.moe.www.R;
import com.moe.www.activity.EasyLoginActivity;
import com.moe.www.fragment.BaseFragment;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.concurrent.TimeUnit;

public class LoginFragment extends BaseFragment implements TextWatcher {

    /**
     * Set only when the host is EasyLoginActivity. The QQ button calls it, so that host is
     * required.
     */
    private EasyLoginActivity loginActivity;
    private EditText mEditPhone;
    private EditText mEditPw;
    private ImageView mIvWxLogin;
    private ImageView mIvQqLogin;
    private TextView mTvBtnLogin;

    /**
     * Created on the main thread in onViewCreated, so tipsRunnable runs there; every
     * removeCallbacks call depends on this one instance.
     */
    private Handler handler;

    private Dialog loadingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_easy_login;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();
        mEditPhone = view.findViewById(R.id.edit_login_phone_easy_login);
        mEditPw = view.findViewById(R.id.edit_login_password_easy_login);
        mTvBtnLogin = view.findViewById(R.id.tv_btn_login_easy_login);
        mIvWxLogin = view.findViewById(R.id.iv_wx_login);
        mIvQqLogin = view.findViewById(R.id.iv_qq_login);
        mEditPhone.addTextChangedListener(this);
        mEditPw.addTextChangedListener(this);
        String wxLogin = "1";
        String qqLogin = "1";
        // Both values are "1", length 1, so this branch runs and the whole third-party panel is
        // hidden. The else branch applies only when a value is longer than 5 characters.
        if (wxLogin.length() <= 5 && qqLogin.length() <= 5) {
            view.findViewById(R.id.ll_third_part_login).setVisibility(View.GONE);
        } else {
            if (qqLogin.length() < 5) {
                mIvQqLogin.setVisibility(View.GONE);
            }
            if (qqLogin.length() < 5) {
                mIvWxLogin.setVisibility(View.GONE);
            }
        }

        //初始化时候，如果sp中含有用户名，设置到界面中
        String username = AuthUser.getAuthUser().getAccount();
        if (!TextUtils.isEmpty(username)) {
            mEditPhone.setText(username);
        }
        //监听auth 提示登录信息
        LiveDataBus.get().with("auth", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String error) {
                // The password field is still filled at this point, so its MD5 hash is saved again
                // on the auth event.
                String pw = mEditPw.getText().toString().trim();
                if (!TextUtils.isEmpty(pw)) {
                    AuthUser authUser = AuthUser.getAuthUser();
                    authUser.setPassword(Md5.md5(pw));
                    authUser.save();
                }

                // Only the timeout task is cancelled here; the dialog is left open.
                handler.removeCallbacks(tipsRunnable);
            }
        });
        //登录失败提示信息
        LiveDataBus.get().with("login-402", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String msg) {
                ToastUtil.showErrorToast(msg);
                handler.removeCallbacks(tipsRunnable);
                dismissDialog();
            }
        });

        //添加点击事件
        RxView.clicks(mTvBtnLogin).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(it -> {
            //发送socket请求 实现登录
            sendLogin();
        });
        RxView.clicks(mIvWxLogin).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(it -> {
            //调用微信授权 获取code
            wxLogin();
        });

        RxView.clicks(mIvQqLogin).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(it -> {
            //调用QQ登录
            loginActivity.loginWithQq();
        });
    }

    /**
     * Fires 10 seconds after showLoadingDialog unless an auth or login-402 event removes it first.
     * It closes the dialog and shows a timeout toast.
     */
    private Runnable tipsRunnable = () -> {
        dismissDialog();
        ToastUtil.showErrorToast("网络连接超时");
    };

    private void sendLogin() {
        String phone = mEditPhone.getText().toString().trim();
        String pw = mEditPw.getText().toString().trim();
        AuthUser authUser = AuthUser.getAuthUser();

        // The phone number becomes both the last user id and the account, and only the MD5 hash of
        // the password is stored.
        authUser.setLastUserid(phone);
        authUser.setAccount(phone);
        authUser.setPassword(Md5.md5(pw));
        authUser.save();
        //socket登录
        ImClient.login(authUser);

        //显示登录提示框
        showLoadingDialog();
        //关闭输入键盘
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(mEditPw.getWindowToken(), 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String phone = mEditPhone.getText().toString().trim();
        String pw = mEditPw.getText().toString().trim();

        // afterTextChanged fires for either field, so both are re-read each time; whitespace-only
        // input counts as empty after trim.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pw)) {
            mTvBtnLogin.setEnabled(true);
        } else {
            mTvBtnLogin.setEnabled(false);
        }
    }

    @Override
    protected void titleMoreClick(View view) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EasyLoginActivity) {
            loginActivity = (EasyLoginActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginActivity = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding clears the phone field. Showing again fills it with the last user id, or with the
        // account when that is empty, for example after wxLogin has cleared it.
        if (hidden) {
            mEditPhone.setText("");
        } else {
            AuthUser authUser = AuthUser.getAuthUser();
            String lastUserId = authUser.getLastUserid();
            lastUserId = TextUtils.isEmpty(lastUserId) ? authUser.getAccount() : lastUserId;
            mEditPhone.setText(lastUserId);
        }
    }

    //显示登录客户提示框
    public void showLoadingDialog() {
        // The dialog is built lazily and rebuilt after each dismissDialog, which drops the
        // reference.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext(), R.style.loading_dialog);
            loadingDialog.setContentView(R.layout.layout_loading_dialog);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        // An already showing dialog returns early, so a second timeout task is never queued for
        // the same dialog.
        if (loadingDialog.isShowing()) {
            return;
        }
        loadingDialog.show();
        // 10 秒后提示超时
        handler.postDelayed(tipsRunnable, 10000);
    }

    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public void wxLogin() {
        // Without the WeChat app the request cannot be sent, so the user gets a toast and nothing
        // is saved.
        if (!MOEApplication.mWxApi.isWXAppInstalled()) {
            ToastUtil.showErrorToast("您还未安装微信客户端");
            return;
        }
        AuthUser authUser = AuthUser.getAuthUser();
        // Clearing the last user id makes onHiddenChanged fall back to the account the next time
        // this fragment is shown.
        authUser.setLastUserid("");
        authUser.save();
        SharedUtil.putString(getContext(), "login_method", "wx");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is the current time in milliseconds, so it changes with each request.
        req.state = String.valueOf(System.currentTimeMillis());
        MOEApplication.mWxApi.sendReq(req);
    }

    @Override
    public void onDestroy() {
        // Dismissing the dialog and removing the timeout here keeps tipsRunnable from touching the
        // dialog after the fragment is destroyed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacks(tipsRunnable);
        }
        super.onDestroy();
    }
}
