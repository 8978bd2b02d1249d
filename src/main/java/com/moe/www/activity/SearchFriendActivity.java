/*
 * Finds a user by the typed key and opens their detail page. A search starts either when the Enter
 * key is released, after the soft keyboard is hidden, or through the title "搜索" button via
 * moreClick. searchUser first checks the local friend store with MFriendService.find. On a miss it
 * asks ClientService.getUserProfile on a worker thread and posts every outcome back to the main
 * looper through a Handler. A true result is parsed into an MFriend and shown, a false result
 * shows the server "msg", and no response shows a timeout toast.
 */
package com.moe.www.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.db.model.MFriend;
import com.db.parser.ModelParser;
import com.db.service.MFriendService;
import com.moe.core.utils.ThreadUtils;
import com.moe.core.utils.ToastUtil;
import com.moe.network.ClientService;
import com.moe.network.client.feature.CommandFeature;
import com.moe.network.utils.Command;
import com.moe.www.R;

public class SearchFriendActivity extends BaseActivity {

    private EditText mEditSearch;

    public static void open(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SearchFriendActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_friend;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleWithNoMoreBtn();
        setTitleText("搜索好友");
        mEditSearch = findViewById(R.id.edit_search_add_friend);
        // The listener handles the Enter key before the EditText's own processing.
        mEditSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP runs the search, so one Enter press does not fire both on key
                // down and on key up.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The focused view's window token is what hideSoftInputFromWindow needs to
                    // close the keyboard before the search runs.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    searchUser(v);
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // it normally.
                return false;
            }
        });
        addTitleButton("搜索");

    }

    public void finish(View view) {
        finish();
    }

    @Override
    protected void moreClick(View view) {
        String key = mEditSearch.getText().toString().trim();
        searchUser(view);
    }

    /**
     * The View argument is ignored; the search always reads the current text field.
     */
    public void searchUser(View view) {
        String input = mEditSearch.getText().toString().trim();
        // Empty or whitespace-only input returns before any dialog or lookup.
        if (TextUtils.isEmpty(input)) {
            return;
        }
        showLoadingDialog(this);
        // A local hit opens the detail page at once, with no network request.
        MFriend mFriend = MFriendService.getInstance().find(input);
        if (mFriend != null) {
            dismissDialog();
            FriendDetailActivity.open(this, mFriend);
        } else {
            // The Handler is bound to the main looper so that the worker thread can hand every UI
            // step, dismissing the dialog and opening pages or toasts, back to the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    CommandFeature feature = ClientService.getUserProfile(input);
                    Command command = feature.getResponse();
                    if (feature.hasResponse()) {
                        if (command.getBooleanParam("result")) {
                            // The parsed friend is handed straight to FriendDetailActivity; this
                            // code does not save it through MFriendService.
                            MFriend parsedFriend = ModelParser.parse(command);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog();
                                    FriendDetailActivity.open(SearchFriendActivity.this, parsedFriend);
                                }
                            });
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog();
                                    // The failure text is the response's "msg" parameter.
                                    ToastUtil.showErrorToast(command.getStringParam("msg"));
                                }
                            });
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog();
                                ToastUtil.showErrorToast("请求超时");
                            }
                        });
                    }
                }
            });
        }

    }
}
