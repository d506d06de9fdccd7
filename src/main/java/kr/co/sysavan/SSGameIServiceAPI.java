/*
 * Wraps IServiceManager's login, registration, player meta, counter, payment and event calls for
 * the game, and returns every asynchronous result through mQueueMessage to the Unity handler or
 * the native on* method. setActivity must come first, because it initializes IServiceManager with
 * the Activity's Application; setQueueMessage must be called before any result arrives. Meta that
 * is read successfully by key, or returned by an extension call, is also cached encrypted in
 * mInfo, where playerGetLocalMetaByKey decrypts it. Friend meta goes to the separate mKakaoInfo.
 * Null info from the service is reported to the game as "{}".
 */
package kr.co.sysavan;

import android.app.Activity;

import java.util.Hashtable;

import kr.co.sysavan.util.AppContext;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.IServiceManager;
import kr.co.sysavan.sspatcher.SSPatcherUtil;

import org.json.JSONObject;

/**
 * Static bridge to IServiceManager. Each listener result is queued on mQueueMessage and goes to
 * the Unity handler when one is set, else to its native on* method.
 */
public class SSGameIServiceAPI {
    /**
     * Seed used by both setEncryptVal and getDecryptVal; a cached value only decrypts with the
     * seed it was encrypted under.
     */
    private static String mDefaultSeed = "YOUR_DEFAULT_SEED";
    private static CommonGLQueueMessage mQueueMessage;
    private static Activity mAct;
    /**
     * Encrypted cache of the player's own meta. Successful get or extension calls fill it on the
     * queue thread, and only clearLocalMeta empties it.
     */
    private static Hashtable<String, Object> mInfo = new Hashtable<String, Object>();
    /**
     * Encrypted cache of friend meta from the Facebook and Kakao lookups. It is kept apart from
     * mInfo, so playerGetLocalMetaByKey never reads it.
     */
    private static Hashtable<String, Object> mKakaoInfo = new Hashtable<String, Object>();
    private static SSGameIServiceAPIUnityHandler mUnityHandler;

    /**
     * act must be non-null, because its Application is passed to IServiceManager.init right away;
     * call this before any other method that uses IServiceManager.
     */
    public static void setActivity(Activity act) {
        mAct = act;
        IServiceManager.getInstance().init(mAct.getApplication());
    }

    public static void setQueueMessage(CommonGLQueueMessage qmsg) {
        mQueueMessage = qmsg;
    }

    /**
     * Decided only by whether the manager's player id is blank.
     */
    public static boolean isLoggedIn() {
        String playerId = IServiceManager.getInstance().getPlayerId();
        return !AppContext.isBlank(playerId);
    }

    public static void setUnityHandler(SSGameIServiceAPIUnityHandler unityHandler) {
        mUnityHandler = unityHandler;
    }

