package life.zalbebex.mall.minigame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 穿山甲（Pangle）激励视频桥：通过反射调用 TTAdSdk，结果以 JSON 字符串返回。
 */
public final class CyPangleAdBridge {
    private static final String TAG = "CyPangleAd";
    /**
     * Load and show are posted here, so those SDK calls run on the main thread whichever thread
     * calls the bridge.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String SDK = "com.bytedance.sdk.openadsdk.";

    /**
     * Weak, so this static field does not keep a finished Activity alive.
     */
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    private static volatile boolean sEnabled;
    private static volatile boolean sSdkReady;
    private static volatile String sAppId = "";
    private static volatile String sInitError = "";

    /**
     * Entries stay until dispose; nothing else removes them.
     */
    private static final Map<String, RequestState> REQUESTS = new ConcurrentHashMap<String, RequestState>();

    private CyPangleAdBridge() {
    }

    public static void bindActivity(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    /** Only the Activity that is currently bound can clear itself. */
    public static void unbindActivity(Activity activity) {
        if (sActivity.get() == activity) {
            sActivity = new WeakReference<Activity>(null);
        }
    }

    /** JSON: { enabled, appId }. Pangle needs no appKey. */
    public static String configure(String jsonStr) {
        try {
            // A null string counts as {}, which disables ads. Malformed JSON throws before any
            // field is set, so the earlier enabled and appId values stay.
            JSONObject data = new JSONObject(jsonStr == null ? "{}" : jsonStr);
            sEnabled = data.optBoolean("enabled", false);
            sAppId = data.optString("appId", "").trim();
            // Disabling clears the ready flag, so a later enable runs init again.
            if (!sEnabled) {
                sSdkReady = false;
                sInitError = "disabled";
                return okResult("configured", false);
            }
            if (sAppId.isEmpty()) {
                sSdkReady = false;
                sInitError = "missing appId";
                return failResult(sInitError);
            }
            // Once ready, init is not run again, even when the appId changed.
            return ensureInit();
        } catch (Throwable e) {
            sInitError = String.valueOf(e.getMessage());
            return failResult(sInitError);
        }
    }

    /**
     * Checks run in this order: enabled, appId, already ready, bound Activity. The call can block
     * its thread for up to 8 seconds waiting for start.
     */
    public static String ensureInit() {
        if (!sEnabled) {
            return failResult("ads disabled");
        }
        if (sAppId.isEmpty()) {
            return failResult("missing appId");
        }
        if (sSdkReady) {
            return okResult("ready", true);
        }
        Activity act = sActivity.get();
        if (act == null) {
            return failResult("no activity");
        }
        try {
            Context ctx = act.getApplicationContext();
            CyDeviceIdHelper.warmUp(ctx);
            // CyPangleBootstrapProvider leaves the injection until here. A failed injection is
            // only logged: the class lookup below then reports the missing SDK.
            if (!CyPangleRuntimeLoader.isSdkPresent() || !CyPangleRuntimeLoader.isGromorePresent()) {
                try {
                    CyPangleRuntimeLoader.ensureLoaded(ctx);
                } catch (Throwable e) {
                    Log.w(TAG, "pangle inject failed", e);
                }
            }
            Class<?> sdkCls = Class.forName(SDK + "TTAdSdk");
            Class<?> configCls = Class.forName(SDK + "TTAdConfig");
            Class<?> builderCls = Class.forName(SDK + "TTAdConfig$Builder");
            Object builder = builderCls.getConstructor().newInstance();
            builderCls.getMethod("appId", String.class).invoke(builder, sAppId);
            Object config = builderCls.getMethod("build").invoke(builder);
            sdkCls.getMethod("init", Context.class, configCls).invoke(null, ctx, config);
            Class<?> callbackCls = Class.forName(SDK + "TTAdSdk$Callback");
            // The one-slot array lets the callback hand back its message. Any callback, success or
            // fail, releases the latch.
            final String[] failMsg = new String[] { null };
            final CountDownLatch latch = new CountDownLatch(1);
            Object callback = Proxy.newProxyInstance(
                    callbackCls.getClassLoader(),
                    new Class<?>[]{callbackCls},
                    (proxy, method, args) -> {
                        if ("fail".equals(method.getName())) {
                            // Fewer than two arguments give the generic "start fail".
                            failMsg[0] = args != null && args.length > 1 ? args[0] + " " + args[1] : "start fail";
                        }
                        latch.countDown();
                        return null;
                    });
            sdkCls.getMethod("start", callbackCls).invoke(null, callback);
            // On timeout or failure sSdkReady stays false, so the next call runs the whole init
            // again.
            if (!latch.await(8, TimeUnit.SECONDS)) {
                throw new IllegalStateException("start timeout");
            }
            if (failMsg[0] != null) {
                throw new IllegalStateException(failMsg[0]);
            }
            sSdkReady = true;
            sInitError = "";
            Log.i(TAG, "init ok appId=" + sAppId);
            return okResult("ready", true);
        } catch (ClassNotFoundException e) {
            sInitError = "pangle sdk missing";
            Log.w(TAG, "Pangle SDK not on classpath", e);
            return failResult(sInitError);
        } catch (Throwable e) {
            sInitError = String.valueOf(e.getMessage());
            Log.e(TAG, "init failed", e);
            return failResult(sInitError);
        }
    }

    /**
     * 竞价探测：TTAdManager.getBiddingToken(AdSlot) 的 token，连同设备字段一起返回。
     */
    public static String getBiddingProbe(String adUnitId) {
        try {
            String inited = ensureInit();
            // sSdkReady decides, not the JSON. The error is taken from the JSON, else from
            // sInitError.
            if (!sSdkReady) {
                return failResult(extractError(inited, sInitError));
            }
            String unit = adUnitId == null ? "" : adUnitId.trim();
            Object manager = Class.forName(SDK + "TTAdSdk").getMethod("getAdManager").invoke(null);
            Class<?> slotCls = Class.forName(SDK + "AdSlot");
            Object raw = Class.forName(SDK + "TTAdManager").getMethod("getBiddingToken", slotCls)
                    .invoke(manager, buildSlot(unit, null));
            String token = raw == null ? "" : String.valueOf(raw);
            if (token.isEmpty()) {
                return failResult("probe empty biddingToken");
            }
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("provider", "PANGLE");
            out.put("buyerId", "");
            // The same token fills both sdkInfo and sdkToken.
            out.put("sdkInfo", token);
            out.put("sdkToken", token);
            out.put("adUnitId", unit);
            CySigmobAdBridge.fillDeviceFields(out, sActivity.get());
            return out.toString();
        } catch (Throwable e) {
            return failResult(String.valueOf(e.getMessage()));
        }
    }

    public static String loadReward(
            String adUnitId,
            String rewardToken,
            String userId,
            String renderToken,
            long bidPriceFen) {
        // 32 hex characters once the dashes are removed.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        RequestState st = new RequestState(requestId);
        st.rewardToken = rewardToken == null ? "" : rewardToken.trim();
        st.userId = userId == null ? "" : userId.trim();
        st.renderToken = renderToken == null ? "" : renderToken.trim();
        // A negative price clamps to 0. At 0, ecpmMicros stays 0 and no win notice is sent at
        // show.
        st.bidPriceFen = Math.max(0, bidPriceFen);
        if (st.bidPriceFen > 0) {
            // fen / 100 gives yuan, times 1,000,000 gives micros.
            st.ecpmMicros = Math.round(st.bidPriceFen / 100.0 * 1_000_000.0);
        }
        // An empty token or one with the "c2s:" prefix loads client-side. Any other token is the
        // bid to render, handed to the slot through withBid.
        st.c2sMode = st.renderToken.isEmpty() || st.renderToken.startsWith("c2s:");
        // The request is registered before validation, so callers can poll even errored requests.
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
        String initJson = ensureInit();
        if (!sSdkReady) {
            st.state = "error";
            st.errMsg = extractError(initJson, sInitError);
            return stateJson(st);
        }
        st.state = "loading";
        // Returns "loading" at once; the load result is seen through poll.
        MAIN.post(() -> doLoadReward(st, unit));
        return stateJson(st);
    }

    /**
     * 竞胜回传：只接收胜出价（fen）；win 通知在 showReward 时发送。
     */
    public static String attachAuctionResult(String requestId, String rewardToken, long bidPriceFen) {
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        if (rewardToken != null && !rewardToken.trim().isEmpty()) {
            st.rewardToken = rewardToken.trim();
        }
        if (bidPriceFen > 0) {
            st.bidPriceFen = bidPriceFen;
            // For example, 150 fen is 1.5 yuan, which is 1,500,000 micros. Only a positive price
            // replaces the stored one, and a blank token keeps the earlier token.
            st.ecpmMicros = Math.round(bidPriceFen / 100.0 * 1_000_000.0);
        }
        return stateJson(st);
    }

    /**
     * 判负通知：TTRewardVideoAd.loss(winPrice, reason, winBidder)。
     */
    public static String notifyLoss(String requestId, long winPriceFen, String adnId) {
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        Object ad = st.ad;
        if (ad == null) {
            return failResult("ad missing");
        }
        try {
            String adn = adnId == null || adnId.trim().isEmpty() ? "10001" : adnId.trim();
            // "102" is the OpenRTB loss code "lost to a higher bid".
            Class.forName(SDK + "TTRewardVideoAd").getMethod("loss", Double.class, String.class, String.class)
                    .invoke(ad, (double) Math.max(0, winPriceFen), "102", adn);
            // From "lost", showReward no longer posts a show.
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
        // Showing is allowed only from "loaded", so a repeat call does not post a second show.
        if (!"loaded".equals(st.state)) {
            return stateJson(st);
        }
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
        // An unknown or repeated id still answers ok.
        REQUESTS.remove(requestId == null ? "" : requestId);
        return okResult("disposed", sSdkReady);
    }

    /** AdSlot for a unit; the reward token travels as the reward's media extra. */
    private static Object buildSlot(String unit, RequestState st) throws Exception {
        Class<?> builderCls = Class.forName(SDK + "AdSlot$Builder");
        Object builder = builderCls.getConstructor().newInstance();
        builderCls.getMethod("setCodeId", String.class).invoke(builder, unit);
        if (st != null) {
            if (!st.userId.isEmpty()) {
                builderCls.getMethod("setUserID", String.class).invoke(builder, st.userId);
            }
            if (!st.rewardToken.isEmpty()) {
                builderCls.getMethod("setMediaExtra", String.class).invoke(builder, st.rewardToken);
            }
            if (!st.c2sMode) {
                // Only a server-side render token is passed through withBid.
                builderCls.getMethod("withBid", String.class).invoke(builder, st.renderToken);
            }
        }
        return builderCls.getMethod("build").invoke(builder);
    }

    private static void doLoadReward(RequestState st, String unit) {
        // The Activity can be gone by the time this posted task runs.
        Activity act = sActivity.get();
        if (act == null) {
            st.state = "error";
            st.errMsg = "no activity";
            return;
        }
        try {
            Object manager = Class.forName(SDK + "TTAdSdk").getMethod("getAdManager").invoke(null);
            // The ad native object is created with the Activity, not the application context.
            Object adNative = Class.forName(SDK + "TTAdManager").getMethod("createAdNative", Context.class)
                    .invoke(manager, act);
            Class<?> listenerCls = Class.forName(SDK + "TTAdNative$RewardVideoAdListener");
            Object listener = Proxy.newProxyInstance(
                    listenerCls.getClassLoader(),
                    new Class<?>[]{listenerCls},
                    new RewardListener(st));
            Class.forName(SDK + "TTAdNative")
                    .getMethod("loadRewardVideoAd", Class.forName(SDK + "AdSlot"), listenerCls)
                    .invoke(adNative, buildSlot(unit, st), listener);
        } catch (Throwable e) {
            // Reflection failures show up as the "error" state, which callers see through poll.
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
        // The ad is set only by the load callbacks in RewardListener.
        Object ad = st.ad;
        if (ad == null) {
            st.state = "error";
            st.errMsg = "ad missing";
            return;
        }
        try {
            Class<?> adCls = Class.forName(SDK + "TTRewardVideoAd");
            // The win notice must reach the SDK before the ad plays.
            if (st.bidPriceFen > 0) {
                // The price goes as a Double in fen.
                adCls.getMethod("win", Double.class).invoke(ad, (double) st.bidPriceFen);
                Log.i(TAG, "win price=" + st.bidPriceFen);
            }
            // The state stays "showing" until onAdShow or onAdClose moves it on.
            adCls.getMethod("showRewardVideoAd", Activity.class).invoke(ad, act);
        } catch (Throwable e) {
            st.state = "error";
            st.errMsg = String.valueOf(e.getMessage());
            Log.e(TAG, "showReward failed", e);
        }
    }

    private static String stateJson(RequestState st) {
        try {
            JSONObject out = new JSONObject();
            // ok is false only in the "error" state, and isEnded is true only after "closed".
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
            out.put("provider", "PANGLE");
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
            out.put("provider", "PANGLE");
            return out.toString();
        } catch (Throwable e) {
            // Fixed fallback for when building the JSON itself fails.
            return "{\"ok\":true}";
        }
    }

    private static String failResult(String msg) {
        try {
            JSONObject out = new JSONObject();
            out.put("ok", false);
            out.put("errMsg", msg == null ? "" : msg);
            out.put("provider", "PANGLE");
            return out.toString();
        } catch (Throwable e2) {
            return "{\"ok\":false}";
        }
    }

    /**
     * Reads errMsg from a failResult string. An empty, missing or unparsable value gives the
     * fallback.
     */
    private static String extractError(String json, String fallback) {
        try {
            String e = new JSONObject(json == null ? "{}" : json).optString("errMsg", "");
            if (!e.isEmpty()) return e;
        } catch (Throwable ignored) {
        }
        return fallback == null ? "" : fallback;
    }

    /** Written by main-thread SDK callbacks and read by poll calls on other threads. */
    private static final class RequestState {
        final String requestId;
        volatile String state = "idle";
        volatile String errMsg = "";
        volatile String transId = "";
        volatile String rewardToken = "";
        volatile String userId = "";
        volatile String renderToken = "";
        volatile long ecpmMicros;
        volatile long bidPriceFen;
        volatile boolean c2sMode;
        volatile boolean rewarded;
        volatile Object ad;

        RequestState(String requestId) {
            this.requestId = requestId;
        }
    }

    /**
     * Serves both TTAdNative.RewardVideoAdListener (load) and
     * TTRewardVideoAd.RewardAdInteractionListener (play). Other callbacks return null.
     */
    private static final class RewardListener implements InvocationHandler {
        private final RequestState st;

        RewardListener(RequestState st) {
            this.st = st;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            if ("onRewardVideoAdLoad".equals(name) || "onRewardVideoCached".equals(name)) {
                // Load and cached can both deliver the ad. Only the first non-null one is kept and
                // given the play listener.
                if (st.ad == null && args != null && args.length > 0 && args[0] != null) {
                    st.ad = args[0];
                    Class<?> listenerCls = Class.forName(SDK + "TTRewardVideoAd$RewardAdInteractionListener");
                    Object listener = Proxy.newProxyInstance(
                            listenerCls.getClassLoader(), new Class<?>[]{listenerCls}, this);
                    Class.forName(SDK + "TTRewardVideoAd")
                            .getMethod("setRewardAdInteractionListener", listenerCls).invoke(st.ad, listener);
                }
                // A cache callback that comes while the ad shows leaves it showing.
                if ("loading".equals(st.state)) {
                    st.state = "loaded";
                    st.errMsg = "";
                }
            } else if ("onError".equals(name)) {
                st.state = "error";
                // The message is the code and message joined by a space.
                st.errMsg = args != null && args.length > 1 ? args[0] + " " + args[1] : "load error";
                Log.w(TAG, name + " " + st.errMsg);
            } else if ("onVideoError".equals(name)) {
                st.state = "error";
                st.errMsg = "video error";
            } else if ("onAdShow".equals(name)) {
                st.state = "showing";
            } else if ("onAdClose".equals(name)) {
                st.state = "closed";
            } else if ("onRewardArrived".equals(name) && args != null && Boolean.TRUE.equals(args[0])) {
                st.rewarded = true;
                Object extra = args.length > 2 ? args[2] : null;
                if (extra instanceof Bundle && ((Bundle) extra).get("transId") != null) {
                    st.transId = String.valueOf(((Bundle) extra).get("transId"));
                }
                // Without an SDK id, one built from the request id keeps transId non-empty.
                if (st.transId.isEmpty()) {
                    st.transId = "pangle-" + st.requestId;
                }
            }
            return null;
        }
    }
}
