/*
 * Shows the signed-in name on the Me tab, read from the private preferences file spFile, and
 * always leaves back presses to the activity. updateLoginData can be called again later to refresh
 * the label without recreating the view.
 */
package com.lorvaza.manyiwang;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 我的页
 */
public class Fragment_Me extends BackHandledFragment {
	private View view;
	private TextView fragment_me_username_tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_me2, container, false);
		fragment_me_username_tv = (TextView) view
				.findViewById(R.id.fragment_me_username_tv);
		// Must run after the TextView lookup above, because updateLoginData writes into that
		// field; the preferences are reached through the hosting activity.
		updateLoginData(getActivity());
		return view;
	}

	// 网页登录后显示用户名，否则显示未登录
	public void updateLoginData(Context context) {
		SharedPreferences sp = context.getSharedPreferences("spFile",
				Context.MODE_PRIVATE);
		// A missing flag counts as signed out; a true flag with no stored name shows an empty
		// label.
		if (sp.getBoolean("sp_isLogin", false)) {
			fragment_me_username_tv.setText(sp.getString("sp_username", ""));
		} else {
			fragment_me_username_tv.setText(R.string.me_weidenglu);
		}
	}

	// 返回键交给Activity处理
	@Override
	protected boolean onBackPressed() {
		return false;
	}
}
