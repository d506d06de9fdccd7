/*
 * Tests call start in their setup to get a fresh activity and an empty call log. They then pass
 * handler proxies wherever a callback interface is expected, and every call on a proxy is appended
 * to the shared calls list for assertions.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.sysavan.sspatcher.ActivityTracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's start for tests, and Unity handlers that record what they are handed.
 */
public final class Game {
    /**
     * Shared by all proxies and cleared by start; entries read like
     * onPurchaseProductResult[no_ads, 1].
     */
    public static final List<String> calls = new ArrayList<>();
    public static ActivityController<Activity> controller;

    /**
     * Registers this test's application as a game does; the tracker of an earlier test in the same
     * sandbox is dropped first.
     */
    public static Activity start() throws Exception {
        // Reflection is needed because the field is not accessible from here; set(null, ...) works
        // because the field is static.
        Field tracker = ActivityTracker.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
        calls.clear();
        Application app = RuntimeEnvironment.getApplication();
        ActivityTracker.register(app);
        // setup takes the activity through create, start and resume, and the controller is kept
        // for later lifecycle steps.
        controller = Robolectric.buildActivity(Activity.class).setup();
        return controller.get();
    }

    public static <T> T handler(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    // Arrays.toString gives "null" for a method called with no arguments.
                    calls.add(method.getName() + Arrays.toString(args));
                    // Returning null suits void methods, but a method with a primitive return type
                    // would throw on unboxing.
                    return null;
                }));
    }
}
