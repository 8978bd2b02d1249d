/*
 * Builds the frame every screen shares. onCreate sets the base layout, inflates the subclass's
 * getLayoutId() into its content frame, and wires the back arrow to finish() and the right-hand
 * title text to moreClick. Each title helper makes the bar visible, so a screen that calls none of
 * them shows no bar. The loading dialog is only created, checked and dismissed inside
 * runOnUiThread, so background work can call showLoadingDialog and dismissDialog directly.
 * onDestroy dismisses whatever dialog is still held.
 */
package com.moe.www.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.moe.www.R;

/**
 * Every screen: a title bar (hidden until a title is set) above the screen's own layout, and a
 * loading dialog that may be shown and dismissed from any thread.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected TextView mTvMore;
    private TextView mTvTitle;
    private View mTitleBar;
    private Dialog loadingDialog;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Subclasses call super.onCreate first, so getLayoutId() runs before any of their own
        // setup and must not depend on fields they set later. The lookups below need this content
        // to be inflated already.
        getLayoutInflater().inflate(getLayoutId(), (FrameLayout) findViewById(R.id.fl_base_content));
        mTitleBar = findViewById(R.id.rl_title_bar);
        mTvTitle = findViewById(R.id.tv_title);
        mTvMore = findViewById(R.id.tv_title_more);
        findViewById(R.id.iv_title_back).setOnClickListener(v -> finish());
        // The method reference dispatches to a subclass's override, which is how screens such as
        // the home and group chat react to their right-hand button.
        mTvMore.setOnClickListener(this::moreClick);
    }

    /**
     * Shows the bar with only the back arrow and title, hiding the right-hand text.
     */
    protected void initTitleWithNoMoreBtn() {
        mTitleBar.setVisibility(View.VISIBLE);
        mTvMore.setVisibility(View.GONE);
    }

    protected void setTitleText(String title) {
        mTitleBar.setVisibility(View.VISIBLE);
        mTvTitle.setText(title);
    }

    protected void addTitleButton(String text) {
        mTitleBar.setVisibility(View.VISIBLE);
        mTvMore.setVisibility(View.VISIBLE);
        mTvMore.setText(text);
    }

    /** The title bar's right button was tapped. */
    protected void moreClick(View view) {
    }

    public void showLoadingDialog(Context context) {
        runOnUiThread(() -> {
            // A second call while a dialog is showing is ignored, so nested requests keep one
            // dialog. A finishing activity gets no new dialog.
            if (isFinishing() || (loadingDialog != null && loadingDialog.isShowing())) {
                return;
            }
            loadingDialog = new Dialog(this, R.style.loading_dialog);
            loadingDialog.setContentView(R.layout.layout_loading_dialog);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        });
    }

    public void dismissDialog() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Cleared even when nothing was showing, so the next showLoadingDialog always builds a
            // fresh dialog.
            loadingDialog = null;
        });
    }

    @Override
    protected void onDestroy() {
        // Runs directly on the main thread, so a dialog still held when the screen goes away is
        // closed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
