/*
 * Shows a web page inside the fragment. onViewCreated binds the views and applies WebView settings
 * through initSetting, then getUrl fetches the start address over HTTP on a background thread and
 * posts the load back to the main thread. The chrome client drives the progress bar. The page
 * client defers network images until a page finishes, cancels on SSL errors, and hands payment and
 * app-launch schemes to other activities, using parseScheme for the app-launch case. Back, home
 * and refresh icons act on the same WebView, and home reloads the address that getUrl stored in
 * mUrl.
 */
package com.moe.www.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jakewharton.rxbinding3.view.RxView;
import com.moe.core.utils.Constant;
import com.moe.network.utils.NetWorkUtils;
import com.moe.www.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class WebViewFragment extends BaseFragment {

    private ProgressBar mProgressBar;
    private ImageView mIvBack;
    private ImageView mIvHome;
    private ImageView mIvRefresh;
    /**
     * Holds the start address returned by getUrl. It stays null until that request succeeds, and
     * the home button reloads whatever it holds.
     */
    String mUrl;
    WebView webView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_web_view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.findViewById(R.id.progressBar);
        mIvBack = view.findViewById(R.id.iv_go_back);
        mIvHome = view.findViewById(R.id.iv_home);
        mIvRefresh = view.findViewById(R.id.iv_refresh);
        webView = view.findViewById(R.id.web_view);
        ((TextView) view.findViewById(R.id.tv_main_title)).setText(getContext().getText(R.string.app_name));
        // Settings are applied before getUrl starts the request, so the first load already uses
        // them.
        initSetting(webView);
        // The request is asynchronous and its load is posted to the main thread, which is still
        // busy running this method, so both clients below are installed before the first page
        // loads.
        getUrl();
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
                // The bar is only hidden here, at 100; the home and refresh buttons make it
                // visible again before they start a new load.
                if (100 == newProgress) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Re-enables the network images blocked in onPageStarted, so images download only
                // after the rest of the page has finished.
                webView.getSettings().setBlockNetworkImage(false);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webView.getSettings().setBlockNetworkImage(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load of any resource with a certificate error instead of
                // proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null hit test result means no user touch led to this navigation, such as a
                // script or server redirect. Those non-empty URLs are loaded in this same view and
                // reported as handled.
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                if (!TextUtils.isEmpty(url) && hitTestResult == null) {
                    view.loadUrl(url);
                    return true;
                }

                // Payment URLs in this scheme go to whichever activity handles ACTION_VIEW for
                // them. If none is installed, the exception is only printed, and the method still
                // returns true so the WebView does not try to load the scheme itself.
                if (url.startsWith("weixin://wap/pay?" ) ) {
                    Intent payIntent = new Intent();
                    payIntent.setAction(Intent.ACTION_VIEW);
                    Uri weixinUrl = Uri.parse(url);
                    payIntent.setData(weixinUrl);
                    try {
                        startActivity(payIntent);
                    } catch (ActivityNotFoundException e) { //未安装微信
                        e.printStackTrace();
                    }
                    return true;
                }

                if (parseScheme(url)) {
                    try {
                        // The URL is parsed as an intent: URI. Adding BROWSABLE and clearing the
                        // component and selector means the intent can only resolve through
                        // activities that accept browsable links, not through a class named inside
                        // the URL.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) { //路径错误跳转异常
                        e.printStackTrace();
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // throttleFirst drops further clicks within Constant.CLICK_DELAY milliseconds of the
        // accepted one, so rapid taps run the action only once.
        RxView.clicks(mIvBack).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(it -> {
            // At the first page in history the click does nothing.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });

        RxView.clicks(mIvHome).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(it -> {
            mProgressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(mUrl);
        });

        RxView.clicks(mIvRefresh).throttleFirst(Constant.CLICK_DELAY, TimeUnit.MILLISECONDS).subscribe(it -> {
            mProgressBar.setVisibility(View.VISIBLE);
            webView.reload();
        });
    }


    /**
     * Returns true for app-launch URLs. A URL containing the joined path matches on any API level,
     * while above API 23 the two words anywhere in the URL also match; for example, platformapi
     * and startapp in separate places match only above API 23.
     */
    public boolean parseScheme(String url) {
        if (url.contains("platformapi/startapp")) {
            return true;
        } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            if (url.contains("platformapi") && url.contains("startapp")) {
                return true;
            }

        }
        return false;
    }

    private void getUrl() {
        // Only the write timeout is changed from the client defaults, to 10 seconds.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder().writeTimeout(10, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        Request request = new Request.Builder()
                .url("http://main-page.example:5010/api/getMainPage")
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // A failed request is only logged, so the WebView stays empty and mUrl keeps its
                // previous value.
                Log.i("web", " url exe   " + e.getMessage());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Unsuccessful responses are closed here because their body is never read.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                // The whole body is taken as the address; string() reads and closes it on OkHttp's
                // background thread.
                mUrl = response.body().string();
                Log.i("web", " url ok   " + mUrl);

                // The fragment may have been detached while the request ran; in that case there is
                // no activity to post to, and the load is skipped.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (webView !=null) {
                        webView.loadUrl(mUrl);
                    }
                });

            }
        });
    }


    @SuppressLint({"SetJavaScriptEnabled", "ObsoleteSdkInt"})
    private void initSetting(WebView webView) {

        // Remote debugging of page contents is turned on for API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings webSetting = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        //启用或禁用 DOM 存储 API（localStorage API）。
        webSetting.setDomStorageEnabled(true);

        // Web databases and the application cache are enabled; their storage paths are set just
        // below and at the end of this method.
        webSetting.setDatabaseEnabled(true);
        webSetting.setAppCacheEnabled(true);

        //返回包含 APP Cache 文件的路径。
        String appCachePath = getContext().getCacheDir().getAbsolutePath();
        webSetting.setAppCachePath(appCachePath);
        //是否启用地理定位支持。 初始默认值是 false。
        webSetting.setGeolocationEnabled(true);

        // 这个可以保存表单数据
        webSetting.setSaveFormData(true);
        webSetting.setNeedInitialFocus(true);

        // 告诉WebView启动时使用wide viewport。 如果此值为false， 则WebView将getLayoutWidth()返回的任何值都全部置于一个窗口中。
        // 如果为true，则使用与HTML meta viewport标记指定的布局大小兼容的布局宽度。
        webSetting.setUseWideViewPort(true);

        // 设置WebView是否以概览模式加载。 如果开启了此功能，则使用概览模式(请缩小内容以适应屏幕宽度)。
        // 前提是useWideViewPort是true的，而且网页有一个宽视图。否则，WebView将使用普通模式加载，然后缩放内容。
        webSetting.setLoadWithOverviewMode(true);
        // 设置This Settings对象的布局算法。
        // 默认为NORMAL
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // 启用或禁用 JavaScript 执行。 默认的是 false。
        webSetting.setJavaScriptEnabled(true);
        //是否支持多窗口。 默认为 false。
        webSetting.setSupportMultipleWindows(false);
        // 是否允许 JavaScript 自动打开窗口。 默认为 false。JS 已通过 window.open 打开。
        webSetting.setJavaScriptCanOpenWindowsAutomatically(false);
        //启用或禁用 WebView 中的内容 URL 访问。 内容 URL 访问允许 WebView 从安装在系统上的内容提供商加载内容。默认启用。
        webSetting.setAllowContentAccess(true);
        //启用或禁用 WebView 中的文件系统访问。请注意，可针对特定文件禁用此功能，通过 file:///android_asset 和 file:///android_res URL方案确保文件能够被始终访问。 默认启用。
        webSetting.setAllowFileAccess(true);
        // 启用或禁用从加载的文件中运行JavaScript访问其他文件。 默认的是 false。
        webSetting.setAllowFileAccessFromFileURLs(false);
        // Together with the line above, pages loaded from file URLs get no script access to other
        // files or origins, while setAllowFileAccess still lets the WebView itself load files.
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        // 设置WebView是否应该支持缩放。
        // 此方法不影响内置缩放机制的使用，这是由 setBuiltInZoomControls（boolean）控制的。
        webSetting.setSupportZoom(true);
        //是否使用内置的缩放机制
        webSetting.setBuiltInZoomControls(false);
        // Displaying zoom controls only matters while built-in zoom is on, which is switched off
        // just above.
        webSetting.setDisplayZoomControls(true);

        // 设置用于解码页面上的文本的默认文本编码名称。 默认值为"UTF-8"。
        webSetting.setDefaultTextEncodingName("UTF-8");

        //在WebView中设置默认字体大小。 默认大小为16。 最小大小为1。 最大为72。
        webSetting.setDefaultFontSize(16);
        //设置固定字体大小。我理解是等宽字体大小。 默认大小为16。 最小大小为1。 最大为72。
        webSetting.setDefaultFixedFontSize(16);
        //设置最小字体大小。 对于WebView内显示的所有文本，此最小值将优先于所有其他字体大小值。 默认大小为8。
        webSetting.setMinimumFontSize(8);
        // 设置最小逻辑字体大小。 默认大小为8。
        webSetting.setMinimumLogicalFontSize(8);

        // 设置文本缩放的百分比。 默认值为100.
        webSetting.setTextZoom(100);

        //设置用于显示网页的标准字体系列名称。 默认为 "sans-serif"。
        webSetting.setStandardFontFamily("sans-serif");
        // 设置用于显示网页的轮廓字体系列名称。 默认为 "serif"。
        webSetting.setSerifFontFamily("serif");
        // 设置用于显示网页的无衬线字体系列名称。 默认为 "sans-serif"。
        webSetting.setSansSerifFontFamily("sans-serif");
        // 设置用于显示网页的固定字体系列名称。 默认为固定字体系列
        webSetting.setFixedFontFamily("monospace");
        // 设置用于显示网页的草书字体系列名称。 默认为"cursive"。
        webSetting.setCursiveFontFamily("cursive");
        // 设置用于显示网页的幻想字体系列名称。 默认为 “fantasy”。
        webSetting.setFantasyFontFamily("fantasy");

        //Api 19 android 4.4.0 可用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//说明对视频等多媒体资源的访问是否需要手动开启
            // Media on a page waits for a user gesture before it plays.
            webSetting.setMediaPlaybackRequiresUserGesture(true);
        }
        // Api 21 android 5.0.0 可用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 这个关于网站中同时有 http和https的链接做出加载设置 0 加载所有内容
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // setOffscreenPreRaster exists only from API 23, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 不在屏幕外预先栅格化
            webSetting.setOffscreenPreRaster(false);
        }

        //web 的缓存模式 有联网时使用默认缓存策略，无网络时优先使用缓存
        if (NetWorkUtils.isNetworkConnected(getContext())) {
            // The cache mode is chosen once, when the settings are applied. With a connection the
            // normal cache rules apply; offline, cached content is used even if stale, and the
            // network only for what is missing.
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        //设置WebView的渲染优先级。
        // HIGH 表示以高优先级呈现此WebView。
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //设置数据库路径。
        webSetting.setDatabasePath(getContext().getDir("database",Context.MODE_PRIVATE).getPath());
        // - 设置Geodatabase路径。 参数是Geodatabase的绝对路径。 该文件路径应该是可写的，并且只应由同一个应用程序使用。
        webSetting.setGeolocationDatabasePath(getContext().getFilesDir().getPath());
    }

    @Override
    protected void titleMoreClick(View view) {

    }
}
