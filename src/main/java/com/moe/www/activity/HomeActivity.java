package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.v1.AuthUser;
import com.moe.www.R;

/**
 * The home screen. While it is alive an auth refusal arrives on LOGOUT, which sends the user
 * back to the login screen with the server's message.
 */
public class HomeActivity extends BaseActivity {
    public static HomeActivity homeActivity;

    public static void open(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeActivity = this;
        LiveDataBus.get().with(ELiveDataBusKey.LOGOUT.name(), String.class).observe(this, msg -> {
            ToastUtil.showErrorToast(msg);
            AuthUser.clearUserToken();
            EasyLoginActivity.open(this);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        if (homeActivity == this) {
            homeActivity = null;
        }
        super.onDestroy();
    }
}
