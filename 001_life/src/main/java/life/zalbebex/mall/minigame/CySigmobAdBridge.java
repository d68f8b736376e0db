/*
 * Connects a game layer to the Sigmob WindAds rewarded-video SDK only through reflection, and
 * every public method answers with a JSON string that carries an "ok" flag and provider "SIGMOB".
 * configure stores the settings and calls ensureInit, which builds WindAdOptions, tries a
 * listener-based init and start, then older start methods, and finally applies fill policies. Each
 * loadReward creates a RequestState stored in REQUESTS under a random id. SDK work is posted to
 * the main looper, and a RewardListener proxy moves the state along, which poll, showReward,
 * attachAuctionResult, notifyLoss and dispose read or change by id. A typical sequence is
 * bindActivity, configure, loadReward, poll until "loaded", then showReward, poll until "closed",
 * and dispose.
 */
package life.zalbebex.mall.minigame;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Sigmob 激励视频桥：通过反射调用 WindAds SDK，结果以 JSON 字符串返回。
 */
public final class CySigmobAdBridge {
    private static final String TAG = "CySigmobAd";
    /**
     * Main-looper handler: doLoadReward and doShowReward run through it, so SDK objects are
     * created, wired and shown on the UI thread while the public calls return at once with the
     * current state.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A weak reference keeps the bridge from holding a destroyed Activity; a cleared reference
     * reads as null, which ensureInit, doLoadReward and doShowReward report as "no activity".
     */
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    /**
     * Settings and init status are written by configure and ensureInit and read from any calling
     * thread; volatile makes each write visible to later readers.
     */
    private static volatile boolean sEnabled;
    /**
     * Set to true only after a successful init, after which ensureInit returns "ready" at once.
     * Only the disabled and missing-key paths of configure set it back to false.
     */
    private static volatile boolean sSdkReady;
    private static volatile String sAppId = "";
    private static volatile String sAppKey = "";
    /**
     * Holds the text of the last init failure. tryInitModern and tryInitLegacy write it before
     * returning false, so ensureInit can report why; a successful init empties it.
     */
    private static volatile String sInitError = "";
    private static volatile boolean sConfigured;
    /** The user's choice of personalized ads, as the game passes it; off unless given. */
    private static volatile boolean sPersonalized;

    /**
     * Concurrent because public calls and main-thread posts touch entries from different threads.
     * Requests that fail at once are stored too, so their id still polls, and an entry stays until
     * dispose removes it.
     */
    private static final Map<String, RequestState> REQUESTS = new ConcurrentHashMap<String, RequestState>();

    private CySigmobAdBridge() {
    }

    public static void bindActivity(Activity activity) {
        // Replaces the current activity; the SDK later takes the application context from it.
        sActivity = new WeakReference<>(activity);
    }

    public static void unbindActivity(Activity activity) {
        WeakReference<Activity> cur = sActivity;
        // Clears the reference only if the same instance is still bound, so unbinding an old
        // activity after a new one was bound leaves the new one in place.
        if (cur.get() == activity) {
            sActivity = new WeakReference<Activity>(null);
        }
    }

    /** JSON: { enabled, appId, appKey } */
    public static String configure(String jsonStr) {
        try {
            // Null input is parsed as an empty object, so every setting falls to its default and
            // ads end up disabled; a malformed string throws here before any field changes.
            JSONObject data = new JSONObject(jsonStr == null ? "{}" : jsonStr);
            sEnabled = data.optBoolean("enabled", false);
            sAppId = data.optString("appId", "").trim();
            sAppKey = data.optString("appKey", "").trim();
            // Personalization is read here but only takes effect in applyFillPolicies during the
            // next successful init.
            sPersonalized = data.optBoolean("personalized", false);
            sConfigured = true;
            // Disabling answers with ok:true and ready:false rather than a failure, and clears
            // readiness so later calls fail with "ads disabled".
            if (!sEnabled) {
                sSdkReady = false;
                sInitError = "disabled";
                return okResult("configured", false);
            }
            // Missing keys fail before any SDK class is touched.
            if (sAppId.isEmpty() || sAppKey.isEmpty()) {
                sSdkReady = false;
                sInitError = "missing appId/appKey";
                return failResult(sInitError);
            }
            return ensureInit();
        } catch (Throwable e) {
            // String.valueOf turns a null exception message into the text "null", and the same
            // holds for every catch in this class that reports e.getMessage().
            sInitError = String.valueOf(e.getMessage());
            return failResult(sInitError);
        }
    }

