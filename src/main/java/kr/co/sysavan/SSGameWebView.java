/*
 * Bridges the game to SSWebViewActivity: showWebView starts that activity with a URL, and
 * onWebViewClosed hands the native onSSGameWebtoonClose callback to the stored queue message.
 * setActivity and setQueueMessage must be called before either path is used.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sswebview.SSWebViewActivity;

public class SSGameWebView {
	private static Activity mAct = null;
	private static CommonGLQueueMessage mQueueMessage = null;

	/**
	 * Implemented in native code; the Java side only schedules the call.
	 */
	public static native void onSSGameWebtoonClose();

	public interface SSGameWebViewQueueMessage extends CommonGLQueueMessage {

	}

	public static void setActivity(Activity act) {
		mAct = act;
	}

	public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
		mQueueMessage = queueMessage;
	}

	/**
	 * Called by SSWebViewActivity as it closes: runs onSSGameWebtoonClose through the queue message.
	 */
	public static void onWebViewClosed() {
		// Throws NullPointerException if setQueueMessage has not run.
		mQueueMessage.run(new Runnable() {

			@Override
			public void run() {
				onSSGameWebtoonClose();
			}
		});
	}

	/**
	 * 웹뷰를 화면에 표시하는 함수
	 * 
	 * @param url 표시할 url
	 * @return void
	 */
	public static void showWebView(final String url) {
		// Posted through mHandler, so the start runs on the thread whose Looper the handler is
		// bound to.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Intent i = new Intent(mAct, SSWebViewActivity.class);
				// The URL travels under the extra key "receivedUrl"; whatever reads this intent
				// must use the same key.
				i.putExtra("receivedUrl", url);
				mAct.startActivity(i);
			}
		});

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * that thread needs a Looper.
	 */
	static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
}
