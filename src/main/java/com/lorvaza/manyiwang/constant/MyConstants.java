/*
 * Holds the login server base address, the update XML address and the APK save path. Both
 * addresses can be overridden through JVM system properties, which are read once when the class
 * loads.
 */
package com.lorvaza.manyiwang.constant;

import android.os.Environment;

/**
 * SERVER needs a trailing slash, because callers append servlet names such as RegisterServlet
 * directly.
 */
public class MyConstants {
	/** 登录注册服务器，可用 -Dmanyiwang.server 指定 */
	public static final String SERVER = System.getProperty("manyiwang.server",
			"http://192.168.8.227:8080/artApp/");
	/** 版本更新XML，可用 -Dmanyiwang.update 指定 */
	public static final String UPDATE_XML = System.getProperty("manyiwang.update",
			"http://m.appvendor.example/Download/UpdateVersion.xml");
	/** 新版本apk保存路径 */
	public static final String apkSavePath = Environment
			.getExternalStorageDirectory() + "/update.apk";
}
