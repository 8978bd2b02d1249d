/*
 * Runs phone-number registration in two server round trips. getCode asks an SMS service for a code
 * and keeps the returned msgId; then onNextStep validates the number and checkCode posts the
 * entered code together with that msgId. Both requests serialize a Command to JSON, pass it
 * through ByteUtils.byte2hex into a form field named req, and decode the reply with hex2byte
 * inside OkHttp's async callbacks. A successful check opens RegistSetHeadIMGActivity with the
 * phone number. A later "register" LiveDataBus event carries a uid, which is returned to the
 * caller through setResult before finishing. checkCode does nothing until getCode has stored a
 * non-empty msgId.
 */
package com.moe.www.activity;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.moe.core.utils.Constant;
import com.moe.core.utils.MLog;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.utils.ByteUtils;
import com.moe.network.utils.Command;
import com.moe.network.utils.NetWorkUtils;
import com.moe.www.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pub.devrel.easypermissions.EasyPermissions;

public class RegisterActivity extends BaseActivity implements TextWatcher {

    private View mLayoutPhone;
    private View mTvBtnGetCode;
    private TextView mTvBtnSmsCode;
    private TextView mTvBtnRegister;

    private EditText mEditSmsCode;
    private EditText mEditPhone;
    /**
     * Set by onNextStep before the check request. The checkCode callback reads it when opening the
     * next screen.
     */
    private String mStrPhoneNumber;

