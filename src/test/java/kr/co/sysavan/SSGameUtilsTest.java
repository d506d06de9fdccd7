/*
 * Checks SSGameUtils' time, network, device and intent helpers under Robolectric, with the default
 * time zone pinned to Asia/Seoul so that formatted times are predictable. setUp must give
 * SSGameUtils both the application and a started activity before any helper runs. tearDown
 * restores the JVM-wide default zone and locale, because tests change them and the changes would
 * otherwise leak into later tests. Times are 14-digit strings of year, month, day, hour, minute
 * and second.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SSGameUtilsTest {
    Activity act;
    TimeZone zone = TimeZone.getDefault();
    Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        act = Game.start();
        SSGameUtils.setApplication(RuntimeEnvironment.getApplication());
        SSGameUtils.setActivity(act);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void timeShiftsConvertsAndMeasures() {
        // With an Arabic default locale, the results below are still expected in ASCII digits.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        // 32400 seconds is nine hours, the Asia/Seoul offset from UTC.
        assertEquals(32400, SSGameUtils.getTimeZoneOffsetInSec());
        // Adding 30 × 86400 = 2592000 seconds carries across both the month and the year boundary;
        // a delta of -3600 subtracts one hour, and unparsable input yields an empty string.
        assertEquals("20270114120000", SSGameUtils.getTimeWithDelta("20261215120000", 30 * 86400));
        assertEquals("20261215110000", SSGameUtils.getTimeWithDelta("20261215120000", -3600));
        assertEquals("", SSGameUtils.getTimeWithDelta("not a time", 1));
        long inThirtyDays = System.currentTimeMillis() / 1000 + 30 * 86400;
        String later = SSGameUtils.getLocalTimeWithDelta(30 * 86400);
        // Both sides are computed a moment apart, so up to two seconds of drift is tolerated.
        assertTrue(Math.abs(SSGameUtils.getElapsedTimeInSec(SSGameUtils.convertTimeFrom1970Time(inThirtyDays), later)) <= 2);
        // Epoch zero renders at nine in the morning, which shows the conversion applies the local
        // zone offset.
        assertEquals("19700101090000", SSGameUtils.convertTimeFrom1970Time(0));
        // The result is the second time minus the first, so a first time one day later gives
        // -86400; an unparsable argument gives 0.
        assertEquals(-86400, SSGameUtils.getElapsedTimeInSec("20261216000000", "20261215000000"));
        assertEquals(0, SSGameUtils.getElapsedTimeInSec("bad", "20261215000000"));
        assertEquals(System.currentTimeMillis() / 1000, SSGameUtils.timeFrom1970(), 2);
    }

    /**
     * Sets the airplane-mode flag and the active network; a null type leaves no active network at
     * all.
     */
    void network(boolean airplane, Integer type) {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, airplane ? 1 : 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkStateMapsAirplaneWifiMobileAndNone() {
        network(false, ConnectivityManager.TYPE_WIFI);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateWifi.ordinal(), SSGameUtils.getNetworkState());
        network(false, ConnectivityManager.TYPE_MOBILE);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkState3G.ordinal(), SSGameUtils.getNetworkState());
        // Ethernet is reported as the Wi-Fi state.
        network(false, ConnectivityManager.TYPE_ETHERNET);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateWifi.ordinal(), SSGameUtils.getNetworkState());
        network(false, null);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateNone.ordinal(), SSGameUtils.getNetworkState());
        network(true, null);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateAirplane.ordinal(), SSGameUtils.getNetworkState());
        // An active connection outranks the airplane flag, so airplane is reported only when
        // nothing is connected.
        network(true, ConnectivityManager.TYPE_WIFI);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateWifi.ordinal(), SSGameUtils.getNetworkState());
    }

    @Test
    public void deviceFactsComeFromTheAppAndDevice() {
        assertEquals("1.0.0", SSGameUtils.getAppVersion());
        assertEquals(Build.DEVICE, SSGameUtils.getDevice());
        assertEquals(Build.VERSION.RELEASE, SSGameUtils.getOSVersion());
        // The id is 36 characters long and stays the same across calls.
        String deviceId = SSGameUtils.getUniqueDeviceId();
        assertEquals(36, deviceId.length());
        assertEquals(deviceId, SSGameUtils.getUniqueDeviceId());
        assertFalse(SSGameUtils.getIsTVMode());
        // Declaring the leanback system feature is what turns TV mode on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(SSGameUtils.getIsTVMode());
        Locale.setDefault(Locale.KOREA);
        assertEquals("KR", SSGameUtils.getCountryCode());
    }

    @Test
    public void csEmailFillsDefaultsAndAppendsDeviceInfo() {
        network(false, ConnectivityManager.TYPE_WIFI);
        // A null recipient and an empty subject fall back to defaults, and true appends a block
        // with app, version, store, network and storage details after a dashed separator.
        assertTrue(SSGameUtils.sendCSEmail(null, "", "It crashed", true));
        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("SSGame SDK", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("It crashed\n\n--------\nAppName: SSGame SDK\nVersion: 1.0.0\nStore: googlemarket\n"));
        assertTrue(text, text.contains("\nNetworkState: WiFi\nAvailableStorage: "));

        // A null body still gets the appended block, which then starts directly with the
        // separator; passing false sends the subject and body unchanged.
        assertTrue(SSGameUtils.sendCSEmail("help@game.example", "Bug", null, true));
        assertTrue(shadowOf(act).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("\n--------\nAppName: "));
        assertTrue(SSGameUtils.sendCSEmail("help@game.example", "Bug", "Just this", false));
        Intent plain = shadowOf(act).getNextStartedActivity();
        assertEquals("Bug", plain.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Just this", plain.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensWebPageAndTerminates() {
        SSGameUtils.openWebPage("https://game.example/notice");
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game.example/notice", view.getDataString());
        // terminateApp finishes the activity given in setUp.
        SSGameUtils.terminateApp();
        assertTrue(act.isFinishing());
    }
}
