/*
 * Shows a red bag that has been opened. It parses the JSON reply handed to open, fills the
 * sender's avatar, name and note from redSend, adds one row per claim in list, and ends with the
 * headline amount and a claimed-count summary. A single pass over the claims both builds the rows
 * and gathers the totals used afterwards.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvilin.TradeManager;
import com.moe.core.utils.ImageUtil;
import com.moe.network.MConstant;
import com.moe.network.bean.UserInfoBean;
import com.moe.network.utils.Command;
import com.moe.network.utils.MapUtils;
import com.moe.www.R;

import java.util.List;
import java.util.Map;

/**
 * An opened red bag, from the openRedBag / openGroupRedBag reply: redSend {fromid, name, avatar,
 * money (total, fen), remark, count} and list [{uid, name, avatar, money}] of who took what.
 */
public class RedBagDetailActivity extends BaseActivity {

    /** May be called from a worker thread. */
    public static void open(Context context, String json) {
        Intent intent = new Intent(context, RedBagDetailActivity.class);
        intent.putExtra("redBagJson", json);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_red_bag_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("红包详情");
        // The intent extra is the whole reply as text, and Command.parse turns it back into the
        // parameters read below.
        Command reply = Command.parse(getIntent().getStringExtra("redBagJson"));
        Map redSend = reply.getParam("redSend", Map.class);
        List<Map> list = reply.getParam("list", List.class);
        ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(MapUtils.getString(redSend, "avatar")),
                (ImageView) findViewById(R.id.iv_red_bag_sender_avatar), 8);
        ((TextView) findViewById(R.id.tv_red_bag_sender)).setText(MapUtils.getString(redSend, "name") + "的红包");
        ((TextView) findViewById(R.id.tv_red_bag_detail_note)).setText(MapUtils.getString(redSend, "remark"));
        // total is the bag's amount, and taken adds up the claims' money as the loop runs: two
        // claims of 100 and 250 give taken 350, set against a total of, say, 500.
        long total = MapUtils.getLongValue(redSend, "money");
        long taken = 0;
        // Stays null unless a claim's uid matches the logged-in user, which lets the headline fall
        // back to the total when the user took nothing.
        Long mine = null;
        LinearLayout takers = findViewById(R.id.ll_red_bag_takers);
        for (Map claim : list) {
            long money = MapUtils.getLongValue(claim, "money");
            taken += money;
            if (TextUtils.equals(UserInfoBean.getId(), MapUtils.getString(claim, "uid"))) {
                mine = money;
            }
            // Inflated without attaching, so the row takes its layout params from takers; addView
            // below does the attaching.
            View row = getLayoutInflater().inflate(R.layout.item_red_bag_taker, takers, false);
            ((TextView) row.findViewById(R.id.tv_taker_name)).setText(MapUtils.getString(claim, "name"));
            ((TextView) row.findViewById(R.id.tv_taker_money)).setText(TradeManager.formatMoney(money, false) + "元");
            takers.addView(row);
        }
        // The user's own share when they took one, else the bag's amount.
        ((TextView) findViewById(R.id.tv_red_bag_detail_money)).setText(TradeManager.formatMoney(mine != null ? mine : total, false));
        ((TextView) findViewById(R.id.tv_red_bag_summary)).setText("已领取" + list.size() + "/" + MapUtils.getIntValue(redSend, "count")
                + "个，共" + TradeManager.formatMoney(taken, false) + "/" + TradeManager.formatMoney(total, false) + "元");
    }
}
