/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK, which no registry serves.
 * Only the member that the app calls; sharing goes through Android's own chooser (OnekeyShare).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/** Nothing to set up: Android's share chooser needs no keys. */
	public static void initSDK(Context context) {
	}
}
