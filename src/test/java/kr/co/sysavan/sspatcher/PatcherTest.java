/*
 * Robolectric tests for several pieces of the game SDK: the patch download task against a local
 * MockWebServer, the activity tracker across a Game start and stop, the generated resource ids,
 * and BillingException's fields. Every download goes through download(), which records each
 * listener callback as a "code success canRetry" string. It then waits for the task's result and
 * drains the main looper before the recorded list is read.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import kr.co.sysavan.Game;
import kr.co.sysavan.ssiap.billing.BillingException;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatcherTest {
    /**
     * Each callback becomes one string such as "200 true false", so a test can compare the whole
     * sequence of callbacks with a single list equality.
     */
    List<String> download(PatchDownloadTask task) throws Exception {
        List<String> results = new ArrayList<>();
        task.setListener((code, success, canRetry) -> results.add(code + " " + success + " " + canRetry));
        // get() blocks until the task's result exists, so the request has reached the server
        // before the looper is drained.
        task.execute().get();
        // Draining the main looper runs anything the task posted there, so callbacks delivered on
        // the main thread are in results before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void downloadsAndUnzipsAGzipBody() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Try-with-resources closes the stream, which writes the gzip trailer before toByteArray()
        // is read below; without the close the body would be cut short.
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("patch list v2".getBytes("UTF-8"));
        }
        try (MockWebServer server = new MockWebServer()) {
            // The body is raw gzip bytes with a Content-Encoding: gzip header, so the expected
            // plain text can only come from the client inflating it.
            server.enqueue(new MockResponse().setBody(new Buffer().write(zipped.toByteArray())).setHeader("Content-Encoding", "gzip"));
            PatchDownloadTask task = new PatchDownloadTask(server.url("/patch").toString());
            assertEquals(List.of("200 true false"), download(task));
            assertEquals("patch list v2", task.getBodyText());
            assertEquals("gzip", server.takeRequest().getHeader("Accept-Encoding"));
        }
    }

    @Test
    public void retriesAfterATimeoutAndMarksOnlyATimeoutRetryable() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // NO_RESPONSE leaves the first request unanswered until the client times out. The
            // single "200 true false" and the request count of 2 show that the task retried once
            // and reported only the final outcome.
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            server.enqueue(new MockResponse().setBody("ok"));
            PatchDownloadTask task = new PatchDownloadTask(server.url("/patch").toString());
            assertEquals(List.of("200 true false"), download(task));
            assertEquals("ok", task.getBodyText());
            assertEquals(2, server.getRequestCount());

            // Both queued answers are 404, so whichever one the task reads, the outcome is 404.
            // The expected canRetry of false shows that a plain error status is not treated like a
            // timeout.
            server.enqueue(new MockResponse().setResponseCode(404));
            server.enqueue(new MockResponse().setResponseCode(404));
            task = new PatchDownloadTask(server.url("/missing").toString());
            assertEquals(List.of("404 false false"), download(task));
            // A failed download is expected to leave an empty body text, not null.
            assertEquals("", task.getBodyText());
        }
    }

    @Test
    public void tracksWhetherAnyActivityIsAlive() throws Exception {
        // The tracker must count the activity that Game.start() brings up; after pause() and then
        // stop() it must report none alive.
        Game.start();
        assertTrue(ActivityTracker.hasAliveActivities());
        Game.controller.pause().stop();
        assertFalse(ActivityTracker.hasAliveActivities());
    }

    @Test
    public void resourceIdsResolveToTheProjectsStringsAndBools() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("kr.co.sysavan.sspatcher", app.getPackageName());
        // The application label and each id in AppResources must resolve against the project's
        // merged resources, for strings and for bools alike.
        assertEquals("SSGame SDK", app.getString(app.getApplicationInfo().labelRes));
        assertEquals("Retry", app.getString(AppResources.StringIds.sspatcher_dlg_retry));
        assertEquals("Ctrl+", app.getString(AppResources.StringIds.abc_menu_ctrl_shortcut_label));
        assertTrue(app.getResources().getBoolean(AppResources.BoolIds.abc_config_actionMenuItemAllCaps));
        assertFalse(app.getResources().getBoolean(AppResources.BoolIds.sspatcher_ssudid_use_external_force));
    }

    @Test
    public void billingExceptionCarriesItsErrorInfoAndMessage() {
        Exception cause = new IllegalStateException();
        BillingException e = new BillingException(7, "Item already owned", cause);
        // The code passed to the constructor must come back through getError().code, and the
        // message must match both on the exception and on its error.
        assertEquals(7, e.getError().code);
        assertEquals("Item already owned", e.getMessage());
        assertEquals("Item already owned", e.getError().getMessage());
        // assertSame checks that the cause is the very object passed in, not an equal copy.
        assertSame(cause, e.getCause());
    }
}
