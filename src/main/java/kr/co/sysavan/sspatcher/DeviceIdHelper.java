/*
 * Returns a random UUID string from a private preference file, creating and storing it on the
 * first call.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id is made once per install and kept in the app's preferences.
 */
public class DeviceIdHelper {
	private static final String prefName = "SSDeviceId";
	private static final String deviceIdKey = "deviceId";

	/**
	 * Synchronized on the class, so two first calls cannot each create and store a different id.
	 */
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		String deviceId = prefs.getString(deviceIdKey, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is saved before it is returned; clearing the
			// app's data yields a new id.
			prefs.edit().putString(deviceIdKey, deviceId).commit();
		}
		return deviceId;
	}
}
