/*
 * Runs the login and register screen, which shows two fragments in one container and switches
 * between them with two throttled tabs. It starts a QQ login through QqLogin and later passes the
 * returned authorization data to the Tencent SDK, using the same BaseUiListener in both steps.
 * Outcomes arrive through LiveDataBus keys: the "auth" key opens HomeActivity, and the WeChat and
 * QQ failure keys close the loading dialog and show a toast. The "login_method" preference is set
 * to "qq" when a QQ login starts, and cleared on failure and in onDestroy. An AuthUser posted on
 * the default EventBus is passed on to ImClient.login.
 */
package com.moe.www.activity;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.SharedUtil;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.MConstant;
import com.moe.network.v1.AuthUser;
import com.moe.network.v1.ImClient;
import com.moe.widget.listener.SoftKeyBoardListener;
import com.moe.www.MOEApplication;
import com.moe.www.QqLogin;
import com.moe.www.R;
import com.moe.www.fragment.BaseFragment;
import com.moe.www.fragment.easylogin.BaseUiListener;
import com.moe.www.fragment.easylogin.LoginFragment;
import com.moe.www.fragment.easylogin.QqLoginListener;
import com.moe.www.fragment.easylogin.RegistFragment;
import com.tencent.tauth.Tencent;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

public class EasyLoginActivity extends BaseActivity {

    private LinearLayout mLlLoginTab;

    private LinearLayout mLlRegistTab;

    private LoginFragment loginFragment;

    private RegistFragment registFragment;

    /**
     * Created by loginWithQq and kept so onActivityResult can give the same listener to
     * Tencent.onActivityResultData. It stays null until loginWithQq has run.
     */
    private BaseUiListener loginListener;

    /**
     * Set only by the "auth" observer. onStop reads it, so the activity finishes once HomeActivity
     * has covered it, and not before.
     */
    private boolean needFinishcurrent;

