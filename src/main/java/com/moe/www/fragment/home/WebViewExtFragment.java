/*
 * Shows a row of tappable titles above a WebView, one title for each entry of
 * HomeTabManager.urlList, and loads an entry's page when its title is tapped. onViewCreated sets
 * up the WebView first and then adds the titles in list order, so each title's child index equals
 * its entry's index. show depends on that match both to color the tapped title and to pick the
 * URL.
 */
package com.moe.www.fragment.home;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvilin.HomeTabManager;
import com.moe.www.R;
import com.moe.www.fragment.BaseFragment;

/** 锦囊 tab: the pages of HomeTabManager.urlList, one title each; the first is shown at start. */
public class WebViewExtFragment extends BaseFragment {
    private LinearLayout mLlTitles;
    private WebView mWebView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_web_view_ext;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLlTitles = view.findViewById(R.id.ll_jn_titles);
        mWebView = view.findViewById(R.id.web_view_ext);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links loading inside this WebView rather than
        // handing them to another app.
        mWebView.setWebViewClient(new WebViewClient());
        for (int i = 0; i < HomeTabManager.urlList.size(); i++) {
            // Copied to a final local because the click lambda needs a fixed value, so each title
            // captures its own index.
            final int index = i;
            TextView title = new TextView(getContext());
            title.setText(HomeTabManager.urlList.get(i).getTitle());
            title.setGravity(Gravity.CENTER);
            title.setPadding(24, 0, 24, 0);
            title.setOnClickListener(v -> show(index));
            mLlTitles.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // With an empty list there are no titles and no page is loaded, since show(0) would fail
        // on get(0).
        if (!HomeTabManager.urlList.isEmpty()) {
            show(0);
        }
    }

    private void show(int index) {
        // Recolors every title so only the tapped one is white; tapping index 1 of three titles
        // gives gray, white, gray.
        for (int i = 0; i < mLlTitles.getChildCount(); i++) {
            ((TextView) mLlTitles.getChildAt(i)).setTextColor(i == index ? Color.WHITE : Color.GRAY);
        }
        mWebView.loadUrl(HomeTabManager.urlList.get(index).getUrl());
    }

    @Override
    protected void titleMoreClick(View view) {
    }
}
