/*
 * Every request takes the same path. It passes its arguments as name/value pairs to send, which
 * adds the stored player fields, calls PlayerServer.call synchronously and returns the JSON
 * answer. The method then reads result and the other fields with opt getters, so a missing field
 * gives false, null, an empty string or the request's own value instead of throwing. setPlayer and
 * logout change the fields that every later request carries.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player service. Each request goes to the game's player server with the signed-in player,
 * and the server's answer is handed to the listener on the caller's thread.
 */
public class IServiceManager {
	/**
	 * Created eagerly; this one instance holds the player and server for every caller.
	 */
	private static final IServiceManager instance = new IServiceManager();

	/**
	 * Null until init, and any request made before that throws NullPointerException in send.
	 */
	private PlayerServer server;
	private String playerId;
	private String playerName;
	private String keyHashOrToken;
	private String secureIdOrTokenType;

	public interface RegisterListener {
		void onResult(boolean result, boolean isNew);
	}

	public interface MetaListener {
		void onResult(boolean result, Object info);
	}

	public interface SetMetaListener {
		void onResult(boolean result);
	}

	public interface MetaExtensionListener {
		void onResult(boolean result, Object info, String error);
	}

	public interface ClearMetaListener {
		void onResult(boolean result, String key);
	}

	public interface PaymentListener {
		void onResult(boolean result);
	}

	public interface IncrementCounterListener {
		void onResult(boolean result, String key, Object info);
	}

	public interface CounterListener {
		void onResult(boolean result, String key, Object info);
	}

	public interface FriendMetaListener {
		void onResult(boolean result, Object info, String error);
	}

	public interface EventListListener {
		void onResult(boolean result, Object info);
	}

	public interface EventApplyListener {
		void onResult(boolean result, int achievementId);
	}

	public static IServiceManager getInstance() {
		return instance;
	}

	/**
	 * Connects to the player server; it must run before any request.
	 */
	public void init(Application application) {
		server = PlayerServer.getInstance();
	}

