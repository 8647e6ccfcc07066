/*
 * Login screen: checks a phone number and password, posts them to the server, and acts on a
 * one-character reply. When the username field loses focus, the typed name is compared with the
 * one saved in the "spFile" preferences, and the avatar file on external storage is shown only
 * when they match. On reply "1" it saves the username, sets MyApplication.mUser (which the
 * shopping-cart fragment later reads when it saves login state) and moves to WelcomeActivity. The
 * register link opens RegisterActivity and closes this screen.
 */
package com.lorvaza.manyiwang;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvaza.manyiwang.constant.MyConstants;
import com.lorvaza.manyiwang.model.User;
import com.lorvaza.manyiwang.utils.DES_Utils;
import com.lorvaza.manyiwang.utils.ImageTools;
import com.lorvaza.manyiwang.utils.MyApplication;
import com.lorvaza.manyiwang.utils.MyNetWorkTools;
import com.lorvaza.manyiwang.utils.StringFormat_Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText login_username_et, login_password_et;
	private TextView login_iv, login_regist_iv;
	private ImageView login_touxiang_iv;
	/**
	 * Both are read from the fields again on each click; password is then replaced by its
	 * encrypted hex form before it is sent.
	 */
	private String username, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		initView();
		initEvent();
		intitData();
	}

	private void intitData() {
	}

	private void initEvent() {
		login_iv.setOnClickListener(this);
		login_regist_iv.setOnClickListener(this);
		// *****************用户名变动，加载头像****************************************
		login_username_et
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Runs only when focus leaves the field, not while typing.
						if (!hasFocus) {
							Log.i("TAG", "nigegegeg");
							SharedPreferences sp = getSharedPreferences(
									"spFile", MODE_PRIVATE);
							Log.i("TAG", "nigegegeg");
							String local_username = sp.getString(
									"sp_username", "");
							Log.i("TAG", "nigegegeg");
							username = login_username_et.getText().toString()
									.trim();
							// The saved name defaults to "" when nothing is stored, so an empty
							// field also matches and tries to load the stored avatar file.
							if (username.equals(local_username)) {
								Bitmap bitmap = ImageTools
										.getPhotoFromSDCard(
												Environment
														.getExternalStorageDirectory()
														+ "",
												"ManYiTouXiangImage.png");
								login_touxiang_iv.setImageBitmap(bitmap);
								Log.i("TAG", username + local_username);
							} else {
								// Clearing the bitmap lets the default background drawable show
								// through.
								login_touxiang_iv.setImageBitmap(null);
								login_touxiang_iv
										.setBackgroundResource(R.drawable.fragment_me_touxiangcenter);
								Log.i("TAG", "该用户没有头像，使用默认头像"
										+ username + local_username);
							}
						}
					}
				});
	}

	private void initView() {
		login_touxiang_iv = (ImageView) findViewById(R.id.login_touxiang_iv);
		login_username_et = (EditText) findViewById(R.id.login_username_et);
		login_password_et = (EditText) findViewById(R.id.login_password_et);
		login_iv = (TextView) findViewById(R.id.login_tv);
		login_regist_iv = (TextView) findViewById(R.id.login_regist_tv);
	}

	@Override
	public void onClick(View v) {
		// Both fields are trimmed on every click, including the register click, where they are not
		// used.
		username = login_username_et.getText().toString().trim();
		password = login_password_et.getText().toString().trim();
		switch (v.getId()) {
		case R.id.login_tv:
			// Checks run in order: network, empty number, number format, empty password; the first
			// failure shows a toast, focuses the field where that applies and sends nothing.
			if (!MyNetWorkTools.isNetworkAvailable(this)) {
				Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
				Log.i("TAG", "网络不可用");
			} else if (username.equals("")) {
				Toast.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
				login_username_et.requestFocus();
			} else if (!StringFormat_Tools.isMobile(username)) {
				Toast.makeText(this, "手机号格式不对", Toast.LENGTH_SHORT).show();
				login_username_et.requestFocus();
			} else if (password.equals("")) {
				Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
				login_password_et.requestFocus();
			} else {// 联网登录
				AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
				RequestParams requestEntity = new RequestParams();
				try {
					// The password is encrypted with DES_Utils and sent as hex text, so the server
					// must expect that form.
					password = DES_Utils.toHexString(DES_Utils
							.encrypt(password));
				} catch (Exception e) {
					e.printStackTrace();
				}
				requestEntity.add("username", username);
				requestEntity.add("password", password);
				asyncHttpClient.post(MyConstants.SERVER + "LoginServlet",
						requestEntity, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								// If UTF-8 decoding fails, the string stays empty, matches no code
								// and nothing is shown; any reply other than 1, 2 or 3 is ignored
								// in the same way.
								String string = "";
								try {
									string = new String(responseBody, "utf-8");
									Log.i("TAG", string);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								// 1=登录成功，2=不存在该用户，3=用户名密码错误
								if (string.equals("1")) {
									Log.i("TAG", string + "登录成功");
									SharedPreferences sp = getSharedPreferences(
											"spFile", MODE_PRIVATE);
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("sp_username", username);
									editor.commit();
									MyApplication.mUser = new User(username);
									Intent mIntent = new Intent(
											LoginActivity.this,
											WelcomeActivity.class);
									startActivity(mIntent);
									// Finishing removes the login screen, so Back from the welcome
									// screen does not return here.
									finish();
								} else if (string.equals("2")) {
									Toast.makeText(LoginActivity.this,
											"不存在该用户", Toast.LENGTH_LONG).show();
									Log.i("TAG", string + "不存在该用户");
								} else if (string.equals("3")) {
									Toast.makeText(LoginActivity.this,
											"用户名或密码错误", Toast.LENGTH_LONG)
											.show();
									Log.i("TAG", string + "用户名或密码错误");
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								// Runs for connection errors and non-success HTTP statuses, with
								// one fixed message for both.
								Toast.makeText(LoginActivity.this,
										"登录失败，请稍后重试", Toast.LENGTH_LONG).show();
							}
						});
			}
			break;
		case R.id.login_regist_tv:
			Intent registIntent = new Intent(this, RegisterActivity.class);
			startActivity(registIntent);
			// The login screen is closed, so leaving registration does not come back to it.
			finish();
			break;

		default:
			break;
		}
	}

}
