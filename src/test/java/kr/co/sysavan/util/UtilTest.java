/*
 * Robolectric tests for AppLauncher and SharedPrefs. setUp starts Game before each test and keeps
 * the application and its shadow package manager. Tests install fake packages and intent filters
 * through that shadow so AppLauncher's lookups see them. Started activities are read back from the
 * application's shadow, one per getNextStartedActivity() call.
 */
package kr.co.sysavan.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    Application app;
    ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        // Game is started before the application and package manager are fetched, so each test
        // begins from a started Game.
        Game.start();
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
    }

    /** Installs packageName with an activity that views https URLs. */
    void installViewer(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        // The activity is added first so the intent filter has a component to attach to.
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT is needed because implicit intents resolve only to activities whose
        // filters include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void resolvesInstalledPackagesInLowercaseElseTheUrlsViewer() {
        PackageInfo info = new PackageInfo();
        info.packageName = "Com.Example.Game";
        packages.installPackage(info);
        // The package is installed as "Com.Example.Game" but must be listed lowercased.
        assertTrue(AppLauncher.getInstalledPackageNames().contains("com.example.game"));
        // Surrounding spaces are trimmed and case ignored. An installed match wins, so a null URL
        // is not a problem here.
        assertEquals("com.example.game", AppLauncher.resolvePackageName(" COM.Example.GAME ", null));
        // With the package absent and nothing installed that views https URLs, the result is an
        // empty string, not null.
        assertEquals("", AppLauncher.resolvePackageName("com.absent", "https://game.example"));
        installViewer("com.browser");
        // Once an https viewer exists, the absent package falls back to the package that views the
        // URL.
        assertEquals("com.browser", AppLauncher.resolvePackageName("com.absent", "https://game.example"));
        assertTrue(AppLauncher.isPackageAvailable("com.absent", "https://game.example"));
    }

    @Test
    public void opensUrlsAndLaunchesPackages() {
        installViewer("com.browser");
        assertTrue(AppLauncher.openUrl("https://game.example/event"));
        // getNextStartedActivity() removes the intent it returns, so the later checks read only
        // the activities started after this one.
        assertEquals("https://game.example/event", shadowOf(app).getNextStartedActivity().getDataString());
        // com.other was never installed, so the targeted open must fail.
        assertFalse(AppLauncher.openUrlWithPackage("https://game.example/event", "com.other"));
        assertTrue(AppLauncher.openUrlWithPackage("https://game.example/event", "com.browser"));
        assertEquals("com.browser", shadowOf(app).getNextStartedActivity().getPackage());

        assertFalse(AppLauncher.launchPackage("com.absent"));
        ComponentName launcher = new ComponentName("com.browser", "com.browser.Main");
        // A MAIN/LAUNCHER activity gives com.browser a launch entry; before this, launchPackage
        // had nothing to start.
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        assertTrue(AppLauncher.launchPackage("com.browser"));
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void launchesAnAppByNameWithACallback() {
        List<Boolean> launched = new ArrayList<>();
        installViewer("com.kakao.talk");
        // With ready set to false, the launch is accepted (true) but nothing is started until the
        // main looper has run for 500 ms.
        AppLauncher.setReady(false);
        // The padded, mixed-case name " KakaoTalk" is expected to end up at the installed
        // com.kakao.talk package.
        assertTrue(AppLauncher.launchWithCallback(" KakaoTalk", "https://game.example/invite", launched::add));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("com.kakao.talk", shadowOf(app).getNextStartedActivity().getPackage());

        AppLauncher.setReady(true);
        // When ready is true, an empty URL makes the call return false.
        assertFalse(AppLauncher.launchWithCallback("kakaotalk", "", launched::add));
        packages.deletePackage("com.kakao.talk");
        AppLauncher.launchWithCallback("unknown app", "https://game.example/invite", launched::add);
        // Over the three calls, the callback list holds exactly two entries in this order: true,
        // then false.
        assertEquals(List.of(true, false), launched);
    }

    @Test
    public void preferencesKeepEachTypeAndDumpToTheLog() {
        // A key that was never written returns the given default.
        assertEquals("none", SharedPrefs.getString("name", "none"));
        SharedPrefs.putString("name", "Ann");
        SharedPrefs.putBoolean("sound", true);
        SharedPrefs.putInt("stage", 3);
        SharedPrefs.putFloat("volume", 0.5f);
        assertEquals("Ann", SharedPrefs.getString("name", ""));
        assertTrue(SharedPrefs.getBoolean("sound", false));
        assertEquals(3, SharedPrefs.getInt("stage", 0));
        // A delta of 0 demands the exact float back.
        assertEquals(0.5f, SharedPrefs.getFloat("volume", 0f), 0f);
        SharedPrefs.dumpAll();
        // Only the first log entry under "SSPreference" is read, so all the entries must appear in
        // that one message.
        String dump = ShadowLog.getLogsForTag("SSPreference").get(0).msg;
        // Each entry is expected as "(key)=(value)(Type)", with the boxed type name. The dump
        // itself is the failure message, so a mismatch shows what was logged.
        assertTrue(dump, dump.contains("(name)=(Ann)(String)") && dump.contains("(stage)=(3)(Integer)"));
    }
}
