/*
 * Runs the registration screen of the easy-login flow: it reads phone, nickname, password and
 * SMS-code fields, checks the input and sends a register command through HttpHelper, then saves
 * the credentials to AuthUser and calls ImClient.login. Network callbacks run off the main thread
 * and report back by posting to LiveDataBus keys ("regist-code", "regist_error", "register" and
 * the loading-dialog key). Observers registered in onViewCreated turn those posts into toasts and
 * dialog dismissal. getCode stores the server's msgId and starts a 60-second countdown, and
 * checkCode sends that msgId with the typed code before calling sendRegist. WeChat sign-in is
 * started here, and QQ sign-in is handed to the host activity.
 */
package com.moe.www.fragment.easylogin;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.HLog;
import com.moe.core.utils.SharedUtil;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.HttpHelper;
import com.moe.network.utils.ByteUtils;
import com.moe.network.utils.Command;
import com.moe.network.utils.Md5;
import com.moe.network.v1.AuthUser;
import com.moe.network.v1.ImClient;
import com.moe.widget.view.BottomListDialog;
import com.moe.www.MOEApplication;
import com.moe.www.R;
import com.moe.www.activity.EasyLoginActivity;
import com.moe.www.fragment.BaseFragment;
import com.moe.www.utils.SpanStringUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RegistFragment extends BaseFragment implements TextWatcher {


    private ImageView mIvAddHeadImg;
    private TextView mTvBtnSendSmsCode;
    private TextView mTvBtnRegist;
    private EditText mEditPhone;
    private EditText mEditNickName;
    private EditText mEditPassWord;
    private EditText mEditSmsCode;
    private ImageView mIvWxLogin;
    private ImageView mIvQqLogin;
    private File cameraSavePath;
    private BottomListDialog dialog;
    /**
     * Set by a successful getCode reply and read by checkCode; a rejected getCode reply resets it
     * to an empty string, which makes checkCode stop early.
     */
    private String msgId;
    /**
     * Created lazily by showLoadingDialog and set back to null by dismissDialog, so each show
     * after a dismiss builds a new Dialog from the current context.
     */
    private Dialog loadingDialog;
    /**
     * Non-null only while attached to an EasyLoginActivity host; the QQ click handler calls
     * through it.
     */
    private EasyLoginActivity loginActivity;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_easy_regist;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The SMS-code panel starts hidden, so the register button's click path goes straight to
        // sendRegist without a code.
        view.findViewById(R.id.ll_regist_sms_code_pannel).setVisibility(View.GONE);
        mIvAddHeadImg = view.findViewById(R.id.icon_add_head_img);
        mTvBtnSendSmsCode = view.findViewById(R.id.tv_btn_send_code_easy_regist);
        mTvBtnRegist = view.findViewById(R.id.tv_btn_register_easy_regist);
        mEditPhone = view.findViewById(R.id.edit_code_easy_regist_phone);
        mEditNickName = view.findViewById(R.id.edit_login_name_easy_regist);
        mEditPassWord = view.findViewById(R.id.edit_login_password_easy_regist);
        mEditSmsCode = view.findViewById(R.id.edit_sms_code_easy_regist);
        mIvWxLogin = view.findViewById(R.id.iv_wx_login);
        mIvQqLogin = view.findViewById(R.id.iv_qq_login);

        String qqAppId = "1";
        String wxAppId = "1";

        // The panel is shown only if at least one id is longer than 5 characters; inside it, an
        // icon is hidden only if its id is shorter than 5, so an id of exactly 5 keeps its icon.
        // With both ids one character long, the else branch runs and the whole third-party panel
        // is hidden.
        if (qqAppId.length() > 5 || wxAppId.length() > 5) {
            if (qqAppId.length() < 5) {
                mIvQqLogin.setVisibility(View.GONE);
            }

            if (wxAppId.length() < 5) {
                mIvWxLogin.setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.ll_third_part_login).setVisibility(View.GONE);
        }


        // throttleFirst drops repeat clicks that arrive within Constant.CLICK_DELAY milliseconds
        // of the first, so one tap cannot start two requests.
        RxView.clicks(mIvWxLogin).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            wxLogin();
        });
        RxView.clicks(mIvQqLogin).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            loginActivity.loginWithQq();
        });
        // Observers registered with observe(this, ...) are bound to this fragment's lifecycle and
        // receive the values the background callbacks post to these keys.
        LiveDataBus.get().with("regist-code", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                ToastUtil.showErrorToast(s);
            }
        });

        // Any value on this key dismisses the dialog; the Boolean itself is not checked.
        LiveDataBus.get().with(ELiveDataBusKey.LOADING_DIALOG.name(), Boolean.class).observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                dismissDialog();
            }
        });

        RxView.clicks(mTvBtnRegist).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            sendRegist();
        });

        RxView.clicks(mTvBtnSendSmsCode).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            String phone = mEditPhone.getText().toString().trim();
            getCode(phone);
        });
        // All four fields share one watcher, so afterTextChanged rechecks every field whichever
        // one changed.
        mEditPhone.addTextChangedListener(this);
        mEditNickName.addTextChangedListener(this);
        mEditPassWord.addTextChangedListener(this);
        mEditSmsCode.addTextChangedListener(this);
        // When the "auth" key fires, the trimmed phone is stored as the last user id and the MD5
        // of the trimmed password as the stored password; each is saved only if non-empty.
        LiveDataBus.get().with("auth", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {

                String userName = mEditPhone.getText().toString().trim();
                if (!TextUtils.isEmpty(userName)) {
                    AuthUser authUser = AuthUser.getAuthUser();
                    authUser.setLastUserid(userName);
                    authUser.save();
                }

                String passWord = mEditPassWord.getText().toString().trim();
                if (!TextUtils.isEmpty(passWord)) {
                    AuthUser authUser = AuthUser.getAuthUser();
                    authUser.setPassword(Md5.md5(passWord));
                    authUser.save();
                }

            }
        });
        LiveDataBus.get().with("register", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                ToastUtil.showSuccessToast("注册成功");
            }
        });

        LiveDataBus.get().with("regist_error", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                dismissDialog();
                ToastUtil.showErrorToast(s);
            }
        });
        // Turning off long-click, plus the insertion callback below on API 23 and up, stops the
        // selection and paste menu from opening on the nickname field.
        mEditNickName.setLongClickable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mEditNickName.setCustomInsertionActionModeCallback(new ActionModeCallbackInterceptor());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 101 builds a JPEG path in external storage whose file name is the
            // current time in milliseconds, for example "/1700000000000.jpg" under the storage
            // root.
            case 101:
                //新建Path
                cameraSavePath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg");
                break;
        }
    }


    @Override
    protected void titleMoreClick(View view) {

    }

    /**
     * Stops with a toast on an empty phone. Otherwise it sends a getCode command with the JSON
     * bytes passed through ByteUtils.byte2hex in the "req" form field, and decodes the reply with
     * hex2byte before parsing it as a Command.
     */
    private void getCode(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showErrorToast("请输入手机号");
            return;
        }
        showLoadingDialog();
        Command command = new Command("getCode");
        command.setParam("phone", phone);
        String json = command.toJSON();

        FormBody formBody = new FormBody.Builder().add("req", ByteUtils.byte2hex(json.getBytes())).build();
        Request request = new Request.Builder().url("http://regist-server.example:5010/api/getCode").post(formBody).build();
        // Connecting gets 6 seconds and reading the response gets 10 seconds before OkHttp reports
        // a failure.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        // OkHttp runs these callbacks on a background thread, so the code changes the button
        // through View.post and reaches UI observers through LiveDataBus.postValue.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only the dialog is closed and the button re-enabled; no
                // toast is posted.
                mTvBtnSendSmsCode.post(() -> mTvBtnSendSmsCode.setEnabled(true));
                LiveDataBus.get().with(ELiveDataBusKey.LOADING_DIALOG.name()).postValue(false);
                System.out.println("getCodeForRegister: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    final byte[] bytes = ByteUtils.hex2byte(json);
                    String s = new String(bytes);
                    System.out.println("easy-regist  result :" + s);
                    LiveDataBus.get().with(ELiveDataBusKey.LOADING_DIALOG.name()).postValue(false);
                    Command reply = Command.parse(s);

                    // On success the msgid is kept for checkCode, the countdown starts and the
                    // button stays disabled until onFinish. On a rejection the server's "msg" is
                    // shown and the button is enabled again.
                    if (reply.getBooleanParam("result")) {
                        msgId = reply.getStringParam("msgid");
                        mTimer.start();
                        LiveDataBus.get().with("regist-code").postValue("请注意查收验证码");
                        mTvBtnSendSmsCode.post(() -> mTvBtnSendSmsCode.setEnabled(false));
                    } else {
                        msgId = "";
                        LiveDataBus.get().with("regist-code").postValue(reply.getStringParam("msg"));
                        mTvBtnSendSmsCode.post(() -> mTvBtnSendSmsCode.setEnabled(true));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LiveDataBus.get().with(ELiveDataBusKey.LOADING_DIALOG.name()).postValue(false);
                    LiveDataBus.get().with("regist-code").postValue("发送验证码失败");
                }
            }
        });
    }

    /**
     * Runs for 60 seconds and ticks every second; at 59000 ms left the button reads "59s" because
     * of integer division by 1000. When it finishes, the button is enabled again and shows its
     * retry label.
     */
    CountDownTimer mTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mTvBtnSendSmsCode.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            mTvBtnSendSmsCode.setEnabled(true);
            mTvBtnSendSmsCode.setText("重新获取");
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the countdown here means later ticks do not write to a button whose view is
        // gone.
        mTimer.cancel();
    }

    /**
     * Needs both a typed code and a msgId from an earlier successful getCode; because "|" is used,
     * both isEmpty checks always run before the toast.
     */
    private void checkCode() {
        String code = mEditSmsCode.getText().toString().trim();

        if (TextUtils.isEmpty(code) | TextUtils.isEmpty(msgId)) {
            ToastUtil.showErrorToast("请先验证手机号");
            return;
        }
        showLoadingDialog();
        Command c = new Command();
        c.setParam("code", code);
        c.setParam("msgId", msgId);

        // This is the command that is sent; the server reads the id under the lowercase key
        // "msgid".
        Command command = new Command("checkCode");
        command.setParam("msgid", msgId);
        command.setParam("code", code);
        String json = command.toJSON();
        FormBody formBody = new FormBody.Builder().add("req", ByteUtils.byte2hex(json.getBytes())).build();
        Request request = new Request.Builder().url("http://regist-server.example:5010/api/checkCode").post(formBody).build();
        // This client is built without custom timeouts, so OkHttp's defaults apply.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LiveDataBus.get().with(ELiveDataBusKey.LOADING_DIALOG.name()).postValue(false);
                System.out.println("checkCode: " + e.getMessage());
                LiveDataBus.get().with("regist-code").postValue("验证码错误");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    final byte[] bytes = ByteUtils.hex2byte(json);
                    String s = new String(bytes);
                    LiveDataBus.get().with(ELiveDataBusKey.LOADING_DIALOG.name()).postValue(false);
                    System.out.println("checkCode: " + s);
                    Command reply = Command.parse(s);
                    // Registration goes ahead only when the server confirms the code; otherwise
                    // the server's message is shown and nothing else changes.
                    if (reply.getBooleanParam("result")) {
                        sendRegist();
                    } else {
                        LiveDataBus.get().with("regist-code").postValue(reply.getStringParam("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The checks run in order: password, then nickname, then nickname-is-a-phone, then nickname
     * characters. The first one that fails shows its toast and returns before the loading dialog
     * opens.
     */
    private void sendRegist() {
        final String phone = mEditPhone.getText().toString().trim();
        final String name = mEditNickName.getText().toString().trim();
        final String pwd = mEditPassWord.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showErrorToast("请填写密码");
            return;
        }

        if (TextUtils.isEmpty(name)) {
            ToastUtil.showErrorToast("请填写昵称");
            return;
        }

        // Matches an 11-digit string that starts with one of the listed prefixes. For example,
        // "13812345678" is "13" plus "8" plus eight digits and is rejected as a nickname, while
        // "12812345678" has no listed prefix and passes this check.
        String regex = "^((13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(17[0-9])|(18[0,5-9]))\\d{8}$";
        if (name.matches(regex)) {
            ToastUtil.showErrorToast("用户名不允许为手机号");
            return;
        }

        if (!SpanStringUtils.hasOnlyNameChars(name)) {
            ToastUtil.showErrorToast("用户名只能包含中文英文数字");
            return;
        }
        showLoadingDialog();

        // Only the nickname and the MD5 of the password are sent; the plain password is not put
        // into the command.
        Command command = new Command();
        command.setParam("nickname", name);
        command.setParam("password", Md5.md5(pwd));
        HttpHelper.with(getContext()).setAction("register").setDefaultHttpUrl().setPostRequestListener(new HttpHelper.PostRequestListener() {
            @Override
            public void onSuccess(Command command) {
                HLog.i("msg-recv", "  on http success");
                LiveDataBus.get().with(ELiveDataBusKey.LOADING_DIALOG.name()).postValue(false);
                String id = command.getStringParam("id");
                LiveDataBus.get().with("register").postValue(id);
                AuthUser authUser = AuthUser.getAuthUser();
                authUser.setAccount(name);
                authUser.setPassword(Md5.md5(pwd));
                authUser.save();
                ImClient.login(authUser);
            }

            @Override
            public void onFailer(String msg) {
                LiveDataBus.get().with(ELiveDataBusKey.LOADING_DIALOG.name()).postValue(false);
                LiveDataBus.get().with("regist_error").postValue(msg);
            }

            @Override
            public void onCompleate() {

            }
        }).request(command);
    }

    /**
     * Returns early if the dialog is already showing, so repeated calls do not stack dialogs. The
     * dialog cannot be cancelled by the back key or by an outside touch, so only dismissDialog
     * closes it.
     */
    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(getContext(), R.style.loading_dialog);
            loadingDialog.setContentView(R.layout.layout_loading_dialog);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (loadingDialog.isShowing()) {
            return;
        }
        loadingDialog.show();
    }

    /**
     * Clearing the field even when the dialog was not showing forces the next showLoadingDialog to
     * build a new one.
     */
    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves loginActivity null, so a QQ click in that case would fail when it
        // calls loginQq on null.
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
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String phone = mEditPhone.getText().toString().trim();
        String code = mEditSmsCode.getText().toString().trim();
        String nickName = mEditNickName.getText().toString().trim();
        String passWord = mEditPassWord.getText().toString().trim();
        if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(code) &&
                TextUtils.isEmpty(nickName) && TextUtils.isEmpty(passWord)) {
            mTvBtnRegist.setEnabled(false);
        } else {
            mTvBtnRegist.setEnabled(true);
        }
    }

    // Suppresses the text selection/paste menu on the nickname field.
    private class ActionModeCallbackInterceptor implements ActionMode.Callback {
        /**
         * Returning false here cancels the action mode before its menu is shown, so no cut, copy
         * or paste options appear.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

    }

    /**
     * Stops with a toast if the WeChat client is not installed. Otherwise it clears the stored
     * last user id, records "wx" as the login method and sends an auth request asking for
     * user-info scope. The state is set to the current time in milliseconds, and the reply is
     * handled outside this fragment.
     */
    public void wxLogin() {
        if (!MOEApplication.mWxApi.isWXAppInstalled()) {
            ToastUtil.showErrorToast("您还未安装微信客户端");
            return;
        }
        AuthUser authUser = AuthUser.getAuthUser();
        authUser.setLastUserid("");
        authUser.save();
        SharedUtil.putString(getContext(), "login_method", "wx");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        MOEApplication.mWxApi.sendReq(req);
    }

}
