package kr.co.sysavan.sspatcher;

import android.os.AsyncTask;

/**
 * The patcher's background work: Long parameters, progress and result.
 */
public abstract class BackgroundTask extends AsyncTask<Long, Long, Long> {
}
