/*
 * Runs a login screen with two modes, account plus password or phone plus SMS code, and the
 * visible input layout decides which mode onLogin, afterTextChanged and the auth observer act on.
 * Password mode stores the MD5 of the typed password on the shared AuthUser and calls
 * ImClient.login. Code mode needs three steps in order: getCode asks for a code and its reply
 * posts a msgid on the bus, then onLogin calls checkSmsCode, whose true result logs in with the
 * password the server returns. Results come back through LiveDataBus keys observed in onCreate. A
 * successful auth saves the last user, opens the home screen and finishes this screen when it
 * stops.
 */
package com.moe.www.activity;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.moe.core.utils.Constant;
import com.moe.core.utils.MLog;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.utils.ByteUtils;
import com.moe.network.utils.Command;
import com.moe.network.utils.Md5;
import com.moe.network.v1.AuthUser;
import com.moe.network.v1.ImClient;
import com.moe.www.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends BaseActivity implements TextWatcher {


    private EditText mEidtPhone;
    private EditText mEidtPassword;
    private EditText mEidtCodePhone;
    private EditText mEidtCodePassword;
    private View mBtnLogin;
    private TextView mTvLoginTab;
    private TextView mTvCode;
    private TextView mTvCodeLoginTab;
    private View mTabLineLeft;
    private View mTabLineRight;
    private View mLoginLayout;
    private View mCodeLoginLayout;
    /**
     * Not read or written by any method of this class.
     */
    private boolean mIsCurrentLeftTab;
    /**
     * Set only by the auth observer after it opens the home screen; onStop reads it, so this
     * screen closes after the new one has covered it.
     */
    private boolean needFinishcurrent;
    /**
     * Password the server returns from a successful code check; the auth observer saves it for
     * code-mode logins, because that mode has no typed password to hash.
     */
    private String pwd;


    public static void open(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void moreClick(View v) {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginLayout = findViewById(R.id.layout_pw_input_login);
        mCodeLoginLayout = findViewById(R.id.layout_code_input_login);
        mTvLoginTab = findViewById(R.id.tv_login_tab_text);
        mTvCodeLoginTab = findViewById(R.id.tv_code_login_text);
        mTabLineLeft = findViewById(R.id.v_line_left);
        mTabLineRight = findViewById(R.id.v_line_right);
        mEidtPhone = findViewById(R.id.edit_login_phone);
        mEidtPassword = findViewById(R.id.edit_login_password);
        mEidtCodePhone = findViewById(R.id.edit_code_login_phone);
        mEidtCodePassword = findViewById(R.id.edit_code_login_password);
        mTvCode = findViewById(R.id.tv_btn_send_code);
        // One watcher serves all four inputs, so the login button's enabled state is worked out
        // again after every edit in either mode.
        mEidtPhone.addTextChangedListener(this);
        mEidtPassword.addTextChangedListener(this);
        mEidtCodePhone.addTextChangedListener(this);
        mEidtCodePassword.addTextChangedListener(this);
        mBtnLogin = findViewById(R.id.tv_btn_login);
        //显示最近登录用户
        String lastUserid = AuthUser.getAuthUser().getLastUserid();
        // Prefills the password-mode account field; when no last user is stored the field gets
        // whatever getLastUserid returns.
        mEidtPhone.setText(lastUserid);
        // INVISIBLE hides the view but keeps its space in the layout, unlike GONE.
        findViewById(R.id.ll_code_login_top_btn).setVisibility(View.INVISIBLE);
        //监听登录
        LiveDataBus.get()
                .with("auth", String.class)
                .observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(@Nullable String success) {
                        dismissDialog();
                        // The visible layout picks the saved password: password mode hashes the
                        // current text of the password field, code mode stores pwd from
                        // checkSmsCode, which is still null if no code check has succeeded.
                        if (mLoginLayout.getVisibility() == View.VISIBLE){
                            AuthUser user = AuthUser.getAuthUser();
                            String phone = mEidtPhone.getText().toString().trim();
                            user.setLastUserid(phone);
                            user.setPassword(Md5.md5(mEidtPassword.getText().toString()));
                            user.save();
                        } else {
                            AuthUser user = AuthUser.getAuthUser();
                            String phone = mEidtCodePhone.getText().toString().trim();
                            user.setLastUserid(phone);
                            user.setPassword(pwd);
                            user.save();
                        }
                        // Finishing is deferred to onStop instead of done here, so this screen is
                        // only closed once the home screen is in front.
                        needFinishcurrent = true;
                        HomeActivity.open(LoginActivity.this);
                    }
                });
        // Text posted under login-402 closes the loading dialog that onLogin opened and is shown
        // as an error toast.
        LiveDataBus.get()
                .with("login-402", String.class)
                .observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(@Nullable String s) {
                        dismissDialog();
                        ToastUtil.showErrorToast(s);
                    }
                });
        // Receives the status texts that getCode and checkSmsCode post from OkHttp callback
        // threads with postValue, so the toast is shown from this observer rather than from those
        // threads.
        LiveDataBus.get()
                .with("code", String.class)
                .observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(@Nullable String s) {

                            ToastUtil.showErrorToast(s);

                    }
                });
        // getCode posts the msgid of a sent code here; storing it in the static field is what lets
        // the code branch of onLogin go on to checkSmsCode.
        LiveDataBus.get()
                .with("msgid", String.class)
                .observe(this, new Observer<String>() {
                    @Override
                    public void onChanged(String id) {
                        msgid = id;
                        Log.i("code","msgid 1  --- >" + msgid);
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // True only after a successful auth, so leaving for the register screen or the background
        // does not close this one.
        if (needFinishcurrent){
            finish();
        }
    }


    /**
     * Static, so it outlives a re-created LoginActivity in the same process; it starts empty, and
     * until a code request succeeds onLogin's code branch does nothing.
     */
    private static String msgid = "";

    /**
     * 登录
     */
    public void onLogin(View v) {
        Log.i("code","msgid 2 --- >" + msgid);
        // Mode is read from which layout is visible, the same test the auth observer and
        // afterTextChanged use, so all three agree on the mode.
        if (mLoginLayout.getVisibility() == View.VISIBLE) {
            //$$$$-----密码登录----------------------------------
            if (!mBtnLogin.isEnabled()) return;
            // mBtnLogin was enabled only when afterTextChanged found both fields non-blank, so the
            // password here is not empty.
            String password = mEidtPassword.getText().toString().trim();
            AuthUser user = AuthUser.getAuthUser();
            user.setAccount(mEidtPhone.getText().toString().trim());
            // The trimmed password is hashed here, whereas the auth observer later hashes the
            // untrimmed text, so the two match only when the password has no edge spaces.
            user.setPassword(Md5.md5(password));
            user.save();
            // Returns before the result is known; the auth or login-402 observer closes the
            // loading dialog opened next.
            ImClient.login(user);
            showLoadingDialog(this);
        } else {
            //$$$$-----验证码登录---------------------------------
            String phone = mEidtCodePhone.getText().toString().trim();
            String code = mEidtCodePassword.getText().toString().trim();
            Log.i("code","msgid 3 --- >" + msgid);
            // All three must be non-empty; a missing msgid, meaning no successful getCode yet,
            // makes the tap a silent no-op.
            if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(msgid)) {
                checkSmsCode(code,msgid);
            }

        }
    }


    /**
     * 提交验证码 验证
     * @param msgid
     */
    public void checkSmsCode(String code,String msgid) {
        // The request is the command's JSON turned to bytes and hex-encoded into the form field
        // req; the reply is hex text that is decoded back to JSON.
        Command command = new Command();
        command.setParam("msgid",msgid);
        command.setParam("code",code);
        String data = command.toJSON();

        String url = "http://api.example:5010/api/checkCodeForLogin";
        // getBytes uses the platform default charset, and the reply is decoded by new String with
        // that same default.
        String wrapperStr = ByteUtils.byte2hex(data.getBytes());

        FormBody formBody = new FormBody
                .Builder()
                .add("req", wrapperStr)
                .build();


        final Request request = new Request
                .Builder()
                .url(url)
                .post(formBody)
                .build();
        //创建httpClient对象
        OkHttpClient httpClient = new OkHttpClient();
        Call call = httpClient.newCall(request);
        // enqueue runs the callbacks on an OkHttp worker thread, so user-facing results go out
        // through postValue on the bus.
        call.enqueue(new Callback() {
            // 联网失败
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("checkCodeForLogin: " + e.getMessage());
            }

            // 联网成功
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Reading the body consumes it, so it can be read only once per response.
                    String resultMsg = response.body().string();
                    // 十六进制解码
                    String dataString = new String(ByteUtils.hex2byte(resultMsg));
                    Command com_response = Command.parse(dataString);
                    // A true result carries pwd; a false result or any parse failure is reported
                    // the same way, as a wrong code.
                    boolean res = com_response.getBooleanParam("result");

                    if (res) {
                        // Written from the worker thread and read later by the auth observer once
                        // ImClient.login reports success.
                        pwd =  com_response.getStringParam("pwd");
                        AuthUser user = AuthUser.getAuthUser();
                        user.setAccount(mEidtCodePhone.getText().toString().trim());
                        user.setPassword(pwd);
                        user.save();
                        // Same login path as password mode, but with the server-issued password
                        // instead of an MD5 of typed text.
                        ImClient.login(user);

                    } else {
                        LiveDataBus.get().with("code").postValue("验证码错误");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that is not hex or not a valid command also shows as a wrong code to
                    // the user.
                    LiveDataBus.get().with("code").postValue("验证码错误");
                }
            }
        });

    }


    public void goRegister(View view) {
        NoSMSRegisterActivity.open(this);
    }

    public void switchTab(View v) {
    }

    public void onSendSmsCode(View v) {
        String phone = mEidtCodePhone.getText().toString().trim();
        // A blank phone field makes the tap do nothing, with no message shown.
        if (TextUtils.isEmpty(phone)) return;
        // 获取验证码
        getCode(phone);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enables login only when both fields of the visible mode are non-blank after trimming;
        // for example phone "abc" with password "   " leaves the button disabled.
        if (mLoginLayout.getVisibility() == View.VISIBLE) {
            mBtnLogin.setEnabled(TextUtils.isEmpty(mEidtPhone.getText().toString().trim()) ||
                    TextUtils.isEmpty(mEidtPassword.getText().toString().trim()) ? false : true);
        } else {
            mBtnLogin.setEnabled(TextUtils.isEmpty(mEidtCodePhone.getText().toString().trim()) ||
                    TextUtils.isEmpty(mEidtCodePassword.getText().toString().trim()) ? false : true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The register screen returns the new uid, which goes into the password-mode account field
        // so the user only has to type the password.
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.RequestKey.R_KEY_REGISTER) {
            // When this branch runs, data is read with no null check.
            String id = data.getStringExtra("uid");
            mEidtPhone.setText(id);
            MLog.d("id = " + id);
        }
    }


    /**
     * 获取验证码
     */
    private void getCode(String phone) {

        String url = "http://api.example:5010/api/getCodeForLogin";

        // Built like the checkSmsCode request, with the phone as its one parameter, hex-encoded
        // into req.
        Command command = new Command("getCode");
        command.setParam("phone",phone);
        String data = command.toJSON();

        String wrapperStr = ByteUtils.byte2hex(data.getBytes());
        FormBody formBody = new FormBody
                .Builder()
                .add("req", wrapperStr)
                .build();


        final Request request = new Request
                .Builder()
                .url(url)
                .post(formBody)
                .build();
        //创建httpClient对象
        OkHttpClient httpClient = new OkHttpClient();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            // 联网失败
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("getCodeForLogin: " + e.getMessage());
            }

            // 联网成功
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String resultMsg = response.body().string();
                    System.out.println("getCodeForLogin:    ------    > " + resultMsg );
                    String dataString = new String(ByteUtils.hex2byte(resultMsg));

                    System.out.println("getCodeForLogin: " + dataString);
                    Command com_response = Command.parse(dataString);
                    // A false result or a missing flag ends with a failure toast; exceptions in
                    // parsing only print a stack trace and show nothing.
                    boolean res = com_response.getBooleanParam("result");
                    Log.i("code","msgid 000 --- >   result = " + res);
                    if (res) {
                        // 验证码发送成功
                        LiveDataBus.get().with("code").postValue("验证码发送成功");
                        Log.i("code","msgid 0 --- >" + msgid);
                        // msgid is posted rather than assigned, so it is stored only when the
                        // observer in onCreate runs on the main thread; a login tap before that
                        // still finds msgid empty.
                        LiveDataBus.get().with("msgid").postValue(com_response.getStringParam("msgid"));
                    } else {
                        LiveDataBus.get().with("code").postValue("验证码发送失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }



}
