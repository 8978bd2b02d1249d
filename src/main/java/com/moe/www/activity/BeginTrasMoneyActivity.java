/*
 * Lets the user send money to the friend tied to the current room. onCreate looks that friend up
 * by the current room ID and closes the page with an error if there is none; otherwise it shows
 * the friend's avatar and name. A throttled tap on the send button reads the trimmed amount and
 * note and opens a payment password dialog. Once a password is entered, sendTrans scales the
 * amount to hundredths and sends the request on a worker thread, then reports the outcome on the
 * UI thread. While the amount is typed, onTextChanged allows at most two decimals and no leading
 * zero, and afterTextChanged enables the button only for non-blank text.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.db.model.MFriend;
import com.db.service.MFriendService;
import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ImageUtil;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.PayPasswordDialog;
import com.moe.network.ClientService;
import com.moe.network.MConstant;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.www.R;
import com.moe.www.dao.MoeRoomDao;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class BeginTrasMoneyActivity extends BaseActivity implements TextWatcher {

    public static void open(Context context) {
        Intent intent = new Intent(context, BeginTrasMoneyActivity.class);
        context.startActivity(intent);
    }

    private EditText mEditMoney;
    private EditText mEditNote;
    private Button mBtnTransOk;
    private MFriend friend;
    private PayPasswordDialog dialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tras_money;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("转账");

        // The friend is looked up by the current room ID. When it is null the method returns
        // before the views or the click handler are set up, so sendTrans and showPwDialog never
        // run with a null friend.
        friend = MFriendService.getInstance().find(MoeRoomDao.getCurrentRoomID());
        if (friend == null) {
            ToastUtil.showErrorAndFinishPage(this, "对方并不是您的好友");
            return;
        }
        ImageView ivAvatar = findViewById(R.id.iv_friend_avatar);
        TextView tvName = findViewById(R.id.tv_user_name);
        mEditMoney = findViewById(R.id.edit_tras_money);
        mEditNote = findViewById(R.id.edit_trans_note);
        mBtnTransOk = findViewById(R.id.btn_send_trans);

        ImageUtil.loadRoundCornerImg(MConstant.getUserHeadUrl(friend.getAvatar()), ivAvatar, 2);
        tvName.setText(MConstant.getShowName(friend));

        // throttleFirst passes the first click and drops the others for Constant.CLICK_DELAY
        // milliseconds, so a quick double tap opens only one password dialog.
        RxView.clicks(mBtnTransOk).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).
                subscribe(unit -> {
                    String money = mEditMoney.getText().toString().trim();
                    String note = mEditNote.getText().toString().trim();
                    showPwDialog(money, note);
                });

        mEditMoney.addTextChangedListener(this);
    }

    private void showPwDialog(String money, String note) {
        // A new dialog is built on every accepted click and replaces the field. The listener
        // captures this click's amount and note, so later edits to the fields do not change what
        // is sent.
        dialog = new PayPasswordDialog(this, "转账给-" + friend.getNickname(), money);
        dialog.setListener(payPwData ->
                    sendTrans(money, note, payPwData));
        dialog.show();
    }

    private void sendTrans(String money, String note, String payPassword) {
        // Whole fen: "12.5" gives "1250". BigDecimal throws NumberFormatException on text that is
        // not a number.
        long moneyFormat = new BigDecimal(money).movePointRight(2).longValue();
        System.out.println("money trans : " + moneyFormat);
        // Every one of the three outcomes below dismisses this loading dialog on the UI thread.
        showLoadingDialog(this);

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a ThreadUtils worker, not the UI thread. The amount is sent as the
                // string of the scaled long, e.g. "1250" for 12.5, together with a trade ID from
                // MConstant.makeTradeId().
                final CommandFeature feature = ClientService.requestTrasnMoney(MoeRoomDao.getCurrentRoomID(),
                        MConstant.makeTradeId(), String.valueOf(moneyFormat), note, payPassword);
                // There are three outcomes. No response shows a generic retry toast. A response
                // whose result is false shows the server's msg text. A result of true shows a
                // success toast and finishes the page.
                if (feature.hasResponse()) {
                    final Command response = feature.getResponse();
                    if (response.getBooleanParam("result")) {
                        //转账成功
                        runOnUiThread(() -> {
                            dismissDialog();
                            ToastUtil.showSuccessAndFinishPage(BeginTrasMoneyActivity.this, "转账成功");
                        });
                    } else {
                        System.out.println("转账请求失败");
                        final String msg = response.getStringParam("msg");
                        runOnUiThread(() -> {
                            dismissDialog();
                            ToastUtil.showErrorToast(msg);
                        });
                    }
                } else {
                    System.out.println("转账请求失败");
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
        System.out.println("money text : " + s);
        if (s.toString().contains(".")) {
            // This counts the characters after the dot. For "12.345" the length is 6 and the dot
            // is at 2, so 6-1-2 = 3, which is over 2. The text is then cut at index 2+3, giving
            // "12.34", and the cursor moves to the end.
            if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                s = s.toString().subSequence(0,
                        s.toString().indexOf(".") + 3);
                // setText runs this watcher again with the shortened text. On that pass there are
                // only two decimals, so nothing changes.
                mEditMoney.setText(s);
                mEditMoney.setSelection(s.length());
            }
        }
        // substring(0) returns the whole trimmed string, so this matches only the text ".". That
        // text becomes "0." with the cursor placed after the dot.
        if (s.toString().trim().substring(0).equals(".")) {
            s = "0" + s;
            mEditMoney.setText(s);
            mEditMoney.setSelection(2);
        }

        // A leading zero followed by anything but a dot is cut back to "0". For example, "05"
        // becomes "0", while "0." and "0.5" pass unchanged.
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
        // The check uses the trimmed text, so an amount of only spaces also disables the button.
        if (TextUtils.isEmpty(s.toString().trim())) {
            mBtnTransOk.setEnabled(false);
        } else {
            mBtnTransOk.setEnabled(true);
        }
    }
}
