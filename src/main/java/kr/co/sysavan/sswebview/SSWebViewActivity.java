/*
 * The view is built in code with no layout. onCreate makes the WebView the content and loads the
 * intent's URL, and onDestroy reports the close to the game only when the activity is really
 * finishing.
 */
package kr.co.sysavan.sswebview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.sysavan.SSGameWebView;

/**
 * Shows the "receivedUrl" extra in a full-screen WebView, and tells the game when it closes.
 */
public class SSWebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps links loading inside this view instead of handing them to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("receivedUrl"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing separates a real close from a destroy for a configuration change, so the
		// game hears only real closes.
		if (isFinishing()) {
			SSGameWebView.onWebViewClosed();
		}
	}
}
