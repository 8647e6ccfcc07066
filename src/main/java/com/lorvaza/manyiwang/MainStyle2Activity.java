/*
 * Hosts the app's main screen: five bottom tabs, each showing one lazily created fragment in the
 * shared mainstyle2_frame container, with the other fragments hidden rather than destroyed.
 * onCreate registers a broadcast receiver, checks for an update, binds the views, wires the
 * listeners and then opens tab 0; the receiver stays registered until onDestroy. The receiver
 * toggles a "no network" banner and refreshes the "me" fragment on request. The top-right image
 * opens a popup whose camera, gallery and cancel items are routed through the same onClick as the
 * tabs. Back presses go first to whichever fragment last registered itself through
 * setSelectedFragment.
 */
package com.lorvaza.manyiwang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvaza.manyiwang.constant.MyConstants;
import com.lorvaza.manyiwang.utils.MyNetWorkTools;
import com.lorvaza.manyiwang.utils.UpdateVersion;

import java.io.File;

public class MainStyle2Activity extends FragmentActivity implements View.OnClickListener, BackHandledInterface{
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * this activity exists.
	 */
	private MyReceiver myReceiver;
	private TextView tab_home_tv,tab_artwork_tv,tab_shopping_cart_tv,tab_artist_tv,tab_me_tv,top_title_tv;
	private ImageButton tab_home_ib,tab_artist_ib,tab_artwork_ib,tab_shopping_cart_ib,tab_me_ib;
	private LinearLayout tab_home_ll,tab_artist_ll,tab_artwork_ll,tab_shoppingcart_ll,tab_me_ll,include_no_network_top_ll;
	private ImageView top_right_iv;
	/**
	 * Each tab fragment stays null until its tab is first selected; setSelect and hideFragment use
	 * null to mean "not yet added".
	 */
	Fragment_Home mFragment_Home;
	Fragment_Artwork mFragment_Artwork;
	Fragment_Artist mFragment_Artist;
	Fragment_ShoppingCart mFragment_ShoppingCart;
	Fragment_Me mFragment_Me;
	/**
	 * Request codes passed to startActivityForResult, so a returned result can be told apart as a
	 * gallery pick (0) or a camera capture (1).
	 */
	private final static int REQUEST_CODE_IMAGE = 0;
	private final static int REQUEST_CODE_CAMERA = 1;
	View popview;
	/**
	 * Kept as a field so the dismiss listener can restore the same window attributes it dimmed.
	 */
	private WindowManager.LayoutParams lp;
	private PopupWindow mPopWindow;
	private IntentFilter intentFilter;
	private int MyScale=5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mainstyle2);
		// The receiver is registered before initView, and its onReceive changes
		// include_no_network_top_ll.
		regist_Receiver();
		updateVersion();
		// The views must be found before initEvent attaches listeners and before setSelect(0)
		// recolours the tab icons.
		initView();
		initEvent();
		setSelect(0);
	}
	/**注册广播**/
	private void regist_Receiver() {
		intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction("receiver.UpdateFragment_Me");
		intentFilter.addAction("receiver.show_HomeFragment");
		/**动态注册广播接收者**/
		myReceiver = new MyReceiver();
		registerReceiver(myReceiver, intentFilter);
	}
	///Fragment切换
	private void setSelect(int i) {
		FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction transaction=fm.beginTransaction();
		//切换前将所有的Fragment都隐藏
		hideFragment(transaction);
		switch (i) {
		case 0:
			if(mFragment_Home==null){
				mFragment_Home=new Fragment_Home();
				transaction.add(R.id.mainstyle2_frame, mFragment_Home);
			}else{
				transaction.show(mFragment_Home);
			}
			setTab(i);
			break;
		case 1:
			if(mFragment_Artwork==null){
				mFragment_Artwork=new Fragment_Artwork();
				transaction.add(R.id.mainstyle2_frame, mFragment_Artwork);
			}else {
				transaction.show(mFragment_Artwork);
			}
			setTab(i);
			break;
		case 2:
			if(mFragment_Artist==null){
				mFragment_Artist=new Fragment_Artist();
				transaction.add(R.id.mainstyle2_frame, mFragment_Artist);
			}else {
				transaction.show(mFragment_Artist);
			}
			setTab(i);
			break;
		case 3:
			if(mFragment_ShoppingCart==null){
				mFragment_ShoppingCart=new Fragment_ShoppingCart();
				transaction.add(R.id.mainstyle2_frame, mFragment_ShoppingCart);
			}else {
				transaction.show(mFragment_ShoppingCart);
			}
			setTab(i);
			break;
		case 4:
			// Unlike the other tabs, the "me" fragment is removed and replaced with a new instance
			// on every selection, so its content is rebuilt each time instead of keeping its
			// earlier state.
			if(mFragment_Me==null){
				mFragment_Me=new Fragment_Me();
				transaction.add(R.id.mainstyle2_frame, mFragment_Me);
			}else {
				transaction.remove(mFragment_Me);
				mFragment_Me=null;
				mFragment_Me=new Fragment_Me();
				transaction.add(R.id.mainstyle2_frame, mFragment_Me);
			}
			setTab(i);
			break;
		}
		// All hide, show, add and remove calls take effect together in this single commit.
		transaction.commit();
	}
	private void hideFragment(FragmentTransaction transaction) {
		if(mFragment_Home!=null)
			transaction.hide(mFragment_Home);
		if(mFragment_Artwork!=null)
			transaction.hide(mFragment_Artwork);
		if(mFragment_Artist!=null)
			transaction.hide(mFragment_Artist);
		if(mFragment_ShoppingCart!=null)
			transaction.hide(mFragment_ShoppingCart);	
		if(mFragment_Me!=null)
			transaction.hide(mFragment_Me);
	}
	/**
	 * Index i matches setSelect: for example, 0 gives tab_home_ib the artwork focus icon and the
	 * title "艺术品", and 4 gives tab_me_ib the "me" focus icon and the title "我". The chosen label
	 * becomes #E93563 after resetImgs has set every label to #606060.
	 */
	private void setTab(int i){
		resetImgs();
		switch (i) {
		case 0:
			tab_home_ib.setImageResource(R.drawable.tab_artworkfocus);
			top_title_tv.setText("艺术品");
			tab_home_tv.setTextColor(Color.parseColor("#E93563"));
			break;
		case 1:
			tab_artwork_ib.setImageResource(R.drawable.tab_artistfocus);
			top_title_tv.setText("艺术家");
			tab_artwork_tv.setTextColor(Color.parseColor("#E93563"));
			break;
		case 2:
			tab_artist_ib.setImageResource(R.drawable.tab_zixunfocus);
			top_title_tv.setText("资讯");
			tab_artist_tv.setTextColor(Color.parseColor("#E93563"));
			break;
		case 3:
			tab_shopping_cart_ib.setImageResource(R.drawable.tab_zhanxunfocus);
			top_title_tv.setText("展讯");
			tab_shopping_cart_tv.setTextColor(Color.parseColor("#E93563"));
			break;
		case 4:
			tab_me_ib.setImageResource(R.drawable.tab_mefocus);
			top_title_tv.setText("我");
			tab_me_tv.setTextColor(Color.parseColor("#E93563"));
			break;
			
		}
	}
	/**
	 * Returns all five icons to their unfocused drawables, so setTab only has to highlight a
	 * single tab.
	 */
	private void resetImgs() {
		tab_home_ib.setImageResource(R.drawable.tab_artwork);
		tab_artwork_ib.setImageResource(R.drawable.tab_artist);
		tab_artist_ib.setImageResource(R.drawable.tab_zixun);
		tab_shopping_cart_ib.setImageResource(R.drawable.tab_zhanxun);
		tab_me_ib.setImageResource(R.drawable.tab_me);
		tab_home_tv.setTextColor(Color.parseColor("#606060"));
		tab_artwork_tv.setTextColor(Color.parseColor("#606060"));
		tab_artist_tv.setTextColor(Color.parseColor("#606060"));
		tab_shopping_cart_tv.setTextColor(Color.parseColor("#606060"));
		tab_me_tv.setTextColor(Color.parseColor("#606060"));
	}
	///初始化事件
	private void initEvent() {
		top_right_iv.setOnClickListener(this);
		tab_home_ll.setOnClickListener(this);
		tab_artist_ll.setOnClickListener(this);
		tab_artwork_ll.setOnClickListener(this);
		tab_shoppingcart_ll.setOnClickListener(this);
		tab_me_ll.setOnClickListener(this);
		include_no_network_top_ll.setOnClickListener(this);
		//判断网络状态，没有网络就显示没有网络的界面
		if (MyNetWorkTools.isNetworkAvailable(this)) {
			include_no_network_top_ll.setVisibility(View.GONE);
		} else {
			include_no_network_top_ll.setVisibility(View.VISIBLE);
		}
	}
	//初始化控件
	private void initView() {
		top_right_iv=(ImageView) findViewById(R.id.fragment_top_right_iv);
		top_title_tv=(TextView) findViewById(R.id.fragment_top_title_tv);
		include_no_network_top_ll=(LinearLayout) findViewById(R.id.include_no_network_top_ll);
		tab_home_ll=(LinearLayout) findViewById(R.id.tab_home_ll);
		tab_artist_ll=(LinearLayout) findViewById(R.id.tab_artist_ll);
		tab_artwork_ll=(LinearLayout) findViewById(R.id.tab_artwork_ll);
		tab_shoppingcart_ll=(LinearLayout) findViewById(R.id.tab_shopping_cart_ll);
		tab_me_ll=(LinearLayout) findViewById(R.id.tab_me_ll);
		tab_home_ib=(ImageButton) findViewById(R.id.tab_home_ib);
		tab_artist_ib=(ImageButton) findViewById(R.id.tab_artist_ib);
		tab_artwork_ib=(ImageButton) findViewById(R.id.tab_artwork_ib);
		tab_shopping_cart_ib=(ImageButton) findViewById(R.id.tab_shopping_cart_ib);
		tab_me_ib=(ImageButton) findViewById(R.id.tab_me_ib);
		tab_home_tv=(TextView) findViewById(R.id.tab_home_tv);
		tab_artist_tv=(TextView) findViewById(R.id.tab_artist_tv);
		tab_artwork_tv=(TextView) findViewById(R.id.tab_artwork_tv);
		tab_shopping_cart_tv=(TextView) findViewById(R.id.tab_shopping_cart_tv);
		tab_me_tv=(TextView) findViewById(R.id.tab_me_tv);
	}
	@Override
	public void onClick(View v) {
		// Tab rows, the banner, the top-right image and the three popup items all share this
		// listener, so one switch on the view id dispatches every click. The artwork row maps to
		// index 1 and the artist row to index 2.
		switch (v.getId()) {
		case R.id.tab_home_ll:
			setSelect(0);
			break;
		case R.id.include_no_network_top_ll:
			// Above API 10 (GINGERBREAD_MR1) the general settings screen opens; on older versions
			// the wireless settings screen opens.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {  
			  startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));  
			} else {  
			  startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));  
			}
			break;
		case R.id.tab_artwork_ll: 
			setSelect(1);
			break;
		case R.id.tab_artist_ll:
			setSelect(2);
			break;
		case R.id.tab_shopping_cart_ll:
			setSelect(3);
			break;
		case R.id.tab_me_ll:
			setSelect(4);
			break;
		case R.id.fragment_top_right_iv:
			showPopupWindow();
			break;
		case R.id.popu_opencamera_tv: //弹出框上传图片 拍照
			Intent getImageByCameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT set, the camera writes the full-size photo to image.jpg in the
			// external storage root. Every capture uses the same path, so each new photo replaces
			// the last.
			Uri imageUri = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "image.jpg"));// 指定存储路径，这样就可以保存原图了
			getImageByCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(getImageByCameraIntent, REQUEST_CODE_CAMERA);
			break;
		case R.id.popu_localpicture_tv:  //弹出框上传图片 本地图片
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_IMAGE);
			break;
		// This id only exists inside the popup, so mPopWindow has already been created by
		// showPopupWindow when this branch runs.
		case R.id.popu_cancle_tv:
			mPopWindow.dismiss();
			break;
		}

	}
	//检查客户端版本更新
	private void updateVersion() {

		// 如果网络可用，检查更新
		if (MyNetWorkTools.isNetworkAvailable(this)) {
			UpdateVersion updateManager = new UpdateVersion(this, MyConstants.UPDATE_XML, MyConstants.apkSavePath);
			updateManager.checkUpdate();
		}
	}
	private void showPopupWindow() {
		// A new view and window are inflated on every tap, and popview is replaced each time, so
		// setPopupOnListener always binds to the current popup's items.
		popview = LayoutInflater.from(this).inflate(R.layout.fragment_popwindow_uplode, null);
		mPopWindow = new PopupWindow(popview, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		mPopWindow.setContentView(popview);
		mPopWindow.setOutsideTouchable(true);
		// A background drawable is set together with setOutsideTouchable, so that tapping outside
		// the popup dismisses it.
		mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopWindow.showAtLocation(top_right_iv, Gravity.BOTTOM, 0, 0);
		setPopupOnListener();
		
		// 弹出时背景变暗，关闭时恢复
		lp = getWindow().getAttributes();
		// The whole activity window is dimmed to half opacity while the popup is open. Any
		// dismissal, whether from cancel or an outside tap, runs the listener below and restores
		// full opacity.
		lp.alpha = 0.5f;
		getWindow().setAttributes(lp);
		mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
	}
	private void setPopupOnListener() {
		TextView popu_opencamera_tv = (TextView) popview
				.findViewById(R.id.popu_opencamera_tv);
		TextView popu_localpicture_tv = (TextView) popview
				.findViewById(R.id.popu_localpicture_tv);
		TextView popu_cancle_tv = (TextView) popview
				.findViewById(R.id.popu_cancle_tv);
		popu_opencamera_tv.setOnClickListener(this);
		popu_localpicture_tv.setOnClickListener(this);
		popu_cancle_tv.setOnClickListener(this);
	}
	
	///Fragment页面返回事件
	private BackHandledFragment mBackHandedFragment;

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		this.mBackHandedFragment = selectedFragment;
	}
	private boolean hadIntercept;
	@Override
	public void onBackPressed() {
		// The registered fragment gets the first chance and consumes the press by returning true.
		// Otherwise the activity pops its own back stack, or finishes through super when the back
		// stack is empty.
		if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				super.onBackPressed();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		}
	}
@Override
protected void onDestroy() {
	super.onDestroy();
	// This pairs with registerReceiver in onCreate, so that the receiver is not left registered
	// after the activity is gone.
	unregisterReceiver(myReceiver);
}
//监听网络及页面更新广播
private class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the three actions added in regist_Receiver reach this receiver. Connectivity
		// changes show or hide the banner, and a toast appears only when the network is lost.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (MyNetWorkTools.isNetworkAvailable(MainStyle2Activity.this)) {
				Log.i("TAG", "网络可用");
				include_no_network_top_ll.setVisibility(View.GONE);
			} else {
				Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
				Log.i("TAG", "网络不可用");
				include_no_network_top_ll.setVisibility(View.VISIBLE);
			}
		}else if (intent.getAction().equals("receiver.UpdateFragment_Me")) {
			Log.i("TAG","MainStyle2Activity:receiver.UpdateFragment_Me");
			// When the "me" tab has never been opened, the broadcast is ignored, because there is
			// no fragment yet to refresh.
			if(mFragment_Me!=null)
				mFragment_Me.updateLoginData(MainStyle2Activity.this);
		}else if (intent.getAction().endsWith("receiver.show_HomeFragment")) {
			Log.i("TAG", "显示home界面");
		}
	}

}

}
