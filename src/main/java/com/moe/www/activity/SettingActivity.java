/*
 * Settings screen with two actions: opening the password change screen, and logging out once the
 * user confirms in a ConfirmDialog.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.moe.core.utils.dialog.ConfirmDialog;
import com.moe.network.client.ClientManager;
import com.moe.network.client.NettyClient;
import com.moe.network.v1.AuthUser;
import com.moe.widget.listener.OnMultiClickListener;
import com.moe.www.R;

/** Settings: change the login password, log out (token cleared, socket closed, login screen). */
public class SettingActivity extends BaseActivity {

    public static void open(Context context) {
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("设置");
        findViewById(R.id.rl_setting_password).setOnClickListener(v -> ResetPasswordActivity.start(this));
        findViewById(R.id.tv_setting_logout).setOnClickListener(v -> {
            ConfirmDialog dialog = new ConfirmDialog(this, "确定退出登录？");
            dialog.setOnOkListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View view) {
                    dialog.disMiss();
                    logout();
                }
            });
            dialog.show();
        });
    }

    /**
     * Clears the stored token and disconnects the client with the Logout state before opening the
     * login screen. It then finishes the home screen, when HomeActivity.homeActivity holds one,
     * and finally this screen, so neither remains behind the login screen.
     */
    private void logout() {
        AuthUser.clearUserToken();
        ClientManager.getClient().disconnect(NettyClient.ClientDisconnectState.Logout);
        EasyLoginActivity.open(this);
        // homeActivity is a static reference that may be null, so it is checked before finishing.
        if (HomeActivity.homeActivity != null) {
            HomeActivity.homeActivity.finish();
        }
        finish();
    }
}
