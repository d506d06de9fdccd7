/*
 * getAppCode turns a name into an index into a fixed table, and launch uses that index to pick a
 * package. launch tries the app, then its store page, then the plain URL, stopping at the first
 * that AppLauncher reports as started.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

import kr.co.sysavan.util.AppLauncher;

/**
 * Launches a known app on a URL, falling back to whatever app views it.
 */
public class LaunchHelper {
	public interface Callback {
		void onResult(boolean launched);
	}

	/**
	 * App names that getAppCode knows, and their packages; an app code is an index here.
	 */
	private static final String[][] apps = {
		{ "kakaotalk", "com.kakao.talk" },
		{ "kakaostory", "com.kakao.story" },
		{ "facebook", "com.facebook.katana" },
	};

	/**
	 * Returns -1 for an app name it doesn't know.
	 */
	public static int getAppCode(String appName) {
		// Matching is exact and case-sensitive; a null name returns -1.
		for (int i = 0; i < apps.length; i++) {
			if (apps[i][0].equals(appName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens url in the app when it is installed. Otherwise it opens the app's store page when
	 * openStore is set, then, with fallbackToUrl, url in whatever app views it. The callback hears
	 * whether anything started.
	 */
	public static void launch(Context context, int appCode, String url, boolean openStore, boolean fallbackToUrl, Callback callback) {
		boolean launched = false;
		// A code out of range, -1 included, skips the app and store steps, so only the URL
		// fallback can run.
		if (appCode >= 0 && appCode < apps.length) {
			String packageName = apps[appCode][1];
			if (AppLauncher.getInstalledPackageNames().contains(packageName)) {
				launched = AppLauncher.openUrlWithPackage(url, packageName);
			} else if (openStore) {
				launched = AppLauncher.openUrl("market://details?id=" + packageName);
			}
		}
		// This step is also reached when the app is installed but opening url in it failed.
		if (!launched && fallbackToUrl) {
			launched = AppLauncher.openUrl(url);
		}
		// callback may be null, in which case the outcome is not reported.
		if (callback != null) {
			callback.onResult(launched);
		}
	}
}
