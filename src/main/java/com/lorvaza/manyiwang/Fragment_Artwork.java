/*
 * Shows the page from getPageUrl in a WebView with pull-to-refresh and a reload link on an error
 * panel. onCreateView runs initView, initEvent and initData in that order, and the last two use
 * the views that initView finds. getLayoutId and getPageUrl supply the per-page values, so a
 * subclass can override them and reuse the rest. As in Fragment_Artist, the view client stores the
 * login state when a login page leads to the site root. onBackPressed steps back through WebView
 * history before it applies a two-press exit rule.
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

import com.lorvaza.manyiwang.model.User;
import com.lorvaza.manyiwang.utils.MyApplication;
import com.lorvaza.manyiwang.utils.MyNetWorkTools;
import com.lorvaza.manyiwang.view.MySwipeRefreshLayout;

/**
 *艺术品页
 */
public class Fragment_Artwork extends BackHandledFragment implements
		SwipeRefreshLayout.OnRefreshListener {
	private View view;

	private MySwipeRefreshLayout mSwipeLayout;
	private WebView webView;
	private LinearLayout no_network_ll;
	private ProgressBar myprogress;
	private TextView myprogress_number_tv;
	private TextView reload_tv;
	/**
	 * Last exit-toast time in milliseconds. It is static, so every instance of this class shares
	 * it, but it is separate from Fragment_Artist's field of the same name.
	 */
	private static long back_pressed_time;
	/**
	 * Window in milliseconds for the second back press that makes onBackPressed return false.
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
		view = inflater.inflate(getLayoutId(), container, false);
		initView();
		initEvent();
		initData();
		return view;
	}

	/** 页面布局，Fragment_Home 换成自己的 */
	protected int getLayoutId() {
		// A subclass may return another layout, but it must still contain the ids initView looks
		// up, or later calls on the missing views fail.
		return R.layout.fragment_artwork;
	}

	/** 页面地址，Fragment_Home 换成首页 */
	protected String getPageUrl() {
		// Loaded only once, in initData. reload and refresh reload whatever page is current rather
		// than this address.
		return "http://app.artsite.example/Artist";
	}

	private void initView() {
		webView = (WebView) view.findViewById(R.id.webView);
		mSwipeLayout = (MySwipeRefreshLayout) view
				.findViewById(R.id.mSwipeLayout);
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
		CookieManager.getInstance().setAcceptCookie(true);
		// 网络判断
		if (MyNetWorkTools.isNetworkAvailable(getActivity())) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// 设置WebChromeClient类
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.loadUrl(getPageUrl());
		// 设置WebViewClient类
		webView.setWebViewClient(new MyWebViewClient());
	}

	/**
	 * With a network, it brings back the WebView and reloads the current page. Without one, it
	 * shows a toast, switches to cache-first mode and leaves the error panel visible.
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

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The percentage text is hidden at 100 and shown for any lower value.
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

		/**
		 * Same two-step login check as in Fragment_Artist, but with this class's own static
		 * start_login. A .../User/Login URL sets the flag, and an immediately following URL ending
		 * in app.artsite.example/ saves the login state. Any other URL clears the flag.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("TAG", url + start_login);
			if (start_login && url.endsWith("app.artsite.example/")) {
				Log.i("TAG", url + start_login);
				Log.i("TAG", "已登录用户名" + MyApplication.mUser.getUsername());
				// MyApplication.mUser must be non-null here, because both the log line and
				// updateIsLoginSp call getUsername on it.
				updateIsLoginSp(true, MyApplication.mUser);
			} else {
				start_login = false;
			}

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
			// Any load error replaces the WebView with the no-network panel until reload finds a
			// network.
			webView.setVisibility(View.GONE);
			no_network_ll.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	// 更新登陆状态和用户名
	private void updateIsLoginSp(Boolean islogin, User user) {
		// Stores the flag and username in the private "spFile" preferences, commits synchronously
		// and copies the flag into MyApplication.isLogin.
		SharedPreferences sp = getActivity().getSharedPreferences("spFile",
				getActivity().MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("sp_isLogin", islogin);
		editor.putString("sp_username", user.getUsername());
		// 发送广播
		Intent receiverIntent = new Intent("receiver.UpdateFragment_Me");
		getActivity().sendBroadcast(receiverIntent);
		editor.commit();
		MyApplication.isLogin = islogin;
		Log.i("TAG", "updateIsLoginSp:" + islogin);
	}

	// 通知activity按下返回键
	@Override
	protected boolean onBackPressed() {
		// Example: with back_pressed_time at 50,000, a press at 51,999 gives 52,000 > 51,999, so
		// it returns false. A press at 52,000 is not inside the window, so it records the time,
		// shows the toast and returns true.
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
		// The refresh is posted to mHandler, which runs it later on the fragment's looper thread.
		mHandler.sendEmptyMessage(REFRESH_COMPLETE);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				reload();
				mSwipeLayout.setRefreshing(false);
				break;
			}
		}
	};

	@Override
	public void onPause() {
		// pauseTimers affects every WebView in the process. onResume resumes them.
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
		// Clears the cache, including disk files, and the history before destroy. The WebView is
		// unusable afterwards.
		webView.clearCache(true);
		webView.clearHistory();
		webView.destroy();
	}
}
