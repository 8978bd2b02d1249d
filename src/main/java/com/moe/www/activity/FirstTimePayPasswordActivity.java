/*
 * Sets a six-digit pay password in two entries. PasswordEditText calls passwordFull. The first
 * full entry is stored and the field is cleared for confirmation. A matching second entry is sent
 * with setPayPassword on a ThreadUtils worker. On success TradeManager.hasPayPassword becomes 1,
 * and the tartgetType the caller passed in is returned with RESULT_OK. A mismatch, a refused
 * request or no response resets both entries.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.moe.core.utils.Constant;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.widget.view.PasswordEditText;
import com.moe.www.R;
import com.moe.www.fragment.BaseFragment;
import com.cyvilin.TradeManager;

public class FirstTimePayPasswordActivity extends BaseActivity implements PasswordEditText.PasswordFullListener {

    /**
     * Empty means the first entry is still awaited. It is cleared after a mismatch and after a
     * refused or unanswered request, so both steps start over.
     */
    String            passwordFirst;
    PasswordEditText  mPasswordEditText;
    TextView          mTvNote;
    /**
     * Read from the extra with 0 as the default. It is only echoed back in the result intent, so
     * the caller can tell which flow asked for the password.
     */
    int tartgetType;

    /**
     * The five flow codes, 1 to 5, that callers pass to open. This class never branches on them;
     * it only passes them through.
     */
    public static int TARGET_TYPE_PERSONAL_RED_BAG  = 1; //个人红包
    public static int TARGET_TYPE_GROUP_RED_BAG     = 2; //群红包
    public static int TARGET_TYPE_TRANS_RED_BAG     = 3; //转账红包
    public static int TARGET_TYPE_PERSONAL_BAG_RECV = 4; //个人红包收
    public static int TARGET_TYPE_WALLET            = 5; //钱包



    /**
     * There are two overloads so the result returns to whichever fragment or activity started the
     * screen. Both use the same request code.
     */
    public static void open(BaseFragment baseFragment, int tarType) {
        Intent it = new Intent(baseFragment.getActivity(), FirstTimePayPasswordActivity.class);
        it.putExtra("tartgetType", tarType);
        baseFragment.startActivityForResult(it, Constant.RequestKey.R_KEY_SET_PAY_PW);
    }

    public static void open(BaseActivity baseActivity, int tarType) {
        Intent it = new Intent(baseActivity, FirstTimePayPasswordActivity.class);
        it.putExtra("tartgetType", tarType);
        baseActivity.startActivityForResult(it, Constant.RequestKey.R_KEY_SET_PAY_PW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("设置支付密码");
        tartgetType = getIntent().getIntExtra("tartgetType", 0);
        mTvNote = findViewById(R.id.tv_note_set_pw);
        mPasswordEditText = findViewById(R.id.passwordEdt);
        mPasswordEditText.setPasswordFullListener(this);
        // Tapping the field asks for the keyboard again, for example after it has been dismissed.
        mPasswordEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });



    }


    /**
     * The keyboard is requested on every resume, so it shows when the screen opens or returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void passwordFull(String password) {
        // Both branches ignore lengths other than 6. For example, a first entry "123456" is
        // stored. A second "123456" sends the request, while "654321" resets the screen to the
        // first step.
        if (TextUtils.isEmpty(passwordFirst)) {
            if (password.length() == 6) {
                passwordFirst = password;
                mTvNote.setText("请再次输入支付密码");
                mPasswordEditText.clearPassword();
            }
        } else {
            if (password.length() == 6) {
                if (TextUtils.equals(passwordFirst, password)) {
                    //要请求设置密码接口了
                    showLoadingDialog(this);
                    // The field is cleared and the keyboard hidden before the request, so no
                    // further input reaches passwordFull while it runs.
                    mPasswordEditText.clearPassword();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                    requesSetPW(passwordFirst);
                } else {
                    // Both steps start over.
                    passwordFirst = "";
                    mTvNote.setText("请输入支付密码");
                    mPasswordEditText.clearPassword();
                    ToastUtil.showErrorToast("两次输入不通，请重新输入");
                }
            }
        }


    }


    private void requesSetPW(String password) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                CommandFeature feature = ClientService.setPayPassword(password);
                // The dialog is dismissed as soon as the call returns, before its result is
                // examined, so every outcome closes it.
                runOnUiThread(() -> {
                    dismissDialog();
                });
                if (feature.hasResponse()) {
                    Command command = feature.getResponse();
                    if (command.getBooleanParam("result")) {
                        System.out.println("设置密码成功");
                        // Records that a pay password now exists.
                        TradeManager.hasPayPassword = 1;
                        // The result carries tartgetType back unchanged.
                        Intent intent = new Intent();
                        intent.putExtra("tartgetType", tartgetType);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        System.out.println("设置密码请求失败");
                        // After a refusal the screen goes back to the first entry, and the
                        // server's "msg" is shown.
                        passwordFirst = "";
                        runOnUiThread(() -> {
                            mTvNote.setText("请输入支付密码");
                            mPasswordEditText.clearPassword();
                            ToastUtil.showErrorToast(command.getStringParam("msg"));
                        });


                    }
                } else {
                    System.out.println("设置密码请求失败");
                    // With no response the screen resets without an error toast.
                    passwordFirst = "";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTvNote.setText("请输入支付密码");
                            mPasswordEditText.clearPassword();
                        }
                    });

                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_first_time_pay_password;
    }

}
