/*
 * Runs a live search over the locally stored friends. Each text change clears the result column,
 * queries MFriendService with the trimmed text and adds one tappable row per match, which opens
 * that friend's detail screen. Nothing is fetched from the network, and the results are rebuilt
 * from scratch on every change.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.db.model.MFriend;
import com.db.service.MFriendService;
import com.moe.core.utils.ImageUtil;
import com.moe.network.MConstant;
import com.moe.www.R;

/** Searches the stored friends by remark or nickname as the text changes; a tap opens the friend. */
public class SearchLoaclFriendActivity extends BaseActivity implements TextWatcher {
    private LinearLayout mLlResult;

    public static void open(Context context) {
        context.startActivity(new Intent(context, SearchLoaclFriendActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_local_friend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("搜索好友");
        mLlResult = findViewById(R.id.ll_search_local_result);
        ((EditText) findViewById(R.id.edit_search_local)).addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Cleared before the empty check, so deleting the text, or leaving only spaces, empties
        // the results instead of keeping the last matches.
        mLlResult.removeAllViews();
        String name = s.toString().trim();
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Queried again on every change; with no match the column simply stays empty.
        for (MFriend friend : MFriendService.getInstance().findListByName(name)) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_contact_friend, mLlResult, false);
            ((TextView) row.findViewById(R.id.tv_contact_name)).setText(MConstant.getShowName(friend));
            ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friend.getAvatar()),
                    (ImageView) row.findViewById(R.id.iv_contact_avatar), 8);
            row.setOnClickListener(v -> FriendDetailActivity.open(this, friend));
            mLlResult.addView(row);
        }
    }

    /**
     * Only afterTextChanged is used; the other two TextWatcher callbacks are empty because the
     * interface requires them.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
