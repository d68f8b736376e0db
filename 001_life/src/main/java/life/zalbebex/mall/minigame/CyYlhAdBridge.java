/*
 * Bridges a JSON-string API to the GDT rewarded-video SDK through reflection alone, so this class
 * compiles without the SDK classes. configure stores the enable flag and app id and calls
 * ensureInit, which needs an Activity passed to bindActivity first. loadReward creates a
 * RequestState under a random id, posts the SDK load to the main thread and returns at once.
 * Callers then use that id to poll, attach auction results, report a loss, show and dispose. SDK
 * callbacks arrive through a proxy listener that advances the request state and copies price,
 * request id and creative id; stateJson returns these values from every per-request call.
 */
package life.zalbebex.mall.minigame;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优量汇（GDT）激励视频 SDK 反射桥接。
 */
public final class CyYlhAdBridge {

    private static final String TAG = "CyYlhAd";
    /**
     * SDK construction, loading and showing are posted through this main-looper handler, so
     * loadReward and showReward return before that work runs.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Static configuration written by configure and read by ensureInit and loadReward; volatile so
     * a write made on one thread is visible to the next call on another.
     */
    private static volatile boolean sConfigured;
    private static volatile boolean sEnabled;
    private static volatile String sAppId = "";
    /**
     * Set once init succeeds; ensureInit then returns ready without touching the SDK again.
     * configure with enabled false clears it.
     */
    private static volatile boolean sSdkReady;
    /**
     * Last init failure text; extractError falls back to it when the JSON from ensureInit carries
     * no errMsg.
     */
    private static volatile String sInitError = "";

