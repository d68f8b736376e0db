package life.zalbebex.mall.minigame.shell;

import static life.zalbebex.mall.minigame.shell.CyShellLauncher.idleUntil;
import static life.zalbebex.mall.minigame.shell.CyShellLauncher.intent;
import static life.zalbebex.mall.minigame.shell.CyShellLauncher.makePack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;
import android.util.Base64;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.pi.POFactory;
import com.sigmob.windad.WindAds;
import com.sigmob.windad.rewardVideo.WindRewardVideoAd;

import java.io.File;
import java.net.URLDecoder;
import java.util.function.Predicate;

import life.zalbebex.mall.minigame.CyPangleRuntimeLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The reward-ad jobs, each run through CyShellHost.hostCall as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class CyShellHostAdTest {

    /**
     * The three providers that every looping test runs through.
     */
    private static final String[] PROVIDERS = {"YLH", "SIGMOB", "PANGLE"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<CyShellActivity> shell;

    @Before
    public void openShell() throws Exception {
        // A shell is open for the whole of every test, and all ad calls run while it is.
        shell = CyShellLauncher.open(intent("ads", makePack(tmp.getRoot(), "game.js", "main();"), ""));
    }

    @After
    public void closeShell() {
        shell.pause().stop().destroy();
    }

    /** The host call's answer; its data is URL-encoded JSON. */
    private static JSONObject call(String action, String args) throws Exception {
        JSONObject answer = new JSONObject(CyShellHost.hostCall(action, args));
        // Every ad action answers ok true at the outer level. Failures come back inside data as
        // errMsg.
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        // data is URL-encoded JSON, decoded as UTF-8.
        return new JSONObject(URLDecoder.decode(answer.getString("data"), "UTF-8"));
    }

    private static String args(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value. An odd count runs past the array and throws.
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o.toString();
    }

    private static JSONObject configure(String provider) throws Exception {
        return call("adConfigure", args("provider", provider, "enabled", true, "appId", "app-" + provider,
                "appKey", "key-" + provider));
    }

    private static JSONObject pollUntil(String requestId, Predicate<JSONObject> condition) throws Exception {
        // One-element array so the lambda can hand back the last answer.
        JSONObject[] last = new JSONObject[1];
        idleUntil(() -> {
            try {
                last[0] = call("adPoll", args("requestId", requestId));
            } catch (Exception e) {
                // Checked exceptions cannot leave the lambda, so they are wrapped.
                throw new AssertionError(e);
            }
            return condition.test(last[0]);
        });
        return last[0];
    }

    private static JSONObject pollUntilState(String requestId, String state) throws Exception {
        // idleUntil may give up; the state is asserted afterwards so a timeout fails with the last
        // answer.
        JSONObject last = pollUntil(requestId, s -> state.equals(s.optString("state")));
        assertEquals(last.toString(), state, last.getString("state"));
        return last;
    }

    /** Configures the provider and loads a reward ad until it is loaded; returns its requestId. */
    private static String loaded(String provider, Object... extra) throws Exception {
        configure(provider);
        // provider and adUnitId come first, and any extra pairs follow.
        Object[] pairs = new Object[extra.length + 4];
        pairs[0] = "provider";
        pairs[1] = provider;
        pairs[2] = "adUnitId";
        pairs[3] = "unit-" + provider;
        System.arraycopy(extra, 0, pairs, 4, extra.length);
        String requestId = call("adLoadReward", args(pairs)).getString("requestId");
        pollUntilState(requestId, "loaded");
        return requestId;
    }

    private static String decode(String base64) {
        // Decoded as NO_WRAP base64 into a string in the platform charset.
        return new String(Base64.decode(base64, Base64.NO_WRAP));
    }

    @Test
    public void rewardFlowForEachProvider() throws Exception {
        for (String provider : PROVIDERS) {
            // The reward token and user id are given at load time.
            String requestId = loaded(provider, "rewardToken", "rt-" + provider, "userId", "u1");
            // Show answers showing at once. Closed, with rewarded true and a non-empty transId,
            // arrives only through polling.
            assertEquals("showing", call("adShowReward", args("requestId", requestId)).getString("state"));
            JSONObject closed = pollUntilState(requestId, "closed");
            assertTrue(provider, closed.getBoolean("rewarded"));
            assertFalse(provider, closed.getString("transId").isEmpty());
            assertTrue(call("adDispose", args("requestId", requestId)).getBoolean("ok"));
            // After dispose the request id is no longer known.
            assertEquals("unknown request", call("adPoll", args("requestId", requestId)).getString("errMsg"));
        }
        // The reward token reached each SDK as the reward's extra data.
        assertEquals("rt-YLH", RewardVideoAD.latest.serverSideVerificationOptions.getCustomData());
        assertEquals("rt-SIGMOB", WindRewardVideoAd.latest.showOptions.get("EXTRAINFO"));
        assertEquals("rt-PANGLE", TTRewardVideoAd.latest.slot.getMediaExtra());
        // Pangle's SDK is on the classpath, so nothing was injected.
        assertFalse(new File(shell.get().getFilesDir(), "cy-pangle").exists());
    }

    @Test
    public void biddingProbeForEachProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each probe must report this android id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Sigmob reads the ids its privacy controller allows at init, so it is initialized anew.
        call("adConfigure", args("provider", "SIGMOB", "enabled", false));
        for (String provider : PROVIDERS) {
            configure(provider);
            JSONObject probe = call("adBiddingProbe", args("provider", provider, "adUnitId", "unit-" + provider));
            assertTrue(probe.toString(), probe.getBoolean("ok"));
            assertEquals(provider, probe.getString("provider"));
            assertEquals("a1b2c3d4e5f60718", probe.getString("androidId"));
            assertFalse(probe.getString("sdkInfo").isEmpty());
        }
        JSONObject ylh = call("adBiddingProbe", args("provider", "YLH", "adUnitId", "unit-YLH"));
        assertFalse(ylh.getString("buyerId").isEmpty());
        // YLH's sdkInfo is base64 of query pairs, for example appId=app-YLH&posId=unit-YLH.
        assertEquals("appId=app-YLH&posId=unit-YLH", decode(ylh.getString("sdkInfo")));
        JSONObject sigmob = call("adBiddingProbe", args("provider", "SIGMOB"));
        // Sigmob's token carries the android id and an empty oaid.
        assertEquals("appId=app-SIGMOB&androidId=a1b2c3d4e5f60718&oaid=", decode(sigmob.getString("sdkToken")));
        JSONObject pangle = call("adBiddingProbe", args("provider", "PANGLE", "adUnitId", "unit-PANGLE"));
        assertEquals("appId=app-PANGLE&codeId=unit-PANGLE", decode(pangle.getString("sdkToken")));
    }

    @Test
    public void auctionWinIsSentAtShowAndLossLeavesRequestLost() throws Exception {
        for (String provider : PROVIDERS) {
            // Loaded at a bid of 200 fen. The attached result reports 180 won and 150 as the
            // highest loss.
            String requestId = loaded(provider, "bidPriceFen", 200);
            call("adAttachAuctionResult", args("provider", provider, "requestId", requestId, "bidPriceFen", 180,
                    "highestLossPriceFen", 150));
            call("adShowReward", args("requestId", requestId));
            pollUntilState(requestId, "closed");
        }
        // YLH and Pangle send the attached price; Sigmob keeps the price the ad was loaded with.
        assertEquals(180, RewardVideoAD.latest.winInfo.get("expectCostPrice"));
        assertEquals(150, RewardVideoAD.latest.winInfo.get("highestLossPrice"));
        assertEquals(200, WindRewardVideoAd.latest.winInfo.get(WindAds.AUCTION_PRICE));
        assertEquals(150, WindRewardVideoAd.latest.winInfo.get(WindAds.HIGHEST_LOSS_PRICE));
        // Pangle takes the win price as a double.
        assertEquals(180.0, TTRewardVideoAd.latest.winPrice, 0.0);

        for (String provider : PROVIDERS) {
            String requestId = loaded(provider);
            // winPriceFen 300 and adnId "2" reach each SDK, and the request reads lost both in the
            // answer and on poll.
            JSONObject lost = call("adNotifyLoss", args("provider", provider, "requestId", requestId,
                    "winPriceFen", 300, "adnId", "2"));
            assertEquals(provider, "lost", lost.getString("state"));
            assertEquals("lost", call("adPoll", args("requestId", requestId)).getString("state"));
        }
        assertEquals(300, RewardVideoAD.latest.lossInfo.get("winPrice"));
        assertEquals("2", RewardVideoAD.latest.lossInfo.get("adnId"));
        assertEquals(300, WindRewardVideoAd.latest.lossInfo.get(WindAds.AUCTION_PRICE));
        assertEquals("2", WindRewardVideoAd.latest.lossInfo.get(WindAds.ADN_ID));
        assertEquals(300.0, TTRewardVideoAd.latest.lossPrice, 0.0);
        assertEquals("2", TTRewardVideoAd.latest.winBidder);
    }

    @Test
    public void requestReachesTheBridgeHoldingItAndDisposeGoesToOneBridge() throws Exception {
        String requestId = loaded("SIGMOB");
        // The provider argument does not redirect poll or show. The request stays with the
        // provider that loaded it.
        assertEquals("SIGMOB", call("adPoll", args("provider", "YLH", "requestId", requestId)).getString("provider"));
        JSONObject shown = call("adShowReward", args("provider", "PANGLE", "requestId", requestId));
        assertEquals("SIGMOB", shown.getString("provider"));
        assertEquals("showing", shown.getString("state"));
        // A dispose naming YLH leaves the Sigmob request in place, and it still polls.
        call("adDispose", args("provider", "YLH", "requestId", requestId));
        assertEquals("SIGMOB", call("adPoll", args("provider", "SIGMOB", "requestId", requestId)).getString("provider"));
    }

    @Test
    public void showKeepsPendingRewardUntilCleared() throws Exception {
        String requestId = loaded("PANGLE");
        // Show with reward details records a pending reward that lasts until adPendingRewardClear.
        call("adShowReward", args("requestId", requestId, "rewardToken", "pending-1", "gameCode", "g1",
                "ecpmMicros", 1500000));
        JSONObject pending = call("adPendingRewardGet", "{}");
        assertEquals("pending-1", pending.getString("rewardToken"));
        assertEquals("PANGLE", pending.getString("provider"));
        assertEquals(requestId, pending.getString("requestId"));
        assertEquals("g1", pending.getString("gameCode"));
        assertEquals(1500000, pending.getLong("ecpmMicros"));
        CyShellHost.hostCall("adPendingRewardClear", "{}");
        // After clearing, the pending reward reads as an empty object.
        assertEquals("{}", call("adPendingRewardGet", "{}").toString());
    }

    @Test
    public void sigmobPersonalizesAdsOnlyWhenTheGameSaysSo() throws Exception {
        // Disabling first makes the next configure initialize Sigmob anew.
        call("adConfigure", args("provider", "SIGMOB", "enabled", false));
        configure("SIGMOB");
        // Without personalized, personalized ads are off and consent status is 0. With it, they
        // are on and status is 1.
        assertFalse(WindAds.sharedAds().personalizedAdvertisingOn);
        assertEquals(0, WindAds.sharedAds().userGDPRConsentStatus);
        call("adConfigure", args("provider", "SIGMOB", "enabled", false));
        call("adConfigure", args("provider", "SIGMOB", "enabled", true, "appId", "app-SIGMOB", "appKey", "key-SIGMOB",
                "personalized", true));
        assertTrue(WindAds.sharedAds().personalizedAdvertisingOn);
        assertEquals(1, WindAds.sharedAds().userGDPRConsentStatus);
    }

    @Test
    public void errorPaths() throws Exception {
        // A disabled provider still answers ok, with ready false.
        JSONObject disabled = call("adConfigure", args("provider", "YLH", "enabled", false));
        assertTrue(disabled.getBoolean("ok"));
        assertFalse(disabled.getBoolean("ready"));
        JSONObject rejected = call("adLoadReward", args("provider", "YLH", "adUnitId", "unit-YLH"));
        // A load on a disabled provider still gets a request id, and polling it gives state error.
        assertEquals("ads disabled", rejected.getString("errMsg"));
        assertEquals("error", call("adPoll", args("requestId", rejected.getString("requestId"))).getString("state"));

        // YLH needs appId, while Sigmob needs both appId and appKey.
        assertEquals("missing appId", call("adConfigure", args("provider", "YLH", "enabled", true)).getString("errMsg"));
        assertEquals("missing appId/appKey",
                call("adConfigure", args("provider", "SIGMOB", "enabled", true, "appId", "app-SIGMOB")).getString("errMsg"));
        configure("PANGLE");
        assertEquals("missing adUnitId", call("adLoadReward", args("provider", "PANGLE")).getString("errMsg"));
        assertEquals("unknown request", call("adPoll", args("requestId", "nope")).getString("errMsg"));

        // Each SDK fails only its next load with no fill, so every provider's request ends in
        // error.
        RewardVideoAD.noFillForNextLoad();
        WindRewardVideoAd.noFillForNextLoad();
        TTAdNative.noFillForNextLoad();
        for (String provider : PROVIDERS) {
            configure(provider);
            String requestId = call("adLoadReward", args("provider", provider, "adUnitId", "u")).getString("requestId");
            assertTrue(provider, pollUntilState(requestId, "error").getString("errMsg").contains("no fill"));
        }

        // GDT's initialization codes: no factory, no delegate, a throw.
        Application app = RuntimeEnvironment.getApplication();
        // The factory is put back in finally so later tests get a working one.
        POFactory factory = GDTAdSdk.getPOFactory();
        try {
            GDTAdSdk.initWithoutStart(app, "");
            assertYlhLoadFailsWith("200102");
            GDTAdSdk.initWithoutStart(app, "app-YLH");
            ReflectionHelpers.setStaticField(GDTAdSdk.class, "sFactory", (POFactory) (c, a, p, t) -> null);
            assertYlhLoadFailsWith("200103");
            ReflectionHelpers.setStaticField(GDTAdSdk.class, "sFactory", (POFactory) (c, a, p, t) -> {
                throw new IllegalStateException("delegate broke");
            });
            assertYlhLoadFailsWith("2001");
        } finally {
            ReflectionHelpers.setStaticField(GDTAdSdk.class, "sFactory", factory);
        }

        try {
            // No runtime asset is present in tests, so loading must fail with missing asset.
            CyPangleRuntimeLoader.ensureLoaded(app);
            fail("no asset, yet loaded");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing asset"));
        }
    }

    private static void assertYlhLoadFailsWith(String code) throws Exception {
        configure("YLH");
        String requestId = call("adLoadReward", args("provider", "YLH", "adUnitId", "u")).getString("requestId");
        // errMsg starts with the code and a space, so "2001 " does not match a 200102 message.
        assertTrue(pollUntilState(requestId, "error").getString("errMsg").startsWith(code + " "));
    }
}
