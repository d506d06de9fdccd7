/*
 * Runnable walkthrough that drives the SDK's public facades in the order a game would: in-app
 * purchases, the player service, device utilities and the web log. It prints every callback
 * instead of asserting. Each facade is given the application or activity, the inline queue and a
 * printing handler before its first call, because results come back only through that handler. The
 * web-log section points the log server preference at a local MockWebServer and prints the body it
 * receives.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssiap.billing.StoreBilling;
import kr.co.sysavan.sspatcher.ActivityTracker;
import kr.co.sysavan.sspatcher.PatcherManager;
import kr.co.sysavan.util.SharedPrefs;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK as a game starts it: run with `mvn test -Dtest=SdkExample`. It prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /** A Unity handler that prints each result it is handed. */
    static <T> T printer(Class<T> type) {
        // A dynamic proxy implements whatever handler interface is passed; every method prints its
        // name and arguments and returns null, which suits void methods.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    System.out.println("  -> " + method.getName() + Arrays.toString(args));
                    return null;
                }));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity tracker is registered on the application first, ahead of all facade setup.
        ActivityTracker.register(app);
        // Runs queued messages inline, so each printed callback appears directly under the call
        // that caused it.
        CommonGLQueueMessage queue = Runnable::run;

        System.out.println("== In-app purchases (Amazon, over the store stand-in)");
        // Both products are registered before IAP initialization, so requestProducts can find the
        // two skus it asks for.
        StoreBilling.addProduct("coin_100", "100 Coins", "A bag of coins", 1990000, "USD");
        StoreBilling.addProduct("no_ads", "No Ads", "Removes the ads", 2990000, "USD");
        SSGameIAP.setApplication(app);
        SSGameIAP.setActivity(act);
        SSGameIAP.setQueueMessage(queue);
        SSGameIAP.setUnityHandler(printer(SSGameIAP.SSGameIAPUnityHandler.class));
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForAmazon());
        SSGameIAP.requestProducts("[\"coin_100\",\"no_ads\"]");
        System.out.println("purchase coin_100 (the stand-in answers unpaid):");
        SSGameIAP.purchaseItem("coin_100", "100 Coins", "A bag of coins", 1);
        // Idling the main looper lets the purchase work posted there finish before restore starts.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("restore:");
        SSGameIAP.restoreNonConsumableItems();

        System.out.println("== Player service (over the player-server stand-in)");
        SSGameIServiceAPI.setActivity(act);
        SSGameIServiceAPI.setQueueMessage(queue);
        SSGameIServiceAPI.setUnityHandler(printer(SSGameIServiceAPI.SSGameIServiceAPIUnityHandler.class));
        SSGameIServiceAPI.setPlayer("player-1", "Ann", "key-hash", "android");
        System.out.println("logged in: " + SSGameIServiceAPI.isLoggedIn() + ", name: " + SSGameIServiceAPI.getPlayerName());
        SSGameIServiceAPI.playerRegisterToRealm("key-hash");
        SSGameIServiceAPI.playerSetMetaByKey("progress", "{\"stage\":3}");
        SSGameIServiceAPI.playerGetMetaByKey("progress");
        System.out.println("local meta: " + SSGameIServiceAPI.playerGetLocalMetaByKey("progress"));
        SSGameIServiceAPI.counter("stage_clears", true);

        System.out.println("== Device and app");
        SSGameUtils.setApplication(app);
        SSGameUtils.setActivity(act);
        System.out.println("local time in 30 days: " + SSGameUtils.getLocalTimeWithDelta(30 * 86400));
        System.out.println("20261215120000 + 1 hour: " + SSGameUtils.getTimeWithDelta("20261215120000", 3600));
        System.out.println("network state: " + SSGameUtils.SSGameNetworkState.values()[SSGameUtils.getNetworkState()]);
        System.out.println("app " + SSGameUtils.getAppVersion() + ", device " + SSGameUtils.getDevice()
                + ", Android " + SSGameUtils.getOSVersion() + ", country " + SSGameUtils.getCountryCode()
                + ", device id " + SSGameUtils.getUniqueDeviceId());

        System.out.println("== Web log");
        try (MockWebServer logServer = new MockWebServer()) {
            logServer.enqueue(new MockResponse());
            // Storing the URL under PatcherManager.LogServerUrlPropKey is what routes sendLog to
            // the local server; takeRequest then blocks until the body arrives.
            SharedPrefs.putString(PatcherManager.LogServerUrlPropKey, logServer.url("/log").toString());
            SSGameWebLog.addLogArgs("stage", "3");
            SSGameWebLog.sendLog("stage_clear");
            System.out.println("log server got: " + logServer.takeRequest().getBody().readUtf8());
        }
        System.out.println("device id: " + SSGameWebLog.getDeviceID());
    }
}
