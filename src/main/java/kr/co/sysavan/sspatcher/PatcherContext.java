/*
 * Holds one static application reference. getContext returns null until setApplication runs, and a
 * later call replaces the reference.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;

/**
 * The application as the patcher sees it. AppContext.setApplication sets it.
 */
public class PatcherContext {
	private static Application application;

	public static void setApplication(Application app) {
		application = app;
	}

	public static Context getContext() {
		return application;
	}
}