	public void setPlayer(String playerId, String playerName, String keyHashOrToken, String secureIdOrTokenType) {
		// The values are not checked and go out unchanged on every later request.
		this.playerId = playerId;
		this.playerName = playerName;
		this.keyHashOrToken = keyHashOrToken;
		this.secureIdOrTokenType = secureIdOrTokenType;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getPlayerName() {
		return playerName;
	}

	public void logout() {
		// All four fields become null. JSONObject.put drops a key whose value is null, so later
		// requests carry none of these fields.
		setPlayer(null, null, null, null);
	}

	/**
	 * Sends the signed-in player and the name/value pairs in args; a request that can't be built
	 * or answered gives an empty answer, which reads as a failure.
	 */
	private JSONObject send(String api, Object... args) {
		try {
			// The player fields go in first, so an argument with the same name replaces one.
			// registerToFacebook overrides keyHashOrToken and secureIdOrTokenType this way for a
			// single request, without calling setPlayer.
			JSONObject request = new JSONObject()
					.put("playerId", playerId)
					.put("playerName", playerName)
					.put("keyHashOrToken", keyHashOrToken)
					.put("secureIdOrTokenType", secureIdOrTokenType);
			// args must alternate a String name and its value. An odd count throws
			// ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException;
			// neither is caught here.
			for (int i = 0; i < args.length; i += 2) {
				// Ints and booleans go out as JSON numbers and booleans, and a null value removes
				// the name instead of sending it.
				request.put((String) args[i], args[i + 1]);
			}
			return server.call(api, request);
		} catch (JSONException e) {
			Logger.log("IServiceManager", api, e);
			return new JSONObject();
		}
	}

	public void registerToFacebook(String fbToken, String fbTokenDate, String keyHashOrToken, String secureIdOrTokenType, RegisterListener listener) {
		JSONObject answer = send("registerToFacebook", "fbToken", fbToken, "fbTokenDate", fbTokenDate, "keyHashOrToken", keyHashOrToken, "secureIdOrTokenType", secureIdOrTokenType);
		// isNew is read even when result is false, and it is false when the answer lacks it.
		listener.onResult(answer.optBoolean("result"), answer.optBoolean("isNew"));
	}

	public void registerToKakao(String kakaoId, String kakaoToken, String platformType, String keyHash, String nickName, RegisterListener listener) {
		// None of these names match a player field, so the stored player fields are sent alongside
		// them.
		JSONObject answer = send("registerToKakao", "kakaoId", kakaoId, "kakaoToken", kakaoToken, "platformType", platformType, "keyHash", keyHash, "nickName", nickName);
		listener.onResult(answer.optBoolean("result"), answer.optBoolean("isNew"));
	}

	public void registerToRealm(String keyHashOrToken, RegisterListener listener) {
		// The single argument replaces the stored keyHashOrToken for this request.
		JSONObject answer = send("registerToRealm", "keyHashOrToken", keyHashOrToken);
		listener.onResult(answer.optBoolean("result"), answer.optBoolean("isNew"));
	}

	public void getMetaByKey(String key, MetaListener listener) {
		JSONObject answer = send("getMetaByKey", "key", key);
		// info is whatever JSON value the server sent, such as a JSONObject, JSONArray, String or
		// number, or null when absent.
		listener.onResult(answer.optBoolean("result"), answer.opt("info"));
	}

	public void setMetaByKey(String key, String data, SetMetaListener listener) {
		listener.onResult(send("setMetaByKey", "key", key, "data", data).optBoolean("result"));
	}

	public void setMetaExtensionByKey(String type, String key, String data, String metaKey, String value, MetaExtensionListener listener) {
		JSONObject answer = send("setMetaExtensionByKey", "type", type, "key", key, "data", data, "metaKey", metaKey, "value", value);
		// optString gives an empty string, not null, when the answer has no error.
		listener.onResult(answer.optBoolean("result"), answer.opt("info"), answer.optString("error"));
	}

	public void clearMetaByKey(String key, String type, ClearMetaListener listener) {
		JSONObject answer = send("clearMetaByKey", "key", key, "type", type);
		// When the answer has no key, the key that was asked for is passed back.
		listener.onResult(answer.optBoolean("result"), answer.optString("key", key));
	}

	public void sendPaymentToKakao(String data1, String data2, String data3, String data4, String data5, String data6, String data7, PaymentListener listener) {
		// The seven values go out under the names data1 to data7, and only result comes back.
		JSONObject answer = send("sendPaymentToKakao", "data1", data1, "data2", data2, "data3", data3, "data4", data4, "data5", data5, "data6", data6, "data7", data7);
		listener.onResult(answer.optBoolean("result"));
	}

	public void incrementCounter(String key, int amount, String option1, String option2, IncrementCounterListener listener) {
		// If the server omits key, the request's key is reported; for example,
		// incrementCounter("coins", 5, ...) reports "coins".
		JSONObject answer = send("incrementCounter", "key", key, "amount", amount, "option1", option1, "option2", option2);
		listener.onResult(answer.optBoolean("result"), answer.optString("key", key), answer.opt("info"));
	}

	public void getCounter(String key, CounterListener listener) {
		JSONObject answer = send("getCounter", "key", key);
		listener.onResult(answer.optBoolean("result"), answer.optString("key", key), answer.opt("info"));
	}

	public void getMetaByFacebookId(String fbToken, String keyHashOrToken, String key, String secureIdOrTokenType, FriendMetaListener listener) {
		JSONObject answer = send("getMetaByFacebookId", "fbToken", fbToken, "keyHashOrToken", keyHashOrToken, "key", key, "secureIdOrTokenType", secureIdOrTokenType);
		listener.onResult(answer.optBoolean("result"), answer.opt("info"), answer.optString("error"));
	}

	public void getMetaByKakaoId(String keyOfType, String keyHash, String keyOfMetaList, String platformType, FriendMetaListener listener) {
		// keyOfMetaList is sent under the name key.
		JSONObject answer = send("getMetaByKakaoId", "keyOfType", keyOfType, "keyHash", keyHash, "key", keyOfMetaList, "platformType", platformType);
		listener.onResult(answer.optBoolean("result"), answer.opt("info"), answer.optString("error"));
	}

	public void getEventList(boolean isTest, EventListListener listener) {
		// isTest goes out as a JSON boolean.
		JSONObject answer = send("getEventList", "isTest", isTest);
		listener.onResult(answer.optBoolean("result"), answer.opt("info"));
	}

	public void applyEvent(int achievementId, EventApplyListener listener) {
		JSONObject answer = send("applyEvent", "achievementId", achievementId);
		// The requested id comes back when the answer lacks achievementId or holds a value that
		// cannot be read as an int.
		listener.onResult(answer.optBoolean("result"), answer.optInt("achievementId", achievementId));
	}
}
