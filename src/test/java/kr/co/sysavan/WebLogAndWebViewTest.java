/*
 * Tests the web log and the web view bridge. The log test shows that sendLog sends nothing until
 * the log server URL preference is set. After that, it posts one JSON object that merges the
 * accumulated args with the event and a 14-digit time. The web-view test checks that showWebView
 * starts SSWebViewActivity on the given URL. A shadow counts onSSGameWebtoonClose calls to show
 * the game is told only when the activity finishes, not when it is merely destroyed.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.PatcherManager;
import kr.co.sysavan.sswebview.SSWebViewActivity;
import kr.co.sysavan.util.SharedPrefs;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebLogAndWebViewTest {
    @Test
    public void webLogSendsArgumentsAndEventAsOneJsonLog() throws Exception {
        Game.start();
        Locale locale = Locale.getDefault();
        // With a Persian default locale, the time field must still match fourteen ASCII digits.
        Locale.setDefault(Locale.forLanguageTag("fa"));
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse());
            SSGameWebLog.addLogArgs("stage", "3");
            // Sent before any server URL is stored, so it does not reach the server; the closing
            // takeRequest with a 200 ms timeout returns null, which proves only one request
            // arrived.
            SSGameWebLog.sendLog("unsent");
            SharedPrefs.putString(PatcherManager.LogServerUrlPropKey, server.url("/log").toString());
            SSGameWebLog.addLogArgs("stage", "4");
            // An event argument added explicitly wins over the name passed to sendLog, and a later
            // stage value replaces the earlier one, so the log carries 4 and arg wins.
            SSGameWebLog.addLogArgs("event", "arg wins");
            SSGameWebLog.sendLog("stage_clear");
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST /log", request.getMethod() + " " + request.getPath());
            JSONObject log = new JSONObject(request.getBody().readUtf8());
            assertEquals("4 arg wins true", log.getString("stage") + " " + log.getString("event") + " " + log.getString("time").matches("[0-9]{14}"));
            assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS));
        }
        Locale.setDefault(locale);
        assertEquals(36, SSGameWebLog.getDeviceID().length());
        assertEquals(SSGameWebLog.getDeviceID(), SSGameWebLog.getDeviceID());
    }

    @Implements(SSGameWebView.class)
    public static class ShadowSSGameWebView {
        /**
         * Static so that the shadow and the test share one count; it is reset at the start of the
         * test.
         */
        static int closed;

        @Implementation
        protected static void onSSGameWebtoonClose() {
            closed++;
        }
    }

    @Test
    @Config(shadows = ShadowSSGameWebView.class)
    public void webViewOpensTheUrlAndTellsTheGameWhenClosed() throws Exception {
        ShadowSSGameWebView.closed = 0;
        Activity act = Game.start();
        SSGameWebView.setActivity(act);
        SSGameWebView.setQueueMessage(Runnable::run);
        SSGameWebView.showWebView("https://game.example/toon/1");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(SSWebViewActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SSWebViewActivity> controller = Robolectric.buildActivity(SSWebViewActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals("https://game.example/toon/1", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // Destroying without finishing does not report a close.
        controller.destroy();
        assertEquals(0, ShadowSSGameWebView.closed);

        controller = Robolectric.buildActivity(SSWebViewActivity.class, intent).setup();
        // Calling finish before destroy is what produces exactly one close callback.
        controller.get().finish();
        controller.destroy();
        assertEquals(1, ShadowSSGameWebView.closed);
    }
}