    public static void open(Context context) {
        Intent intent = new Intent(context, EasyLoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs on the main thread. It receives events only between the register call in onCreate and
     * the unregister call in onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void login(AuthUser user) {
        ImClient.login(user);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy. Without it, login(AuthUser) would never receive
        // events.
        EventBus.getDefault().register(this);
        mLlLoginTab = findViewById(R.id.ll_login_tab);
        mLlRegistTab = findViewById(R.id.ll_regist_tab);

        // On a recreation this branch is skipped, so loginFragment and registFragment stay null.
        // That is why the tab handlers look the fragments up by tag rather than through these
        // fields.
        if (savedInstanceState == null) {
            loginFragment = BaseFragment.newInstance(LoginFragment.class);
            registFragment = BaseFragment.newInstance(RegistFragment.class);

            // Both fragments share fl_login_content and are told apart by the tags "login" and
            // "regist". selectLogin and selectRegist look them up by those same tags, so the tags
            // must stay in step. On a recreation the fragment manager restores both as they were.
            FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
            mTransaction.add(R.id.fl_login_content, loginFragment, "login");
            mTransaction.add(R.id.fl_login_content, registFragment, "regist");
            mTransaction.hide(registFragment);
            mTransaction.show(loginFragment);
            // commitNow runs the transaction at once, so both tags can be found by the time the
            // tab click handlers can fire.
            mTransaction.commitNow();
        }


        // throttleFirst lets through only the first click in each CLICK_DELAY-millisecond window.
        // A burst of taps on a tab therefore causes one switch.
        RxView.clicks(mLlLoginTab)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(__ -> selectLogin());

        RxView.clicks(mLlRegistTab)
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(__ -> selectRegist());


        // Bound to this activity's lifecycle, so values are delivered only while it is at least
        // started. The uid is not used. The flag is set before HomeActivity opens, so the onStop
        // that follows calls finish.
        LiveDataBus.get().with("auth", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String uid) {
                needFinishcurrent = true;
                HomeActivity.open(EasyLoginActivity.this);
            }
        });

        // The code is not used. The stored last user id is cleared and saved before the loading
        // dialog is shown, matching the QQ path in onActivityResult.
        LiveDataBus.get().with(ELiveDataBusKey.WX_SUCCESS.name(), String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String wxcode) {
                AuthUser authUser = AuthUser.getAuthUser();
                authUser.setLastUserid("");
                authUser.save();
                showLoadingDialog(EasyLoginActivity.this);
            }
        });

        // The WeChat and QQ failure handlers do the same thing: they close the dialog, reset
        // login_method to empty so a later start is not taken as a QQ or WeChat login, and show
        // the error.
        LiveDataBus.get().with(ELiveDataBusKey.WX_FAIL.name(), String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String errmsg) {
                dismissDialog();
                SharedUtil.putString(EasyLoginActivity.this, "login_method", "");
                System.out.println(" wx fail : " + errmsg);
                ToastUtil.showErrorToast("微信登录失败,请稍后重试");
            }
        });

        LiveDataBus.get().with(ELiveDataBusKey.QQ_FAIL.name(), String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String errmsg) {
                dismissDialog();
                SharedUtil.putString(EasyLoginActivity.this, "login_method", "");
                System.out.println(" qq fail : " + errmsg);
                ToastUtil.showErrorToast("QQ登录失败,请稍后重试");
            }
        });

        // Each time the keyboard shows, its height is written to the "EmotionKeyboard" preferences
        // under "soft_input_height". A later write overwrites the earlier one. Hiding the keyboard
        // only logs.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                System.out.println("input pannel SoftKeyBoardListener----- show" + height);
                SharedPreferences sharedPreferences = MOEApplication.application.getSharedPreferences("EmotionKeyboard", Context.MODE_PRIVATE);
                sharedPreferences.edit().putInt("soft_input_height", height).apply();
            }

            @Override
            public void keyBoardHide(int height) {
                System.out.println("input pannel SoftKeyBoardListener----- hide" + height);
            }
        });

    }

    /**
     * The early return avoids committing a transaction when the login fragment is already showing.
     * The transaction begun above is then simply dropped. selectRegist mirrors this with the roles
     * swapped.
     */
    private void selectLogin() {
        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        Fragment login = getSupportFragmentManager().findFragmentByTag("login");
        Fragment regist = getSupportFragmentManager().findFragmentByTag("regist");

        if (login.isVisible()) {
            return;
        }

        mTransaction.hide(regist);
        mTransaction.show(login);
        mTransaction.commitNow();
    }

    private void selectRegist() {
        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        Fragment login = getSupportFragmentManager().findFragmentByTag("login");
        Fragment regist = getSupportFragmentManager().findFragmentByTag("regist");

        if (regist.isVisible()) {
            return;
        }

        mTransaction.hide(login);
        mTransaction.show(regist);
        mTransaction.commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume. Whenever any permission in MConstant.permissions is
        // missing, the request is made again.
        if (!EasyPermissions.hasPermissions(this, MConstant.permissions)) {
            EasyPermissions.requestPermissions(this, "请允许应用获取权限", 101, MConstant.permissions);
        }
    }

    /**
     * Order matters here. The loading dialog and the "qq" marker come first, then the listener is
     * built, and login is called with it. Only after that call is the SDK instance attached
     * through setTencent. The QqLoginListener callbacks only log.
     */
    public void loginWithQq() {
        showLoadingDialog(this);
        SharedUtil.putString(EasyLoginActivity.this, "login_method", "qq");
        QqLogin loginManager = QqLogin.getInstance();
        loginListener = new BaseUiListener(EasyLoginActivity.this, new QqLoginListener() {

            @Override
            public void onLoginSuccess(String openid) {
                System.out.println("qq login  listener onLoginSuccess openid : " + openid);
            }

            @Override
            public void onLoginSuccess(String openid, String universal) {
                System.out.println("qq login listener onLoginSuccess");
            }

            @Override
            public void onLoginFail() {
                System.out.println("qq login listener onLoginFail");
            }

            @Override
            public void onCancel() {
                System.out.println("qq login listener onCancel");
            }
        });

        loginManager.login(this, loginListener);
        loginListener.setTencent(loginManager.tencent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // QQ login request code
        if (requestCode == 11101) {
            System.out.println("qq login : data = " + data);
            // A null intent means no authorization data came back. The listener is not called in
            // that case, and the loading dialog that loginWithQq opened is closed here.
            if (data == null) {
                dismissDialog();
                ToastUtil.showErrorToast("QQ 登录授权失败");
                return;
            }
            System.out.println("qq login : loginListener = >" + loginListener);
            // Before the result reaches the SDK, the stored last user id is cleared, and the
            // loading dialog is shown again so it covers the SDK's handling.
            AuthUser authUser = AuthUser.getAuthUser();
            authUser.setLastUserid("");
            authUser.save();
            showLoadingDialog(this);
            // The SDK parses the data and reports the outcome to loginListener, the same object
            // that was passed to login.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        // A null data intent returns above, so super is not called in that case.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (needFinishcurrent) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Clears the marker on every destroy, whatever the login outcome.
        SharedUtil.putString(EasyLoginActivity.this, "login_method", "");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_easy_login;
    }
}
