/*
 * log without a throwable writes at info level, log with one at error level, and d at debug level,
 * all under the given tag.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * The patcher's log calls, over android.util.Log.
 */
public class Logger {
	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void log(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
