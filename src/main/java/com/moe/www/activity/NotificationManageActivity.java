package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.db.model.MUser;
import com.db.service.MUserService;
import com.moe.core.utils.ThreadUtils;
import com.moe.network.ClientService;
import com.moe.www.R;

public class NotificationManageActivity extends BaseActivity {

    private Switch mSwitchMute;
    /**
     * Stored user record, loaded once in onCreate and then updated in place and saved again on
     * each toggle.
     */
    private MUser me;

    public static void open(Context context) {
        context.startActivity(new Intent(context, NotificationManageActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notification_manage;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("声音设置");
        mSwitchMute = findViewById(R.id.sw_notification_mute);

        me = MUserService.getInstance().find();
        // Set before the listener is attached, so the initial state sends no update to the server.
        mSwitchMute.setChecked(me.getMute());


        // 设置监听器
        mSwitchMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The server call and the local save run off the main thread, in that order.
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Sends 1 when mute is on and -1 when it is off; PersonalActivity passes 0
                        // in this same argument when it only changes the avatar.
                        ClientService.updateUserInfo(null, isChecked ? 1 : -1, null, null, null);
                        me.setMute(isChecked);
                        MUserService.getInstance().save(me);
                    }
                });
            }
        });
    }
}