    /**
     * Checks run from cheapest to costliest, so configure, getBiddingProbe and loadReward can all
     * call this on every request; only the first call with an activity bound does real work.
     */
    public static String ensureInit() {
        if (!sEnabled) {
            return failResult("ads disabled");
        }
        if (sAppId.isEmpty() || sAppKey.isEmpty()) {
            return failResult("missing appId/appKey");
        }
        if (sSdkReady) {
            return okResult("ready", true);
        }
        Activity act = sActivity.get();
        if (act == null) {
            return failResult("no activity");
        }
        try {
            // The application context is handed to the SDK, so the SDK does not keep the Activity
            // itself.
            Context ctx = act.getApplicationContext();
            CyDeviceIdHelper.warmUp(ctx);
            Class<?> optionsCls = Class.forName("com.sigmob.windad.WindAdOptions");
            Object options = optionsCls.getConstructor(String.class, String.class).newInstance(sAppId, sAppKey);
            // The privacy controller is attached before init; a failure there is only logged and
            // init continues without it.
            attachPrivacyController(optionsCls, options, ctx);
            Class<?> adsCls = Class.forName("com.sigmob.windad.WindAds");
            Object ads = adsCls.getMethod("sharedAds").invoke(null);
            // Legacy start is tried only when the modern path returns false, including a modern
            // attempt that timed out, and fill policies are applied only after one of them
            // succeeds.
            if (tryInitModern(ads, ctx, optionsCls, options) || tryInitLegacy(adsCls, ads, ctx, optionsCls, options)) {
                applyFillPolicies(ads);
                sSdkReady = true;
                sInitError = "";
                // Only the lengths of the device ids are logged, not their values.
                Log.i(TAG, "init ok appId=" + sAppId
                        + " oaidLen=" + CyDeviceIdHelper.oaid(ctx).length()
                        + " androidIdLen=" + CyDeviceIdHelper.androidId(ctx).length());
                return okResult("ready", true);
            }
            // Both paths failed: the last recorded error, or a generic message, is thrown and
            // turned into failResult by the Throwable catch below.
            throw new IllegalStateException(sInitError.isEmpty() ? "WindAds init/start not found" : sInitError);
        } catch (ClassNotFoundException e) {
            sInitError = "sigmob sdk missing";
            Log.w(TAG, "Sigmob/WindAds SDK not on classpath", e);
            return failResult(sInitError);
        } catch (Throwable e) {
            sInitError = String.valueOf(e.getMessage());
            Log.e(TAG, "init failed", e);
            return failResult(sInitError);
        }
    }

