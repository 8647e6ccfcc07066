/*
 * Robolectric tests for the login and register validation, server-backed registration and sign-in,
 * the avatar shown on the login screen, and the welcome delay. The tests fill EditTexts, perform
 * clicks and wait for the expected toast or started intent. StandInServer is a class rule, so one
 * instance spans every test here. Each test instance draws its own random phone number, so
 * registrations in different tests use different numbers.
 */
package com.lorvaza.manyiwang;

import static com.lorvaza.manyiwang.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorvaza.manyiwang.utils.MyApplication;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	/**
	 * Always 11 digits starting with 139: the random part is 10000000 to 99999999, so nextInt
	 * returning 5 gives 13910000005, which passes isMobile.
	 */
	private final String phone = "139" + (10000000 + new Random().nextInt(90000000));

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Resetting first keeps an older toast with the same text from satisfying the wait; a null
	 * toast means only click and wait for nothing.
	 */
	private static void click(Activity activity, int id, final String toast) throws Exception {
		ShadowToast.reset();
		activity.findViewById(id).performClick();
		if (toast != null) {
			await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	/**
	 * Walks both screens' checks in their fixed order, then the links between the two screens.
	 */
	@Test
	public void signInAndRegisterCheckNetworkPhoneAndPasswordsInOrder() throws Exception {
		// setup runs create, start and resume, so views and click listeners exist before any
		// click.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the first check fails; the saved info is restored before the next
		// click.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(login, R.id.login_tv, "网络不可用");
		shadowOf(cm).setActiveNetworkInfo(online);
		click(login, R.id.login_tv, "请输入手机号！");
		// A valid length, but the second digit 2 fails the format rule.
		fill(login, R.id.login_username_et, "12800000000");
		click(login, R.id.login_tv, "手机号格式不对");
		fill(login, R.id.login_username_et, phone);
		click(login, R.id.login_tv, "请输入密码！");

		// The started intent is read from the shadow instead of awaiting a toast.
		click(login, R.id.login_regist_tv, null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		// The format check fires before the empty-confirmation mismatch would.
		fill(register, R.id.regist_username_et, "1390000");
		fill(register, R.id.regist_password_et, "secret");
		click(register, R.id.regist_regist_tv, "手机号格式不对");
		fill(register, R.id.regist_username_et, phone);
		// Now the phone is valid but the two passwords differ; the login link afterwards needs no
		// valid input.
		fill(register, R.id.regist_confirmPassword_et, "other");
		click(register, R.id.regist_regist_tv, "两次密码不一致");
		click(register, R.id.regist_login_tv, null);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(register).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Registers a fresh phone, confirms a repeat registration is refused, then tries a wrong
	 * password, an unknown user and a correct sign-in.
	 */
	@Test
	public void registeredUserSignsInAfterWrongPasswordAndUnknownUser() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(register, R.id.regist_username_et, phone);
		fill(register, R.id.regist_password_et, "secret");
		fill(register, R.id.regist_confirmPassword_et, "secret");
		click(register, R.id.regist_regist_tv, null);
		// Success shows no awaited toast, so the wait is on RegisterActivity starting
		// LoginActivity instead.
		Intent back = await(() -> shadowOf(register).getNextStartedActivity());
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(register.isFinishing());
		// A second registration of the same phone, even with another password, gets reply code 2.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(again, R.id.regist_username_et, phone);
		fill(again, R.id.regist_password_et, "other");
		fill(again, R.id.regist_confirmPassword_et, "other");
		click(again, R.id.regist_regist_tv, "该用户已存在");

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
		fill(login, R.id.login_username_et, phone);
		fill(login, R.id.login_password_et, "other");
		click(login, R.id.login_tv, "用户名或密码错误");
		// A valid format, but this number was never registered here.
		fill(login, R.id.login_username_et, "13700000000");
		fill(login, R.id.login_password_et, "secret");
		click(login, R.id.login_tv, "不存在该用户");
		fill(login, R.id.login_username_et, phone);
		fill(login, R.id.login_password_et, "secret");
		click(login, R.id.login_tv, null);
		// A correct sign-in opens WelcomeActivity and stores the phone both in preferences and in
		// MyApplication.mUser.
		Intent welcome = await(() -> shadowOf(login).getNextStartedActivity());
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertEquals(phone, login.getSharedPreferences("spFile", Context.MODE_PRIVATE)
				.getString("sp_username", ""));
		assertEquals(phone, MyApplication.mUser.getUsername());
	}

	/**
	 * Saves a phone and an avatar file, then leaves the phone field with a different number and
	 * with the saved one.
	 */
	@Test
	public void leavingThePhoneFieldShowsTheSavedUsersAvatarElseTheDefault() throws Exception {
		// Built without setup only to reach the application's preferences before the activity
		// under test is created.
		SharedPreferences sp = Robolectric.buildActivity(LoginActivity.class).get()
				.getApplicationContext().getSharedPreferences("spFile", Context.MODE_PRIVATE);
		// commit writes synchronously, so the activity built below sees the saved name.
		sp.edit().putString("sp_username", phone).commit();
		File avatar = new File(Environment.getExternalStorageDirectory(), "ManYiTouXiangImage.png");
		avatar.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(avatar)) {
			// A 7x5 PNG gives a width that can be checked after decoding.
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText username = (EditText) login.findViewById(R.id.login_username_et);
		ImageView touxiang = (ImageView) login.findViewById(R.id.login_touxiang_iv);

		username.setText("13700000000");
		// Calls the focus listener directly with hasFocus false to act as leaving the field.
		username.getOnFocusChangeListener().onFocusChange(username, false);
		assertEquals(R.drawable.fragment_me_touxiangcenter,
				shadowOf(touxiang.getBackground()).getCreatedFromResId());
		username.setText(phone);
		username.getOnFocusChangeListener().onFocusChange(username, false);
		// A width of 7 proves the saved file was decoded and shown in place of the default
		// background.
		assertEquals(7, ((BitmapDrawable) touxiang.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void welcomeOpensTheMainScreenAfterAShortWhile() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertFalse(welcome.isFinishing());
		// Advances the main looper by the welcome DELAY, which fires the queued switch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainStyle2Activity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