    /**
     * If encryption throws, the stack trace is printed and "" is stored under key, replacing any
     * earlier value.
     */
    public static void setEncryptVal(String key, String value, Hashtable<String, Object> info) {
        String result = "";

        try {
            result = SSPatcherUtil.Crypto.encrypt(mDefaultSeed, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        info.put(key, result);
    }

    /**
     * Returns "" both for a missing key and for a value that fails to decrypt, so callers cannot
     * tell the two cases apart.
     */
    public static String getDecryptVal(String key, Hashtable<String, Object> info) {
        Object val = info.get(key);

        if (val != null) {
            String encryptVal = val.toString();

            try {
                return SSPatcherUtil.Crypto.decrypt(mDefaultSeed, encryptVal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    public static void playerLogout() {
        IServiceManager.getInstance().logout();
    }

    /**
     * A null name from the manager becomes "".
     */
    public static String getPlayerName() {
        String name = IServiceManager.getInstance().getPlayerName();

        if (name == null) {
            return "";
        }

        return name;
    }

    // 로그인 이용자 정보 세팅
    public static void setPlayer(String playerId, String playerName, String keyHashOrToken, String secureIdOrTokenType) {
        IServiceManager.getInstance().setPlayer(playerId, playerName, keyHashOrToken, secureIdOrTokenType);
    }

    public static void playerRegisterToFacebook(String fbToken, String fbTokenDate, String keyHashOrToken, String secureIdOrTokenType) {
        IServiceManager.getInstance().registerToFacebook(fbToken, fbTokenDate, keyHashOrToken, secureIdOrTokenType, new IServiceManager.RegisterListener() {
            @Override
            public void onResult(final boolean result, final boolean isNew) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityHandler != null) {
                            mUnityHandler.onPlayerRegisterToFacebook(result, isNew);
                        } else {
                            onPlayerRegisterToFacebook(result, isNew);
                        }
                    }
                });
            }
        });
    }

    // kakao
    public static void playerRegisterToKakao(String kakaoId, String kakaoToken, String platformType, String keyHash, String nickName) {
        // Unlike the Facebook path, this sends the Kakao id, token, platform type, key hash and
        // nickname as given.
        IServiceManager.getInstance().registerToKakao(kakaoId, kakaoToken, platformType, keyHash, nickName, new IServiceManager.RegisterListener() {
            @Override
            public void onResult(final boolean result, final boolean isNew) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityHandler != null) {
                            mUnityHandler.onPlayerRegisterToKakao(result, isNew);
                        } else {
                            onPlayerRegisterToKakao(result, isNew);
                        }
                    }
                });
            }
        });
    }

    /**
     * Only a key hash or token is sent; result and isNew reach the game exactly as the listener
     * gives them.
     */
    public static void playerRegisterToRealm(String keyHashOrToken) {
        IServiceManager.getInstance().registerToRealm(keyHashOrToken, new IServiceManager.RegisterListener() {
            @Override
            public void onResult(final boolean result, final boolean isNew) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityHandler != null) {
                            mUnityHandler.onPlayerRegisterToRealm(result, isNew);
                        } else {
                            onPlayerRegisterToRealm(result, isNew);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads only the local cache, so it returns "" until playerGetMetaByKey or
     * playerSetMetaExtensionByKey has succeeded for this key.
     */
    public static String playerGetLocalMetaByKey(String key) {
        return getDecryptVal(key, mInfo);
    }

    /**
     * Clears only mInfo; friend meta in mKakaoInfo stays.
     */
    public static void clearLocalMeta() {
        mInfo.clear();
    }

    public static void playerGetMetaByKey(final String key) {
        IServiceManager.getInstance().getMetaByKey(key, new IServiceManager.MetaListener() {
            @Override
            public void onResult(final boolean result, final Object info) {
                // The conversion to a string happens on the listener's thread. The cache write and
                // the callback then run together in the queue, so the cache is updated before the
                // game hears the result.
                final String infos = info != null ? info.toString() : "{}";

                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        // A failed read leaves any earlier cached value in place.
                        if (result) {
                            setEncryptVal(key, infos, mInfo);
                        }

                        if (mUnityHandler != null) {
                            mUnityHandler.onPlayerGetMetaByKey(result, infos);
                        } else {
                            onPlayerGetMetaByKey(result, infos);
                        }
                    }
                });
            }
        });
    }

    public static void playerSetMetaByKey(String key, String data) {
        // Writing does not touch mInfo, so a local read keeps returning the old value until the
        // next successful get or extension call.
        IServiceManager.getInstance().setMetaByKey(key, data, new IServiceManager.SetMetaListener() {
            @Override
            public void onResult(final boolean result) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityHandler != null) {
                            mUnityHandler.onPlayerSetMetaByKey(result);
                        } else {
                            onPlayerSetMetaByKey(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * The returned info is cached, not value, and it is stored under metaKey rather than key.
     */
    public static void playerSetMetaExtensionByKey(String type, String key, String data, final String metaKey, String value) {
        IServiceManager.getInstance().setMetaExtensionByKey(type, key, data, metaKey, value, new IServiceManager.MetaExtensionListener() {
            @Override
            public void onResult(final boolean result, final Object info, final String error) {
                final String infos = info != null ? info.toString() : "{}";

                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            setEncryptVal(metaKey, infos, mInfo);
                        }

                        if (mUnityHandler != null) {
                            mUnityHandler.onPlayerSetMetaExtensionByKey(result, infos, error);
                        } else {
                            onPlayerSetMetaExtensionByKey(result, infos, error);
                        }
                    }
                });
            }
        });
    }

    public static void playerClearMetaByKey(String key, String type) {
        // The listener's own key argument shadows the parameter, and it is what reaches the game;
        // the local cache is not cleared here.
        IServiceManager.getInstance().clearMetaByKey(key, type, new IServiceManager.ClearMetaListener() {
            @Override
            public void onResult(final boolean result, final String key) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityHandler != null) {
                            mUnityHandler.onPlayerClearMetaByKey(result, key);
                        } else {
                            onPlayerClearMetaByKey(result, key);
                        }
                    }
                });
            }
        });
    }

    /**
     * The seven data strings are forwarded in order, and only a boolean comes back.
     */
    public static void sendPaymentToKakao(String data1, String data2, String data3, String data4, String data5, String data6, String data7) {
        IServiceManager.getInstance().sendPaymentToKakao(data1, data2, data3, data4, data5, data6, data7, new IServiceManager.PaymentListener() {
            @Override
            public void onResult(final boolean result) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityHandler != null) {
                            mUnityHandler.onSendPaymentToKakao(result);
                        } else {
                            onSendPaymentToKakao(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Success needs both the service's result and info parsing as a JSON object. For example,
     * {"value":5} gives (true, key, 5), a failed request gives (false, key, 0), and non-object
     * text gives (false, key, 0).
     */
    private static void processCounter(final boolean result, final String key, final Object info) {
        final String infos = info != null ? info.toString() : "{}";

        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                boolean reportedResult = false;
                int value = 0;

                try {
                    JSONObject jObj = new JSONObject(infos);
                    // A missing or non-numeric value field gives 0 without failing the parse, so
                    // {} with a true result gives (true, key, 0).
                    value = jObj.optInt("value", 0);
                    reportedResult = result;
                } catch (Exception e) {
                    // unparsable response: report failure with value 0
                }

                if (mUnityHandler != null) {
                    mUnityHandler.onCounter(reportedResult, key, value);
                } else {
                    onCounter(reportedResult, key, value);
                }
            }
        });
    }

    /**
     * With needIncrement, exactly 1 is added through incrementCounter, and the two null arguments
     * are passed through; otherwise the count is only read. Both paths report through
     * processCounter, using the key the listener returns.
     */
    public static void counter(String key, boolean needIncrement) {
        if (needIncrement) {
            IServiceManager.getInstance().incrementCounter(key, 1, null, null, new IServiceManager.IncrementCounterListener() {
                @Override
                public void onResult(final boolean result, final String key, final Object info) {
                    processCounter(result, key, info);
                }
            });
        } else {
            IServiceManager.getInstance().getCounter(key, new IServiceManager.CounterListener() {
                @Override
                public void onResult(final boolean result, final String key, final Object info) {
                    processCounter(result, key, info);
                }
            });
        }
    }

    /**
     * Successful friend data is cached under key in mKakaoInfo rather than mInfo, even on this
     * Facebook path.
     */
    public static void playerGetMetaByFacebookId(String fbToken, String keyHashOrToken, final String key, String secureIdOrTokenType) {
        IServiceManager.getInstance().getMetaByFacebookId(fbToken, keyHashOrToken, key, secureIdOrTokenType, new IServiceManager.FriendMetaListener() {
            @Override
            public void onResult(final boolean result, final Object info, final String error) {
                final String infos = info != null ? info.toString() : "{}";

                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            setEncryptVal(key, infos, mKakaoInfo);
                        }

                        if (mUnityHandler != null) {
                            mUnityHandler.onPlayerGetMetaByFacebookId(result, infos, error);
                        } else {
                            onPlayerGetMetaByFacebookId(result, infos, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Successful results are cached in mKakaoInfo under keyOfMetaList.
     */
    public static void playerGetMetaByKakaoId(String keyOfType, String keyHash, final String keyOfMetaList, String platformType) {
        IServiceManager.getInstance().getMetaByKakaoId(keyOfType, keyHash, keyOfMetaList, platformType, new IServiceManager.FriendMetaListener() {
            @Override
            public void onResult(final boolean result, final Object info, final String error) {
                final String infos = info != null ? info.toString() : "{}";

                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            setEncryptVal(keyOfMetaList, infos, mKakaoInfo);
                        }

                        if (mUnityHandler != null) {
                            mUnityHandler.onPlayerGetMetaByKakaoId(result, infos, error);
                        } else {
                            onPlayerGetMetaByKakaoId(result, infos, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * isTest is forwarded unchanged, and the list text reaches the game unparsed.
     */
    public static void eventList(boolean isTest) {
        IServiceManager.getInstance().getEventList(isTest, new IServiceManager.EventListListener() {
            @Override
            public void onResult(final boolean result, final Object info) {
                final String infos = info != null ? info.toString() : "{}";

                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityHandler != null) {
                            mUnityHandler.onEventList(result, infos);
                        } else {
                            onEventList(result, infos);
                        }
                    }
                });
            }
        });
    }

    /**
     * Both ids reach the game: the requested achievementId captured from this call, and the id the
     * service reports back.
     */
    public static void eventApply(final int achievementId) {
        IServiceManager.getInstance().applyEvent(achievementId, new IServiceManager.EventApplyListener() {
            @Override
            public void onResult(final boolean result, final int reportedAchievementId) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityHandler != null) {
                            mUnityHandler.onEventApply(result, achievementId, reportedAchievementId);
                        } else {
                            onEventApply(result, achievementId, reportedAchievementId);
                        }
                    }
                });
            }
        });
    }

    // custome callback
    public static native void onPlayerRegisterToRealm(boolean result, boolean isNew);
    /**
     * These native fallbacks are each called from a runnable run by mQueueMessage, and only when
     * no Unity handler is set.
     */
    public static native void onPlayerRegisterToFacebook(boolean result, boolean isNew);
    public static native void onPlayerRegisterToKakao(boolean result, boolean isNew);
    public static native void onPlayerGetMetaByKey(boolean result, String info);
    public static native void onPlayerSetMetaByKey(boolean result);
    public static native void onPlayerSetMetaExtensionByKey(boolean result, String info, String error);
    public static native void onPlayerClearMetaByKey(boolean result, String key);
    public static native void onSendPaymentToKakao(boolean result);
    public static native void onCounter(boolean result, String key, int value);
    public static native void onPlayerGetMetaByFacebookId(boolean result, String friendsString, String error);
    public static native void onPlayerGetMetaByKakaoId(boolean result, String friendsString, String error);
    public static native void onEventList(boolean result, String list);
    public static native void onEventApply(boolean result, int achievementId, int reportedAchievementId);

    /**
     * Adds nothing to CommonGLQueueMessage; setQueueMessage accepts any CommonGLQueueMessage, not
     * just this type.
     */
    public interface SSGameIServiceAPIQueueMessage extends CommonGLQueueMessage {

    }

    /**
     * Once set, it takes every result in place of the native methods.
     */
    public interface SSGameIServiceAPIUnityHandler {
        void onPlayerRegisterToRealm(boolean result, boolean isNew);
        void onPlayerRegisterToFacebook(boolean result, boolean isNew);
        void onPlayerRegisterToKakao(boolean result, boolean isNew);
        void onPlayerGetMetaByKey(boolean result, String info);
        void onPlayerSetMetaByKey(boolean result);
        void onPlayerSetMetaExtensionByKey(boolean result, String info, String error);
        void onPlayerClearMetaByKey(boolean result, String key);
        void onSendPaymentToKakao(boolean result);
        void onCounter(boolean result, String key, int value);
        void onPlayerGetMetaByFacebookId(boolean result, String friendsString, String error);
        void onPlayerGetMetaByKakaoId(boolean result, String friendsString, String error);
        void onEventList(boolean result, String list);
        void onEventApply(boolean result, int achievementId, int reportedAchievementId);
    }
}
