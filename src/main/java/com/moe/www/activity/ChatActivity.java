package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;

import com.moe.www.R;

/**
 * The one-to-one chat with a friend (extra "uid"). The screen itself comes with the chat work.
 */
public class ChatActivity extends BaseActivity {

    public static void open(Context context, String uid) {
        context.startActivity(new Intent(context, ChatActivity.class).putExtra("uid", uid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }
}
