/*
 * Dispatches string-named actions from the game shell to native Android behaviour and answers each
 * with a JSON envelope, either {"ok":true,"data":...} or {"ok":false,"error":...}. hostCall
 * matches the trimmed action name. Work that needs the UI goes through runOnMainResult, which
 * blocks a background caller for up to 5 seconds. Ad actions are routed to one of three bridges
 * keyed by "YLH", "SIGMOB" or "PANGLE": sAdProvider holds the most recently named provider, and
 * sRequestProviders maps request ids to the provider that answered them. The Activity passed to
 * bind is held weakly and is needed for share, customer service, toast, clipboard and
 * pending-reward storage; without it these calls fail, return empty values or do nothing.
 */
package life.zalbebex.mall.minigame.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import life.zalbebex.mall.minigame.CyPangleAdBridge;
import life.zalbebex.mall.minigame.CySigmobAdBridge;
import life.zalbebex.mall.minigame.CyYlhAdBridge;

import org.json.JSONObject;

/**
 * Native host bridge called by the game shell.
 */
public final class CyShellHost {

    private static final String TAG = "CyShellHost";

    /**
     * Preferences file and key for the single pending-reward JSON record; save, load and clear all
     * use this pair, so saving a new record overwrites the previous one.
     */
    private static final String PENDING_REWARD_PREFS = "cy_ad_pending";
    private static final String PENDING_REWARD_KEY = "json";

