/*
 * Collects a withdrawal request (platform name, account and amount), asks for the pay password,
 * and submits it to the server. onCreate starts two background requests. requestWalletDetail
 * refreshes the shared TradeManager balance and hasPayPassword flag. getCashInfo loads the minimum
 * amount and an optional fixed platform name behind a non-cancelable loading dialog. Text watchers
 * limit the amount to two decimals and enable submit only when all three fields are filled.
 * Submitting opens a PayPasswordDialog, whose callback converts the amount to hundredths, checks
 * the minimum, sends the request on a worker thread and finishes the page on success.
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
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.core.utils.dialog.LoadingDialog;
import com.moe.core.utils.dialog.PayPasswordDialog;
import com.moe.network.ClientService;
import com.moe.network.MConstant;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.www.R;
import com.cyvilin.TradeManager;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class RequestCashActivity extends BaseActivity implements TextWatcher {

    private Button mBtnGetCash; // 提现按钮
    EditText mEditPlatformName; // 平台名称

    private EditText mEditPlatformAccount; //平台账号

    private EditText mEditMoney; // 提现的钱数

    private TextView mTvBtnGetAllCash; // 全部提现按钮

    /**
     * A new dialog replaces this one on every submit tap.
     */
    private PayPasswordDialog dialog;

    TextView mTvTotalMoney; // 剩余钱

    /**
     * Minimum amount from getCashInfo, compared directly with the amount in hundredths. It is null
     * until the reply arrives, and while null no minimum is checked.
     */
    Double moneyLimit ;
    /**
     * Platform name fixed by the server. When it is non-empty, the name field is filled with it
     * and made read-only.
     */
    String titleName ;

    public static void open(Context ctx) {
        Intent intent = new Intent(ctx, RequestCashActivity.class);
        ctx.startActivity(intent);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_request_cash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("申请提现");
        // Started before the views are bound. Its text update is posted through runOnUiThread, so
        // it runs only after onCreate has finished binding.
        requestWalletDetail();
        mTvTotalMoney = findViewById(R.id.tv_rest_money);
        mBtnGetCash = findViewById(R.id.btn_send_get_cash);
        mTvBtnGetAllCash = findViewById(R.id.tv_get_all_cash);
        mEditPlatformName = findViewById(R.id.edit_platform_name);
        mEditPlatformAccount = findViewById(R.id.edit_platform_account);
        mEditMoney = findViewById(R.id.edit_money_get_cash);
        // Shows the last cached balance right away; requestWalletDetail overwrites it when fresh
        // data arrives.
        mTvTotalMoney.setText("余额 " + "￥" + TradeManager.formatMoney(TradeManager.moneyTotalCount, false) + " ,");

        getCashInfo();

        RxView.clicks(mBtnGetCash).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            String platformName = mEditPlatformName.getText().toString().trim();
            String platformAccount = mEditPlatformAccount.getText().toString().trim();
            String getCash = mEditMoney.getText().toString().trim();
            // The fields are read at tap time and captured by the dialog callback, so edits made
            // while the dialog is open are not sent.
            showPwDialog(platformAccount , platformName , getCash);
        });

        RxView.clicks(mTvBtnGetAllCash).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(unit -> {
            // Fills in the whole balance as the amount. Commas are stripped so the text parses as
            // a BigDecimal in sendGetCash; for example "1,234.50" becomes "1234.50".
            String money = TradeManager.formatMoney(TradeManager.moneyTotalCount, false);
            money = money.replace(",", "");
            mEditMoney.setText(money);
        });

        mEditPlatformName.addTextChangedListener(this);
        mEditPlatformAccount.addTextChangedListener(this);
        mEditMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //小数点后2位
                if (s.toString().contains(".")) {
                    // Trims digits past the second decimal. "12.345" has 6-1-2=3 characters after
                    // the point, which is more than 2, so it is cut to "12.34". The setText call
                    // re-enters this watcher, which then finds nothing more to change.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        mEditMoney.setText(s);
                        mEditMoney.setSelection(s.length());
                    }
                }
                //如果第一个输入小数点
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    mEditMoney.setText(s);
                    mEditMoney.setSelection(2);
                }

                // A leading zero followed by anything but a point is reduced to "0". For example,
                // "05" becomes "0", so an amount like "007" cannot be typed.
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
                // Rechecks whether submit is enabled after every amount edit, including the edits
                // made by the filters above.
                checkInput();
            }
        });

    }

    private void requestWalletDetail() {

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // This is a blocking call, which is why it runs on a ThreadUtils worker.
                CommandFeature cf = ClientService.getWalletDetail();
                if (cf.hasResponse()) {
                    Command cmd = cf.getResponse();
                    boolean result = cmd.getBooleanParam("result");
                    if (result) {
                        // The flag encoding is shared with other screens: 1 means a pay password
                        // exists, 2 means a first one is needed, and 0 means the wallet query
                        // failed.
                        boolean hasPayPassword = cmd.getBooleanParam("hasPayPassword");
                        if (hasPayPassword) {
                            TradeManager.hasPayPassword = 1;
                        } else {
                            TradeManager.hasPayPassword = 2;
                        }
                        // The balance is kept globally in TradeManager, where the "All" button and
                        // other screens read it.
                        TradeManager.moneyTotalCount = cmd.getLongParam("balance");
                        runOnUiThread(() -> {
                            mTvTotalMoney.setText("余额 " + "￥" + TradeManager.formatMoney(TradeManager.moneyTotalCount, false) + " ,");
                        });
                    } else {
                        System.out.println("钱包详情请求失败1 retry");
                        TradeManager.hasPayPassword = 0;
                    }
                } else {
                    System.out.println("钱包详情请求失败2");
                    TradeManager.hasPayPassword = 0;
                }
            }
        });
    }

    private void getCashInfo() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this)
                .setMessage("")
                .setCancelable(false);
        builder.setShowMessage(true);
        LoadingDialog dialog = builder.create();
        dialog.show();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The loop exits on the first pass whether or not a reply came. The loading dialog
                // is dismissed in both branches.
                while (true) {
                    CommandFeature cf = ClientService.getCashInfo();
                    if (cf.hasResponse()) {
                        dialog.dismiss();
                        Command cmd = cf.getResponse();
                        boolean result = cmd.getBooleanParam("result");
                        if (result) {
                            String minMoney = cmd.getStringParam("minMoney");
                            String title = cmd.getStringParam("title");

                            // minMoney arrives as a string and is parsed to a Double.
                            moneyLimit = Double.valueOf(minMoney);
                            titleName = title;
                            if(!TextUtils.isEmpty(title)){
                                runOnUiThread(() -> {
                                    mEditPlatformName.setText(titleName);
                                    // Removing the key listener and long press blocks both typing
                                    // and the long-press text menu on the server-given name.
                                    mEditPlatformName.setKeyListener(null);
                                    mEditPlatformName.setLongClickable(false);
                                });

                            }
                        }
                        break;
                    } else {
                        System.out.println("无网络回执");
                        dialog.dismiss();
                        break;
                    }
                }
            }
        });
    }

    private void showPwDialog(String account, String platform, String money) {
        // The dialog title and the raw amount text are shown to the user while they enter the
        // password.
        dialog = new PayPasswordDialog(this, "提现", money);
        dialog.setListener(pw->{
            sendGetCash(account, platform, money, pw);
        });
        dialog.show();
    }

    private void sendGetCash(String account, String platform, String money, String pw) {
        // Converts the typed amount to hundredths without floating point. "12.34" becomes 1234 and
        // "5" becomes 500, and longValue drops any digits past two decimals.
        long amount = new BigDecimal(money).movePointRight(2).longValue();
        // Below the minimum, a toast shows the limit divided by 100 and nothing is sent. For
        // example, a moneyLimit of 1000 against an amount of 500 shows 10.0.
        if( moneyLimit != null && amount < moneyLimit){
            ToastUtil.showErrorToast("最小提现额度为 " + moneyLimit /100);
            return;
        }
        // The loading dialog opens before the worker starts, and every branch below dismisses it
        // on the UI thread.
        showLoadingDialog(this);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Each submit gets a fresh trade id from MConstant.makeTradeId. The amount is sent
                // as a decimal string of hundredths.
                CommandFeature cashFeature = ClientService.getCash(account, MConstant.makeTradeId(), platform, String.valueOf(amount), pw );
                if (cashFeature.hasResponse()) {
                    Command cmd = cashFeature.getResponse();
                    boolean result = cmd.getBooleanParam("result");
                    if (result) {
                        runOnUiThread(() -> {
                            dismissDialog();
                            // On success a toast is shown and this page closes.
                            ToastUtil.showSuccessAndFinishPage(RequestCashActivity.this, "申请已提交");
                        });
                    } else {
                        System.out.println("申请请求失败");
                        // The server's msg is shown as the error text when it rejects the request.
                        String msg = cmd.getStringParam("msg");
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

    }

    /**
     * The platform name and account fields share this watcher; the amount field has its own, which
     * also ends in checkInput.
     */
    @Override
    public void afterTextChanged(Editable s) {
        checkInput();
    }


    /**
     * Checks only for empty fields. The amount's format and minimum are enforced by the amount
     * watcher and sendGetCash.
     */
    private void checkInput(){
        String platformName = mEditPlatformName.getText().toString().trim();
        String platformAccount = mEditPlatformAccount.getText().toString().trim();
        String money = mEditMoney.getText().toString().trim();
        if(TextUtils.isEmpty(platformName) || TextUtils.isEmpty(platformAccount) || TextUtils.isEmpty(money)){
            mBtnGetCash.setEnabled(false);
        }else{

            mBtnGetCash.setEnabled(true);
        }
    }
}
