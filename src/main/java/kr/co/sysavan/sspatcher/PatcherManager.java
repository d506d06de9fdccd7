/*
 * A singleton that gathers device details, this install's device id and a timestamp. It posts JSON
 * logs over one OkHttp client with ten-second connect and read timeouts. The log server URL is
 * looked up on each send, so setting it takes effect for the next log.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.sysavan.util.SharedPrefs;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PatcherManager {
	/**
	 * Preference key (through SharedPrefs) holding the URL of the log server. While it is unset,
	 * sendLog sends nothing.
	 */
	public static final String LogServerUrlPropKey = "_____LogServerUrl_____";
	/**
	 * The body type for logs; its charset makes OkHttp encode the string as UTF-8.
	 */
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static final PatcherManager instance = new PatcherManager();
	/**
	 * One client serves every send, so all sends share its connection pool.
	 */
	private final OkHttpClient client = HttpClientFactory.create(10000L, 10000L);

	public static class DeviceInfo {
		public String appVersion;
		public String device;
		public String os;
		public String osVersion;
		public String country;
	}

	public static PatcherManager getInstance() {
		return instance;
	}

	public DeviceInfo getDeviceInfo() {
		Context context = PatcherContext.getContext();
		DeviceInfo info = new DeviceInfo();
		try {
			// If reading the package fails, appVersion stays null while the other fields are still
			// filled.
			info.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.log("sspatcher", "", e);
		}
		info.device = Build.DEVICE;
		info.os = "Android";
		info.osVersion = Build.VERSION.RELEASE;
		// The ISO country of the default locale, which is empty when the locale has none.
		info.country = Locale.getDefault().getCountry();
		return info;
	}

	public static String getUniqueDeviceId(Context context) {
		// Delegates to DeviceIdHelper, so every caller sees the one stored id.
		return DeviceIdHelper.getDeviceId(context);
	}

	/**
	 * Now, as 14 digits of local time (yyyyMMddHHmmss).
	 */
	public static String getCurrentTime() {
		// A new formatter is made on each call, because SimpleDateFormat is not thread-safe. Hours
		// are 24-hour and zero-padded, so 3:05:09 PM ends in 150509.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/**
	 * Posts the JSON log to the log server off the calling thread; failures are only logged.
	 */
	public void sendLog(String json) {
		String url = SharedPrefs.getString(LogServerUrlPropKey, "");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// A malformed URL makes url() throw IllegalArgumentException on the calling thread, before
		// anything is queued.
		Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
		// enqueue runs the call on OkHttp's dispatcher threads, and these callbacks run there, not
		// on the caller's thread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Logger.log("sspatcher", "sendLog failed", e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				Logger.d("sspatcher", "sendLog: " + response.code());
				// Closing the response returns its connection to the pool; the body is never read.
				response.close();
			}
		});
	}
}