    /**
     * Started for result under R_KEY_REGISTER, so the caller receives the uid put in the result by
     * the "register" observer.
     */
    public static void open(BaseActivity activity) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        activity.startActivityForResult(intent, Constant.RequestKey.R_KEY_REGISTER);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the network permissions they are requested under request code 1. The
        // connectivity check only runs when they are already granted.
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, "请求权限", 1, permissions);
        } else {
            NetWorkUtils.isNetworkConnected(this);
        }
        mLayoutPhone = findViewById(R.id.layout_phone_regist);

        mEditPhone = findViewById(R.id.register_mobile_phone);
        mEditSmsCode = findViewById(R.id.edit_register_sms_code);
        mTvBtnRegister = findViewById(R.id.tv_btn_register);
        mTvBtnSmsCode = findViewById(R.id.tv_btn_sms_code);
        mEditSmsCode.addTextChangedListener(this);


        // Another component posts the new user id to the "register" channel, and the value is cast
        // to String here. observe ties delivery to this activity's lifecycle, so posts arriving
        // while it is stopped are held until it is visible again.
        LiveDataBus.get().with("register", Object.class).observe(this, new Observer<Object>() {
            @Override
            public void onChanged(@Nullable Object o) {
                String id = (String) o;
                MLog.d("id = " + id);
                Intent intent = new Intent();
                intent.putExtra("uid", id);
                setResult(RESULT_OK, intent);
                finish();
            }
        });


        LiveDataBus.get().with("regist-code", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String msg) {
            }
        });

    }

    public void onNextStep(View v) {
        mStrPhoneNumber = mEditPhone.getText().toString().trim();
        // Accepts only 11 digits with an allowed mobile prefix. For example, 13812345678 matches
        // 13[0-9] followed by eight digits, while 12812345678 fails because no prefix starts with
        // 12. An invalid number leaves the screen unchanged.
        if (TextUtils.isEmpty(mStrPhoneNumber) |
                mStrPhoneNumber.length() != 11 |
                !mStrPhoneNumber.matches("^((13[0-9])|(14[5|7])|" +
                        "(15([0-3]|[5-9]))|(17[0-9])" +
                        "|(18[0,5-9]))\\d{8}$")) {
            // 手机号格式不正确
        } else {
            checkCode(mEditSmsCode.getText().toString().trim());
        }
    }

    private void checkCode(String code) {
        // An empty code ends the step silently. So does a msgId that is null, because getCode
        // never got a reply, or empty, because the send failed.
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(msgId)) {
            return;
        }
        Command cmd = new Command();
        cmd.setParam("code", code);
        cmd.setParam("msgId", msgId);

        // The server expects the lowercase key msgid, the same key read from the getCode reply.
        Command checkCodeCommand = new Command("checkCode");
        checkCodeCommand.setParam("msgid", msgId);
        checkCodeCommand.setParam("code", code);
        String s = checkCodeCommand.toJSON();
        // The JSON is turned into bytes with the platform default charset before encoding.
        FormBody body = new FormBody.Builder().add("req", ByteUtils.byte2hex(s.getBytes())).build();
        Request request = new Request.Builder()
                .url("http://sms-server.example:5010/api/checkCode")
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        // enqueue runs the callbacks on an OkHttp worker thread. That is why results go out
        // through LiveDataBus.postValue or a screen launch rather than direct view updates.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("checkCode: " + e.getMessage());
                LiveDataBus.get().with("regist-code").postValue("验证码错误");

            }

            @Override
            public void onResponse(Call call, Response response) {

                try {
                    // The body is read once. Any exception from decoding, parsing or reading the
                    // result is caught and only printed, leaving the screen as it was.
                    String string = response.body().string();
                    byte[] bytes = ByteUtils.hex2byte(string);
                    String value = new String(bytes);
                    System.out.println("checkCode: " + value);
                    Command command = Command.parse(value);
                    boolean result = command.getBooleanParam("result");

                    if (result) {
                        // On success the phone number moves on to the avatar step. This activity
                        // stays open so it can receive the "register" event.
                        RegistSetHeadIMGActivity.open(mStrPhoneNumber, RegisterActivity.this);
                    } else {
                        LiveDataBus.get().with("regist-code").postValue("验证码错误");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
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

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK under R_KEY_REGISTER reaches the log line; other results get just the
        // superclass handling.
        if (resultCode == RESULT_OK && requestCode == Constant.RequestKey.R_KEY_REGISTER) {
            String id = data.getStringExtra("id");
            System.out.println("id  " + id);
        }
    }

    /**
     * Server handle for the SMS sent by getCode. It is null before any reply, empty after a failed
     * send, and otherwise the msgid the check must echo. It is written on the OkHttp thread and
     * read on the UI thread.
     */
    private String msgId;

    /**
     * 获取短信验证码
     */
    public void getCode(View v) {
        String phoneNumber = mEditPhone.getText().toString().trim();
        // An empty number sends nothing and leaves the button enabled. Otherwise the button stays
        // disabled until the request fails or its reply is parsed, which stops duplicate sends.
        if (!TextUtils.isEmpty(phoneNumber)) {
            getCode(phoneNumber);
            mTvBtnSmsCode.setEnabled(false);
        }
    }

    /**
     * Checked and requested in onCreate before any request is made.
     */
    private static final String[] permissions = {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
    };

    private void getCode(String phone) {
        Command cmd = new Command("getCode");
        cmd.setParam("phone", phone);
        String s = cmd.toJSON();
        FormBody body = new FormBody.Builder().add("req", ByteUtils.byte2hex(s.getBytes())).build();
        Request request = new Request.Builder()
                .url("http://sms-server.example:5010/api/getCode")
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> mTvBtnSmsCode.setEnabled(true));
                System.out.println("getCodeForRegister: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String string = response.body().string();
                    byte[] bytes = ByteUtils.hex2byte(string);
                    String value = new String(bytes);
                    System.out.println("getCodeForRegister: " + value);
                    Command command = Command.parse(value);
                    boolean result = command.getBooleanParam("result");
                    if (result) {
                        // Kept for checkCode, which sends it back with the typed code.
                        msgId = command.getStringParam("msgid");
                    } else {
                        // Clearing msgId makes a later checkCode return early instead of checking
                        // against an old handle.
                        msgId = "";
                        LiveDataBus.get().with("regist-code").postValue("发送验证码失败");
                    }
                    runOnUiThread(() -> mTvBtnSmsCode.setEnabled(true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void moreClick(View v) {

    }
}