    /**
     * Blocks the calling thread up to 8 seconds for the init callback and up to 8 more for the
     * start callback. Returns false without an error message when this API shape is absent, so
     * tryInitLegacy can be tried next.
     */
    private static boolean tryInitModern(final Object ads, final Context ctx, Class<?> optionsCls, Object options) {
        try {
            Class<?> listenerCls = Class.forName("com.sigmob.windad.OnInitializationListener");
            Method init = ads.getClass().getMethod("init", Context.class, optionsCls, listenerCls);
            // One-element arrays let the proxy lambdas hand a message back; countDown before await
            // makes the write visible after await returns.
            final String[] failMsg = new String[] { null };
            final CountDownLatch latch = new CountDownLatch(1);
            // A dynamic proxy implements the listener interface; every call returns null, which
            // suits the void callbacks.
            Object listener = Proxy.newProxyInstance(
                    listenerCls.getClassLoader(),
                    new Class<?>[]{listenerCls},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        if ("onInitializationFail".equals(name)) {
                            failMsg[0] = args != null && args.length > 0 ? String.valueOf(args[0]) : "init fail";
                        }
                        if ("onInitializationSuccess".equals(name) || "onInitializationFail".equals(name)) {
                            latch.countDown();
                        }
                        return null;
                    });
            // A void or null result is not Boolean.FALSE, so it takes the latch-wait branch.
            Boolean initResult = (Boolean) init.invoke(ads, ctx, options, listener);
            // A false return is not final: if isInit already reports true, start runs without
            // waiting on the init latch; otherwise init counts as rejected.
            if (Boolean.FALSE.equals(initResult)) {
                try {
                    Object inited = ads.getClass().getMethod("isInit").invoke(ads);
                    if (!Boolean.TRUE.equals(inited)) {
                        sInitError = "init rejected";
                        return false;
                    }
                } catch (Throwable ignored) {
                    sInitError = "init rejected";
                    return false;
                }
            } else if (!latch.await(8, TimeUnit.SECONDS)) {
                sInitError = "init timeout";
                return false;
            } else if (failMsg[0] != null) {
                sInitError = failMsg[0];
                return false;
            }
            // The start phase repeats the init pattern with its own latch and message slot.
            Class<?> startCls = Class.forName("com.sigmob.windad.OnStartListener");
            final String[] startFail = new String[] { null };
            final CountDownLatch startLatch = new CountDownLatch(1);
            Object startListener = Proxy.newProxyInstance(
                    startCls.getClassLoader(),
                    new Class<?>[]{startCls},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        if ("onStartFail".equals(name)) {
                            startFail[0] = args != null && args.length > 0 ? String.valueOf(args[0]) : "start fail";
                        }
                        if ("onStartSuccess".equals(name) || "onStartFail".equals(name)) {
                            startLatch.countDown();
                        }
                        return null;
                    });
            try {
                // start(Context, listener) is preferred; without it start(listener) is used, and a
                // NoSuchMethodException from that fallback reaches the catch below and returns
                // false.
                Method startWithContext = ads.getClass().getMethod("start", Context.class, startCls);
                startWithContext.invoke(ads, ctx, startListener);
            } catch (NoSuchMethodException ignored) {
                Method start = ads.getClass().getMethod("start", startCls);
                start.invoke(ads, startListener);
            }
            if (!startLatch.await(8, TimeUnit.SECONDS)) {
                sInitError = "start timeout";
                return false;
            }
            if (startFail[0] != null) {
                sInitError = startFail[0];
                return false;
            }
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            return false;
        } catch (Throwable e) {
            sInitError = String.valueOf(e.getMessage());
            Log.w(TAG, "modern init failed", e);
            return false;
        }
    }

    /**
     * Scans every public method named startWithOptions or start and calls the first one whose
     * parameters fit the options object; returns true on the first call that does not throw.
     */
    private static boolean tryInitLegacy(Class<?> adsCls, Object ads, Context ctx, Class<?> optionsCls, Object options) {
        try {
            for (Method m : adsCls.getMethods()) {
                if (!"startWithOptions".equals(m.getName()) && !"start".equals(m.getName())) {
                    continue;
                }
                Class<?>[] ptypes = m.getParameterTypes();
                try {
                    // The (Context, options) form is invoked with a null receiver; if that method
                    // is not static the call throws, the inner catch swallows it and the scan
                    // moves on.
                    if (ptypes.length == 2 && Context.class.isAssignableFrom(ptypes[0])
                            && optionsCls.isAssignableFrom(ptypes[1])) {
                        m.invoke(null, ctx, options);
                        return true;
                    }
                    // The one-argument form is called on the shared instance.
                    if (ptypes.length == 1 && optionsCls.isAssignableFrom(ptypes[0])) {
                        m.invoke(ads, options);
                        return true;
                    }
                } catch (Throwable ignored) {
                }
            }
            try {
                // Last attempt: a direct lookup of startWithOptions(options) on the instance's
                // runtime class.
                Method sw = ads.getClass().getMethod("startWithOptions", optionsCls);
                sw.invoke(ads, options);
                return true;
            } catch (NoSuchMethodException ignored) {
            }
        } catch (Throwable e) {
            sInitError = String.valueOf(e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * 竞价探测：从 WindAds.getSDKToken() 取 token，连同设备字段一起返回。
     */
    public static String getBiddingProbe(String adUnitId) {
        try {
            // Readiness is judged by sSdkReady, not by the returned JSON; extractError takes that
            // JSON's errMsg first and sInitError as fallback.
            String inited = ensureInit();
            if (!sSdkReady) {
                return failResult(extractError(inited, sInitError));
            }
            Class<?> adsCls = Class.forName("com.sigmob.windad.WindAds");
            String token = "";
            try {
                // Tries the instance method getSDKToken on the shared object first, then a static
                // getSdkToken; if both fail the token stays empty.
                Object ads = adsCls.getMethod("sharedAds").invoke(null);
                Object raw = ads.getClass().getMethod("getSDKToken").invoke(ads);
                if (raw != null) token = String.valueOf(raw);
            } catch (Throwable e) {
                try {
                    Object raw = adsCls.getMethod("getSdkToken").invoke(null);
                    if (raw != null) token = String.valueOf(raw);
                } catch (Throwable e2) {
                    Log.w(TAG, "getSDKToken failed", e2);
                }
            }
            // An empty token is a failure, so a successful probe always carries a token.
            if (token == null || token.isEmpty()) {
                return failResult("probe empty sdkToken");
            }
            Activity act = sActivity.get();
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("provider", "SIGMOB");
            out.put("buyerId", "");
            // The same token is returned under both sdkInfo and sdkToken, with an empty buyerId.
            out.put("sdkInfo", token);
            out.put("sdkToken", token);
            out.put("adUnitId", adUnitId == null ? "" : adUnitId.trim());
            // The activity may be null here; fillDeviceFields then skips screen size.
            fillDeviceFields(out, act);
            return out.toString();
        } catch (Throwable e) {
            return failResult(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Returns at once with the request's first state; the load itself is posted to the main thread
     * and its progress is read through poll.
     */
    public static String loadReward(
            String adUnitId,
            String rewardToken,
            String userId,
            String bidToken,
            long bidPriceFen) {
        // A random UUID without dashes gives a 32-character hex request id.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        RequestState st = new RequestState(requestId, "reward");
        st.rewardToken = rewardToken == null ? "" : rewardToken.trim();
        st.userId = userId == null ? "" : userId.trim();
        st.renderToken = bidToken == null ? "" : bidToken.trim();
        // A negative bid is clamped to 0; ecpmMicros is derived only from a positive price.
        st.bidPriceFen = Math.max(0, bidPriceFen);
        if (st.bidPriceFen > 0) {
            // Fen to micros: divide by 100 for yuan, then multiply by one million; for example
            // 1234 fen becomes 12.34 and then 12,340,000.
            st.ecpmMicros = Math.round(st.bidPriceFen / 100.0 * 1_000_000.0);
        }
        // With an empty bid token or one starting with "c2s:", the ad loads without a token; any
        // other value is passed to load as the bid token.
        st.c2sMode = st.renderToken.isEmpty() || st.renderToken.startsWith("c2s:");
        // Stored before validation, so even immediate errors get an id the caller can poll and
        // must dispose.
        REQUESTS.put(requestId, st);
        if (!sEnabled) {
            st.state = "error";
            st.errMsg = "ads disabled";
            return stateJson(st);
        }
        String unit = adUnitId == null ? "" : adUnitId.trim();
        if (unit.isEmpty()) {
            st.state = "error";
            st.errMsg = "missing adUnitId";
            return stateJson(st);
        }
        if (!st.c2sMode && st.renderToken.isEmpty()) {
            st.state = "error";
            st.errMsg = "missing bidToken";
            return stateJson(st);
        }
        // May block this thread for up to 16 seconds on the first call, because ensureInit waits
        // on the init and start callbacks.
        String initJson = ensureInit();
        if (!sSdkReady) {
            st.state = "error";
            st.errMsg = extractError(initJson, sInitError);
            return stateJson(st);
        }
        // "loading" is set before posting, so showReward returns without showing until the
        // listener moves the state to "loaded".
        st.state = "loading";
        MAIN.post(() -> doLoadReward(st, unit));
        return stateJson(st);
    }

    /**
     * 竞胜回传：不带最高败价的重载。
     */
    public static String attachAuctionResult(String requestId, String rewardToken, long bidPriceFen) {
        // Same as the four-argument form with no highest loss price, which is stored as 0.
        return attachAuctionResult(requestId, rewardToken, bidPriceFen, 0L);
    }

    /**
     * 竞胜回传：保存原 fen 价与最高败价（fen）；win 通知在 showReward 时发送。
     */
    public static String attachAuctionResult(
            String requestId,
            String rewardToken,
            long bidPriceFen,
            long highestLossPriceFen) {
        // A null id is looked up as "", which never matches a generated id, so it fails as
        // unknown.
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        // A blank reward token keeps the one given at load time.
        if (rewardToken != null && !rewardToken.trim().isEmpty()) {
            st.rewardToken = rewardToken.trim();
        }
        // The first positive price is saved before it is overwritten, and doShowReward reports it
        // as the win price. For example, load at 1000 fen then attach 800: the win is reported as
        // 1000, while bidPriceFen is 800 and ecpmMicros is 8,000,000.
        if (st.originalBidPriceFen <= 0 && st.bidPriceFen > 0) {
            st.originalBidPriceFen = st.bidPriceFen;
        }
        // A zero or negative price leaves the current price and eCPM unchanged.
        if (bidPriceFen > 0) {
            st.bidPriceFen = bidPriceFen;
            st.ecpmMicros = Math.round(bidPriceFen / 100.0 * 1_000_000.0);
        }
        // Replaced on every call; a negative value is stored as 0.
        st.highestLossPriceFen = Math.max(0, highestLossPriceFen);
        return stateJson(st);
    }

    /**
     * 判负通知：按 lossPriceFen 上报竞败价。
     */
    public static String notifyLoss(String requestId, long lossPriceFen, String rival) {
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        Object ad = st.ad;
        // Needs the ad object created by doLoadReward, so a loss cannot be reported before the
        // posted load has run.
        if (ad == null) {
            return failResult("ad missing");
        }
        try {
            Map<String, Object> lossInfo = new HashMap<>();
            Class<?> adsCls = Class.forName("com.sigmob.windad.WindAds");
            // Map keys come from WindAds static fields. The price is cast to int, so it must fit
            // in an int to arrive unchanged.
            lossInfo.put(String.valueOf(adsCls.getField("AUCTION_PRICE").get(null)), (int) Math.max(0, lossPriceFen));
            lossInfo.put(String.valueOf(adsCls.getField("CURRENCY").get(null)), adsCls.getField("CNY").get(null));
            Object reasonKey = adsCls.getField("LOSS_REASON").get(null);
            // Falls back to code 2 unless the reason enum has a constant whose name contains
            // LOW_PRICE; then that constant's getCode value is used, and any reflection failure
            // keeps 2.
            int reasonCode = 2;
            try {
                Class<?> reasonCls = Class.forName("com.sigmob.windad.WindAdBiddingLossReason");
                Object[] constants = reasonCls.getEnumConstants();
                if (constants != null) {
                    for (Object c : constants) {
                        String n = String.valueOf(c).toUpperCase(Locale.ROOT);
                        if (n.contains("LOW_PRICE")) {
                            Object code = c.getClass().getMethod("getCode").invoke(c);
                            if (code instanceof Number) {
                                reasonCode = ((Number) code).intValue();
                            }
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            lossInfo.put(String.valueOf(reasonKey), reasonCode);
            // A blank rival is sent as "10001".
            String adn = rival == null || rival.trim().isEmpty() ? "10001" : rival.trim();
            lossInfo.put(String.valueOf(adsCls.getField("ADN_ID").get(null)), adn);
            Method loss = ad.getClass().getMethod("sendLossNotificationWithInfo", Map.class);
            loss.invoke(ad, lossInfo);
            // "lost" is not "loaded", so a later showReward only returns this state and shows
            // nothing; the entry still needs dispose.
            st.state = "lost";
            return stateJson(st);
        } catch (Throwable e) {
            Log.w(TAG, "notifyLoss failed", e);
            return failResult(String.valueOf(e.getMessage()));
        }
    }

    public static String showReward(String requestId) {
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        // Only a loaded ad is shown; in any other state the current state is returned unchanged
        // and nothing is posted.
        if (!"loaded".equals(st.state)) {
            return stateJson(st);
        }
        // "showing" is set before posting, so a second showReward during the same show returns
        // without posting again.
        st.state = "showing";
        MAIN.post(() -> doShowReward(st));
        return stateJson(st);
    }

    public static String poll(String requestId) {
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        return stateJson(st);
    }

    public static String dispose(String requestId) {
        // The entry is removed whether or not an ad exists; a destroy failure is logged and the
        // reference is still dropped.
        RequestState st = REQUESTS.remove(requestId == null ? "" : requestId);
        if (st != null && st.ad != null) {
            try {
                Method destroy = st.ad.getClass().getMethod("destroy");
                destroy.invoke(st.ad);
            } catch (Throwable e) {
                Log.w(TAG, "destroy failed", e);
            }
            st.ad = null;
        }
        // Always ok, even for an unknown id; "ready" reports SDK readiness, not the request.
        return okResult("disposed", sSdkReady);
    }

    /**
     * Runs on the main looper. Any failure, including a missing load method, ends as state "error"
     * with the message in errMsg.
     */
    private static void doLoadReward(RequestState st, String adUnitId) {
        Activity act = sActivity.get();
        if (act == null) {
            st.state = "error";
            st.errMsg = "no activity";
            return;
        }
        try {
            Class<?> reqCls = Class.forName("com.sigmob.windad.rewardVideo.WindRewardAdRequest");
            // An empty user id is passed to the SDK as null.
            String uid = st.userId == null || st.userId.isEmpty() ? null : st.userId;
            Object request;
            try {
                // The request constructor is tried with a HashMap parameter first, then with Map.
                request = reqCls.getConstructor(String.class, String.class, HashMap.class)
                        .newInstance(adUnitId, uid, new HashMap<String, Object>());
            } catch (NoSuchMethodException e) {
                request = reqCls.getConstructor(String.class, String.class, Map.class)
                        .newInstance(adUnitId, uid, new HashMap<String, Object>());
            }

            Class<?> listenerCls = Class.forName("com.sigmob.windad.rewardVideo.WindRewardVideoAdListener");
            Object listener = Proxy.newProxyInstance(
                    listenerCls.getClassLoader(),
                    new Class<?>[]{listenerCls},
                    new RewardListener(st));

            Class<?> adCls = Class.forName("com.sigmob.windad.rewardVideo.WindRewardVideoAd");
            Object ad = adCls.getConstructor(reqCls).newInstance(request);
            Method setListener = adCls.getMethod("setWindRewardVideoAdListener", listenerCls);
            setListener.invoke(ad, listener);
            // The ad is stored before loading, so captureEcpm in the load callbacks can read it
            // and dispose can destroy it even if loading throws.
            st.ad = ad;
            try {
                Class<?> adsCls = Class.forName("com.sigmob.windad.WindAds");
                // Setting the currency is optional; any failure is ignored.
                Method setCurrency = adCls.getMethod("setCurrency", String.class);
                setCurrency.invoke(ad, adsCls.getField("CNY").get(null));
            } catch (Throwable ignored) {
            }

            if (st.c2sMode) {
                // Token-less mode tries the no-argument loadAd first, then load.
                for (String name : new String[]{"loadAd", "load"}) {
                    try {
                        Method m = adCls.getMethod(name);
                        m.invoke(ad);
                        return;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                throw new IllegalStateException("WindRewardVideoAd.loadAd() not found");
            }
            // Token mode tries load(String) first, then loadAd(String), with the bid token.
            for (String name : new String[]{"load", "loadAd"}) {
                try {
                    Method lm = adCls.getMethod(name, String.class);
                    lm.invoke(ad, st.renderToken);
                    return;
                } catch (NoSuchMethodException ignored) {
                }
            }
            throw new IllegalStateException("WindRewardVideoAd.load(bidToken) not found");
        } catch (Throwable e) {
            st.state = "error";
            st.errMsg = String.valueOf(e.getMessage());
            Log.e(TAG, "loadReward failed", e);
        }
    }

    private static void doShowReward(RequestState st) {
        Activity act = sActivity.get();
        if (act == null) {
            st.state = "error";
            st.errMsg = "no activity";
            return;
        }
        Object ad = st.ad;
        if (ad == null) {
            st.state = "error";
            st.errMsg = "ad missing";
            return;
        }
        try {
            Class<?> adCls = ad.getClass();
            // The price saved by attachAuctionResult wins over the current one; with neither set
            // (0), no price or win notice is sent.
            long winFen = st.originalBidPriceFen > 0 ? st.originalBidPriceFen : st.bidPriceFen;
            if (winFen > 0) {
                // Clamped to Integer.MAX_VALUE because the SDK calls take an int.
                int auctionFen = (int) Math.min(Integer.MAX_VALUE, winFen);
                int lossFen = (int) Math.max(0, st.highestLossPriceFen);
                try {
                    // setBidEcpm with an int parameter is tried first, then with Integer; failing
                    // both is ignored.
                    Method setPriceInt = adCls.getMethod("setBidEcpm", int.class);
                    setPriceInt.invoke(ad, auctionFen);
                } catch (NoSuchMethodException ignored) {
                    try {
                        Method setPriceObj = adCls.getMethod("setBidEcpm", Integer.class);
                        setPriceObj.invoke(ad, auctionFen);
                    } catch (Throwable ignored2) {
                    }
                }
                try {
                    // A failed win notice is only logged, and the show still goes ahead.
                    Map<String, Object> winInfo = new HashMap<>();
                    Class<?> adsCls = Class.forName("com.sigmob.windad.WindAds");
                    winInfo.put(String.valueOf(adsCls.getField("AUCTION_PRICE").get(null)), auctionFen);
                    winInfo.put(String.valueOf(adsCls.getField("HIGHEST_LOSS_PRICE").get(null)), lossFen);
                    winInfo.put(String.valueOf(adsCls.getField("CURRENCY").get(null)), adsCls.getField("CNY").get(null));
                    Method win = adCls.getMethod("sendWinNotificationWithInfo", Map.class);
                    win.invoke(ad, winInfo);
                    Log.i(TAG, "sendWinNotification AUCTION_PRICE=" + auctionFen + " HIGHEST_LOSS_PRICE=" + lossFen);
                } catch (Throwable e) {
                    Log.w(TAG, "sendWinNotificationWithInfo failed", e);
                }
            }
            try {
                // isReady returning false is only logged and the show is still attempted; a
                // missing isReady is skipped.
                Method isReady = adCls.getMethod("isReady");
                Object ok = isReady.invoke(ad);
                if (Boolean.FALSE.equals(ok)) {
                    Log.w(TAG, "isReady=false, still show requestId=" + st.requestId);
                }
            } catch (NoSuchMethodException ignored) {
            }
            HashMap<String, Object> showOpt = new HashMap<>();
            // Scene keys come from WindAds fields; if they cannot be read the map stays without
            // them.
            try {
                Class<?> adsCls = Class.forName("com.sigmob.windad.WindAds");
                showOpt.put(String.valueOf(adsCls.getField("AD_SCENE_ID").get(null)), "reward");
                showOpt.put(String.valueOf(adsCls.getField("AD_SCENE_DESC").get(null)), "minigame");
            } catch (Throwable ignored) {
            }
            // The reward token is sent under two spellings of the key; an empty token adds
            // neither.
            if (!st.rewardToken.isEmpty()) {
                showOpt.put("EXTRAINFO", st.rewardToken);
                showOpt.put("extraInfo", st.rewardToken);
            }
            // show(HashMap) is required; if it is missing or throws, the request becomes "error".
            // Later states come only from listener callbacks.
            Method show = adCls.getMethod("show", HashMap.class);
            show.invoke(ad, showOpt);
        } catch (Throwable e) {
            st.state = "error";
            st.errMsg = String.valueOf(e.getMessage());
            Log.e(TAG, "showReward failed", e);
        }
    }

    /**
     * Adds device fields to a probe response; a JSON error is thrown to the caller, whose catch
     * turns it into a failure.
     */
    static void fillDeviceFields(JSONObject out, Activity act) throws Exception {
        out.put("os", "android");
        out.put("osv", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        out.put("make", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        out.put("model", Build.MODEL == null ? "" : Build.MODEL);
        // deviceType and connectionType are fixed values, not read from the device.
        out.put("deviceType", 1);
        String lang = Locale.getDefault().getLanguage();
        out.put("language", lang);
        out.put("connectionType", 2);
        // User agent from the http.agent system property, or empty if it is unset.
        out.put("ua", System.getProperty("http.agent", ""));
        // Screen size and the Settings android id are added only when an activity is bound.
        if (act != null) {
            DisplayMetrics dm = act.getResources().getDisplayMetrics();
            out.put("width", dm.widthPixels);
            out.put("height", dm.heightPixels);
            try {
                String androidId = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
                out.put("androidId", androidId == null ? "" : androidId);
            } catch (Throwable ignored) {
                out.put("androidId", "");
            }
        }
        // A non-empty id from CyDeviceIdHelper replaces the Settings value; otherwise any earlier
        // value stays, and the key is always present.
        String androidIdFull = CyDeviceIdHelper.androidId(act);
        if (!androidIdFull.isEmpty()) {
            out.put("androidId", androidIdFull);
        } else if (!out.has("androidId")) {
            out.put("androidId", "");
        }
        out.put("oaid", CyDeviceIdHelper.oaid(act));
        // Always reported as false.
        out.put("wxInstalled", false);
    }

    /** 通过反射为 WindAdOptions 挂上 CySigmobPrivacyController，失败时跳过。 */
    private static void attachPrivacyController(Class<?> optionsCls, Object options, Context ctx) {
        try {
            // Both the SDK base class and the controller class are loaded by name; if either is
            // absent, the catch logs it and init goes on without a controller.
            Class<?> controllerBase = Class.forName("com.sigmob.windad.WindCustomController");
            Object controller = Class.forName("life.zalbebex.mall.minigame.CySigmobPrivacyController")
                    .getConstructor(Context.class).newInstance(ctx);
            Method setCc = optionsCls.getMethod("setCustomController", controllerBase);
            setCc.invoke(options, controller);
            Log.i(TAG, "customController ok");
        } catch (Throwable e) {
            Log.w(TAG, "customController skipped: " + e.getMessage());
        }
    }

    /**
     * Each setter is optional. A missing one is skipped without stopping the others. Personalized
     * ads and consent follow the user's choice; without one, consent stays unknown (0).
     */
    private static void applyFillPolicies(Object ads) {
        // A null SDK object means nothing to apply.
        if (ads == null) {
            return;
        }
        try {
            // The adult flag is always set to true.
            ads.getClass().getMethod("setAdult", boolean.class).invoke(ads, true);
        } catch (Throwable e) {
            Log.w(TAG, "setAdult skipped: " + e.getMessage());
        }
        try {
            ads.getClass().getMethod("setPersonalizedAdvertisingOn", boolean.class).invoke(ads, sPersonalized);
        } catch (Throwable e) {
            Log.w(TAG, "setPersonalized skipped: " + e.getMessage());
        }
        try {
            // Consent is sent as 1 when personalized and 0 otherwise; a missing setter is skipped
            // without a log line, unlike the two above.
            ads.getClass().getMethod("setUserGDPRConsentStatus", int.class).invoke(ads, sPersonalized ? 1 : 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Serializes a request for the caller: ok is false only in state "error", and isEnded is true
     * only in state "closed".
     */
    private static String stateJson(RequestState st) {
        try {
            JSONObject out = new JSONObject();
            out.put("ok", !"error".equals(st.state));
            out.put("requestId", st.requestId);
            out.put("state", st.state);
            out.put("errMsg", st.errMsg == null ? "" : st.errMsg);
            out.put("rewarded", st.rewarded);
            out.put("isEnded", "closed".equals(st.state));
            out.put("transId", st.transId == null ? "" : st.transId);
            out.put("ecpmMicros", st.ecpmMicros);
            out.put("bidPriceFen", st.bidPriceFen);
            out.put("c2s", st.c2sMode);
            out.put("provider", "SIGMOB");
            return out.toString();
        } catch (Throwable e) {
            return failResult(String.valueOf(e.getMessage()));
        }
    }

    private static String okResult(String msg, boolean ready) {
        try {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("msg", msg);
            out.put("ready", ready);
            out.put("provider", "SIGMOB");
            return out.toString();
        } catch (Throwable e) {
            // A constant JSON fallback keeps the caller's result parseable if JSONObject itself
            // fails.
            return "{\"ok\":true}";
        }
    }

    /**
     * Failure reply; a null message becomes an empty errMsg.
     */
    private static String failResult(String msg) {
        try {
            JSONObject out = new JSONObject();
            out.put("ok", false);
            out.put("errMsg", msg == null ? "" : msg);
            out.put("provider", "SIGMOB");
            return out.toString();
        } catch (Throwable e2) {
            return "{\"ok\":false}";
        }
    }

    /**
     * Returns the errMsg of a JSON reply; an unparseable string or an empty errMsg yields the
     * fallback, and a null fallback yields "".
     */
    private static String extractError(String json, String fallback) {
        try {
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            String e = o.optString("errMsg", "");
            if (!e.isEmpty()) return e;
        } catch (Throwable ignored) {
        }
        return fallback == null ? "" : fallback;
    }

    /**
     * Written by RewardListener on the main thread and read by public calls on other threads, so
     * every mutable field is volatile.
     */
    private static final class RequestState {
        final String requestId;
        final String type;
        /**
         * Shown code sets idle, loading, loaded, showing, closed, lost and error.
         */
        volatile String state = "idle";
        volatile String errMsg = "";
        volatile String transId = "";
        volatile String rewardToken = "";
        volatile String userId = "";
        volatile String renderToken = "";
        volatile long ecpmMicros;
        volatile long bidPriceFen;
        /**
         * The first known win price in fen, kept when attachAuctionResult changes bidPriceFen; 0
         * means none yet.
         */
        volatile long originalBidPriceFen;
        /**
         * Highest losing price in fen, sent with the win notice at show time.
         */
        volatile long highestLossPriceFen;
        volatile boolean c2sMode;
        volatile boolean rewarded;
        volatile Object ad;

        RequestState(String requestId, String type) {
            this.requestId = requestId;
            this.type = type;
        }
    }

    /**
     * One instance backs each request's listener proxy and maps callback names from both the
     * onRewardAd and onVideoAd families onto that request's state; unknown callbacks are ignored.
     */
    private static final class RewardListener implements InvocationHandler {
        private final RequestState st;

        RewardListener(RequestState st) {
            this.st = st;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("onRewardAdLoadSuccess".equals(name) || "onVideoAdLoadSuccess".equals(name)) {
                // Only a loading ad becomes loaded; a late callback leaves a shown ad as it is.
                if ("loading".equals(st.state)) {
                    st.state = "loaded";
                    st.errMsg = "";
                }
                // The price is captured even when the state is no longer "loading".
                captureEcpm(st);
                return null;
            }
            if ("onRewardAdPreLoadSuccess".equals(name)) {
                captureEcpm(st);
                return null;
            }
            // Any load or play error sets "error", overwriting whatever state came before,
            // including "showing".
            if ("onRewardAdLoadError".equals(name) || "onVideoAdLoadError".equals(name)
                    || "onRewardAdPreLoadFail".equals(name)
                    || "onRewardAdPlayError".equals(name) || "onVideoAdPlayError".equals(name)) {
                st.state = "error";
                st.errMsg = describeAdError(args);
                Log.w(TAG, name + " " + st.errMsg);
                return null;
            }
            // The SDK's play start confirms "showing", which showReward already set.
            if ("onRewardAdPlayStart".equals(name) || "onVideoAdPlayStart".equals(name)) {
                st.state = "showing";
                return null;
            }
            if ("onRewardAdClosed".equals(name) || "onVideoAdClosed".equals(name)) {
                st.state = "closed";
                return null;
            }
            // Marks the reward, then looks for a transaction id in each argument, first through
            // getTransId, then through a getOptions map under "transId" or "trans_id"; a value
            // found later replaces an earlier one.
            if ("onRewardAdRewarded".equals(name) || "onVideoAdRewarded".equals(name)) {
                st.rewarded = true;
                if (args != null) {
                    for (Object o : args) {
                        if (o == null) {
                            continue;
                        }
                        try {
                            Method tid = o.getClass().getMethod("getTransId");
                            Object t = tid.invoke(o);
                            if (t != null && !String.valueOf(t).trim().isEmpty()) {
                                st.transId = String.valueOf(t);
                            }
                        } catch (Throwable ignored) {
                        }
                        try {
                            Method opt = o.getClass().getMethod("getOptions");
                            Object opts = opt.invoke(o);
                            if (opts instanceof Map) {
                                Object t = ((Map<?, ?>) opts).get("transId");
                                if (t == null) {
                                    t = ((Map<?, ?>) opts).get("trans_id");
                                }
                                if (t != null) {
                                    st.transId = String.valueOf(t);
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Without an SDK id, a transaction id is built from the request id, so a rewarded
                // request always has a non-empty transId.
                if (st.transId == null || st.transId.isEmpty()) {
                    st.transId = "sigmob-" + st.requestId;
                }
                return null;
            }
            return null;
        }

        /**
         * Uses the first argument whose class name contains "Error" or "Exception". Code and
         * message are joined with a space; for example, code "40" and message "no ad" give "40 no
         * ad". Without such an argument, the first argument's text is used.
         */
        private static String describeAdError(Object[] args) {
            if (args == null || args.length == 0) {
                return "load error";
            }
            for (Object o : args) {
                if (o == null) {
                    continue;
                }
                String cls = o.getClass().getName();
                if (cls.contains("Error") || cls.contains("Exception")) {
                    // getErrorCode is tried first, then getCode; with neither, code is empty and
                    // only the message is returned.
                    String code = readString(o, "getErrorCode", "getCode");
                    String msg = readString(o, "getMessage", "toString");
                    if (!code.isEmpty() && !msg.isEmpty()) {
                        return code + " " + msg;
                    }
                    if (!msg.isEmpty()) {
                        return msg;
                    }
                    return String.valueOf(o);
                }
            }
            return String.valueOf(args[0]);
        }

        /**
         * Tries each getter in order and returns the first non-blank trimmed value; "toString"
         * stands for String.valueOf of the target and returns even if that text is blank.
         */
        private static String readString(Object target, String... methodNames) {
            for (String m : methodNames) {
                try {
                    if ("toString".equals(m)) {
                        return String.valueOf(target);
                    }
                    Object v = target.getClass().getMethod(m).invoke(target);
                    if (v != null && !String.valueOf(v).trim().isEmpty()) {
                        return String.valueOf(v).trim();
                    }
                } catch (Throwable ignored) {
                }
            }
            return "";
        }

        private static void captureEcpm(RequestState st) {
            Object ad = st.ad;
            // Skipped when a price is already known, so a price from loadReward or
            // attachAuctionResult is never replaced by the SDK's eCPM.
            if (ad == null || st.bidPriceFen > 0) {
                return;
            }
            try {
                Method getEcpm = ad.getClass().getMethod("getEcpm");
                Object v = getEcpm.invoke(ad);
                if (v == null) {
                    return;
                }
                String s = String.valueOf(v).trim();
                if (s.isEmpty() || "null".equalsIgnoreCase(s)) {
                    return;
                }
                // The eCPM text is read as fen: the rounded value becomes both prices, and micros
                // use the unrounded value; for example "1520.6" gives 1521 fen and 15,206,000
                // micros. A non-positive value changes nothing.
                double ecpm = Double.parseDouble(s);
                if (ecpm > 0) {
                    long fen = Math.round(ecpm);
                    st.originalBidPriceFen = fen;
                    st.bidPriceFen = fen;
                    st.ecpmMicros = Math.round(ecpm / 100.0 * 1_000_000.0);
                }
            } catch (Throwable e) {
                Log.w(TAG, "getEcpm failed", e);
            }
        }
    }
}