    /**
     * Held weakly so the bridge does not keep a finished Activity alive; once it is cleared, init,
     * load and show report "no activity".
     */
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);

    /**
     * Each request made by loadReward stays here until dispose removes it; a concurrent map
     * because caller threads and posted main-thread work both look entries up.
     */
    private static final Map<String, RequestState> REQUESTS = new ConcurrentHashMap<>();

    private CyYlhAdBridge() {
    }

    public static void bindActivity(Activity activity) {
        // Replaces any earlier binding; the most recently bound Activity is the one used for init,
        // load and show.
        sActivity = new WeakReference<>(activity);
    }

    public static void unbindActivity(Activity activity) {
        // Clears only when the argument is the Activity currently held, so an old Activity
        // unbinding after a new one was bound does not drop the new one.
        if (sActivity.get() == activity) {
            sActivity = new WeakReference<>(null);
        }
    }

    /** 配置格式：{@code {"enabled":true,"appId":"..."}} */
    public static String configure(String configJson) {
        // A null argument is parsed as an empty object, which leaves ads disabled. Disabled
        // returns ok with ready false, enabled with a blank appId fails, and otherwise the result
        // is that of ensureInit. Malformed JSON throws before any field is written, so earlier
        // enabled and appId values stay in place.
        try {
            JSONObject cfg = new JSONObject(configJson == null ? "{}" : configJson);
            sEnabled = cfg.optBoolean("enabled", false);
            sAppId = cfg.optString("appId", "").trim();
            sConfigured = true;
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
            return ensureInit();
        } catch (Throwable t) {
            sInitError = String.valueOf(t.getMessage());
            return failResult(sInitError);
        }
    }

    public static String ensureInit() {
        // Checks run in order: enabled, app id, already ready, bound Activity; only the last path
        // touches the SDK. The early failures return an error without changing sInitError.
        if (!sEnabled) {
            return failResult("ads disabled");
        }
        if (sAppId.isEmpty()) {
            return failResult("missing appId");
        }
        if (sSdkReady) {
            return okResult("ready", true);
        }
        Activity activity = sActivity.get();
        if (activity == null) {
            return failResult("no activity");
        }
        try {
            // The runtime loader and the device-id warm-up run on every attempt until init
            // succeeds, before the SDK class is looked up.
            CyGdtRuntimeLoader.ensureLoaded(activity.getApplicationContext());
            CyDeviceIdHelper.warmUp(activity.getApplicationContext());
            Class<?> gdtSdk = Class.forName("com.qq.e.comm.managers.GDTAdSdk");
            Context appCtx = activity.getApplicationContext();
            if (!invokeYlhInit(gdtSdk, appCtx)) {
                sInitError = "GDTAdSdk init API not found";
                return failResult(sInitError);
            }
            sSdkReady = true;
            sInitError = "";
            return okResult("ready", true);
        } catch (ClassNotFoundException e) {
            sInitError = "ylh sdk missing";
            Log.w(TAG, "YLH/GDT SDK not on classpath", e);
            return failResult(sInitError);
        } catch (Throwable t) {
            sInitError = String.valueOf(t.getMessage());
            Log.e(TAG, "init failed", t);
            return failResult(sInitError);
        }
    }

    /** 优先 initWithoutStart + start；旧 init 为兜底。 */
    private static boolean invokeYlhInit(Class<?> gdtSdk, Context appCtx) throws Exception {
        // Scans the public methods once; when a name has several matching overloads, the last one
        // getMethods returns is kept. initWithoutStart is preferred over the older init, and start
        // is only called on that path. Two parameters get the context and app id; any other count
        // gets a null third argument. Returns false when neither init form exists.
        Method initWithoutStart = null;
        Method legacyInit = null;
        Method startMethod = null;
        for (Method m : gdtSdk.getMethods()) {
            String name = m.getName();
            int n = m.getParameterTypes().length;
            if ("initWithoutStart".equals(name) && n >= 2) {
                initWithoutStart = m;
            } else if ("start".equals(name)) {
                startMethod = m;
            } else if ("init".equals(name) && n >= 2) {
                legacyInit = m;
            }
        }
        if (initWithoutStart != null) {
            if (initWithoutStart.getParameterTypes().length == 2) {
                initWithoutStart.invoke(null, appCtx, sAppId);
            } else {
                initWithoutStart.invoke(null, appCtx, sAppId, null);
            }
            if (startMethod != null) {
                invokeYlhStart(startMethod);
            } else {
                Log.w(TAG, "GDTAdSdk.start not found after initWithoutStart");
            }
            Log.i(TAG, "YLH initWithoutStart+start ok");
            return true;
        }
        if (legacyInit != null) {
            if (legacyInit.getParameterTypes().length == 2) {
                legacyInit.invoke(null, appCtx, sAppId);
            } else {
                legacyInit.invoke(null, appCtx, sAppId, null);
            }
            Log.i(TAG, "YLH legacy GDTAdSdk.init ok");
            return true;
        }
        return false;
    }

    private static void invokeYlhStart(Method startMethod) {
        // A start without parameters is called directly. Otherwise the first parameter type, if it
        // is an interface, gets a proxy that only logs success or failure, and a non-interface
        // type gets null. Any failure is logged and swallowed, so init still counts as done.
        try {
            Class<?>[] p = startMethod.getParameterTypes();
            if (p.length == 0) {
                startMethod.invoke(null);
                return;
            }
            Class<?> listenerCls = p[0];
            Object listener = null;
            if (listenerCls != null && listenerCls.isInterface()) {
                listener = Proxy.newProxyInstance(
                        listenerCls.getClassLoader(),
                        new Class<?>[]{listenerCls},
                        (proxy, method, args) -> {
                            String n = method.getName();
                            if ("onStartSuccess".equals(n)) {
                                Log.i(TAG, "GDT start success");
                            } else if ("onStartFailed".equals(n)) {
                                Log.e(TAG, "GDT start failed: " + (args != null && args.length > 0 ? args[0] : null));
                            }
                            return null;
                        });
            }
            startMethod.invoke(null, listener);
        } catch (Throwable t) {
            Log.w(TAG, "GDT start invoke failed", t);
        }
    }

    public static String loadReward(String adUnitId) {
        // The shorter overloads fill the missing arguments with empty strings, a zero bid and no
        // last ad ids.
        return loadReward(adUnitId, "", "");
    }

    public static String loadReward(String adUnitId, String rewardToken, String userId) {
        return loadReward(adUnitId, rewardToken, userId, "", 0L);
    }

    public static String loadReward(String adUnitId, String rewardToken, String userId,
                                    String renderToken, long bidPriceFen) {
        return loadReward(adUnitId, rewardToken, userId, renderToken, bidPriceFen, "");
    }

    public static String loadReward(String adUnitId, String rewardToken, String userId,
                                    String renderToken, long bidPriceFen, String lastAdIds) {
        // The request is registered before any check, so even an error result can be polled by its
        // id; the id is a UUID with its dashes removed.
        String requestId = UUID.randomUUID().toString().replace("-", "");
        RequestState st = new RequestState(requestId, "reward");
        st.rewardToken = rewardToken == null ? "" : rewardToken.trim();
        st.userId = userId == null ? "" : userId.trim();
        st.renderToken = renderToken == null ? "" : renderToken.trim();
        st.lastAdIds = lastAdIds == null ? "" : lastAdIds.trim();
        // Negative bids are clamped to zero. A bid in fen becomes micros of the yuan unit: 250 fen
        // is 2.5 yuan, which gives 2,500,000 micros.
        st.bidPriceFen = Math.max(0L, bidPriceFen);
        if (st.bidPriceFen > 0L) {
            st.ecpmMicros = Math.round((st.bidPriceFen / 100.0) * 1_000_000L);
        }
        // c2sMode is true when there is no render token or the token starts with "c2s:"; only
        // otherwise is the token handed to the SDK at load.
        st.c2sMode = st.renderToken.isEmpty() || st.renderToken.startsWith("c2s:");
        REQUESTS.put(requestId, st);

        if (!sEnabled) {
            st.state = "error";
            st.errMsg = "ads disabled";
            return stateJson(st);
        }
        String slotId = adUnitId == null ? "" : adUnitId.trim();
        if (slotId.isEmpty()) {
            st.state = "error";
            st.errMsg = "missing adUnitId";
            return stateJson(st);
        }
        // The init result is used only for its error text; readiness is read from sSdkReady after
        // the call.
        String initRaw = ensureInit();
        if (!sSdkReady) {
            st.state = "error";
            st.errMsg = extractError(initRaw, sInitError);
            return stateJson(st);
        }
        // The state is set before posting so the returned JSON already says loading; doLoadReward
        // and the listener move it on from there.
        st.state = "loading";
        MAIN.post(() -> doLoadReward(st, slotId));
        return stateJson(st);
    }

    /** 竞价赢后回传动态 token + 商户中标价（分） */
    public static String attachAuctionResult(String requestId, String rewardToken, long bidPriceFen) {
        return attachAuctionResult(requestId, rewardToken, bidPriceFen, 0L);
    }

    /** 竞价赢后回传动态 token + 中标价（分）+ 次价（分，供 sendWinNotification） */
    public static String attachAuctionResult(String requestId, String rewardToken, long bidPriceFen,
                                             long highestLossPriceFen) {
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        // A blank token keeps the earlier one, and a zero or negative bid keeps the earlier price
        // and micros, recomputed as in loadReward when a new bid arrives.
        if (rewardToken != null && !rewardToken.trim().isEmpty()) {
            st.rewardToken = rewardToken.trim();
        }
        if (bidPriceFen > 0L) {
            st.bidPriceFen = bidPriceFen;
            st.ecpmMicros = Math.round((bidPriceFen / 100.0) * 1_000_000L);
        }
        // The loss price is replaced on every call, clamped at zero, and is later sent by
        // notifyWinIfNeeded before showing.
        st.highestLossPriceFen = Math.max(0L, highestLossPriceFen);
        // When doLoadReward has already built the ad, the verification options are set again so
        // the updated token or user id reaches it.
        if (st.ad != null) {
            applyServerSideVerificationOptions(st.ad.getClass(), st.ad, st);
        }
        return stateJson(st);
    }

    /** {@code Ad.sendLossNotification(winPrice, adnId)} */
    public static String notifyLoss(String requestId, long winPrice, String adnId) {
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        Object ad = st.ad;
        if (ad == null) {
            return failResult("ad missing");
        }
        try {
            // The win price is clamped at zero and narrowed to int. The info map carries each
            // value under both camel-case and upper-case keys. When neither map method succeeds,
            // the three-argument form is called; if it is missing, the exception reaches the catch
            // and an error is returned.
            int price = (int) Math.max(0L, winPrice);
            String adn = adnId == null || adnId.trim().isEmpty() ? "10001" : adnId.trim();
            Map<String, Object> info = new HashMap<>();
            info.put("winPrice", price);
            info.put("lossReason", 1);
            info.put("adnId", adn);
            info.put("WIN_PRICE", price);
            info.put("LOSS_REASON", 1);
            info.put("ADN_ID", adn);
            boolean sent = invokeFirst(ad, info, new String[]{
                    "sendLossNotification",
                    "sendLossNotificationWithInfo"
            }, true);
            if (!sent) {
                ad.getClass().getMethod("sendLossNotification", int.class, int.class, String.class)
                        .invoke(ad, price, 1, adn);
                sent = true;
            }
            // Reached only after one of the calls returned, so the logged sent flag is true here.
            // A lost request is no longer loaded, so showReward will not show it.
            st.state = "lost";
            Log.i(TAG, "sendLossNotification winPrice=" + price + " adn=" + adn + " sent=" + sent);
            return stateJson(st);
        } catch (Throwable t) {
            Log.w(TAG, "notifyLoss failed", t);
            return failResult(String.valueOf(t.getMessage()));
        }
    }

    /**
     * 读取 GDT buyerId + SDKInfo，不加载广告。
     * 成功 JSON 含 ok、provider、buyerId、sdkInfo、wxInstalled 及设备信息。
     */
    public static String getBiddingProbe(String slotId) {
        // Needs a ready SDK and a bound Activity. Buyer id and SDK info for the given slot are
        // read from the manager, first through the current manager class and then through the
        // legacy singleton if anything on that path throws; the result is ok only when both
        // strings are non-empty.
        try {
            String initRaw = ensureInit();
            if (!sSdkReady) {
                return failResult(extractError(initRaw, sInitError));
            }
            Activity activity = sActivity.get();
            if (activity == null) {
                return failResult("no activity");
            }
            CyGdtRuntimeLoader.ensureLoaded(activity.getApplicationContext());
            String pid = slotId == null ? "" : slotId.trim();
            String buyerId = "";
            String sdkInfo = "";
            Throwable last = null;
            try {
                Class<?> gdtSdk = Class.forName("com.qq.e.comm.managers.GDTAdSdk");
                Object manager = null;
                // Both getter spellings are tried; a getter that exists but returns null moves on
                // to the next one.
                for (String getter : new String[]{"getGDTAdManger", "getGDTAdManager"}) {
                    try {
                        Method mg = gdtSdk.getMethod(getter);
                        manager = mg.invoke(null);
                        if (manager != null) {
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (manager == null) {
                    throw new IllegalStateException("GDTAdSdk manager unavailable");
                }
                Class<?> mgrCls = manager.getClass();
                try {
                    // The Map form is called with null; the no-argument form is the fallback only
                    // when the Map form does not exist.
                    Object bid = mgrCls.getMethod("getBuyerId", Map.class).invoke(manager, (Object) null);
                    buyerId = bid != null ? String.valueOf(bid) : "";
                } catch (NoSuchMethodException ignored) {
                    Object bid = mgrCls.getMethod("getBuyerId").invoke(manager);
                    buyerId = bid != null ? String.valueOf(bid) : "";
                }
                Object si = mgrCls.getMethod("getSDKInfo", String.class).invoke(manager, pid);
                if (si != null) {
                    sdkInfo = String.valueOf(si);
                }
            } catch (Throwable t) {
                // Any failure on the primary path, including a null manager, switches to the
                // legacy class. A buyer id read before the failure stays unless the legacy path
                // overwrites it.
                Log.w(TAG, "getBiddingProbe via GDTAdSdk manager failed, try legacy GDTADManager", t);
                try {
                    Class<?> legacy = Class.forName("com.qq.e.comm.managers.GDTADManager");
                    Object inst = legacy.getMethod("getInstance").invoke(null);
                    try {
                        Object bid = legacy.getMethod("getBuyerId", Map.class).invoke(inst, (Object) null);
                        buyerId = bid != null ? String.valueOf(bid) : "";
                    } catch (NoSuchMethodException ignored) {
                        Object bid = legacy.getMethod("getBuyerId").invoke(inst);
                        buyerId = bid != null ? String.valueOf(bid) : "";
                    }
                    Object si = legacy.getMethod("getSDKInfo", String.class).invoke(inst, pid);
                    if (si != null) {
                        sdkInfo = String.valueOf(si);
                    }
                } catch (Throwable t2) {
                    last = t2;
                }
            }
            // The first check only picks a different error message for the case where the legacy
            // path also failed with nothing read; the second rejects every case where either value
            // is still empty.
            if (last != null && buyerId.isEmpty() && sdkInfo.isEmpty()) {
                return failResult("probe unavailable: " + last.getMessage());
            }
            if (buyerId.isEmpty() || sdkInfo.isEmpty()) {
                Log.w(TAG, "getBiddingProbe empty buyerId/sdkInfo buyerLen=" + buyerId.length()
                        + " sdkInfoLen=" + sdkInfo.length());
                return failResult("probe empty buyerId/sdkInfo");
            }
            Log.i(TAG, "getBiddingProbe ok buyerLen=" + buyerId.length()
                    + " sdkInfoLen=" + sdkInfo.length() + " posId=" + pid);
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("provider", "YLH");
            out.put("buyerId", buyerId);
            out.put("sdkInfo", sdkInfo);
            // Adds the result of isWeChatInstalled, then the screen, device and identifier fields.
            out.put("wxInstalled", isWeChatInstalled(activity));
            appendDeviceProbe(activity, out);
            return out.toString();
        } catch (Throwable t) {
            Log.e(TAG, "getBiddingProbe failed", t);
            return failResult(String.valueOf(t.getMessage()));
        }
    }

    private static void appendDeviceProbe(Activity activity, JSONObject out) {
        if (activity == null || out == null) {
            return;
        }
        // Fields are added in order; if a step throws, the fields already put stay in the output
        // and the probe is still returned as ok.
        try {
            Context ctx = activity.getApplicationContext();
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            out.put("width", dm.widthPixels);
            out.put("height", dm.heightPixels);
            out.put("make", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
            out.put("model", Build.MODEL == null ? "" : Build.MODEL);
            out.put("os", "android");
            out.put("osv", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
            out.put("deviceType", 1);
            // A null default locale falls back to "zh".
            out.put("language", Locale.getDefault() == null
                    ? "zh" : Locale.getDefault().getLanguage());
            // Both identifiers come from CyDeviceIdHelper; only their lengths are written to the
            // log.
            String androidId = CyDeviceIdHelper.androidId(ctx);
            String oaid = CyDeviceIdHelper.oaid(ctx);
            out.put("androidId", androidId);
            out.put("oaid", oaid);
            Log.i(TAG, "deviceProbe androidIdLen=" + out.optString("androidId", "").length()
                    + " oaidLen=" + out.optString("oaid", "").length());
            out.put("connectionType", 2);
            // The user-agent string is assembled locally from the OS release and model.
            out.put("ua", "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE
                    + "; " + Build.MODEL + ") AppleWebKit/537.36"
                    + " (KHTML, like Gecko) Mobile Safari/537.36");
        } catch (Throwable t) {
            Log.w(TAG, "appendDeviceProbe failed", t);
        }
    }

    public static String showReward(String requestId) {
        // Only a loaded request is shown; any other state is returned unchanged, so a repeat call
        // while showing does not post a second show.
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        if (!"loaded".equals(st.state)) {
            return stateJson(st);
        }
        // Setting showing before posting is what blocks that repeat call.
        st.state = "showing";
        MAIN.post(() -> doShowReward(st));
        return stateJson(st);
    }

    public static String poll(String requestId) {
        // Only reads: returns the current snapshot of the request without calling the SDK.
        RequestState st = REQUESTS.get(requestId == null ? "" : requestId);
        if (st == null) {
            return failResult("unknown request");
        }
        return stateJson(st);
    }

    public static String dispose(String requestId) {
        // Removes the entry whatever its state, and an unknown id still returns ok; later poll or
        // show calls with that id report an unknown request.
        REQUESTS.remove(requestId == null ? "" : requestId);
        return okResult("disposed", sSdkReady);
    }

    private static void doLoadReward(RequestState st, String slotId) {
        // Runs on the main thread. The Activity is read again here because it may have been
        // unbound after loadReward posted this work.
        Activity activity = sActivity.get();
        if (activity == null) {
            st.state = "error";
            st.errMsg = "no activity";
            return;
        }
        try {
            CyGdtRuntimeLoader.ensureLoaded(activity.getApplicationContext());
            // The proxy forwards every callback of the SDK listener to a RewardListener bound to
            // this request.
            Class<?> listenerCls = Class.forName("com.qq.e.ads.rewardvideo.RewardVideoADListener");
            Object listener = Proxy.newProxyInstance(
                    listenerCls.getClassLoader(),
                    new Class<?>[]{listenerCls},
                    new RewardListener(st));
            Class<?> rewardCls = Class.forName("com.qq.e.ads.rewardvideo.RewardVideoAD");
            Context appCtx = activity.getApplicationContext();
            // Same test as c2sMode: only a token not marked "c2s:" goes into the five-argument
            // constructors.
            boolean useRenderToken = !st.c2sMode && st.renderToken != null && !st.renderToken.isEmpty()
                    && !st.renderToken.startsWith("c2s:");
            Object ad = null;
            // 带服务端 token 时优先用五参构造函数，第 5 参传入 token。
            if (useRenderToken) {
                try {
                    ad = rewardCls.getConstructor(
                            Context.class, String.class, listenerCls,
                            boolean.class, String.class)
                            .newInstance(appCtx, slotId, listener, true, st.renderToken);
                    Log.i(TAG, "RewardVideoAD s2s token constructor tokenLen=" + st.renderToken.length());
                } catch (NoSuchMethodException e) {
                    try {
                        ad = rewardCls.getConstructor(
                                Activity.class, String.class, listenerCls,
                                boolean.class, String.class)
                                .newInstance(activity, slotId, listener, true, st.renderToken);
                        Log.i(TAG, "RewardVideoAD s2s token Activity constructor tokenLen=" + st.renderToken.length());
                    } catch (NoSuchMethodException e2) {
                        Log.w(TAG, "RewardVideoAD token constructor missing, fallback + setLoadAdParams");
                    } catch (Throwable t2) {
                        Log.w(TAG, "RewardVideoAD s2s token Activity constructor failed", t2);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "RewardVideoAD s2s token constructor failed", t);
                }
            }
            // Without a token, or when both token constructors are missing or fail, the plain
            // constructors are tried from Context with the boolean flag down to Activity without
            // it. If the last one is missing as well, the exception reaches the outer catch and
            // the request becomes an error.
            if (ad == null) {
                try {
                    ad = rewardCls.getConstructor(
                            Context.class, String.class, listenerCls, boolean.class)
                            .newInstance(appCtx, slotId, listener, true);
                } catch (NoSuchMethodException e) {
                    try {
                        ad = rewardCls.getConstructor(
                                Context.class, String.class, listenerCls)
                                .newInstance(appCtx, slotId, listener);
                    } catch (NoSuchMethodException e2) {
                        try {
                            ad = rewardCls.getConstructor(
                                    Activity.class, String.class, listenerCls, boolean.class)
                                    .newInstance(activity, slotId, listener, true);
                        } catch (NoSuchMethodException e3) {
                            ad = rewardCls.getConstructor(
                                    Activity.class, String.class, listenerCls)
                                    .newInstance(activity, slotId, listener);
                        }
                    }
                }
            }
            // The ad is stored before options and load so attachAuctionResult, notifyLoss and show
            // can reach it; verification options and load params are applied before loadAD is
            // invoked.
            st.ad = ad;
            applyServerSideVerificationOptions(rewardCls, ad, st);
            applyLoadAdParams(rewardCls, ad, st);
            rewardCls.getMethod("loadAD").invoke(ad);
        } catch (Throwable t) {
            st.state = "error";
            st.errMsg = String.valueOf(t.getMessage());
            Log.e(TAG, "loadReward failed", t);
        }
    }

    private static void applyLoadAdParams(Class<?> rewardCls, Object ad, RequestState st) {
        // Does nothing unless there is a server token or last ad ids. For the token,
        // setPassThroughInfo is tried, then a Map dev extra under two keys, then a JSON string dev
        // extra. A setter that exists but throws ends the whole step in the catch, and
        // setLoadAdParams is then not called.
        if (st == null) {
            return;
        }
        boolean hasToken = !st.c2sMode && st.renderToken != null && !st.renderToken.isEmpty()
                && !st.renderToken.startsWith("c2s:");
        boolean hasLastAd = st.lastAdIds != null && !st.lastAdIds.isEmpty();
        if (!hasToken && !hasLastAd) {
            return;
        }
        try {
            Class<?> loadCls = Class.forName("com.qq.e.comm.constants.LoadAdParams");
            Object params = loadCls.getConstructor().newInstance();
            boolean applied = false;
            if (hasToken) {
                try {
                    loadCls.getMethod("setPassThroughInfo", String.class).invoke(params, st.renderToken);
                    applied = true;
                } catch (NoSuchMethodException ignored) {
                }
                if (!applied) {
                    try {
                        Map<String, Object> extra = new HashMap<>();
                        extra.put("token", st.renderToken);
                        extra.put("s2s_token", st.renderToken);
                        loadCls.getMethod("setDevExtra", Map.class).invoke(params, extra);
                        applied = true;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                if (!applied) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("token", st.renderToken);
                        loadCls.getMethod("setDevExtra", String.class).invoke(params, extra.toString());
                        applied = true;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            }
            if (hasLastAd) {
                boolean lastAdApplied = applyLastAdIds(loadCls, params, st.lastAdIds);
                applied = applied || lastAdApplied;
            }
            // Called even when no setter applied, so the ad then receives a params object with
            // nothing set on it.
            rewardCls.getMethod("setLoadAdParams", loadCls).invoke(ad, params);
            Log.i(TAG, "setLoadAdParams applied=" + applied
                    + " tokenLen=" + (hasToken ? st.renderToken.length() : 0)
                    + " lastAdIds=" + (hasLastAd ? st.lastAdIds : ""));
        } catch (Throwable t) {
            Log.w(TAG, "setLoadAdParams failed", t);
        }
    }

    private static boolean applyLastAdIds(Class<?> loadCls, Object params, String lastAdIds) {
        // Sets the ids through setLastAdIds and also through the first Map setter that exists, so
        // both can succeed. The JSON string form is tried only when neither did. Returns whether
        // any setter was applied.
        if (loadCls == null || params == null || lastAdIds == null || lastAdIds.isEmpty()) {
            return false;
        }
        boolean applied = false;
        try {
            loadCls.getMethod("setLastAdIds", String.class).invoke(params, lastAdIds);
            applied = true;
        } catch (Throwable ignored) {
        }
        Map<String, Object> extra = new HashMap<>();
        extra.put("last_ad_ids", lastAdIds);
        extra.put("lastAdIds", lastAdIds);
        for (String setter : new String[]{"setDevExtra", "setDictionary", "setExtraInfo"}) {
            try {
                loadCls.getMethod(setter, Map.class).invoke(params, extra);
                applied = true;
                break;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
                Log.w(TAG, setter + " last_ad_ids failed", t);
            }
        }
        if (!applied) {
            try {
                JSONObject extraJson = new JSONObject();
                extraJson.put("last_ad_ids", lastAdIds);
                loadCls.getMethod("setDevExtra", String.class).invoke(params, extraJson.toString());
                applied = true;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
                Log.w(TAG, "setDevExtra last_ad_ids failed", t);
            }
        }
        return applied;
    }

    private static void doShowReward(RequestState st) {
        // Runs on the main thread; a missing Activity or ad turns the request into an error
        // instead of showing.
        Activity activity = sActivity.get();
        if (activity == null) {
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
            // The win notification goes out before showAD; a throw from either show form marks the
            // request as an error.
            notifyWinIfNeeded(ad, st);
            try {
                ad.getClass().getMethod("showAD", Activity.class).invoke(ad, activity);
            } catch (NoSuchMethodException e) {
                ad.getClass().getMethod("showAD").invoke(ad);
            }
        } catch (Throwable t) {
            st.state = "error";
            st.errMsg = String.valueOf(t.getMessage());
            Log.e(TAG, "showReward failed", t);
        }
    }

    /** 展示前对竞价广告回传中标价。 */
    private static void notifyWinIfNeeded(Object ad, RequestState st) {
        // Skipped when no positive bid is known. For a 250 fen bid with a 180 fen loss price, 250
        // is sent as the expected cost and 180 as the highest loss price.
        if (ad == null || st == null || st.bidPriceFen <= 0L) {
            return;
        }
        try {
            // The bid is already in whole fen; Math.round takes it as a float and caps values above
            // the int range.
            int ecpmCent = Math.round(st.bidPriceFen);
            int highestLossCent = (int) Math.max(0L, st.highestLossPriceFen);
            try {
                // The int form is preferred; the long form receives the fen value unchanged.
                ad.getClass().getMethod("setBidECPM", int.class).invoke(ad, ecpmCent);
            } catch (NoSuchMethodException e) {
                try {
                    ad.getClass().getMethod("setBidECPM", long.class).invoke(ad, st.bidPriceFen);
                } catch (NoSuchMethodException ignored) {
                }
            }
            // 同时放入驼峰键与大写常量键
            Map<String, Object> info = new HashMap<>();
            info.put("expectCostPrice", ecpmCent);
            info.put("highestLossPrice", highestLossCent);
            info.put("EXPECT_COST_PRICE", ecpmCent);
            info.put("HIGHEST_LOSS_PRICE", highestLossCent);
            boolean sent = invokeFirst(ad, info, new String[]{
                    "sendWinNotification",
                    "sendWinNotificationWithInfo"
            }, true);
            // The single-int form is the last fallback; if it is missing, only sent=false is
            // logged.
            if (!sent) {
                try {
                    ad.getClass().getMethod("sendWinNotification", int.class).invoke(ad, ecpmCent);
                    sent = true;
                } catch (NoSuchMethodException ignored) {
                }
            }
            Log.i(TAG, "sendWinNotification expectCostPrice=" + ecpmCent
                    + " highestLossPrice=" + highestLossCent + " sent=" + sent);
        } catch (Throwable t) {
            Log.w(TAG, "sendWinNotification failed", t);
        }
    }

    private static boolean invokeFirst(Object ad, Map<String, Object> info, String[] names, boolean withMap) {
        // Tries each name in order and stops at the first call that returns. A missing method
        // moves on silently; a method that exists but throws is logged and the next name is still
        // tried. Returns false when no call succeeded.
        if (ad == null || names == null) {
            return false;
        }
        for (String name : names) {
            try {
                if (withMap) {
                    ad.getClass().getMethod(name, Map.class).invoke(ad, info);
                } else {
                    ad.getClass().getMethod(name).invoke(ad);
                }
                return true;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
                Log.w(TAG, name + " invoke failed", t);
            }
        }
        return false;
    }

    private static boolean isWeChatInstalled(Context ctx) {
        // Any exception from the package lookup, including the package not being found, counts as
        // not installed.
        try {
            ctx.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void applyEcpmValue(RequestState st, Object ecpmVal) {
        // Does nothing once both micros and fen are set, so a price from loadReward or
        // attachAuctionResult is not overwritten by the SDK value. A value whose text fails to
        // parse is swallowed.
        if (st == null || ecpmVal == null) {
            return;
        }
        if (st.ecpmMicros > 0L && st.bidPriceFen > 0L) {
            return;
        }
        try {
            double ecpm = Double.parseDouble(String.valueOf(ecpmVal).trim());
            // 负值表示无价；尚无价格时记为 -1
            if (ecpm < 0d) {
                if (st.ecpmMicros == 0L) {
                    // Because the fill checks below test for a value of zero or less, a later
                    // positive eCPM still replaces this -1.
                    st.ecpmMicros = -1L;
                }
                return;
            }
            if (ecpm == 0d) {
                return;
            }
            // ≥1 视为分；<1 视为元。
            if (ecpm >= 1d) {
                // Only fields still at zero or below are filled. For example, 150 becomes
                // 1,500,000 micros and 150 fen, while 0.5 takes the other branch and becomes
                // 500,000 micros and 50 fen.
                if (st.ecpmMicros <= 0L) {
                    st.ecpmMicros = Math.round(ecpm * 10_000d);
                }
                if (st.bidPriceFen <= 0L) {
                    st.bidPriceFen = Math.round(ecpm);
                }
            } else {
                if (st.ecpmMicros <= 0L) {
                    st.ecpmMicros = Math.round(ecpm * 1_000_000d);
                }
                if (st.bidPriceFen <= 0L) {
                    st.bidPriceFen = Math.round(ecpm * 100d);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** 从 getExtraInfo 读取 request_id（或 requestId） */
    private static void captureSdkRequestId(RequestState st) {
        // Only the first non-blank id is kept, and later callbacks return early. getExtraInfo must
        // return a Map; any other type is ignored.
        if (st == null || st.ad == null) {
            return;
        }
        if (st.sdkRequestId != null && !st.sdkRequestId.isEmpty()) {
            return;
        }
        try {
            Object extra = st.ad.getClass().getMethod("getExtraInfo").invoke(st.ad);
            if (!(extra instanceof Map)) {
                return;
            }
            Map<?, ?> map = (Map<?, ?>) extra;
            Object rid = map.get("request_id");
            if (rid == null) {
                rid = map.get("requestId");
            }
            if (rid != null && !String.valueOf(rid).trim().isEmpty()) {
                st.sdkRequestId = String.valueOf(rid).trim();
                Log.i(TAG, "getExtraInfo request_id=" + st.sdkRequestId);
            }
        } catch (Throwable t) {
            Log.w(TAG, "getExtraInfo request_id unavailable", t);
        }
    }

    /**
     * 从 getExtraInfo 中找数字 creativeId；找不到时记录全部键值。
     */
    private static void captureCreativeId(RequestState st) {
        // Same once-only rule as the request id: a stored creative id stops any further search.
        if (st == null || st.ad == null) {
            return;
        }
        if (st.creativeId != null && !st.creativeId.isEmpty()) {
            return;
        }
        try {
            Object extra = st.ad.getClass().getMethod("getExtraInfo").invoke(st.ad);
            if (!(extra instanceof Map)) {
                return;
            }
            String cid = findNumericAdId((Map<?, ?>) extra, 0);
            if (!cid.isEmpty()) {
                st.creativeId = cid;
                Log.i(TAG, "getExtraInfo creativeId=" + cid);
                return;
            }
            // When no id is found, a comma-separated key=value dump is logged, with values over 96
            // characters cut and marked by an ellipsis. Nothing is stored, so the next callback
            // searches again.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) extra).entrySet()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                String v = String.valueOf(e.getValue());
                if (v.length() > 96) {
                    v = v.substring(0, 96) + "…";
                }
                sb.append(e.getKey()).append('=').append(v);
            }
            Log.i(TAG, "getExtraInfo keys=" + ((Map<?, ?>) extra).keySet() + " dump=" + sb);
        } catch (Throwable t) {
            Log.w(TAG, "getExtraInfo creativeId unavailable", t);
        }
    }

    /** 在 getExtraInfo 树中递归找 creativeId（数字 ad_id）。 */
    private static String findNumericAdId(Object node, int depth) {
        // Depth counts nested containers, and a branch deeper than 5 is abandoned. A JSONObject
        // becomes a Map at the same depth, arrays and iterables are scanned in order, and the
        // first hit anywhere wins.
        if (node == null || depth > 5) {
            return "";
        }
        if (node instanceof JSONObject) {
            return findNumericAdId(toJavaMap((JSONObject) node), depth);
        }
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length(); i++) {
                String hit = findNumericAdId(arr.opt(i), depth + 1);
                if (!hit.isEmpty()) {
                    return hit;
                }
            }
            return "";
        }
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            // On each map these keys are checked in this order before any child is entered, so a
            // listed key at this level beats any deeper match.
            String[] keys = {"cid", "crid", "aid", "ad_id", "adId", "creative_id", "creativeId", "adid"};
            for (String k : keys) {
                String v = asDigitId(map.get(k));
                if (!v.isEmpty()) {
                    return v;
                }
            }
            for (Object child : map.values()) {
                String hit = findNumericAdId(child, depth + 1);
                if (!hit.isEmpty()) {
                    return hit;
                }
            }
            return "";
        }
        if (node instanceof Iterable) {
            for (Object child : (Iterable<?>) node) {
                String hit = findNumericAdId(child, depth + 1);
                if (!hit.isEmpty()) {
                    return hit;
                }
            }
            return "";
        }
        // Leaf strings of at least 8 characters that look like a JSON object or array are parsed
        // and searched one level deeper. For {"ext":"{\"ad_id\":\"1234567890\"}"} the key list
        // misses, the ext string parses to an object, and its 10-digit ad_id is returned.
        String s = String.valueOf(node).trim();
        if (s.length() >= 8 && !"null".equalsIgnoreCase(s)
            && ((s.startsWith("{") && s.endsWith("}")) || (s.startsWith("[") && s.endsWith("]")))) {
            try {
                return s.startsWith("{")
                    ? findNumericAdId(new JSONObject(s), depth + 1)
                    : findNumericAdId(new JSONArray(s), depth + 1);
            } catch (Throwable ignored) {
                return "";
            }
        }
        return "";
    }

    private static Map<String, Object> toJavaMap(JSONObject json) {
        // A one-level copy: nested JSON values stay JSON objects and are converted only when the
        // search reaches them.
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String k = it.next();
            map.put(k, json.opt(k));
        }
        return map;
    }

    private static String asDigitId(Object value) {
        // Accepts only 8 to 24 characters that all pass Character.isDigit. Numbers are checked
        // through their string form, so a Long 1234567890 passes and 1234567 does not.
        if (value == null) {
            return "";
        }
        String s = String.valueOf(value).trim();
        if (s.length() < 8 || s.length() > 24 || "null".equalsIgnoreCase(s)) {
            return "";
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return "";
            }
        }
        return s;
    }

    private static void captureEcpmFromAd(RequestState st) {
        // Skips the SDK call once both prices are known. If getECPM cannot be called, the method
        // stops there; getECPMLevel is read only when getECPM ran but left no positive micros
        // value.
        if (st == null || st.ad == null) {
            return;
        }
        if (st.ecpmMicros > 0L && st.bidPriceFen > 0L) {
            return;
        }
        try {
            Object ecpmVal = st.ad.getClass().getMethod("getECPM").invoke(st.ad);
            Log.i(TAG, "getECPM raw=" + ecpmVal + " type="
                    + (ecpmVal == null ? "null" : ecpmVal.getClass().getName()));
            applyEcpmValue(st, ecpmVal);
            if (st.ecpmMicros > 0L) {
                Log.i(TAG, "captured eCPM micros=" + st.ecpmMicros);
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "getECPM unavailable", t);
            return;
        }
        // 未取得价格时记录 getECPMLevel，仅用于日志
        try {
            Object lv = st.ad.getClass().getMethod("getECPMLevel").invoke(st.ad);
            Log.i(TAG, "getECPMLevel=" + lv);
        } catch (Throwable ignored) {
        }
    }

    private static void applyServerSideVerificationOptions(Class<?> rewardCls, Object ad, RequestState st) {
        // Skipped when both the user id and the reward token are blank; otherwise only the
        // non-blank values are set on the builder. Called at load and again from
        // attachAuctionResult, so a later call sets options built from the updated token.
        String custom = st.rewardToken == null ? "" : st.rewardToken.trim();
        String user = st.userId == null ? "" : st.userId.trim();
        if (custom.isEmpty() && user.isEmpty()) {
            return;
        }
        try {
            Class<?> optionsCls = Class.forName("com.qq.e.ads.rewardvideo.ServerSideVerificationOptions");
            Class<?> builderCls = Class.forName("com.qq.e.ads.rewardvideo.ServerSideVerificationOptions$Builder");
            Object builder = builderCls.getConstructor().newInstance();
            if (!user.isEmpty()) {
                builderCls.getMethod("setUserId", String.class).invoke(builder, user);
            }
            if (!custom.isEmpty()) {
                builderCls.getMethod("setCustomData", String.class).invoke(builder, custom);
            }
            Object options = builderCls.getMethod("build").invoke(builder);
            rewardCls.getMethod("setServerSideVerificationOptions", optionsCls).invoke(ad, options);
            Log.i(TAG, "S2S options set customDataLen=" + custom.length());
        } catch (Throwable t) {
            Log.w(TAG, "setServerSideVerificationOptions skipped", t);
        }
    }

    private static String stateJson(RequestState st) {
        // ok is false only in the error state, so lost and closed still report ok. isEnded mirrors
        // rewarded, and null string fields are written as empty strings.
        try {
            JSONObject o = new JSONObject();
            o.put("ok", !"error".equals(st.state));
            o.put("requestId", st.requestId);
            o.put("state", st.state);
            o.put("rewarded", st.rewarded);
            o.put("isEnded", st.rewarded);
            o.put("transId", st.transId == null ? "" : st.transId);
            o.put("sdkRequestId", st.sdkRequestId == null ? "" : st.sdkRequestId);
            o.put("creativeId", st.creativeId == null ? "" : st.creativeId);
            o.put("ecpmMicros", st.ecpmMicros);
            o.put("bidPriceFen", st.bidPriceFen);
            o.put("errMsg", st.errMsg != null ? st.errMsg : "");
            return o.toString();
        } catch (Throwable t) {
            return failResult(String.valueOf(t.getMessage()));
        }
    }

    private static String okResult(String state, boolean ready) {
        // If building the JSON fails, a fixed literal with only ok true is returned.
        try {
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("state", state);
            o.put("ready", ready);
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":true}";
        }
    }

    private static String failResult(String errMsg) {
        // If building the JSON fails, a fixed literal without errMsg is returned.
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("state", "error");
            o.put("errMsg", errMsg == null ? "" : errMsg);
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"state\":\"error\"}";
        }
    }

    private static String extractError(String raw, String fallback) {
        // Reads errMsg from a JSON result and uses the fallback when the key is absent;
        // unparseable or null input returns the fallback, with a null fallback turned into an
        // empty string.
        try {
            return new JSONObject(raw).optString("errMsg", fallback);
        } catch (Throwable t) {
            return fallback == null ? "" : fallback;
        }
    }

    /**
     * Per-request state shared by caller threads and main-thread callbacks; each mutable field is
     * volatile so poll sees the latest write. state starts idle and loadReward sets it to loading
     * or error at once; it then moves through loaded, showing and closed, with error or lost
     * possible along the way.
     */
    private static final class RequestState {
        final String requestId;
        final String type;
        volatile String state = "idle";
        volatile String errMsg = "";
        volatile String transId = "";
        volatile String sdkRequestId = "";
        volatile String creativeId = "";
        /**
         * Zero means unknown, and -1 means the SDK reported a negative price with nothing else
         * known.
         */
        volatile long ecpmMicros = 0L;
        volatile boolean rewarded = false;
        /**
         * The SDK ad object, set in doLoadReward before loadAD; while null, notifyLoss and
         * doShowReward report "ad missing".
         */
        volatile Object ad;
        volatile String lastAdIds = "";
        volatile String renderToken = "";
        volatile String rewardToken = "";
        volatile String userId = "";
        volatile long bidPriceFen = 0L;
        volatile long highestLossPriceFen = 0L;
        /** true=无 token 或 token 以 c2s: 开头；false=按服务端 token 渲染 */
        volatile boolean c2sMode = false;

        RequestState(String requestId, String type) {
            this.requestId = requestId;
            this.type = type;
        }
    }

    /**
     * Invocation handler behind the SDK listener proxy; every callback returns null, and names not
     * listed below are ignored.
     */
    private static final class RewardListener implements InvocationHandler {
        private final RequestState st;

        private RewardListener(RequestState st) {
            this.st = st;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Both the load and the cache callbacks mark a loading ad as loaded, so showReward can
            // start after whichever one comes first; a later one leaves a shown ad as it is.
            if ("onADLoad".equals(name) || "onVideoCached".equals(name)) {
                if ("loading".equals(st.state)) st.state = "loaded";
                captureEcpmFromAd(st);
                captureSdkRequestId(st);
                captureCreativeId(st);
            } else if ("onADShow".equals(name) || "onADExpose".equals(name)) {
                // Show and exposure callbacks only refresh the captured price and ids; the state
                // stays as it was.
                captureEcpmFromAd(st);
                captureSdkRequestId(st);
                captureCreativeId(st);
            } else if ("onADClick".equals(name) || "onVideoComplete".equals(name)) {
                // 无需处理
            } else if ("onReward".equals(name)) {
                // rewarded is set before the payload is read, so it is true even when the payload
                // is not a Map.
                st.rewarded = true;
                Object payload = args != null && args.length > 0 ? args[0] : null;
                if (payload instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) payload;
                    Object tid = map.get("transId");
                    if (tid == null) {
                        tid = map.get("transactionId");
                    }
                    if (tid == null) {
                        // As a last resort, the value of the SDK constant TRANS_ID is read
                        // reflectively and used as the map key.
                        try {
                            Class<?> optionsCls = Class.forName(
                                    "com.qq.e.ads.rewardvideo.ServerSideVerificationOptions");
                            Object key = optionsCls.getField("TRANS_ID").get(null);
                            if (key != null) {
                                tid = map.get(key);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    if (tid != null) {
                        st.transId = String.valueOf(tid);
                    }
                    // A price in the payload goes through applyEcpmValue, which fills only the
                    // values not yet known.
                    Object ecpm = map.get("ecpm");
                    if (ecpm != null) {
                        applyEcpmValue(st, ecpm);
                    }
                }
                captureEcpmFromAd(st);
                captureSdkRequestId(st);
                captureCreativeId(st);
            } else if ("onADClose".equals(name)) {
                // The values are captured before the state becomes closed, so a poll that sees
                // closed also sees the final values.
                captureEcpmFromAd(st);
                captureSdkRequestId(st);
                captureCreativeId(st);
                st.state = "closed";
            } else if ("onError".equals(name)) {
                // The string form of the first callback argument becomes the message, or a fixed
                // text when there is none; this also replaces a loaded or showing state.
                st.state = "error";
                st.errMsg = args != null && args.length > 0 ? String.valueOf(args[0]) : "ylh error";
            }
            return null;
        }
    }
}
