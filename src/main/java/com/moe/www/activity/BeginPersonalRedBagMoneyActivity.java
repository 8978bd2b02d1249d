/*
 * Lets the user send a single red bag to the contact whose id arrives in the "toid" extra. The
 * TextWatcher callbacks keep the amount to two decimals, show it formatted through
 * TradeManager.formatMoney, and enable send only for a nonzero amount. Send opens a
 * PayPasswordDialog whose password callback runs sendRedBag. sendRedBag converts the amount to fen
 * and makes the network call on a worker thread, then goes back to the UI thread to close the
 * loading dialog and report the result.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import java.util.concurrent.TimeUnit;

public class BeginPersonalRedBagMoneyActivity extends BaseActivity implements TextWatcher {

    private Button mBtnSend;
    private EditText mEditMoney, mEditNote;
    private TextView mTvShowMoney;// 转换后的金额
    String toid;
    private PayPasswordDialog dialog;

    public static void open(Context mContext, String toid) {
        Intent mIntent = new Intent(mContext, BeginPersonalRedBagMoneyActivity.class);
        mIntent.putExtra("toid", toid);
        mContext.startActivity(mIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_begin_personal_red_bag_money;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toid = getIntent().getStringExtra("toid");
        initTitleWithNoMoreBtn();
        setTitleText("发红包");
        mEditNote = findViewById(R.id.edit_notic_red_bag);
        mEditMoney = findViewById(R.id.edit_money_red_bag);
        mBtnSend = findViewById(R.id.btn_send_personal_red_bag);
        mTvShowMoney = findViewById(R.id.tv_show_money);
        UIKits.disableEidtTextLongClick(mEditNote);
        UIKits.disableEidtTextLongClick(mEditMoney);
        // Tapping the background hides the soft keyboard, and repeat taps within the click delay
        // are dropped.
        RxView.clicks(findViewById(R.id.ll_red_bag_root)).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mBtnSend.getWindowToken(), 0);
        });

        // afterTextChanged is the only code here that enables this button, and only once the
        // amount has parsed to a nonzero number of fen. An empty note is replaced by the default
        // greeting.
        RxView.clicks(mBtnSend).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            String note = mEditNote.getText().toString().trim();
            if (TextUtils.isEmpty(note)) {
                note = "恭喜发财，大吉大利";
            }
            String money = mEditMoney.getText().toString();
            showPassworDialog(money, note);
        });

        mEditMoney.addTextChangedListener(this);
    }


    /**
     * The dialog shows the amount as typed. The password it collects goes, with the amount and
     * note captured at send time, to sendRedBag.
     */
    private void showPassworDialog(String money, String note) {
        dialog = new PayPasswordDialog(this, "红包", money);
        dialog.setListener(payPassword -> sendRedBag(money, note, payPassword));
        dialog.show();
    }

    private void sendRedBag(String money, String note, String password) {
        // Yuan (at most two decimals) to whole fen, so "0.29" goes out as "29".
        long moneyFormat = new BigDecimal(money).movePointRight(2).longValue();
        System.out.println("money sendPersonalBag : " + moneyFormat);
        showLoadingDialog(this);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the ThreadUtils worker with a new trade id for each send. A false result
                // shows the server's msg, and no response shows a generic retry message.
                CommandFeature feature = ClientService.sendSimpleRedBag(toid, MConstant.makeTradeId(), String.valueOf(moneyFormat), note, password);
                if (feature.hasResponse()) {
                    Command response = feature.getResponse();
                    if (response.getBooleanParam("result")) {
                        runOnUiThread(() -> {
                            dismissDialog();
                            ToastUtil.showSuccessAndFinishPage(BeginPersonalRedBagMoneyActivity.this, "红包发送成功");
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

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the amount field has this watcher, so s is always its text. "2.345" has 5 - 1 - 1 =
        // 3 digits after the point and becomes "2.34". Each setText runs this watcher again on the
        // corrected text.
        if (s.toString().contains(".")) {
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

        // A leading zero not followed by a point collapses to "0", so "08" becomes "0".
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
        String money = mEditMoney.getText().toString().trim();
        if (TextUtils.isEmpty(money)) {
            mBtnSend.setEnabled(false);
            mTvShowMoney.setText("0.00");
        } else {
            try {
                // The typed yuan is converted to fen; "12.5" gives 1250, which is then formatted
                // for display.
                long showMoney = new BigDecimal(money).movePointRight(2).longValue();
                if (showMoney != 0) {
                    String formatMoney = TradeManager.formatMoney(showMoney, false);
                    mTvShowMoney.setText(formatMoney);
                    mBtnSend.setEnabled(true);
                } else {
                    mBtnSend.setEnabled(false);
                    mTvShowMoney.setText("0.00");
                }
            } catch (NumberFormatException e) {
                System.out.println("钱数转换 异常 不要超过8位正数");
            }
        }
    }
}
