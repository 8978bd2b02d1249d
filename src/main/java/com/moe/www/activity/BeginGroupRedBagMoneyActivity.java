/*
 * Lets the user send a red bag to the group whose id arrives in the "toid" extra. A bag is either
 * normal (redType 1, where the amount is per bag) or lucky (redType 2, where the amount is the
 * total). The TextWatcher callbacks tidy the amount field as it is typed, then recompute the shown
 * total and whether send is enabled. Send opens a PayPasswordDialog, and its password callback
 * runs sendRedBag. sendRedBag converts the amount to fen and makes the network call on a worker
 * thread, then returns to the UI thread to report the result. redType is shared by setType, the
 * watcher, the send click and the request.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.db.model.MGroupMember;
import com.db.service.MGroupMemberService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.PayPasswordDialog;
import com.moe.network.ClientService;
import com.moe.network.MConstant;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.widget.UIKits;
import com.moe.www.R;
import com.cyvilin.TradeManager;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BeginGroupRedBagMoneyActivity extends BaseActivity implements TextWatcher {

    private Button mBtnSend;
    private EditText mEditMoney, mEditNote, mEditBagCount;
    private TextView mTvMoneyTotal, mTvRedTypeText, mTvCurrentType, mTvChangeType, mTvBtnNormalBag, mTvBtnLuckyBag, mTvGroupMemberCount;
    String toid;
    /**
     * Stays 0 until the setType call in onCreate, so the screen starts as a lucky bag (2). After
     * that it is only 1 or 2, and it is sent to the server as is.
     */
    int redType;
    private PayPasswordDialog dialog;

    /**
     * Starts this screen for group id toid, which onCreate reads back from the same extra key.
     */
    public static void open(Context mContext, String toid) {
        Intent mIntent = new Intent(mContext, BeginGroupRedBagMoneyActivity.class);
        mIntent.putExtra("toid", toid);
        mContext.startActivity(mIntent);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_begin_group_red_bag_money;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toid = getIntent().getStringExtra("toid");
        initTitleWithNoMoreBtn();
        setTitleText("发红包");
        mTvBtnNormalBag = findViewById(R.id.tv_normal_bag);
        mTvBtnLuckyBag = findViewById(R.id.tv_lucky_bag);
        mEditNote = findViewById(R.id.edit_notic_red_bag);
        mEditMoney = findViewById(R.id.edit_money_red_bag);
        mEditBagCount = findViewById(R.id.edit_count_red_bag);
        mTvCurrentType = findViewById(R.id.tv_current_red_bag_type);
        mTvChangeType = findViewById(R.id.tv_change_red_bag_type);
        mTvMoneyTotal = findViewById(R.id.tv_money_total_count);
        mTvRedTypeText = findViewById(R.id.tv_money_group_text);
        mBtnSend = findViewById(R.id.btn_send_group_red_bag);
        mTvGroupMemberCount = findViewById(R.id.tv_group_member_count);
        // The member count shown comes from the locally stored members of this group, read on the
        // UI thread.
        List<MGroupMember> allMembers = MGroupMemberService.getInstance().findAll(toid);
        mTvGroupMemberCount.setText(getResources().getString(R.string.text_member_count, allMembers.size()));
        UIKits.disableEidtTextLongClick(mEditNote);
        UIKits.disableEidtTextLongClick(mEditBagCount);
        UIKits.disableEidtTextLongClick(mEditMoney);
        // This call runs before the text watchers are attached, so clearing the fields here fires
        // no watcher. Later calls do fire them, which resets the total to 0.00 and disables send.
        setType();
        // Tapping the background hides the soft keyboard, and throttleFirst drops repeat taps
        // inside the click delay.
        RxView.clicks(findViewById(R.id.ll_red_bag_root)).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mBtnSend.getWindowToken(), 0);
        });

        // The change link toggles the type; the two type buttons select theirs, and the one
        // already selected changes nothing.
        RxView.clicks(mTvChangeType).throttleFirst(200, TimeUnit.MILLISECONDS).subscribe(unit -> setType());
        RxView.clicks(mTvBtnNormalBag).throttleFirst(200, TimeUnit.MILLISECONDS).subscribe(unit -> { if (redType != 1) setType(); });
        RxView.clicks(mTvBtnLuckyBag).throttleFirst(200, TimeUnit.MILLISECONDS).subscribe(unit -> { if (redType != 2) setType(); });
        // For a normal bag the dialog shows the computed total, while the request still carries
        // the per-bag amount. For a lucky bag both are the typed total.
        RxView.clicks(mBtnSend).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            String note = mEditNote.getText().toString().trim();
            if (TextUtils.isEmpty(note)) {
                note = "恭喜发财，大吉大利";
            }
            String bagCount = mEditBagCount.getText().toString();
            String money = mEditMoney.getText().toString();
            showPassworDialog(redType == 1 ? mTvMoneyTotal.getText().toString() : money, money, bagCount, note);
        });
        mEditMoney.addTextChangedListener(this);
        mEditBagCount.addTextChangedListener(this);
    }

    /**
     * Toggles between the two types, restyles both buttons so the selected one is highlighted, and
     * switches the amount label between per-bag and total. Clearing all three fields keeps an
     * amount typed for one type from being reused for the other.
     */
    private void setType() {
        if (redType == 2) {//拼手气 -> 普通
            mTvCurrentType.setText("当前为普通红包，改为");
            mTvChangeType.setText("拼手气红包");
            mTvRedTypeText.setText("单个金额");
            redType = 1;
            mTvBtnNormalBag.setBackgroundResource(R.drawable.bg_round_corner_light_red);
            mTvBtnNormalBag.setTextColor(getResources().getColor(R.color.color_yellow));
            mTvBtnLuckyBag.setBackgroundColor(Color.TRANSPARENT);
            mTvBtnLuckyBag.setTextColor(getResources().getColor(R.color.color_white_FFFFFF));
        } else {//普通 -> 拼手气
            mTvCurrentType.setText("当前为拼手气红包，改为");
            mTvChangeType.setText("普通红包");
            mTvRedTypeText.setText("总金额");
            redType = 2;
            mTvBtnLuckyBag.setTextColor(getResources().getColor(R.color.color_yellow));
            mTvBtnLuckyBag.setBackgroundResource(R.drawable.bg_round_corner_light_red);
            mTvBtnNormalBag.setBackgroundColor(Color.TRANSPARENT);
            mTvBtnNormalBag.setTextColor(getResources().getColor(R.color.color_white_FFFFFF));
        }
        // 重置输入框
        mEditMoney.setText("");
        mEditBagCount.setText("");
        mEditNote.setText("");
    }

    /**
     * The dialog only collects the password. Its listener passes it, together with the values
     * captured at send time, to sendRedBag.
     */
    private void showPassworDialog(String showTotalMoney, String money, String bagCount, String note) {
        dialog = new PayPasswordDialog(this, "红包", showTotalMoney);
        dialog.setListener(payPassword -> sendRedBag(money, bagCount, note, payPassword));
        dialog.show();
    }

    private void sendRedBag(String money, String bagCount, String note, String password) {
        // Yuan (at most two decimals) to whole fen, so "0.29" is sent as "29".
        long formatMoney = new BigDecimal(money).movePointRight(2).longValue();
        // The loading dialog is dismissed on every outcome below, each time from the UI thread.
        showLoadingDialog(this);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // This is a blocking call, so it runs on the ThreadUtils worker, and each send
                // gets a new trade id.
                CommandFeature feature = ClientService.sendGroupRedBag(toid, MConstant.makeTradeId(), String.valueOf(formatMoney), bagCount, redType, note, password);
                if (feature.hasResponse()) {
                    Command response = feature.getResponse();
                    // A false result carries the server's reason in msg, which is shown as is. No
                    // response at all gets a generic retry message.
                    if (response.getBooleanParam("result")) {
                        runOnUiThread(() -> {
                            dismissDialog();
                            ToastUtil.showSuccessAndFinishPage(BeginGroupRedBagMoneyActivity.this, "红包发送成功");
                        });
                    } else {
                        System.out.println("发红包请求失败");
                        String failStr = response.getStringParam("msg");
                        runOnUiThread(() -> {
                            dismissDialog();
                            ToastUtil.showErrorToast(failStr);
                        });
                    }
                } else {
                    System.out.println("发红包请求失败");
                    runOnUiThread(() -> {
                        dismissDialog();
                        ToastUtil.showErrorToast("请求失败,请稍后重试");
                    });
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Limits the amount text to two decimal places. Each setText below runs the watcher again with
     * the corrected text. The count field shares this watcher but is left alone here.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != mEditMoney.getText()) return;
        if (s.toString().contains(".")) {
            // Counts the digits after the point: for "1.234" that is 5 - 1 - 1 = 3, so the text is
            // cut to "1.23" with the cursor at its end.
            if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                s = s.toString().subSequence(0,
                        s.toString().indexOf(".") + 3);
                mEditMoney.setText(s);
                mEditMoney.setSelection(s.length());
            }
        }
        // A lone "." becomes "0.", with the cursor after the point.
        if (s.toString().trim().substring(0).equals(".")) {
            s = "0" + s;
            mEditMoney.setText(s);
            mEditMoney.setSelection(2);
        }

        // A leading zero not followed by a point collapses to "0", so "05" becomes "0" and "007"
        // cannot be entered.
        if (s.toString().startsWith("0")
                && s.toString().trim().length() > 1) {
            if (!s.toString().substring(1, 2).equals(".")) {
                mEditMoney.setText(s.subSequence(0, 1));
                mEditMoney.setSelection(1);
                return;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads both fields rather than s, because this watcher serves the amount and count fields
        // alike.
        String moneyStr = mEditMoney.getText().toString();
        String bagCount = mEditBagCount.getText().toString();
        // Send needs a nonzero amount and a nonzero count, so "0.00" or a count of "0" disables
        // it.
        if (TextUtils.isEmpty(moneyStr) || TextUtils.isEmpty(bagCount)
                || Double.valueOf(moneyStr) == 0
                || Long.valueOf(bagCount) == 0) {
            mBtnSend.setEnabled(false);
        } else {
            mBtnSend.setEnabled(true);
        }
        if (TextUtils.isEmpty(moneyStr)) {
            mTvMoneyTotal.setText("0.00");
        } else {
            // For the total only, an empty or single "0" count is treated as one bag. A normal bag
            // therefore shows its per-bag amount as the total while the count is still being
            // typed.
            if (TextUtils.isEmpty(bagCount)) {
                bagCount = "1";
            } else if (bagCount.length() == 1 && Long.valueOf(bagCount) == 0) {
                bagCount = "1";
            }
            try {
                if (redType == 2) {// 拼手气
                    // 总金额
                    long money = new BigDecimal(moneyStr).movePointRight(2).longValue();
                    Integer count = Integer.valueOf(bagCount);
                    String totalMoney = TradeManager.formatMoney(money, false);
                    mTvMoneyTotal.setText(totalMoney);
                    if (money < count) {
                        mBtnSend.setEnabled(false);
                    }
                } else {
                    String totalMoney = getTotalMoney(moneyStr, bagCount);
                    mTvMoneyTotal.setText(totalMoney);
                }
            } catch (NumberFormatException e) {
                ToastUtil.showErrorToast("请输入有效额度");
                mBtnSend.setEnabled(false);
            }
        }
    }

    /**
     * Multiplies the per-bag amount in fen by the count and formats the product with
     * TradeManager.formatMoney; "0.29" and 3 bags give 29 × 3 = 87 fen. Empty or zero inputs give
     * "0.00".
     */
    private String getTotalMoney(String moneyStr, String bagCount) {
        if (TextUtils.isEmpty(moneyStr) || TextUtils.isEmpty(bagCount)) {
            return "0.00";
        } else {
            long money = new BigDecimal(moneyStr).movePointRight(2).longValue();
            Integer count = Integer.valueOf(bagCount);
            if (money == 0 || count == 0) {
                return "0.00";
            } else {
                long totalMoney = count * money;
                System.out.println("  money ==== " + totalMoney);
                System.out.println("  money format ==== " + TradeManager.formatMoney(totalMoney, false));
                return TradeManager.formatMoney(totalMoney, false);
            }
        }
    }
}
