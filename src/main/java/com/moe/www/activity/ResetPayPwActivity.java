/*
 * Changes the user's payment password from an old value to a new one. Both fields share one
 * watcher, and the OK button is enabled only when each trimmed value is exactly six characters
 * long. Button clicks are throttled and passed to resetPw, which calls
 * ClientService.updatePayPassword on a worker thread and then dismisses the loading dialog on the
 * UI thread. On success it sets RESULT_OK and finishes, so the caller that used open() can react;
 * on failure it shows either the server's "msg" or a generic toast.
 */
package com.moe.www.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.www.R;

import java.util.concurrent.TimeUnit;

public class ResetPayPwActivity extends BaseActivity implements TextWatcher {

	private EditText mEditOldPw;
	private EditText mEditNewPw;
	private Button mBtnOK;

	/**
	 * Started for a result under R_KEY_RESET_PAY_PW, so the opener's onActivityResult sees
	 * RESULT_OK only after a successful reset.
	 */
	public static void open(BaseActivity activity) {
		Intent intent = new Intent(activity, ResetPayPwActivity.class);
		activity.startActivityForResult(intent, Constant.RequestKey.R_KEY_RESET_PAY_PW);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_reset_pay_pw;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitleWithNoMoreBtn();
		setTitleText("重置支付密码");
		mEditOldPw = findViewById(R.id.edit_old_pw);
		mEditNewPw = findViewById(R.id.edit_new_pw);
		mBtnOK = findViewById(R.id.btn_ok_reset_pw);

		// Both fields use the same watcher, so editing either one re-checks the lengths of both.
		mEditOldPw.addTextChangedListener(this);
		mEditNewPw.addTextChangedListener(this);

		// throttleFirst passes the first click and drops later clicks for CLICK_DELAY
		// milliseconds, so a quick double tap sends a single request.
		RxView.clicks(mBtnOK)
				.throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS)
				.subscribe(object->{
					resetPw(mEditOldPw.getText().toString().trim(), mEditNewPw.getText().toString().trim());
				});
	}

	private void resetPw(String oldPw, String newPw) {
		showLoadingDialog(this);
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// Both values are sent as the trimmed plain strings read at click time.
				CommandFeature feature = ClientService.updatePayPassword(oldPw, newPw);
				// The dismissal is posted to the UI thread as soon as the call returns, before the
				// outcome is checked, so every branch leaves the dialog closed.
				runOnUiThread(()->dismissDialog());
				if (feature.hasResponse()) {
					Command command = feature.getResponse();
					if (command.getBooleanParam("result")) {
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						System.out.println("重置密码请求失败");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The error text comes from the response's "msg" parameter, not
								// from a local string.
								ToastUtil.showErrorToast(command.getStringParam("msg"));
							}
						});
					}
				} else {
					System.out.println("重置密码请求失败");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showErrorToast("请求失败,请稍后重试");
						}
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

	@Override
	public void afterTextChanged(Editable s) {
		String oldPw = mEditOldPw.getText().toString().trim();
		String newPw = mEditNewPw.getText().toString().trim();
		// Exactly six characters each: for example "12345" or "1234567" keeps the button disabled,
		// and spaces around the value are trimmed away before counting.
		if (oldPw.length() == 6 && newPw.length() == 6) {
			mBtnOK.setEnabled(true);
		} else {
			mBtnOK.setEnabled(false);
		}
	}
}
