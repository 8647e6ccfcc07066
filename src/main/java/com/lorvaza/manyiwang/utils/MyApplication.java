/*
 * Application subclass that only holds process-wide static sign-in state; the fields lose their
 * values when the process ends.
 */
package com.lorvaza.manyiwang.utils;

import android.app.Application;

import com.lorvaza.manyiwang.model.User;

public class MyApplication extends Application {
	// 当前登录的用户，登录成功时设置
	public static User mUser;
	// 网页是否已登录
	public static boolean isLogin = false;
}
