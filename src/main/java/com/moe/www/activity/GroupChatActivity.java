package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;

import com.moe.www.R;

/**
 * The chat of a group (extra "gid"). The screen itself comes with the chat work.
 */
public class GroupChatActivity extends BaseActivity {

    public static void open(Context context, String gid) {
        context.startActivity(new Intent(context, GroupChatActivity.class).putExtra("gid", gid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }
}
