/*
 * Drives MainStyle2Activity's update check against the stub server, started once for the class on
 * the manyiwang.server port. One test accepts the offered update and checks the install intent,
 * the saved file and the final progress; the other raises the installed version code and checks
 * that no offer appears.
 */
package com.lorvaza.manyiwang;

import static com.lorvaza.manyiwang.StandInServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.lorvaza.manyiwang.constant.MyConstants;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The update check that MainStyle2Activity starts, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateVersionTest {
	/**
	 * A class rule starts one server process for both tests, and before() returns only after the
	 * server prints its first line.
	 */
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void newerVersionIsOfferedDownloadedToTheSavePathAndHandedToTheInstaller() throws Exception {
		final MainStyle2Activity activity = Robolectric.buildActivity(MainStyle2Activity.class).setup().get();
		// The check runs off the main thread, so await keeps idling the main looper until a dialog
		// exists.
		AlertDialog offer = await(() -> ShadowAlertDialog.getLatestAlertDialog());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(MyConstants.apkSavePath, install.getData().getPath());
		// The stub serves /Download/ paths from stubs/Download, so the saved file must match that
		// file byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/Download/update.apk")),
				Files.readAllBytes(Paths.get(MyConstants.apkSavePath)));
		// After the click the latest dialog is the one holding the progress bar.
		ProgressBar progress = (ProgressBar) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.updateversionprogress);
		assertEquals(100, progress.getProgress());
	}

	@Test
	public void versionNotAboveTheAppsIsNotOffered() throws Exception {
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// With the installed versionCode at 2, the version the stub offers is no longer above the
		// app's.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(app).versionCode = 2;
		Robolectric.buildActivity(MainStyle2Activity.class).setup();
		// A fixed wait of about 1 s (50 rounds of 20 ms) replaces await, which would fail waiting
		// for a dialog that must not appear.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
