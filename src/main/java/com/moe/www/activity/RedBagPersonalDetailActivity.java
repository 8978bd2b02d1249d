/*
 * Shows a received personal red packet and offers a way to withdraw the money. open packs a
 * command string into the Intent; onCreate parses it, binds the views and fills them through
 * parseModel. The sender's avatar and nickname come from the local friend table when the sender is
 * found there. The withdraw button routes by the shared TradeManager.hasPayPassword flag: 2 sends
 * the user to set a first pay password, and 1 goes straight to RequestCashActivity. Returning from
 * pay-password setup with RESULT_OK also opens RequestCashActivity.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import com.db.model.MFriend;
import com.db.service.MFriendService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ImageUtil;
import com.moe.network.MConstant;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;
import com.moe.www.R;
import com.cyvilin.TradeManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

//接收个人红包
public class RedBagPersonalDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the raw command text. open writes it and onCreate reads it back with
     * the same constant.
     */
    private static final String redBagJson = "redBagJson";
    private ImageView avatar;
    private TextView title;
    private TextView note;
    private TextView money;

    public static void open(Context ctx, String cmd) {
        Intent intent = new Intent(ctx, RedBagPersonalDetailActivity.class);
        intent.putExtra(redBagJson, cmd);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Command cmd = Command.parse(getIntent().getStringExtra(redBagJson));
        avatar = findViewById(R.id.iv_red_bag_owner_avator);
        title = findViewById(R.id.tv_red_bag_name_text);
        note = findViewById(R.id.tv_red_bag_note);
        money = findViewById(R.id.tv_money);
        // The views must be bound before this call, because parseModel writes into all four of
        // them.
        parseModel(cmd);

        // throttleFirst drops repeat taps within Constant.CLICK_DELAY milliseconds, so a quick
        // double tap opens one screen. Any other flag value, such as the 0 that
        // RequestCashActivity sets when its wallet query fails, makes the tap do nothing.
        RxView.clicks(findViewById(R.id.tv_open_trans)).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            if (TradeManager.hasPayPassword == 2) {//第一次提现
                FirstTimePayPasswordActivity.open(this, FirstTimePayPasswordActivity.TARGET_TYPE_PERSONAL_BAG_RECV);
            } else if (TradeManager.hasPayPassword == 1) {//提现
                RequestCashActivity.open(this);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_red_bag_recv_detail;
    }

    private void parseModel(Command cmd) {
        // The payload sits under the redSend key as a Map. The sender id, the amount as a Long and
        // the remark are all read from it.
        Map redSend = cmd.getParam("redSend", Map.class);
        String id = MapUtils.getString(redSend, "fromid");
        Long moneyValue = MapUtils.getLong(redSend, "money");
        String remarkText = MapUtils.getString(redSend, "remark");
        // A matching friend row takes priority over the reply for both the avatar and the name.
        MFriend mFriend = MFriendService.getInstance().find(id);
        // A sender not in the friend table (deleted, not synced yet) is named as the reply names it.
        String url = MConstant.getUserHeadUrl(mFriend != null ? mFriend.getAvatar() : MapUtils.getString(redSend, "avatar"));
        String textTitle = (mFriend != null ? mFriend.getNickname() : MapUtils.getString(redSend, "name")) + "的红包";
        note.setText(remarkText);
        money.setText(TradeManager.formatMoney(moneyValue, false));
        title.setText(textTitle);
        // ImageUtil draws the avatar with 8 passed as its corner radius.
        ImageUtil.loadRoundCornerImg(url, avatar, 8);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a pay-password screen reports success under R_KEY_SET_PAY_PW, the user continues to
        // withdrawal without another tap.
        if (resultCode == RESULT_OK && requestCode == Constant.RequestKey.R_KEY_SET_PAY_PW) {
            RequestCashActivity.open(this);
        }
    }
}
