/*
 * Shows the current user's profile page. The header shows the avatar, nickname, account id and
 * username from the local MUserService record. Below it are entries that open the profile, wallet,
 * settings, notifications and scanner screens, clear the image cache, or handle feedback.
 * loadUserProfiel refreshes the header on view creation, on every resume, and on the "userInfo",
 * M_ME_UPDATE and "auth" LiveDataBus events. Every entry's clicks go through RxView and are
 * throttled by Constant.CLICK_DELAY milliseconds, so repeated taps within that window count once.
 */
package com.moe.www.fragment.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.db.model.MUser;
import com.db.service.MUserService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.livedatabus.ELiveDataBusKey;
import com.moe.livedatabus.LiveDataBus;
import com.moe.media.zxing.android.CaptureActivity;
import com.moe.network.MConstant;
import com.moe.www.R;
import com.moe.www.activity.BaseActivity;
import com.moe.www.activity.FirstTimePayPasswordActivity;
import com.moe.www.activity.NotificationManageActivity;
import com.moe.www.activity.PersonalActivity;
import com.moe.www.activity.SettingActivity;
import com.moe.www.activity.WalletActivity;
import com.moe.www.fragment.BaseFragment;
import com.cyvilin.TradeManager;

import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class MeFragment extends BaseFragment {

    private MUser me;

    private ImageView mAvatar;
    private TextView mTvNickName;

    private TextView mTvUserName;
    private TextView mTvId;
    private ImageView mIvBackground;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_me;
    }

    /**
     * The Disposables that subscribe returns are not kept, so the lint check for unused results is
     * suppressed.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAvatar = view.findViewById(R.id.iv_avatar_mine_head_item);
        mTvNickName = view.findViewById(R.id.tv_name_mine_head_item);
        mTvUserName = view.findViewById(R.id.tv_username_mine_head_item);

        mTvId = view.findViewById(R.id.tv_id_mine_head_item);
        mIvBackground = view.findViewById(R.id.iv_user_bg);
        loadUserProfiel(1);

        RxView.clicks(view.findViewById(R.id.ll_user_profile_root))
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    PersonalActivity.open((BaseActivity) getActivity());
                });

        LiveDataBus.get().with("userInfo", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                loadUserProfiel(5);
            }
        });

        RxView.clicks(view.findViewById(R.id.rl_wallet_item))
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    // A value of 2 opens FirstTimePayPasswordActivity with the wallet as target,
                    // and the wallet then opens from onActivityResult. A value of 1 opens the
                    // wallet at once. Any other value does nothing.
                    if (TradeManager.hasPayPassword == 2) {
                        FirstTimePayPasswordActivity.open(MeFragment.this, FirstTimePayPasswordActivity.TARGET_TYPE_WALLET);
                    } else if (TradeManager.hasPayPassword == 1) {
                        WalletActivity.open(getContext());
                    }
                });
        RxView.clicks(view.findViewById(R.id.rl_setting_item))
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    SettingActivity.open(getContext());
                });

        RxView.clicks(view.findViewById(R.id.rl_notify_item))
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> NotificationManageActivity.open(getContext()));

        RxView.clicks(view.findViewById(R.id.rl_moment_item))
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    // Without all of MConstant.permissions, this only asks for them with request
                    // code 101 and returns, so the scanner opens on a later tap once they are
                    // granted.
                    if (!EasyPermissions.hasPermissions(getContext(), MConstant.permissions)) {
                        EasyPermissions.requestPermissions(getActivity(), "请允许应用获取权限", 101, MConstant.permissions);
                        return;
                    }
                    CaptureActivity.open((BaseActivity) getActivity());
                });


        RxView.clicks(view.findViewById(R.id.rl_clear_cache_item))
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    // Memory is cleared on the calling thread, and the disk cache on a ThreadUtils
                    // worker, because Glide requires disk clearing off the main thread. The toast
                    // shows at once, before the disk clearing has finished.
                    Glide glide = Glide.get(getContext());
                    glide.clearMemory();
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            glide.clearDiskCache();
                        }
                    });
                    ToastUtil.showSuccessToast("清理完毕");

                });
        RxView.clicks(view.findViewById(R.id.rl_feed_back_item))
                .throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {

                });


        LiveDataBus.get().with(ELiveDataBusKey.M_ME_UPDATE.name(), String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                loadUserProfiel(2);
            }
        });

        LiveDataBus.get().with("auth", String.class).observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                loadUserProfiel(3);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        loadUserProfiel(9);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The wallet opens only for RESULT_OK on R_KEY_SET_PAY_PW whose "tartgetType" extra equals
        // TARGET_TYPE_WALLET. A missing extra reads as 0.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constant.RequestKey.R_KEY_SET_PAY_PW) {
                int targetType = data.getIntExtra("tartgetType", 0);
                if (targetType == FirstTimePayPasswordActivity.TARGET_TYPE_WALLET) {
                    WalletActivity.open(getContext());
                }
            }
        }
    }

    @Override
    protected void titleMoreClick(View view) {

    }

    /**
     * Reads the stored user again on every call. If there is no record, the views keep whatever
     * they showed before.
     */
    private void loadUserProfiel(int type) {
        me = MUserService.getInstance().find();
        if (me != null) {
            // The avatar URL is built by MConstant.getUserHeadUrl and shown with corners rounded
            // by 15.
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(me.getAvatar()), mAvatar, 15);
            mTvNickName.setText(me.getNickname());
            mTvId.setText("账号: " + me.getLoginUserId());
            // An empty username hides its view with GONE; the non-empty branch only sets the text
            // and does not change visibility.
            if (!TextUtils.isEmpty(me.getUsername()))
                mTvUserName.setText(getString(R.string.user_name, me.getUsername()));
            else
                mTvUserName.setVisibility(View.GONE);
        }

    }
}
