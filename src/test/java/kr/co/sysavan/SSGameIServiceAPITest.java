/*
 * Exercises SSGameIServiceAPI's player service under Robolectric. Each test makes static calls and
 * then compares Game.calls, the ordered list of callback names with their arguments, against the
 * exact sequence expected. setUp fixes the order every test relies on: the activity, an inline
 * queue, the Unity handler, an emptied local meta cache, and finally a logged-in player. Since
 * queued work runs on the calling thread, every callback is recorded before the next statement
 * runs, so assertions can follow the calls directly.
 */
package kr.co.sysavan;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

import kr.co.sysavan.sspatcher.PlayerServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SSGameIServiceAPITest {
    /** Each test's own ids, as the stand-in server outlives a test. */
    String id = UUID.randomUUID().toString();

    @Before
    public void setUp() throws Exception {
        SSGameIServiceAPI.setActivity(Game.start());
        // Runnable::run executes each queued message immediately, which is why no looper idling or
        // waiting is needed before reading Game.calls.
        SSGameIServiceAPI.setQueueMessage(Runnable::run);
        SSGameIServiceAPI.setUnityHandler(Game.handler(SSGameIServiceAPI.SSGameIServiceAPIUnityHandler.class));
        // Cleared before setPlayer so that meta cached by an earlier test cannot answer
        // playerGetLocalMetaByKey here.
        SSGameIServiceAPI.clearLocalMeta();
        SSGameIServiceAPI.setPlayer("player-" + id, "Ann", "hash", "android");
    }

    @Test
    public void sessionSetsAndLogsOutThePlayer() {
        assertTrue(SSGameIServiceAPI.isLoggedIn());
        assertEquals("Ann", SSGameIServiceAPI.getPlayerName());
        SSGameIServiceAPI.playerLogout();
        assertFalse(SSGameIServiceAPI.isLoggedIn());
        assertEquals("", SSGameIServiceAPI.getPlayerName());
    }

    @Test
    public void registersToFacebookKakaoAndRealmNewOnlyTheFirstTime() {
        // Two rounds of the same three registrations: the second boolean in each callback is true
        // on the first round and false on the repeat, so only the first call counts as new.
        for (int i = 0; i < 2; i++) {
            SSGameIServiceAPI.playerRegisterToFacebook("fb-" + id, "20261215", "hash", "android");
            SSGameIServiceAPI.playerRegisterToKakao("kakao-" + id, "token", "android", "hash", "Ann");
            SSGameIServiceAPI.playerRegisterToRealm("realm-" + id);
        }
        assertEquals(Arrays.asList("onPlayerRegisterToFacebook[true, true]", "onPlayerRegisterToKakao[true, true]",
                "onPlayerRegisterToRealm[true, true]", "onPlayerRegisterToFacebook[true, false]",
                "onPlayerRegisterToKakao[true, false]", "onPlayerRegisterToRealm[true, false]"), Game.calls);
    }

    @Test
    public void metaIsSetReadCachedAndCleared() {
        // A read before any write reports false with {} and leaves the local cache untouched, so
        // the next assertion sees an empty string.
        SSGameIServiceAPI.playerGetMetaByKey("stage");
        assertEquals("", SSGameIServiceAPI.playerGetLocalMetaByKey("stage"));
        SSGameIServiceAPI.playerSetMetaByKey("stage", "{\"level\":3}");
        SSGameIServiceAPI.playerGetMetaByKey("stage");
        // The last two arguments act as a key and value, coins to 120, which the callback reports
        // as 120 and which the local cache then returns for coins.
        SSGameIServiceAPI.playerSetMetaExtensionByKey("type", "stage", "{}", "coins", "120");
        assertEquals("{\"level\":3}", SSGameIServiceAPI.playerGetLocalMetaByKey("stage"));
        assertEquals("120", SSGameIServiceAPI.playerGetLocalMetaByKey("coins"));
        // Clearing removes only the server copy: the next read fails, yet the local cache still
        // answers level 3 until clearLocalMeta runs.
        SSGameIServiceAPI.playerClearMetaByKey("stage", "type");
        SSGameIServiceAPI.playerGetMetaByKey("stage");
        assertEquals(Arrays.asList("onPlayerGetMetaByKey[false, {}]", "onPlayerSetMetaByKey[true]",
                "onPlayerGetMetaByKey[true, {\"level\":3}]", "onPlayerSetMetaExtensionByKey[true, 120, ]",
                "onPlayerClearMetaByKey[true, stage]", "onPlayerGetMetaByKey[false, {}]"), Game.calls);
        assertEquals("{\"level\":3}", SSGameIServiceAPI.playerGetLocalMetaByKey("stage"));
        SSGameIServiceAPI.clearLocalMeta();
        assertEquals("", SSGameIServiceAPI.playerGetLocalMetaByKey("coins"));
    }

    @Test
    public void valueThatDoesNotDecryptReadsEmpty() {
        // setEncryptVal writes under k into the given table and getDecryptVal reverses it;
        // replacing the entry with plain text makes decryption fail, which reads back as an empty
        // string rather than an exception.
        Hashtable<String, Object> info = new Hashtable<>();
        SSGameIServiceAPI.setEncryptVal("k", "secret", info);
        assertEquals("secret", SSGameIServiceAPI.getDecryptVal("k", info));
        info.put("k", "not encrypted");
        assertEquals("", SSGameIServiceAPI.getDecryptVal("k", info));
    }

    @Test
    public void kakaoPaymentIsReported() {
        SSGameIServiceAPI.sendPaymentToKakao("order-1", "gem", "1200", "KRW", "android", "20261215", "ok");
        assertEquals(Arrays.asList("onSendPaymentToKakao[true]"), Game.calls);
    }

    @Test
    public void counterIncrementsAndReadsAndReportsFailure() {
        // Two increments give 1 then 2, a false flag reads without incrementing so it reports 2
        // again, and after logout the call fails with count 0.
        SSGameIServiceAPI.counter(id, true);
        SSGameIServiceAPI.counter(id, true);
        SSGameIServiceAPI.counter(id, false);
        SSGameIServiceAPI.playerLogout();
        SSGameIServiceAPI.counter(id, true);
        assertEquals(Arrays.asList("onCounter[true, " + id + ", 1]", "onCounter[true, " + id + ", 2]",
                "onCounter[true, " + id + ", 2]", "onCounter[false, " + id + ", 0]"), Game.calls);
    }

    /**
     * Robolectric shadow that replaces PlayerServer.call for one test, so every request answers
     * result true with an info field that is not JSON.
     */
    @Implements(PlayerServer.class)
    public static class ShadowUnparsableServer {
        @Implementation
        public JSONObject call(String api, JSONObject request) throws Exception {
            return new JSONObject().put("result", true).put("key", "k").put("info", "not json");
        }
    }

    @Test
    @Config(shadows = ShadowUnparsableServer.class)
    public void unparsableCounterAnswerIsAFailure() {
        // The server answers true, but because info cannot be parsed, counter reports false with a
        // count of 0.
        SSGameIServiceAPI.counter("k", false);
        assertEquals(Arrays.asList("onCounter[false, k, 0]"), Game.calls);
    }

    @Test
    public void requestWithNoPlayerIsRefused() {
        // With no player logged in, register reports false twice, set reports false, and the
        // Facebook lookup carries the reason text no player.
        SSGameIServiceAPI.playerLogout();
        SSGameIServiceAPI.playerRegisterToRealm("realm-" + id);
        SSGameIServiceAPI.playerSetMetaByKey("stage", "1");
        SSGameIServiceAPI.playerGetMetaByFacebookId("fb", "hash", "stage", "android");
        assertEquals(Arrays.asList("onPlayerRegisterToRealm[false, false]", "onPlayerSetMetaByKey[false]",
                "onPlayerGetMetaByFacebookId[false, {}, no player]"), Game.calls);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void friendsMetaByFacebookAndKakaoShareOneCache() throws Exception {
        // Two players each link a Facebook id and store a score under one shared key; the second
        // also links Kakao, so both lookup paths have data.
        SSGameIServiceAPI.playerRegisterToFacebook("fb-" + id, "", "hash", "android");
        SSGameIServiceAPI.playerSetMetaByKey("score-" + id, "10");
        SSGameIServiceAPI.setPlayer("friend-" + id, "Bo", "hash", "android");
        SSGameIServiceAPI.playerRegisterToFacebook("fb2-" + id, "", "hash", "android");
        SSGameIServiceAPI.playerRegisterToKakao("kakao-" + id, "", "android", "hash", "Bo");
        SSGameIServiceAPI.playerSetMetaByKey("score-" + id, "20");
        Game.calls.clear();

        SSGameIServiceAPI.playerGetMetaByFacebookId("fb2-" + id, "hash", "score-" + id, "android");
        String answer = Game.calls.get(0);
        // The callback string embeds the friends JSON object, so slicing from the first brace to
        // the last brace extracts it for parsing.
        JSONObject friends = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
        assertEquals("10 20", friends.getString("fb-" + id) + " " + friends.getString("fb2-" + id));
        // mKakaoInfo is private and static, so reflection reads it with a null receiver to confirm
        // the Facebook answer was stored there encrypted under the meta key.
        Field cache = SSGameIServiceAPI.class.getDeclaredField("mKakaoInfo");
        cache.setAccessible(true);
        Hashtable<String, Object> kakaoInfo = (Hashtable<String, Object>) cache.get(null);
        assertEquals(friends.toString(), SSGameIServiceAPI.getDecryptVal("score-" + id, kakaoInfo));

        // The Kakao lookup overwrites that same cache entry with its own result, so both friend
        // lookups share a single slot per meta key.
        SSGameIServiceAPI.playerGetMetaByKakaoId("kakao", "hash", "score-" + id, "android");
        assertEquals("onPlayerGetMetaByKakaoId[true, {\"kakao-" + id + "\":\"20\"}, ]", Game.calls.get(1));
        assertEquals("{\"kakao-" + id + "\":\"20\"}", SSGameIServiceAPI.getDecryptVal("score-" + id, kakaoInfo));
    }

    @Test
    public void eventsAreListedAndAppliedForOnce() {
        // The event id is derived from this test's UUID, so it differs from ids used by other
        // tests.
        int eventId = Math.abs(id.hashCode());
        PlayerServer.getInstance().addEvent(eventId, "Winter login");
        SSGameIServiceAPI.eventList(false);
        assertTrue(Game.calls.get(0).contains("{\"achievementId\":" + eventId + ",\"title\":\"Winter login\"}"));
        // The first apply succeeds, a repeat of the same id fails, and the unknown id -1 fails;
        // subList(1, 4) skips the eventList callback at index 0.
        SSGameIServiceAPI.eventApply(eventId);
        SSGameIServiceAPI.eventApply(eventId);
        SSGameIServiceAPI.eventApply(-1);
        assertEquals(Arrays.asList("onEventApply[true, " + eventId + ", " + eventId + "]",
                "onEventApply[false, " + eventId + ", " + eventId + "]", "onEventApply[false, -1, -1]"),
                Game.calls.subList(1, 4));
    }
}
