/*
 * Builds a new OkHttp client with the given connect and read timeouts in milliseconds; for
 * example, 10000 means ten seconds.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientFactory {
	public static OkHttpClient create(long connectTimeoutMs, long readTimeoutMs) {
		return new OkHttpClient.Builder()
				.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
				.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
				.build();
	}
}
