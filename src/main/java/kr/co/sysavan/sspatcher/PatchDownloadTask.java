/*
 * Downloads one URL on an AsyncTask background thread with OkHttp, forcing a network fetch and
 * holding the whole body in memory. doInBackground repeats attempts until one returns a 2xx
 * response or the retry budget is spent, copying each attempt's outcome into fields. onPostExecute
 * then passes the last attempt's code, success flag and retry flag to the listener on the main
 * thread. Only the one-argument constructor sets the URL, and getBody or getBodyText are
 * meaningful once the listener has been called.
 */
package kr.co.sysavan.sspatcher;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PatchDownloadTask extends AsyncTask<Long, Long, Long> {
	/**
	 * Shared client for the default 10-second timeouts, reused by every task whose timeouts are
	 * unchanged.
	 */
	private static final OkHttpClient defaultClient = HttpClientFactory.create(10000L, 10000L);

	public static interface ResultListener {
		public void onResult(int resultCode, Boolean success, Boolean canRetry);
	};

    private String url = null;
    private int connectTimeout = 10 * 1000;
    private int readTimeout = 10 * 1000;
    private ResultListener listener = null;
    /**
     * Stays -1 when no HTTP response was received, for example on a timeout.
     */
    private int resultCode = -1;
    private boolean success = false;
    private boolean canRetry = false;
    private byte[] body = null;
    private boolean acceptGzip = false;
    /**
     * Counts extra attempts after the first, so 1 allows up to two requests.
     */
    private int maxRetries = 1;
    private int attempts = 0;
    /**
     * Overwritten by each attempt; downloadMillis changes only when a response succeeds.
     */
    private Timing timing = new Timing();

    public static class Timing {
        public long requestMillis = 0;
        public long downloadMillis = 0;
    }

    public PatchDownloadTask() {

    }

    public PatchDownloadTask(final String url) {
        start(url);
    }

    private void start(final String url) {
        this.url = url;
        // Gzip is turned on here, so the URL constructor asks for compressed bodies while the
        // no-arg constructor leaves it off.
        setAcceptGzip(true);
    }

    public void setMaxRetries(final int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setAcceptGzip(final boolean accept) {
        acceptGzip = accept;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyText() {
        if (body != null) {
            // Decodes with the platform default charset.
            return new String(body);
        } else {
            return "";
        }
    }

    public void setListener(final ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the stream to EOF in 4 KB chunks and leaves closing it to the caller.
     */
    byte[] readAll(final InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        while (true) {
            final int n = is.read(tmp);
            if (n == -1) {
                break;
            }
            os.write(tmp, 0, n);
        }
        return os.toByteArray();
    }

    @Override
    protected Long doInBackground(final Long... params) {
        boolean success = false;
        boolean canRetry = false;
        int resultCode = -1;

        do {
            InputStream is = null;
            ResponseBody resEntity = null;
            Response response = null;
            long t;
            // each attempt reports its own result; only a timeout marks it as retryable
            canRetry = false;
            resultCode = -1;
            try {
                t = System.currentTimeMillis();
                OkHttpClient client = null;
                // A new client is built for every attempt unless both timeouts still equal the
                // defaults.
                if (connectTimeout == 10 * 1000 && readTimeout == 10 * 1000) {
                    client = defaultClient;
                } else {
                    client = HttpClientFactory.create(connectTimeout, readTimeout);
                }

                Request.Builder requestBuilder = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK);
                if (acceptGzip) {
                    // Because this header is set explicitly, OkHttp does not decompress the body
                    // itself, which is why the stream is wrapped below.
                    requestBuilder.header("Accept-Encoding", "gzip");
                }
                response = client.newCall(requestBuilder.build()).execute();
                resultCode = response.code();
                resEntity = response.body();
                // Measured once the headers arrive, before the body is read.
                timing.requestMillis = System.currentTimeMillis() - t;

                success = response.isSuccessful();
                if (success) {
                    final long t2 = System.currentTimeMillis();

                    is = resEntity.byteStream();

                    String gzip = response.header("Content-Encoding");
                    // If wrapping fails, the attempt fails like any other error.
                    if (gzip != null && gzip.equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(is);
                    }

                    // Set only on success, and the loop stops right after, so a later failing
                    // attempt never replaces it.
                    body = readAll(is);
                    timing.downloadMillis = System.currentTimeMillis() - t2;
                }
            } catch(SocketTimeoutException e) {
                success = false;
                canRetry = true;
            } catch (Exception e) {
            	Logger.log("sspatcher", "", e);
                success = false;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    	Logger.log("sspatcher", "", e);
                    }
                }
                if (resEntity != null) {
                    try {
                        resEntity.close();
                    } catch (Exception e) {
                    	Logger.log("sspatcher", "", e);
                    }
                }
            }

            // Any failure is retried, not only timeouts. With maxRetries 1, the first failure
            // makes attempts 1, which still satisfies 1 <= 1; a second failure makes it 2 and ends
            // the loop.
            ++attempts;
            // Copied after each attempt, so the listener sees only the last attempt's values.
            this.success = success;
            this.canRetry = canRetry;
            this.resultCode = resultCode;
            if (this.success) {
                break;
            }

            if (attempts <= maxRetries) {
            	Logger.log("sspatcher", String.format(Locale.US,
                        "Retry donwload. (%d/%d) url: %s", attempts, maxRetries, url));
            }
        } while(attempts <= maxRetries);

        // The outcome is delivered through the fields, not through this return value.
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // cancel() ends up here on the main thread and this throws, so callers must not cancel the
        // task.
        throw new IllegalStateException("Don't use cancel! Yet implemented ");
    }

    @Override
    protected void onPostExecute(Long aLong) {
        super.onPostExecute(aLong);

        if (listener != null) {
            // The success and retry flags are autoboxed into Boolean for the listener.
            listener.onResult(resultCode, success, canRetry);
        }
    }

	/**
	 * Both overrides only call through to AsyncTask.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
	}
}
