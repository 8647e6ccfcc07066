/*
 * Robolectric tests of the main screen: tab switching with its icons, colours and titles, the
 * no-network bar, and the photo upload popup. They also cover back handling through the visible
 * fragment and the web tabs' loading, errors, reloads, sharing and web sign-in. The helpers start
 * the activity and drain the main looper after actions, so posted work finishes before assertions.
 * tab(i) clicks a tab and returns the activity's matching fragment field. MediaProvider is
 * registered under the MediaStore authority, so the camera path can get a file Uri back.
 */
package com.lorvaza.manyiwang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvaza.manyiwang.model.User;
import com.lorvaza.manyiwang.utils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainStyle2ActivityTest {
	/**
	 * Index order matches the fragment fields in tab and the per-tab arrays in the tests.
	 */
	private static final int[] TABS = { R.id.tab_home_ll, R.id.tab_artwork_ll, R.id.tab_artist_ll,
			R.id.tab_shopping_cart_ll, R.id.tab_me_ll };
	private MainStyle2Activity activity;

	private void start() {
		activity = Robolectric.buildActivity(MainStyle2Activity.class).setup().get();
		// Lets the fragment transactions and other posted work from creation finish before views
		// are read.
		idle();
	}

	private static void idle() {
		// Runs every task already due on the main looper; tasks posted with a delay stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment tab(int i) {
		activity.findViewById(TABS[i]).performClick();
		idle();
		// Read after the click, because a tab's fragment may only exist once that tab has been
		// selected.
		Fragment[] fragments = { activity.mFragment_Home, activity.mFragment_Artwork,
				activity.mFragment_Artist, activity.mFragment_ShoppingCart, activity.mFragment_Me };
		return fragments[i];
	}

	private static WebView web(Fragment fragment) {
		// Every web tab's layout uses the same webView id.
		return (WebView) fragment.getView().findViewById(R.id.webView);
	}

	private static int visibility(Fragment fragment, int id) {
		return fragment.getView().findViewById(id).getVisibility();
	}

	/**
	 * Checks that exactly one tab is highlighted at a time and that fragments are reused rather
	 * than added again.
	 */
	@Test
	public void eachTabShowsItsFragmentIconColourAndTitle() {
		start();
		int[] icons = { R.id.tab_home_ib, R.id.tab_artwork_ib, R.id.tab_artist_ib,
				R.id.tab_shopping_cart_ib, R.id.tab_me_ib };
		int[] labels = { R.id.tab_home_tv, R.id.tab_artwork_tv, R.id.tab_artist_tv,
				R.id.tab_shopping_cart_tv, R.id.tab_me_tv };
		int[] normal = { R.drawable.tab_artwork, R.drawable.tab_artist, R.drawable.tab_zixun,
				R.drawable.tab_zhanxun, R.drawable.tab_me };
		int[] focus = { R.drawable.tab_artworkfocus, R.drawable.tab_artistfocus,
				R.drawable.tab_zixunfocus, R.drawable.tab_zhanxunfocus, R.drawable.tab_mefocus };
		String[] titles = { "艺术品", "艺术家", "资讯", "展讯", "我" };
		Class<?>[] pages = { Fragment_Home.class, Fragment_Artwork.class, Fragment_Artist.class,
				Fragment_ShoppingCart.class, Fragment_Me.class };
		// from the last tab back to the first: four tabs are added, then the first is shown again
		for (int i = 4; i >= 0; i--) {
			// Only the selected tab uses its focus icon and the colour 0xFFE93563; the other four
			// keep their normal icon and 0xFF606060.
			Fragment shown = tab(i);
			assertEquals(pages[i], shown.getClass());
			assertTrue(shown.isVisible());
			assertEquals(titles[i], ((TextView) activity.findViewById(R.id.fragment_top_title_tv)).getText());
			for (int j = 0; j < 5; j++) {
				ImageButton icon = (ImageButton) activity.findViewById(icons[j]);
				assertEquals(j == i ? focus[j] : normal[j], shadowOf(icon.getDrawable()).getCreatedFromResId());
				assertEquals(j == i ? 0xFFE93563 : 0xFF606060,
						((TextView) activity.findViewById(labels[j])).getCurrentTextColor());
			}
		}
		// Five fragments after six selections: revisiting the first tab re-shows its fragment
		// instead of adding another.
		assertEquals(5, activity.getSupportFragmentManager().getFragments().size());
		// Me was selected first in the loop, so its fragment is hidden by the end.
		assertFalse(activity.mFragment_Me.isVisible());
	}

	/**
	 * Checks that the no-network bar tracks connectivity broadcasts and that tapping it opens the
	 * system settings.
	 */
	@Test
	public void noNetworkBarFollowsConnectivityAndOpensTheSettings() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Offline before start, so the bar is already visible from the activity's own check when
		// it is created.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		View bar = activity.findViewById(R.id.include_no_network_top_ll);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		// The broadcast tells the activity about the change, and idle lets the receiver run.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(View.GONE, bar.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Going offline through the broadcast also shows the offline toast.
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		bar.performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/** Android's media provider, which Robolectric lacks: its scan of a file keeps the file's address. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Answers every method name the same way: arg is taken as a path and returned as a file
		 * Uri under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void uploadPopupOpensTheCameraOrTheGalleryAndDimsTheScreenWhileOpen() {
		// Registered before start, so the activity can reach it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		start();
		activity.findViewById(R.id.fragment_top_right_iv).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The window is dimmed to 0.5 while the popup is open, and cancel restores it to 1.
		assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0f);
		View content = popup.getContentView();
		content.findViewById(R.id.popu_opencamera_tv).performClick();
		// The camera intent carries an output Uri whose file name is image.jpg.
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals("image.jpg", ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
				.getLastPathSegment());
		content.findViewById(R.id.popu_localpicture_tv).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The gallery path asks to pick any image type.
		assertEquals("image/*", gallery.intent.getType());
		content.findViewById(R.id.popu_cancle_tv).performClick();
		assertFalse(popup.isShowing());
		assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
	}

	/**
	 * Checks that back goes first to the visible page's history, then needs a second press to
	 * leave.
	 */
	@Test
	public void backGoesBackInThePageOnScreenThenLeavesOnASecondPressWithinTwoSeconds() {
		start();
		// Artwork is visited first, so its WebView exists but is hidden; the back press must reach
		// only the home page's WebView.
		Fragment artwork = tab(1);
		Fragment home = tab(0);
		shadowOf(web(home)).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(web(home)).getGoBackInvocations());
		assertEquals(0, shadowOf(web(artwork)).getGoBackInvocations());
		shadowOf(web(home)).setCanGoBack(false);
		// With no history left, the first press only toasts; the second press follows without
		// advancing the clock and finishes the activity.
		activity.onBackPressed();
		assertEquals("再次点击退出程序！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/**
	 * For each web tab, checks its start address, the progress number, the error panel, the reload
	 * button and pull-to-refresh.
	 */
	@Test
	public void webTabsLoadTheirPagesShowLoadErrorsAndReload() {
		start();
		// Expected start addresses for tabs 0 to 3, in tab order.
		String[] pages = { "http://app.artsite.example/", "http://app.artsite.example/Artist",
				"http://app.artsite.example/News/", "http://app.artmall.example/Spreadtrum/" };
		for (int i = 0; i < 4; i++) {
			Fragment fragment = tab(i);
			WebView web = web(fragment);
			assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
			// Progress 40 shows the number, and 100 hides it again.
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
			assertEquals(View.VISIBLE, visibility(fragment, R.id.myprogress_number));
			shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
			assertEquals(View.GONE, visibility(fragment, R.id.myprogress_number));
			// A host-lookup error swaps the WebView for the error panel.
			shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", pages[i]);
			assertEquals(View.GONE, web.getVisibility());
			assertEquals(View.VISIBLE, visibility(fragment, R.id.no_network_ll));
			// The reload button restores the WebView, hides the panel and reloads once.
			fragment.getView().findViewById(R.id.reload_tv).performClick();
			assertEquals(View.VISIBLE, web.getVisibility());
			assertEquals(View.GONE, visibility(fragment, R.id.no_network_ll));
			assertEquals(1, shadowOf(web).getReloadInvocations());
			((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
			// idle lets any posted part of the refresh run before the second reload is counted.
			idle();
			assertEquals(2, shadowOf(web).getReloadInvocations());
		}
	}

	/**
	 * Checks that the share bar appears only on detail pages and that the share sends the page
	 * title and address.
	 */
	@Test
	public void shareShowsOnDetailPagesOnlyAndSendsTheTitleAndAddress() {
		start();
		String[] lists = { "http://app.artsite.example/News/", "http://app.artmall.example/Spreadtrum/" };
		String[] details = { "http://app.artsite.example/News/Detail/7", "http://app.artmall.example/Spreadtrum/Detail/9" };
		for (int i = 0; i < 2; i++) {
			// Tabs 2 and 3 are the two tabs with detail pages.
			Fragment fragment = tab(i + 2);
			WebView web = web(fragment);
			// Detail then list: the list page hides the bar again, so visibility follows the
			// latest page started.
			shadowOf(web).getWebViewClient().onPageStarted(web, details[i], null);
			shadowOf(web).getWebViewClient().onPageStarted(web, lists[i], null);
			assertEquals(View.GONE, visibility(fragment, R.id.include_share_ll));
			shadowOf(web).getWebViewClient().onPageStarted(web, details[i], null);
			// The received title becomes the share subject, and the detail address becomes the
			// text.
			shadowOf(web).getWebChromeClient().onReceivedTitle(web, "展览" + i);
			assertEquals(View.VISIBLE, visibility(fragment, R.id.include_share_ll));
			fragment.getView().findViewById(R.id.include_share_ll).performClick();
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("展览" + i, send.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals(details[i], send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	/**
	 * Checks that only the login page followed directly by the root page counts as a web sign-in,
	 * and that the Me tab then shows the name.
	 */
	@Test
	public void webSignInIsSavedOnlyWhenTheRootPageFollowsTheLoginPageAndTheMeTabShowsIt() {
		// Set before start; this user's phone is what gets saved on web sign-in.
		MyApplication.mUser = new User("13800000000");
		start();
		TextView name = (TextView) tab(4).getView().findViewById(R.id.fragment_me_username_tv);
		// Nothing is saved yet, so the label shows the not-signed-in text.
		assertEquals(activity.getString(R.string.me_weidenglu), name.getText());
		WebView web = web(tab(0));
		WebViewClient client = shadowOf(web).getWebViewClient();
		SharedPreferences sp = activity.getSharedPreferences("spFile", Context.MODE_PRIVATE);
		// Login, then another page, then root: root does not directly follow login, so nothing is
		// saved.
		client.shouldOverrideUrlLoading(web, "http://app.artsite.example/User/Login");
		client.shouldOverrideUrlLoading(web, "http://app.artsite.example/News/");
		client.shouldOverrideUrlLoading(web, "http://app.artsite.example/");
		assertFalse(sp.getBoolean("sp_isLogin", false));
		client.shouldOverrideUrlLoading(web, "http://app.artsite.example/User/Login");
		client.shouldOverrideUrlLoading(web, "http://app.artsite.example/");
		// idle lets any posted update of the Me label run.
		idle();
		assertTrue(sp.getBoolean("sp_isLogin", false));
		assertEquals("13800000000", sp.getString("sp_username", ""));
		assertTrue(MyApplication.isLogin);
		// The Me label updates without the tab being reopened.
		assertEquals("13800000000", name.getText());
	}
}
