/*
 * Hosts the web shop pages in a WebView inside a pull-to-refresh layout, and swaps to a no-network
 * panel when a page fails to load. onCreateView binds the views first, then wires the listeners,
 * then sets up and loads the WebView, because the later two steps use the fields that initView
 * fills. The page client watches each navigation: a visit to the login path sets a static flag,
 * and a following navigation to the site root saves the login state, updates the username and
 * broadcasts the change. Detail pages show a share button, and the shared URL and the page title
 * it records feed the share dialog. Back presses step back through web history first, then need a
 * second press within two seconds before the activity gets them.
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

public class Fragment_ShoppingCart extends BackHandledFragment implements
		SwipeRefreshLayout.OnRefreshListener {
	private View view;
	private WebView webView;
	private LinearLayout no_network_ll;
	private MySwipeRefreshLayout mSwipeLayout;
	private TextView reload_tv;
	private ProgressBar myprogress;
	private TextView myprogress_number_tv;
	private LinearLayout include_share_ll;

	/**
	 * Message code that the refresh handler acts on; onRefresh posts it and handleMessage reloads
	 * when it arrives.
	 */
	private static final int REFRESH_COMPLETE = 0X110;
	/**
	 * Static, so it is shared by every instance and kept while the process lives; it holds the
	 * time of the last back press that was consumed at the first page.
	 */
	private static long back_pressed_time = 0;
	/**
	 * Length in milliseconds of the window for the second back press.
	 */
	private static long PERIOD = 2000;
	/**
	 * Set true when a navigation URL ends with the login path, and checked on the next navigation;
	 * static, so it outlives this fragment.
	 */
	private static Boolean start_login = false;
	private static Boolean isShare = false;
	/**
	 * Replaced by each title the page reports; shareUrl is replaced only when a detail page
	 * starts, so until then it holds the site home.
	 */
	private String shareTitle = "示例商城分享";
	private String shareUrl = "http://app.artmall.example";
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_shoppingcart, container,
				false);

		initView();
		initEvent();
		initData();

		return view;
	}

	private void initData() {
		//设置SwipeRefreshLayout滑动布局刷新图标颜色
		mSwipeLayout.setColorScheme(android.R.color.holo_green_dark,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		CookieManager.getInstance().setAcceptCookie(true); // Cookie接受
		// When online, normal cache rules apply; when offline, cached copies are used even if
		// stale, and the network is tried only when there is no cached copy.
		if (MyNetWorkTools.isNetworkAvailable(getActivity())) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		webView.setWebChromeClient(new MyWebChromeClient());
		
		 webView.loadUrl("http://app.artmall.example/Spreadtrum/");
		webView.setWebViewClient(new MyWebViewClient());

	}

	private void initEvent() {
		mSwipeLayout.setOnRefreshListener(this);
		reload_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}

		});
		include_share_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showShare();
			}
		});

	}

	private void initView() {
		webView = (WebView) view.findViewById(R.id.webView);
		mSwipeLayout = (MySwipeRefreshLayout) view
				.findViewById(R.id.mSwipeLayout);
		no_network_ll = (LinearLayout) view.findViewById(R.id.no_network_ll);
		reload_tv = (TextView) view.findViewById(R.id.reload_tv);
		myprogress = (ProgressBar) view.findViewById(R.id.myprogress);
		myprogress_number_tv = (TextView) view
				.findViewById(R.id.myprogress_number);
		include_share_ll = (LinearLayout) view
				.findViewById(R.id.include_share_ll);
	}

	/**
	 * Used by both the reload text and the pull-to-refresh handler. When the network is available
	 * it shows the refresh layout and WebView again, hides the no-network panel and reloads the
	 * current page; otherwise it only shows a toast and sets cache-first mode.
	 */
	private void reload() {
		AnimationUtils.loadAnimation(getActivity(), R.anim.no_network_anim);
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
	 * Calls user.getUsername(), so user must not be null; callers pass MyApplication.mUser, which
	 * LoginActivity sets. The flag is also copied to MyApplication.isLogin so other code can read
	 * it without opening preferences.
	 */
	private void updateIsLoginSp(Boolean islogin, User user) {
		SharedPreferences sp = getActivity().getSharedPreferences("spFile",
				getActivity().MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("sp_isLogin", islogin);
		editor.putString("sp_username", user.getUsername());
		// *********************广播通知FragmentMe改变用户名**********************************
		Intent receiverIntent = new Intent("receiver.UpdateFragment_Me");
		getActivity().sendBroadcast(receiverIntent);
		// ***********************************************************************
		editor.commit();
		MyApplication.isLogin = islogin;
		Log.i("TAG", "updateIsLoginSp:" + islogin);
	}

	/** 用来接受webView跳转停止事件 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("TAG", url + start_login);
			// Example trace: a URL ending "User/Login" clears the flag in the else branch and then
			// sets it below; if the next URL ends with the site root, the login is saved. Any
			// other URL clears the flag. The flag stays true after a save, so further root visits
			// save again until another URL clears it.
			if (start_login && url.endsWith("app.artmall.example/")) {
				Log.i("TAG", url + start_login);
				Log.i("TAG", "已登录用户名" + MyApplication.mUser.getUsername());
				updateIsLoginSp(true, MyApplication.mUser);
			} else {
				start_login = false;
			}
			if (url.endsWith("User/Login")) {
				Log.i("TAG", url + start_login);
				start_login = true;
			}
			// The base class returns false here, so the WebView itself loads the URL.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// reload() shows the WebView again and hides this panel once the network is back.
			webView.setVisibility(View.GONE);
			no_network_ll.setVisibility(View.VISIBLE);
		}
		 @Override  
         public void onPageStarted(WebView view, String url,  
                 Bitmap favicon) {  
			 Log.i("TAG", "Fragment_Artist_PageStart");
			 // Hidden at every page start, so the button is visible only while a page that matches
			 // one of the three detail prefixes below is current.
			 include_share_ll.setVisibility(View.GONE);  
			 Log.i("TAG", "Fragment_Artistsharegone");
			 // 详情页才显示分享按钮
			 if(url.startsWith("http://app.artmall.example/News/Detail/")  
					 ||url.startsWith("http://app.artmall.example/Spreadtrum/Detail/")
					 ||url.startsWith("http://app.artmall.example/News/MegagameDetail")){  
				 shareUrl=url;  
				 include_share_ll.setVisibility(View.VISIBLE);  
				 Log.i("TAG", "Fragment_Artistshareshow");  
			 }  
			 super.onPageStarted(view, url, favicon);  
		 }  

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	/** js信息处理 */
	private class MyWebChromeClient extends WebChromeClient {
		// 获取网页标题
		@Override
		public void onReceivedTitle(WebView view, String title) {
			shareTitle = title;
			super.onReceivedTitle(view, title);
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only the number label is switched, hidden once loading reaches 100.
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

	@Override
	protected boolean onBackPressed() {
		// Returning true tells the caller the press was handled; false lets the Activity go back.
		boolean isCanGoBack = true;// 是否消费当前的窗体返回
		if (webView.canGoBack()) {
			webView.goBack();
			Log.i("TAG", "webView.goBack()");
		} else {
			Log.i("TAG", "Conversatio退出");
			// Example: a first press at 10000 ms stores the time and shows the toast; a press at
			// 11500 gives 10000 + 2000 > 11500, so false is returned; a press at 12500 fails the
			// check and starts a new window. Because the time starts at 0, the first press always
			// shows the toast.
			if (back_pressed_time + PERIOD > System.currentTimeMillis()) {
				Log.i("TAG", "2000");
				isCanGoBack = false;// 不消费,让Activity回退
			} else {
				Log.i("TAG", "activitykeyback");
				back_pressed_time = System.currentTimeMillis();
				Toast.makeText(getActivity(), "再次点击退出程序！",
						Toast.LENGTH_SHORT).show();
			}
		}
		return isCanGoBack;
	};

	/*** 刷新处理 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				reload();
				// Stops the spinner at once after reload starts, not when the page finishes.
				mSwipeLayout.setRefreshing(false);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		mHandler.sendEmptyMessage(REFRESH_COMPLETE);
	}

	@Override
	public void onPause() {
		// pauseTimers acts on all WebViews in the process, not only this one, so resume must be
		// paired with it.
		webView.pauseTimers();// 全局设置pause
		super.onPause();
	}

	@Override
	public void onResume() {
		webView.resumeTimers();// 全局设置resume
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 完全清除webView缓存
		webView.clearCache(true);
		// The cache is cleared with disk files included (true), then the history, before the
		// WebView is destroyed; it must not be used after this.
		webView.clearHistory();
		webView.destroy();
	}

	private void showShare() {
		// The share SDK is set up again on each tap, and the dialog takes the current title and
		// URL, so sharing before any detail page loads uses the defaults.
		ShareSDK.initSDK(getActivity());
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		// title标题
		oks.setTitle(shareTitle);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(shareUrl);
		// text是分享文本
		oks.setText(shareUrl);
		// imageUrl是图片的网络路径
		oks.setImageUrl("http://www.artmall.example/img/logo_home.png");
		// The same shareUrl is also used as the text, title link and site link.
		oks.setUrl(shareUrl);
		// comment是我对这条分享的评论
		oks.setComment("我看过了，真的很好！");
		// site是分享此内容的网站名称
		oks.setSite("示例商城");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(shareUrl);

		// 启动分享GUI
		oks.show(getActivity());
	}
	
}
