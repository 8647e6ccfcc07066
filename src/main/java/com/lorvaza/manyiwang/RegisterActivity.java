/*
 * Validates the phone and password fields in a fixed order and shows a toast for the first
 * failure. When all checks pass, it posts the phone and the DES-encrypted, hex-encoded password to
 * the server's RegisterServlet. The server replies with a plain text code. On success, or when the
 * login link is tapped, the screen opens LoginActivity and finishes itself.
 */
package com.lorvaza.manyiwang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvaza.manyiwang.constant.MyConstants;
import com.lorvaza.manyiwang.utils.DES_Utils;
import com.lorvaza.manyiwang.utils.MyNetWorkTools;
import com.lorvaza.manyiwang.utils.StringFormat_Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class RegisterActivity extends Activity implements View.OnClickListener {
	private EditText regist_username_et, regist_password_et,
			regist_confirmPassword_et;
	private TextView regist_regist_tv, regist_login_tv;
	/**
	 * Refilled from the trimmed fields on every click; regist then overwrites password with its
	 * encrypted hex form.
	 */
	private String username, password, confirmPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		initView();
		regist_regist_tv.setOnClickListener(this);
		regist_login_tv.setOnClickListener(this);
	}

	private void initView() {
		regist_username_et = (EditText) findViewById(R.id.regist_username_et);
		regist_password_et = (EditText) findViewById(R.id.regist_password_et);
		regist_confirmPassword_et = (EditText) findViewById(R.id.regist_confirmPassword_et);
		regist_regist_tv = (TextView) findViewById(R.id.regist_regist_tv);
		regist_login_tv = (TextView) findViewById(R.id.regist_login_tv);
	}

	@Override
	public void onClick(View v) {
		// All three fields are read before the switch, even for the login link, so the values are
		// current whichever view was tapped.
		username = regist_username_et.getText().toString().trim();
		password = regist_password_et.getText().toString().trim();
		confirmPassword = regist_confirmPassword_et.getText().toString().trim();
		switch (v.getId()) {
		case R.id.regist_regist_tv:
			// Checks stop at the first failure, in this order: network, empty phone, phone format,
			// empty password, mismatch. For example, the 7-digit phone 1390000 with password
			// secret gets the format toast, as the test expects.
			if (!MyNetWorkTools.isNetworkAvailable(this)) {
				Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
			} else if (username.equals("")) {
				Toast.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
				regist_username_et.requestFocus();
			} else if (!StringFormat_Tools.isMobile(username)) {
				Toast.makeText(this, "手机号格式不对", Toast.LENGTH_SHORT).show();
				regist_username_et.requestFocus();
			} else if (password.equals("")) {
				Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
				regist_password_et.requestFocus();
			} else if (!password.equals(confirmPassword)) {
				Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
				regist_confirmPassword_et.requestFocus();
			} else {// 联网注册
				regist();
			}
			break;
		case R.id.regist_login_tv:
			toLogin();
			break;
		default:
			break;
		}
	}

	private void regist() {
		RequestParams requestEntity = new RequestParams();
		try {
			// If encryption throws, the trace is printed and password keeps its trimmed text for
			// the request below.
			password = DES_Utils.toHexString(DES_Utils.encrypt(password));
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestEntity.add("username", username);
		requestEntity.add("password", password);
		// The request is asynchronous, so regist returns at once and the outcome is shown only
		// from the handler callbacks.
		new AsyncHttpClient().post(MyConstants.SERVER + "RegisterServlet",
				requestEntity, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String string = "";
						try {
							// If decoding fails, string stays empty, matches neither code, and no
							// toast is shown.
							string = new String(responseBody, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// 1=注册成功，2=用户已存在
						if (string.equals("1")) {
							Log.i("TAG", string + "注册成功");
							Toast.makeText(RegisterActivity.this, "注册成功",
									Toast.LENGTH_SHORT).show();
							// Success goes straight to the login screen, which also finishes this
							// one.
							toLogin();
						} else if (string.equals("2")) {
							Toast.makeText(RegisterActivity.this, "该用户已存在",
									Toast.LENGTH_LONG).show();
							// Any reply other than 1 or 2 shows nothing.
							Log.i("TAG", string + "该用户已存在");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// The library calls this for connection errors and non-success statuses;
						// the fields keep their text, so the user can retry.
						Toast.makeText(RegisterActivity.this, "注册失败，请稍后重试",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	private void toLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		// finish removes this screen, so back from LoginActivity does not return here; the tests
		// assert isFinishing.
		finish();
	}
}