    /**
     * Handler bound to the main looper; every posted job in this class runs UI or clipboard work
     * on the main thread through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the host does not keep a finished Activity alive; it starts as an empty
     * reference, so get() returns null until bind is called.
     */
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);

    /**
     * 客服链接；为空时改用调用参数里的 url，都没有则弹出提示框。
     */
    private static volatile String sCustomerServiceUrl = "";
    /**
     * Base URL for share links; when empty, buildShareLink returns "" and the shared text carries
     * only the title.
     */
    private static volatile String sShareUrl = "";

    /**
     * Provider used when an ad call neither names one nor carries a known requestId; volatile
     * because hostCall writes it from whichever thread calls it.
     */
    private static volatile String sAdProvider = "PANGLE";

    /** requestId -> provider，poll/show/dispose 时用来路由到对应的广告源。 */
    private static final ConcurrentHashMap<String, String> sRequestProviders = new ConcurrentHashMap<>();

    private CyShellHost() {}

    /**
     * Replaces any previously bound Activity; all later UI, clipboard and preference work uses
     * this instance.
     */
    public static void bind(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    /**
     * Clears only if the same instance (by identity) is still bound, so a late unbind from an old
     * Activity does not detach a newer one that was bound in the meantime.
     */
    public static void unbind(Activity activity) {
        if (sActivity.get() == activity) {
            sActivity = new WeakReference<>(null);
        }
    }

    /**
     * A null argument is stored as "", which doCustomerService treats as "not configured".
     */
    public static void setCustomerServiceUrl(String url) {
        sCustomerServiceUrl = url == null ? "" : url.trim();
    }

    public static void setShareUrl(String url) {
        sShareUrl = url == null ? "" : url.trim();
    }

    /**
     * A null action matches nothing and ends in fail("unsupported hostCall: "); null args become
     * "{}", so every JSON parse below sees a string. Keyboard results are returned as the keyboard
     * class builds them, without being wrapped here.
     */
    public static String hostCall(String actionRaw, String argsJson) {
        final String action = actionRaw == null ? "" : actionRaw.trim();
        final String args = argsJson == null ? "{}" : argsJson;
        try {
            if ("share".equals(action)) {
                // Starting an Activity must happen on the main thread, so share and
                // customerService run there, and the caller waits up to 5 seconds for their
                // envelope.
                return runOnMainResult(() -> doShare(args));
            }
            if ("customerService".equals(action)) {
                return runOnMainResult(() -> doCustomerService(args));
            }
            if ("exit".equals(action)) {
                // The finish is only posted, so ok is returned before the Activity closes, and
                // even when no Activity is bound.
                exitGame();
                return ok("{}");
            }
            if ("clipboard".equals(action)) {
                // setClipboard also only posts its work, so this ok does not confirm that the clip
                // was written.
                setClipboard(readJsonString(args, "data", ""));
                return ok("{}");
            }
            if ("clipboardGet".equals(action)) {
                // May block for up to 5 seconds when called off the main thread; a timeout or a
                // missing Activity yields "".
                String clipboard = getClipboard();
                try {
                    return ok(new JSONObject().put("data", clipboard != null ? clipboard : "").toString());
                } catch (Throwable t) {
                    return ok("{\"data\":\"\"}");
                }
            }
            if ("login".equals(action)) {
                // 登录须在 App 内完成，壳内不支持。
                return fail("login:fail 请先在星禾乐园登录");
            }
            if ("toast".equals(action)) {
                // The title is read before posting; an empty title makes showToast do nothing, but
                // ok is still returned.
                final String title = readJsonString(args, "title", "");
                return runOnMainResult(() -> {
                    showToast(title);
                    return ok("{}");
                });
            }
            // 软键盘交给 CyShellKeyboard 处理。
            if ("keyboardShow".equals(action)) {
                return CyShellKeyboard.show(args);
            }
            if ("keyboardHide".equals(action)) {
                return CyShellKeyboard.hide(args);
            }
            if ("keyboardUpdate".equals(action)) {
                return CyShellKeyboard.update(args);
            }
            // 广告：YLH / SIGMOB / PANGLE 三个广告源
            if ("adConfigure".equals(action)) {
                // An explicit provider wins over sAdProvider and is upper-cased. Any unrecognised
                // value, for example "abc", is stored as "ABC" and configured through the PANGLE
                // bridge, which is also the fallback branch.
                String provider = readJsonString(args, "provider", sAdProvider).trim().toUpperCase();
                if (provider.isEmpty()) {
                    provider = "PANGLE";
                }
                sAdProvider = provider;
                if ("YLH".equals(provider)) {
                    return okEncoded(CyYlhAdBridge.configure(args));
                }
                if ("SIGMOB".equals(provider)) {
                    return okEncoded(CySigmobAdBridge.configure(args));
                }
                return okEncoded(CyPangleAdBridge.configure(args));
            }
            if ("adPlayReward".equals(action) || "adLoadReward".equals(action)) {
                // When "provider" is present but empty, the previous sAdProvider is kept, or
                // "PANGLE" if that is empty; a missing key already yields sAdProvider through the
                // default.
                String provider = readJsonString(args, "provider", sAdProvider).trim().toUpperCase();
                if (provider.isEmpty()) {
                    provider = sAdProvider == null || sAdProvider.isEmpty()
                            ? "PANGLE"
                            : sAdProvider;
                }
                sAdProvider = provider;
                String appId = readJsonString(args, "appId", "");
                String appKey = readJsonString(args, "appKey", "");
                // "adUnitId" takes priority and "rewardAdUnitId" is accepted as an alias when the
                // first is absent or empty.
                String rewardAdUnitId = readJsonString(args, "adUnitId", "");
                if (rewardAdUnitId.isEmpty()) {
                    rewardAdUnitId = readJsonString(args, "rewardAdUnitId", "");
                }
                // adPlayReward always reconfigures the bridge, even with an empty appId, while
                // adLoadReward reconfigures only when an appId is given. Configuration errors are
                // swallowed so that loading still proceeds.
                if (!appId.isEmpty() || "adPlayReward".equals(action)) {
                    try {
                        JSONObject cfg = new JSONObject();
                        cfg.put("enabled", true);
                        cfg.put("appId", appId);
                        cfg.put("provider", provider);
                        if (!appKey.isEmpty()) cfg.put("appKey", appKey);
                        if (!rewardAdUnitId.isEmpty()) {
                            // Both key names are written so the bridge config carries the unit id
                            // under either name.
                            cfg.put("adUnitId", rewardAdUnitId);
                            cfg.put("rewardAdUnitId", rewardAdUnitId);
                        }
                        if ("YLH".equals(provider)) {
                            CyYlhAdBridge.configure(cfg.toString());
                        } else if ("SIGMOB".equals(provider)) {
                            CySigmobAdBridge.configure(cfg.toString());
                        } else {
                            CyPangleAdBridge.configure(cfg.toString());
                        }
                    } catch (Throwable ignored) {}
                }
                String rewardToken = readJsonString(args, "rewardToken", "");
                String userId = readJsonString(args, "userId", "");
                String renderToken = readJsonString(args, "renderToken", "");
                // Stays 0 when the args cannot be parsed or the key is absent.
                long bidPriceFen = 0;
                try {
                    JSONObject probe = new JSONObject(args == null ? "{}" : args);
                    bidPriceFen = probe.optLong("bidPriceFen", 0);
                    // optLong truncates, so 12.6 becomes 12 and is kept, while 0.6 truncates to 0
                    // and reaches this branch, where Math.round turns it into 1.
                    if (bidPriceFen <= 0 && probe.has("bidPriceFen")) {
                        bidPriceFen = Math.round(probe.optDouble("bidPriceFen", 0));
                    }
                } catch (Throwable ignored) {}
                // lastAdIds 只传给 YLH。
                String lastAdIds = readJsonString(args, "lastAdIds", "");
                String loaded;
                if ("YLH".equals(provider)) {
                    loaded = CyYlhAdBridge.loadReward(
                            rewardAdUnitId,
                            rewardToken,
                            userId,
                            renderToken,
                            bidPriceFen,
                            lastAdIds);
                    // Records the requestId found in the load result, so later show, poll or
                    // dispose calls without a provider go to this bridge.
                    rememberRequestProvider(loaded, provider);
                    // okEncoded URL-encodes the bridge JSON and nests it as the data string, so
                    // the caller must decode it before parsing.
                    return okEncoded(loaded);
                }
                if ("SIGMOB".equals(provider)) {
                    loaded = CySigmobAdBridge.loadReward(rewardAdUnitId, rewardToken, userId, renderToken, bidPriceFen);
                    rememberRequestProvider(loaded, provider);
                    return okEncoded(loaded);
                }
                loaded = CyPangleAdBridge.loadReward(rewardAdUnitId, rewardToken, userId, renderToken, bidPriceFen);
                rememberRequestProvider(loaded, provider);
                return okEncoded(loaded);
            }
            if ("adBiddingProbe".equals(action)) {
                // Unlike the other ad actions, this one defaults to "YLH" rather than sAdProvider
                // and never changes sAdProvider.
                String providerProbe = readJsonString(args, "provider", "").trim().toUpperCase();
                if (providerProbe.isEmpty()) {
                    providerProbe = "YLH";
                }
                String appIdProbe = readJsonString(args, "appId", "");
                String appKeyProbe = readJsonString(args, "appKey", "");
                String adUnitProbe = readJsonString(args, "adUnitId", "");
                // The probe configuration carries no ad unit, and an unrecognised provider skips
                // configuration and then ends in the fail below.
                if (!appIdProbe.isEmpty()) {
                    try {
                        JSONObject cfg = new JSONObject();
                        cfg.put("enabled", true);
                        cfg.put("appId", appIdProbe);
                        cfg.put("provider", providerProbe);
                        if (!appKeyProbe.isEmpty()) cfg.put("appKey", appKeyProbe);
                        if ("YLH".equals(providerProbe)) {
                            CyYlhAdBridge.configure(cfg.toString());
                        } else if ("SIGMOB".equals(providerProbe)) {
                            CySigmobAdBridge.configure(cfg.toString());
                        } else if ("PANGLE".equals(providerProbe)) {
                            CyPangleAdBridge.configure(cfg.toString());
                        }
                    } catch (Throwable ignored) {}
                }
                if ("YLH".equals(providerProbe)) {
                    return okEncoded(CyYlhAdBridge.getBiddingProbe(adUnitProbe));
                }
                if ("SIGMOB".equals(providerProbe)) {
                    return okEncoded(CySigmobAdBridge.getBiddingProbe(adUnitProbe));
                }
                if ("PANGLE".equals(providerProbe)) {
                    return okEncoded(CyPangleAdBridge.getBiddingProbe(adUnitProbe));
                }
                return fail("bidding probe unsupported for " + providerProbe);
            }
            if ("adShowReward".equals(action)) {
                String requestId = readJsonString(args, "requestId", "");
                // Resolution order is explicit provider, then the provider remembered for
                // requestId, then sAdProvider, then "PANGLE".
                String showProvider = resolveAdProvider(args, requestId);
                // The pending record is written before the show call, so it is already in
                // preferences whatever the show returns; nothing is written when the args carry no
                // rewardToken.
                persistPendingRewardFromPayload(args, showProvider, requestId);
                return okEncoded(dispatchAdShow(showProvider, requestId));
            }
            if ("adPendingRewardSave".equals(action)) {
                // The provider defaults to sAdProvider, and a missing requestId becomes "";
                // without a rewardToken nothing is saved, but ok is still returned.
                persistPendingRewardFromPayload(
                        args,
                        readJsonString(args, "provider", sAdProvider),
                        readJsonString(args, "requestId", ""));
                return ok("{}");
            }
            if ("adPendingRewardGet".equals(action)) {
                // Returns "{}" when nothing is stored or no Activity is bound.
                return okEncoded(loadPendingRewardJson());
            }
            if ("adPendingRewardClear".equals(action)) {
                clearPendingReward();
                return ok("{}");
            }
            if ("adPoll".equals(action)) {
                String requestId = readJsonString(args, "requestId", "");
                String pollProvider = resolveAdProvider(args, requestId);
                // Polling tries the resolved provider first and then the other two bridges until
                // one recognises the request.
                return okEncoded(dispatchAdPoll(pollProvider, requestId));
            }
            if ("adDispose".equals(action)) {
                String requestId = readJsonString(args, "requestId", "");
                String disposeProvider = resolveAdProvider(args, requestId);
                // Dispose goes to a single bridge with no fallback, and the mapping is dropped
                // whatever that bridge returns.
                String disposeResult = dispatchAdDispose(disposeProvider, requestId);
                if (requestId != null && !requestId.isEmpty()) {
                    sRequestProviders.remove(requestId);
                }
                return okEncoded(disposeResult);
            }
            if ("adAttachAuctionResult".equals(action)) {
                // An empty provider leaves sAdProvider unchanged; routing below uses sAdProvider,
                // not the request map, and an unrecognised stored value leads to the final fail.
                String provider = readJsonString(args, "provider", sAdProvider).trim().toUpperCase();
                if (!provider.isEmpty()) sAdProvider = provider;
                final String rid = readJsonString(args, "requestId", "");
                final String token = readJsonString(args, "rewardToken", "");
                // bidPriceFen 为胜出价；highestLossPriceFen（缺省时用 secondPriceFen）为最高落选价。
                // Pangle 只接收胜出价。
                long bidPriceFen = 0;
                long lossPriceFen = 0;
                try {
                    // args is never null here, since hostCall replaced null with "{}"; a parse
                    // failure leaves both prices at 0.
                    JSONObject probe = new JSONObject(args);
                    bidPriceFen = probe.optLong("bidPriceFen", 0);
                    lossPriceFen = probe.optLong("highestLossPriceFen", 0);
                    // Example: {"highestLossPriceFen":0,"secondPriceFen":80} gives a loss price of
                    // 80, because a non-positive highest loss falls back to the second price.
                    if (lossPriceFen <= 0) {
                        lossPriceFen = probe.optLong("secondPriceFen", 0);
                    }
                } catch (Throwable ignored) {}
                if ("YLH".equals(sAdProvider)) {
                    return okEncoded(CyYlhAdBridge.attachAuctionResult(rid, token, bidPriceFen, lossPriceFen));
                }
                if ("PANGLE".equals(sAdProvider)) {
                    return okEncoded(CyPangleAdBridge.attachAuctionResult(rid, token, bidPriceFen));
                }
                if ("SIGMOB".equals(sAdProvider)) {
                    return okEncoded(CySigmobAdBridge.attachAuctionResult(rid, token, bidPriceFen, lossPriceFen));
                }
                return fail("attachAuctionResult unsupported for " + sAdProvider);
            }
            if ("adNotifyLoss".equals(action)) {
                String provider = readJsonString(args, "provider", sAdProvider).trim().toUpperCase();
                if (!provider.isEmpty()) sAdProvider = provider;
                final String rid = readJsonString(args, "requestId", "");
                // 10001 is the default when the caller sends no "adnId".
                final String adnId = readJsonString(args, "adnId", "10001");
                long winPriceFen = 0;
                try {
                    JSONObject probe = new JSONObject(args);
                    // winPriceFen stays 0 when absent or when the args cannot be parsed.
                    winPriceFen = probe.optLong("winPriceFen", 0);
                } catch (Throwable ignored) {}

                // Like attachAuctionResult, routing uses sAdProvider after the optional update
                // above, not the provider stored for rid.
                if ("SIGMOB".equals(sAdProvider)) {
                    return okEncoded(CySigmobAdBridge.notifyLoss(rid, winPriceFen, adnId));
                }
                if ("PANGLE".equals(sAdProvider)) {
                    return okEncoded(CyPangleAdBridge.notifyLoss(rid, winPriceFen, adnId));
                }
                if ("YLH".equals(sAdProvider)) {
                    return okEncoded(CyYlhAdBridge.notifyLoss(rid, winPriceFen, adnId));
                }
                return fail("notifyLoss unsupported for " + sAdProvider);
            }

            return fail("unsupported hostCall: " + action);
        } catch (final Throwable t) {
            Log.e(TAG, "hostCall failed: " + action, t);
            return fail(String.valueOf(t.getMessage()));
        }
    }

    /**
     * The check runs inside the posted job, so an Activity that was unbound or began finishing
     * before the job ran is left alone.
     */
    public static void exitGame() {
        MAIN.post(() -> {
            Activity a = sActivity.get();
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        });
    }

    public static void setClipboard(final String data) {
        // Null becomes "" so the clip always holds text.
        final String text = data == null ? "" : data;
        MAIN.post(() -> {
            Activity a = sActivity.get();
            // With no Activity bound the text is silently dropped, and the application context is
            // used to reach the clipboard service.
            Context ctx = a != null ? a.getApplicationContext() : null;
            if (ctx == null) {
                return;
            }
            try {
                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("cy-shell", text));
                }
            } catch (Throwable t) {
                Log.w(TAG, "setClipboard failed", t);
            }
        });
    }

    /**
     * Reads directly on the main thread; otherwise it posts the read and waits up to 5 seconds,
     * returning "" on timeout or interrupt. On timeout the posted read may still run later, and
     * its result is then ignored.
     */
    @SuppressWarnings("deprecation")
    public static String getClipboard() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return readClipboardText();
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> out = new AtomicReference<>("");
        MAIN.post(() -> {
            try {
                out.set(readClipboardText());
            } catch (Throwable t) {
                Log.w(TAG, "getClipboard failed", t);
                out.set("");
            } finally {
                latch.countDown();
            }
        });
        try {
            if (!latch.await(5, TimeUnit.SECONDS)) {
                return "";
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return "";
        }
        return out.get() != null ? out.get() : "";
    }

    /**
     * Reads only the first clip item; coerceToText also turns non-text items such as URIs into
     * text, and any failure yields "".
     */
    @SuppressWarnings("deprecation")
    private static String readClipboardText() {
        Activity a = sActivity.get();
        Context ctx = a != null ? a.getApplicationContext() : null;
        if (ctx == null) {
            return "";
        }
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                return "";
            }
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() <= 0) {
                return "";
            }
            CharSequence cs = clip.getItemAt(0).coerceToText(ctx);
            return cs != null ? cs.toString() : "";
        } catch (Throwable t) {
            Log.w(TAG, "readClipboardText failed", t);
            return "";
        }
    }

    /**
     * Runs on the main thread through runOnMainResult and returns fail only when no live Activity
     * is bound. If starting the chooser throws, a toast with the title is shown and ok is still
     * returned.
     */
    private static String doShare(String argsJson) {
        Activity a = sActivity.get();
        if (a == null || a.isFinishing()) {
            return fail("activity gone");
        }
        final String title = readJsonString(argsJson, "title", "星禾鸟大冒险");
        final String query = readJsonString(argsJson, "query", "");
        final String link = buildShareLink(query);
        // Example: title "T" and link "L" give the body "T\nL"; with no share URL the body is just
        // "T".
        final String body = link.isEmpty() ? title : (title + "\n" + link);
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, body);
            a.startActivity(Intent.createChooser(send, "分享到"));
        } catch (Throwable t) {
            Log.e(TAG, "share failed", t);
            showToast("分享：" + title);
        }
        return ok("{}");
    }

    /** 把 query 拼到分享 URL 后面。 */
    private static String buildShareLink(String query) {
        // Example: a base without "?" and the query "?id=5" give base + "?id=5"; a base that
        // already contains "?" gets "&id=5" instead. A blank query returns the base unchanged.
        String base = sShareUrl;
        if (base.isEmpty()) return "";
        // Null becomes ""; the loop that follows strips every leading "?" or "&", so "&&id=5"
        // becomes "id=5".
        String q = query == null ? "" : query.trim();
        while (q.startsWith("?") || q.startsWith("&")) q = q.substring(1);
        if (q.isEmpty()) return base;
        String sep = base.contains("?") ? "&" : "?";
        return base + sep + q;
    }

    /**
     * If the configured or argument URL fails to open, the dialog is shown as well; if the dialog
     * cannot be shown, a toast replaces it. Either way the result is ok, and fail is returned only
     * when no live Activity is bound.
     */
    private static String doCustomerService(String argsJson) {
        Activity a = sActivity.get();
        if (a == null || a.isFinishing()) {
            return fail("activity gone");
        }
        String url = sCustomerServiceUrl;
        if (url.isEmpty()) {
            url = readJsonString(argsJson, "url", "");
        }
        if (!url.isEmpty()) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return ok("{}");
            } catch (Throwable t) {
                Log.w(TAG, "open customerService url failed", t);
            }
        }
        try {
            new AlertDialog.Builder(a)
                    .setTitle("客服")
                    .setMessage("请在星禾乐园 App 内联系客服")
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (Throwable t) {
            showToast("请在星禾乐园 App 内联系客服");
        }
        return ok("{}");
    }

    /**
     * Does nothing without an Activity or with empty text; the callers here reach it on the main
     * thread, through runOnMainResult or a main-thread path.
     */
    private static void showToast(final String text) {
        Activity a = sActivity.get();
        if (a == null || text == null || text.isEmpty()) {
            return;
        }
        Toast.makeText(a.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Job that returns a result envelope, run by runOnMainResult on the main thread.
     */
    private interface MainJob {
        String run();
    }

    /**
     * Posts the job and waits up to 5 seconds; a throwing job yields fail with its message, and a
     * timeout yields fail("hostCall timeout"). A timed-out job stays queued and may still run
     * later, with its result discarded.
     */
    private static String runOnMainResult(final MainJob job) {
        // On the main thread the job must run inline: waiting on the latch here would block the
        // very looper that has to run the posted job, so every call would time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return job.run();
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> out = new AtomicReference<>(fail("timeout"));
        MAIN.post(() -> {
            try {
                out.set(job.run());
            } catch (Throwable t) {
                out.set(fail(String.valueOf(t.getMessage())));
            } finally {
                latch.countDown();
            }
        });
        try {
            if (latch.await(5, TimeUnit.SECONDS)) {
                return out.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return fail("interrupted");
        }
        return fail("hostCall timeout");
    }

    /**
     * Missing, empty or unparsable requestIds are ignored; a repeated id overwrites the earlier
     * provider with the new upper-cased one.
     */
    private static void rememberRequestProvider(String loadResultJson, String provider) {
        if (provider == null || provider.isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(loadResultJson == null ? "{}" : loadResultJson);
            String requestId = json.optString("requestId", "").trim();
            if (!requestId.isEmpty()) {
                sRequestProviders.put(requestId, provider.toUpperCase());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: args without a provider, requestId "r1" mapped to "SIGMOB" and sAdProvider "YLH"
     * resolve to "SIGMOB"; an unknown "r2" would resolve to "YLH".
     */
    private static String resolveAdProvider(String argsJson, String requestId) {
        String provider = readJsonString(argsJson, "provider", "").trim().toUpperCase();
        if (!provider.isEmpty()) {
            return provider;
        }
        if (requestId != null && !requestId.isEmpty()) {
            String known = sRequestProviders.get(requestId);
            if (known != null && !known.isEmpty()) {
                return known;
            }
        }
        return sAdProvider == null || sAdProvider.isEmpty()
                ? "PANGLE"
                : sAdProvider;
    }

    /**
     * True for null or empty results, for an errMsg containing "unknown request", or, when the
     * text is not JSON, if the raw text contains that phrase; the dispatch loops use it to move on
     * to the next bridge.
     */
    private static boolean isUnknownRequestResult(String loadResultJson) {
        if (loadResultJson == null || loadResultJson.isEmpty()) {
            return true;
        }
        try {
            JSONObject json = new JSONObject(loadResultJson);
            String err = json.optString("errMsg", "");
            return err.contains("unknown request");
        } catch (Throwable ignored) {
            return loadResultJson.contains("unknown request");
        }
    }

    /**
     * The named provider comes first, followed by the other two; any other value, including an
     * unrecognised one, gets the "PANGLE" order.
     */
    private static String[] providerFallbackOrder(String provider) {
        String p = provider == null ? "" : provider.trim().toUpperCase();
        if ("YLH".equals(p)) {
            return new String[] {
                    "YLH",
                    "SIGMOB",
                    "PANGLE"
            };
        }
        if ("SIGMOB".equals(p)) {
            return new String[] {
                    "SIGMOB",
                    "PANGLE",
                    "YLH"
            };
        }
        return new String[] {
                "PANGLE",
                "SIGMOB",
                "YLH"
        };
    }

    /**
     * Returns the first result from a bridge that recognises requestId; if all three report an
     * unknown request, the last bridge's result is returned. The literal is used only when that
     * bridge returned null.
     */
    private static String dispatchAdPoll(String provider, String requestId) {
        String last = null;
        for (String p : providerFallbackOrder(provider)) {
            if ("YLH".equals(p)) {
                last = CyYlhAdBridge.poll(requestId);
            } else if ("SIGMOB".equals(p)) {
                last = CySigmobAdBridge.poll(requestId);
            } else {
                last = CyPangleAdBridge.poll(requestId);
            }
            if (!isUnknownRequestResult(last)) {
                if (requestId != null && !requestId.isEmpty()) {
                    // Corrects a stale or missing mapping, so later calls for this request start
                    // at the bridge that answered.
                    sRequestProviders.put(requestId, p);
                }
                return last;
            }
        }
        return last == null ? "{\"ok\":false,\"state\":\"error\",\"errMsg\":\"unknown request\"}" : last;
    }

    /**
     * Example: provider "YLH" for a request that the "PANGLE" bridge loaded. The YLH and SIGMOB
     * bridges each report an unknown request, the PANGLE bridge answers, and the map entry becomes
     * "PANGLE".
     */
    private static String dispatchAdShow(String provider, String requestId) {
        String last = null;
        for (String p : providerFallbackOrder(provider)) {
            if ("YLH".equals(p)) {
                last = CyYlhAdBridge.showReward(requestId);
            } else if ("SIGMOB".equals(p)) {
                last = CySigmobAdBridge.showReward(requestId);
            } else {
                last = CyPangleAdBridge.showReward(requestId);
            }
            if (!isUnknownRequestResult(last)) {
                if (requestId != null && !requestId.isEmpty()) {
                    sRequestProviders.put(requestId, p);
                }
                return last;
            }
        }
        return last == null ? "{\"ok\":false,\"state\":\"error\",\"errMsg\":\"unknown request\"}" : last;
    }

    /**
     * An empty or unrecognised provider goes to the PANGLE bridge.
     */
    private static String dispatchAdDispose(String provider, String requestId) {
        String p = provider == null || provider.isEmpty() ? "PANGLE"
                : provider.trim().toUpperCase();
        if ("YLH".equals(p)) {
            return CyYlhAdBridge.dispose(requestId);
        }
        if ("SIGMOB".equals(p)) {
            return CySigmobAdBridge.dispose(requestId);
        }
        return CyPangleAdBridge.dispose(requestId);
    }

    /**
     * Builds the record from rewardToken, the upper-cased provider, requestId, gameCode,
     * ecpmMicros and shownAt (wall-clock milliseconds), then overwrites any stored record. Nothing
     * is written without a rewardToken.
     */
    private static void persistPendingRewardFromPayload(String argsJson, String provider, String requestId) {
        String token = readJsonString(argsJson, "rewardToken", "");
        if (token.isEmpty()) {
            return;
        }
        try {
            JSONObject pending = new JSONObject();
            pending.put("rewardToken", token);
            pending.put("provider", provider == null ? "" : provider.trim().toUpperCase());
            pending.put("requestId", requestId == null ? "" : requestId);
            pending.put("gameCode", readJsonString(argsJson, "gameCode", ""));
            // Set before parsing, so the key is present as 0 even when the args cannot be parsed.
            pending.put("ecpmMicros", 0L);
            try {
                JSONObject probe = new JSONObject(argsJson == null || argsJson.isEmpty() ? "{}" : argsJson);
                pending.put("ecpmMicros", probe.optLong("ecpmMicros", 0L));
            } catch (Throwable ignored) {
            }
            pending.put("shownAt", System.currentTimeMillis());
            savePendingReward(pending.toString());
        } catch (Throwable t) {
            Log.w(TAG, "persist pending reward failed", t);
        }
    }

    /**
     * commit writes synchronously, so the record is on disk when this returns; without a bound
     * Activity nothing is saved and no error is reported.
     */
    private static void savePendingReward(String json) {
        Activity a = sActivity.get();
        if (a == null) return;
        try {
            a.getSharedPreferences(PENDING_REWARD_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PENDING_REWARD_KEY, json == null ? "" : json)
                    .commit();
        } catch (Throwable t) {
            Log.w(TAG, "save pending reward failed", t);
        }
    }

    /**
     * "{}" stands for "no record" in every case: no Activity, missing or empty value, or a read
     * error.
     */
    private static String loadPendingRewardJson() {
        Activity a = sActivity.get();
        if (a == null) return "{}";
        try {
            String json = a.getSharedPreferences(PENDING_REWARD_PREFS, Context.MODE_PRIVATE)
                    .getString(PENDING_REWARD_KEY, "");
            return json == null || json.isEmpty() ? "{}" : json;
        } catch (Throwable ignored) {
            return "{}";
        }
    }

    /**
     * Without a bound Activity the stored record is left in place.
     */
    private static void clearPendingReward() {
        Activity a = sActivity.get();
        if (a == null) return;
        try {
            a.getSharedPreferences(PENDING_REWARD_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .remove(PENDING_REWARD_KEY)
                    .commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns def when the text is not valid JSON, the key is absent or the value is JSON null;
     * other values are converted by optString, so 5 becomes "5". The whole args string is parsed
     * again on each call.
     */
    private static String readJsonString(String json, String key, String def) {
        try {
            JSONObject o = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            if (o.has(key) && !o.isNull(key)) {
                return o.optString(key, def);
            }
        } catch (Throwable ignored) {}
        return def;
    }

    /**
     * data is stored as a JSON string, not a nested object, so "{}" comes out as "data":"{}" in
     * quotes and the caller must parse it a second time.
     */
    private static String ok(String data) {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", true);
            r.put("data", data == null ? "{}" : data);
            return r.toString();
        } catch (Throwable t) {
            return "{\"ok\":true,\"data\":\"{}\"}";
        }
    }

    /**
     * Example: {"a":1} is encoded as %7B%22a%22%3A1%7D before being wrapped by ok; spaces become
     * "+". An encoding error turns into a fail envelope.
     */
    private static String okEncoded(String data) {
        try {
            String encoded = URLEncoder.encode(data == null ? "{}" : data, "UTF-8");
            return ok(encoded);
        } catch (Throwable t) {
            return fail(String.valueOf(t.getMessage()));
        }
    }

    /**
     * A null message becomes "fail"; the literal is used if building the JSON throws.
     */
    private static String fail(String msg) {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", false);
            r.put("error", msg == null ? "fail" : msg);
            return r.toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"error\":\"fail\"}";
        }
    }
}
