/*
 * STAND-IN, not the game's player server, which is not rebuilt here. This plain in-memory server
 * answers IServiceManager's requests from what it was sent, with the plainest meanings the
 * callers give: a request from no player is answered false; registering to Facebook, Kakao or the
 * realm registers the player under that id (isNew the first time); meta is a value per player and
 * key; counters are kept per key; friends' meta is the meta of the players registered the same
 * way; events are the list its caller adds with addEvent, and each player applies for one once.
 * Every answer is a JSON object with "result" and, on failure, "error".
 */
package kr.co.sysavan.sspatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerServer {
    private static final PlayerServer instance = new PlayerServer();

    /** "facebook:id", "kakao:id" or "realm:key" to player id. */
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<String, Map<String, String>> meta = new HashMap<String, Map<String, String>>();
    private final Map<String, JSONArray> payments = new HashMap<String, JSONArray>();
    private final Map<String, Integer> counters = new HashMap<String, Integer>();
    private final JSONArray events = new JSONArray();
    private final Set<String> applied = new HashSet<String>();

    public static PlayerServer getInstance() {
        return instance;
    }

    public synchronized void addEvent(int achievementId, String title) {
        try {
            events.put(new JSONObject().put("achievementId", achievementId).put("title", title));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized JSONObject call(String api, JSONObject request) throws JSONException {
        JSONObject answer = new JSONObject();
        String player = request.optString("playerId");
        if (player.isEmpty()) {
            return answer.put("result", false).put("error", "no player");
        }
        Map<String, String> playerMeta = meta.get(player);
        if (playerMeta == null) {
            playerMeta = new HashMap<String, String>();
            meta.put(player, playerMeta);
        }
        boolean result = true;
        if (api.equals("registerToFacebook")) {
            answer.put("isNew", accounts.put("facebook:" + request.getString("fbToken"), player) == null);
        } else if (api.equals("registerToKakao")) {
            answer.put("isNew", accounts.put("kakao:" + request.getString("kakaoId"), player) == null);
        } else if (api.equals("registerToRealm")) {
            answer.put("isNew", accounts.put("realm:" + request.getString("keyHashOrToken"), player) == null);
        } else if (api.equals("getMetaByKey")) {
            result = playerMeta.containsKey(request.getString("key"));
            answer.put("info", playerMeta.get(request.getString("key")));
        } else if (api.equals("setMetaByKey")) {
            playerMeta.put(request.getString("key"), request.getString("data"));
        } else if (api.equals("setMetaExtensionByKey")) {
            playerMeta.put(request.getString("metaKey"), request.getString("value"));
            answer.put("info", request.getString("value"));
        } else if (api.equals("clearMetaByKey")) {
            playerMeta.remove(request.getString("key"));
            answer.put("key", request.getString("key"));
        } else if (api.equals("sendPaymentToKakao")) {
            if (!payments.containsKey(player)) {
                payments.put(player, new JSONArray());
            }
            payments.get(player).put(request);
        } else if (api.equals("incrementCounter") || api.equals("getCounter")) {
            String key = request.getString("key");
            int value = (counters.containsKey(key) ? counters.get(key) : 0) + request.optInt("amount", 0);
            counters.put(key, value);
            answer.put("key", key).put("info", new JSONObject().put("value", value));
        } else if (api.equals("getMetaByFacebookId") || api.equals("getMetaByKakaoId")) {
            String prefix = api.equals("getMetaByFacebookId") ? "facebook:" : "kakao:";
            JSONObject friends = new JSONObject();
            for (Map.Entry<String, String> account : accounts.entrySet()) {
                Map<String, String> friendMeta = meta.get(account.getValue());
                if (account.getKey().startsWith(prefix) && friendMeta != null && friendMeta.containsKey(request.getString("key"))) {
                    friends.put(account.getKey().substring(prefix.length()), friendMeta.get(request.getString("key")));
                }
            }
            answer.put("info", friends);
        } else if (api.equals("getEventList")) {
            answer.put("info", new JSONArray(events.toString()));
        } else if (api.equals("applyEvent")) {
            int achievementId = request.getInt("achievementId");
            boolean listed = false;
            for (int i = 0; i < events.length(); i++) {
                listed |= events.getJSONObject(i).getInt("achievementId") == achievementId;
            }
            result = listed && applied.add(player + ":" + achievementId);
            answer.put("achievementId", achievementId);
        } else {
            result = false;
        }
        answer.put("result", result);
        if (!result) {
            answer.put("error", api + " failed");
        }
        return answer;
    }
}
