package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;

import com.db.model.MFriend;
import com.moe.www.R;

/**
 * A user's detail (extra "uid", or "friend" with the MFriend). The screen itself comes with the
 * friends work.
 */
public class FriendDetailActivity extends BaseActivity {

    public static void open(Context context, String uid) {
        context.startActivity(new Intent(context, FriendDetailActivity.class).putExtra("uid", uid));
    }

    public static void open(Context context, MFriend friend) {
        context.startActivity(new Intent(context, FriendDetailActivity.class)
                .putExtra("uid", friend.getFid()).putExtra("friend", friend));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend_detail;
    }
}
