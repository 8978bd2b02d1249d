/*
 * On each onResume it empties the list layout and inflates one row per stored request. A row is
 * marked 已添加 when the sender is now a stored friend and 待验证 otherwise, and afterwards all requests
 * are marked read. Tapping a row opens FriendDetailActivity with the sender's id, and that screen
 * decides from the stored tables whether to offer acceptance.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.db.model.MMessage;
import com.db.service.MFriendService;
import com.db.service.MNewFriendService;
import com.moe.core.utils.ImageUtil;
import com.moe.network.MConstant;
import com.moe.www.R;

/**
 * 新的朋友: the friend requests, newest first. Opening it reads them all; a tap opens the asker's
 * detail, where a pending request is accepted.
 */
public class NewFriendActivity extends BaseActivity {

    public static void open(Context context) {
        context.startActivity(new Intent(context, NewFriendActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_friend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("新的朋友");
    }

    /** Rebuilt on each return, so an accepted request shows 已添加. */
    @Override
    protected void onResume() {
        super.onResume();
        LinearLayout list = findViewById(R.id.ll_new_friend_list);
        // Emptied first, so repeated resumes do not stack duplicate rows.
        list.removeAllViews();
        for (MMessage request : MNewFriendService.getInstance().findAll()) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_contact_friend, list, false);
            ((TextView) row.findViewById(R.id.tv_contact_name)).setText(request.getMextFromName());
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(request.getMextFromAvatar()),
                    (ImageView) row.findViewById(R.id.iv_contact_avatar), 8);
            // Judged from the friend table, not from the request itself, so a friend added any
            // other way also shows as added.
            boolean added = MFriendService.getInstance().find(request.getFromId()) != null;
            TextView state = row.findViewById(R.id.tv_contact_tail);
            state.setVisibility(View.VISIBLE);
            state.setText(added ? "已添加" : "待验证");
            state.setTextColor(added ? Color.GRAY : Color.rgb(0x43, 0xA0, 0x47));
            row.setOnClickListener(v -> FriendDetailActivity.open(this, request.getFromId()));
            list.addView(row);
        }
        // Marked read after the rows are built, on every resume, including requests that arrived
        // while the screen was in the background.
        MNewFriendService.getInstance().readAll(true);
    }
}
