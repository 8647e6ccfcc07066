/*
 * Shows the site's news pages in a WebView with pull-to-refresh, a reload link on an error panel
 * and a share bar. onCreateView builds the page in a fixed order: initView finds the widgets, then
 * initEvent attaches listeners and initData configures the WebView and starts the first load, and
 * both later steps use the fields that initView set. The Chrome client records each page title and
 * the view client records shareable detail URLs, and showShare reads both. The view client also
 * watches for a login page followed by the site root so it can store the login state.
 * onBackPressed walks back through WebView history before it applies a two-press exit rule.
 */
package com.lorvaza.manyiwang;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lorvaza.manyiwang.model.User;
import com.lorvaza.manyiwang.utils.MyApplication;
import com.lorvaza.manyiwang.utils.MyNetWorkTools;
import com.lorvaza.manyiwang.view.MySwipeRefreshLayout;

/**
 *艺术家页
 */
public class Fragment_Artist extends BackHandledFragment implements
        SwipeRefreshLayout.OnRefreshListener {
    private View view;

    private MySwipeRefreshLayout mSwipeLayout;
    private WebView webView;
    private LinearLayout includeShareLl;
    private LinearLayout no_network_ll;
    private ProgressBar myprogress;
    private TextView myprogress_number_tv;
    private TextView reload_tv;
    /**
     * Title passed to the share sheet. It is replaced by every title the WebView reports, so it
     * holds the latest page's title.
     */
    private String shareText="示例网分享";
    /**
     * Link passed to the share sheet until a detail page is opened. onPageStarted then overwrites
     * it with that page's URL and never resets it.
     */
    private String shareUrl="http://app.artsite.example";
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It is static, so all
     * instances of this class share it. It starts at 0, so the first press always takes the toast
     * path.
     */
    private static long back_pressed_time;
    /**
     * Window in milliseconds within which a second back press makes onBackPressed return false.
     */
    private static long PERIOD = 2000;
    // 登录页面是否已打开
    private static Boolean start_login = false;
    // 下拉刷新
    private static final int REFRESH_COMPLETE = 0X110;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_artist, container, false);
        initView();
        initEvent();
        initData();
        return view;
    }

    private void initView() {
        webView = (WebView) view.findViewById(R.id.webView);
        mSwipeLayout = (MySwipeRefreshLayout) view
                .findViewById(R.id.mSwipeLayout);
        includeShareLl = (LinearLayout) view.findViewById(R.id.include_share_ll);
        no_network_ll = (LinearLayout) view.findViewById(R.id.no_network_ll);
        myprogress = (ProgressBar) view.findViewById(R.id.myprogress);
        myprogress_number_tv = (TextView) view
                .findViewById(R.id.myprogress_number);
        reload_tv = (TextView) view.findViewById(R.id.reload_tv);
    }

    private void initEvent() {
        /** 下拉刷新 */
        mSwipeLayout.setOnRefreshListener(this);

        /** 重新加载 */
        reload_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reload();
            }
        });

        /** 分享 */
        includeShareLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showShare();
            }
        });
    }

    private void initData() {
        mSwipeLayout.setColorScheme(android.R.color.holo_green_dark,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        WebSettings webSettings = webView.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Cookie acceptance is set on the process-wide CookieManager singleton, not only on this
        // WebView.
        CookieManager.getInstance().setAcceptCookie(true);
        // 网络判断
        if (MyNetWorkTools.isNetworkAvailable(getActivity())) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // 设置WebChromeClient类
        webView.setWebChromeClient(new MyWebChromeClient());
        // 设置WebViewClient类
        webView.loadUrl("http://app.artsite.example/News/");
        webView.setWebViewClient(new MyWebViewClient());
    }

    /**
     * Called by the reload link and by pull-to-refresh. With a network, it brings the WebView back
     * from the error panel and reloads the current page with normal caching. Without one, it only
     * shows a toast and switches to cache-first mode, and the error panel stays as it is.
     */
    private void reload() {
        AnimationUtils.loadAnimation(getActivity(),
                R.anim.no_network_anim);
        WebSettings webSettings = webView.getSettings();
        if (MyNetWorkTools.isNetworkAvailable(getActivity())) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            mSwipeLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            no_network_ll.setVisibility(View.GONE);
            webView.reload();
        } else {
            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * Tracks the page title for the share sheet and the load progress for the percentage text.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            shareText=title;
            Log.i("TAG", title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the percentage text's visibility changes: it is hidden at 100 and shown for any
            // lower value, for example 40.
            if (newProgress == 100) {
                myprogress_number_tv.setVisibility(View.GONE);
            } else {
                myprogress_number_tv.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("TAG", url + start_login);
            if (start_login && url.endsWith("app.artsite.example/")) {
                Log.i("TAG", url + start_login);
                Log.i("TAG", "已登录用户名" + MyApplication.mUser.getUsername());
                // MyApplication.mUser must be non-null here, because both the log line above and
                // updateIsLoginSp call getUsername on it.
                updateIsLoginSp(true, MyApplication.mUser);
            } else {
                start_login = false;
            }

            // This test comes after the first one, so the login URL itself arms the flag for the
            // next navigation instead of being compared against the root.
            if (url.endsWith("User/Login")) {
                Log.i("TAG", url + start_login);
                start_login = true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error swaps the WebView for the no-network panel. reload brings the WebView
            // back only when a network is found.
            webView.setVisibility(View.GONE);
            no_network_ll.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("TAG", "Fragment_Artist_PageStart");
            // The share bar is hidden at every page start and shown again only for URLs with one
            // of the three detail prefixes. Such a URL also becomes shareUrl.
            includeShareLl.setVisibility(View.GONE);
            Log.i("TAG", "Fragment_Artistsharegone");
            if (url.startsWith("http://app.artsite.example/News/Detail/")||url.startsWith("http://app.artsite.example/Spreadtrum/Detail/")||url.startsWith("http://app.artsite.example/News/MegagameDetail")) {
                shareUrl=url;
                includeShareLl.setVisibility(View.VISIBLE);
                Log.i("TAG", "Fragment_Artistshareshow");
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    // 更新登陆状态和用户名
    private void updateIsLoginSp(Boolean islogin, User user) {
        // Writes the login flag and username to the private "spFile" preferences and copies the
        // flag into MyApplication.isLogin. commit writes synchronously. user must be non-null.
        SharedPreferences sp = getActivity().getSharedPreferences("spFile",
                getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("sp_isLogin", islogin);
        editor.putString("sp_username", user.getUsername());
        // 发送广播

        Intent receiverIntent = new Intent("receiver.UpdateFragment_Me");
        getActivity().sendBroadcast(receiverIntent);

        editor.commit();
        MyApplication.isLogin=islogin;
        Log.i("TAG", "updateIsLoginSp:" + islogin);
    }

    /**
     * 分享
     */
    private void showShare() {
        // Initialises ShareSDK on every call, then fills a one-key share sheet. The latest page
        // title is the title, and the last detail URL serves as title link, text, link and site
        // link, alongside a fixed logo image, comment and site name.
        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(shareText);
        oks.setTitleUrl(shareUrl);
        oks.setText(shareUrl);  // 分享文本
        oks.setImageUrl("http://www.artsite.example/img/logo_home.png");  // 网络图片url
        oks.setUrl(shareUrl);   // 网络文本链接
        oks.setComment("我看过了，真的很好！");  // 用户评论
        oks.setSite("示例网");  // 分享软件显示名称
        oks.setSiteUrl(shareUrl); // 分享链接url
        oks.show(getActivity());
    }

    // 通知activity按下返回键
    @Override
    protected boolean onBackPressed() {
        // Returns false only for a second press on the outermost page within PERIOD; otherwise it
        // returns true. Example: with back_pressed_time at 10,000 and a press at 11,500, 10,000 +
        // 2,000 > 11,500, so it returns false. A press at 12,500 instead records 12,500, shows the
        // toast and returns true.
        boolean isSupport = true;
        if (webView.canGoBack()) {
            webView.goBack();
            Log.i("TAG", "webView.goBack()");
        } else {
            Log.i("TAG", "Conversatio退出");
            if (back_pressed_time + PERIOD > System.currentTimeMillis()) {
                Log.i("TAG", String.valueOf(PERIOD));
                isSupport = false;
            } else {
                Log.i("TAG", "activitykeyback");
                back_pressed_time = System.currentTimeMillis();
                Toast.makeText(getActivity(), "再次点击退出程序！",
                        Toast.LENGTH_SHORT).show();
            }
        }
        return isSupport;
    }

    @Override
    public void onRefresh() {
        // Refresh work is posted to mHandler rather than run inline.
        mHandler.sendEmptyMessage(REFRESH_COMPLETE);
    }

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * creates the fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    // reload returns as soon as the load is started or the toast is shown, so the
                    // spinner is stopped right after.
                    reload();
                    // 这句话用来移除刷新进度的动画
                    mSwipeLayout.setRefreshing(false);
                    break;
            }
        }
    };

    // 暂停和管理webview
    @Override
    public void onPause() {
        // pauseTimers pauses JavaScript timers and layout for every WebView in the process, not
        // only this one. onResume resumes them.
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        webView.resumeTimers();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cache, including disk files, and the back history before destroy. The WebView
        // must not be used after destroy.
        webView.clearCache(true);
        webView.clearHistory();
        webView.destroy();
    }
}
