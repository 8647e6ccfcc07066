/*
 * Checks for a newer app version and installs it. checkUpdate reads an XML file on a background
 * thread, compares its version with the installed versionCode, and posts a confirm dialog to the
 * main thread. Accepting opens a progress dialog while downloadApk streams the APK to savePath on
 * another thread; when done, it dismisses the dialog and launches the package installer. mHandler
 * is the only way back to the UI thread, and showDownloadDialog must set mProgress and
 * mDownloadDialog before the download thread uses them.
 */
package com.lorvaza.manyiwang.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.lorvaza.manyiwang.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：读取服务器上的版本XML（version、url），比本机versionCode新则提示下载安装
 */
public class UpdateVersion {
	/**
	 * Used for dialogs, the layout inflater and package lookups, so it has to be able to show
	 * dialogs, as an Activity can.
	 */
	private Context mContext;
	private String xmlUrl;
	private String savePath;
	/**
	 * Bound to the main looper, so posts from either worker thread touch views on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;

	public UpdateVersion(Context context, String xmlUrl, String savePath) {
		this.mContext = context;
		this.xmlUrl = xmlUrl;
		this.savePath = savePath;
	}

	/** 检查更新，有新版本时弹出提示 */
	public void checkUpdate() {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(xmlUrl);
					InputStream in = url.openStream();
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, "utf-8");
					// If the XML has no url tag, apkUrl stays null and no dialog is offered
					// whatever the version says.
					int version = 0;
					String apkUrl = null;
					// Acts only on start tags; if a tag appears twice, its last value wins.
					for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
						if (type != XmlPullParser.START_TAG) {
							continue;
						}
						if ("version".equals(parser.getName())) {
							// A non-numeric version throws, and the catch below logs it and ends
							// the check.
							version = Integer.parseInt(parser.nextText().trim());
						} else if ("url".equals(parser.getName())) {
							// Resolved against the XML's own address, so a relative path becomes a
							// sibling of the XML file, while an absolute address is kept as it is.
							apkUrl = new URL(url, parser.nextText().trim()).toString();
						}
					}
					in.close();
					int current = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionCode;
					// Example: server version 5 against installed 4 shows the dialog; equal
					// versions do nothing.
					if (version > current && apkUrl != null) {
						// Copied into a final local so the anonymous Runnable can capture it.
						final String downloadUrl = apkUrl;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showNoticeDialog(downloadUrl);
							}
						});
					}
				} catch (Exception e) {
					// Network, parse and package-lookup failures all end here; they are only
					// logged, and the user sees nothing.
					Log.i("TAG", "检查更新失败" + e);
				}
			}
		}.start();
	}

	private void showNoticeDialog(final String apkUrl) {
		new AlertDialog.Builder(mContext).setTitle("软件更新")
				.setMessage("检测到新版本，立即更新吗？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog(apkUrl);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog(String apkUrl) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.updateversion, null);
		mProgress = (ProgressBar) v.findViewById(R.id.updateversionprogress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle("正在更新")
				.setView(v).show();
		// Called after the dialog is shown, so mProgress is already set when the worker starts
		// posting progress.
		downloadApk(apkUrl);
	}

	private void downloadApk(final String apkUrl) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					// This is -1 when the server sends no length; progress then stays at 0 for the
					// whole download.
					final int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					File apkFile = new File(savePath);
					apkFile.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(apkFile);
					byte[] buf = new byte[4096];
					int count = 0;
					for (int n = in.read(buf); n != -1; n = in.read(buf)) {
						out.write(buf, 0, n);
						count += n;
						// Percent of bytes received: 40960 of 102400 gives 40. count * 100 is an
						// int, so the product overflows past about 21,474,836 bytes.
						final int progress = length > 0 ? count * 100 / length : 0;
						// One post per buffer read, and each post captures its own progress value.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mProgress.setProgress(progress);
							}
						});
					}
					out.close();
					in.close();
					// Queued only after the whole stream is written and closed.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDownloadDialog.dismiss();
							installApk();
						}
					});
				} catch (Exception e) {
					// On failure, the download dialog stays open and only this log line records
					// it.
					Log.i("TAG", "下载失败" + e);
				}
			}
		}.start();
	}

	// 安装下载的apk
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(savePath)),
				"application/vnd.android.package-archive");
		// Starting an activity from a context that is not an Activity requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
