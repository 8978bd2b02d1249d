/*
 * Displays a transfer's details from five strings passed as intent extras; nothing is loaded or
 * computed here.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.moe.www.R;

/** A transfer as the chat row shows it: who has it, the amount, where it went, the note, the time. */
public class TransDetailActivity extends BaseActivity {

    /**
     * All five values arrive already formatted. Each goes into its own extra and is shown as
     * given, so callers decide the wording and the amount's format.
     */
    public static void open(Context context, String title, String amount, String status, String note, String time) {
        Intent intent = new Intent(context, TransDetailActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("amount", amount);
        intent.putExtra("status", status);
        intent.putExtra("note", note);
        intent.putExtra("time", time);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_trans_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("转账详情");
        // Only the amount is decorated, with a ￥ prefix placed before the string exactly as
        // passed.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_trans_title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_trans_money)).setText("￥" + intent.getStringExtra("amount"));
        ((TextView) findViewById(R.id.tv_trans_status)).setText(intent.getStringExtra("status"));
        ((TextView) findViewById(R.id.tv_trans_note)).setText(intent.getStringExtra("note"));
        ((TextView) findViewById(R.id.tv_trans_time)).setText(intent.getStringExtra("time"));
    }
}
