/*
 * Both queries go through the application held by PatcherContext, so it must be set first.
 * getNetworkType checks the airplane setting before the active network, while isNetworkAvailable
 * checks only the network. With Wi-Fi on in airplane mode, the first can report Airplane while the
 * second reports true.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * Reads the network state from the application's ConnectivityManager and airplane mode setting.
 */
public class NetworkChecker {
	public enum NetworkType {
		None,
		Airplane,
		Wifi,
		ThreeG
	}

	private static final NetworkChecker instance = new NetworkChecker();

	public static NetworkChecker getInstance() {
		return instance;
	}

	private NetworkInfo getActiveNetwork() {
		// Looked up on each call; getActiveNetworkInfo returns null when no network is active.
		ConnectivityManager cm = (ConnectivityManager) PatcherContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * Airplane mode wins over any network. A connected type other than Wi-Fi or mobile gives None.
	 */
	public NetworkType getNetworkType() {
		// A missing setting reads as 0, which is treated as airplane mode off.
		if (Settings.Global.getInt(PatcherContext.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
			return NetworkType.Airplane;
		}
		NetworkInfo info = getActiveNetwork();
		// A network that exists but is still connecting counts as None.
		if (info == null || !info.isConnected()) {
			return NetworkType.None;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkType.Wifi;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return NetworkType.ThreeG;
		}
		return NetworkType.None;
	}

	public boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}
}
