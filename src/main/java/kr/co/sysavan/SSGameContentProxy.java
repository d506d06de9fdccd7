/*
 * Gives the usable free bytes on the volume holding the app's files directory; PatcherContext must
 * already hold the application.
 */
package kr.co.sysavan;

import kr.co.sysavan.sspatcher.PatcherContext;

public class SSGameContentProxy {
	/**
	 * Bytes free where the app keeps its files.
	 */
	public static long getFreeSpace() {
		return PatcherContext.getContext().getFilesDir().getUsableSpace();
	}
}
