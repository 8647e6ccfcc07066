/*
 * Shows a title-less welcome layout, then after DELAY starts MainStyle2Activity and finishes, so
 * back does not return to the welcome screen.
 */
package com.lorvaza.manyiwang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/**
 * 欢迎页，稍后进入主界面
 */
public class WelcomeActivity extends Activity {
	/**
	 * In milliseconds; the test advances the main looper by exactly two seconds to fire the
	 * switch.
	 */
	private static final long DELAY = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		// The Handler is bound to the calling UI thread's looper, so the runnable may start an
		// activity directly.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(WelcomeActivity.this,
						MainStyle2Activity.class));
				finish();
			}
		}, DELAY);
	}
}
