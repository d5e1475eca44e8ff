/*
 * Drives the ad channel SdkCom2usAd through its JSON `extendFunc` entry on a Robolectric activity,
 * and checks the answers it reports back. Every call adds to the channel's `reports` list, and
 * `answers`, `event` and `call` poll that list with the shared `idle` pump. Those replies arrive
 * on later looper turns or other threads, so the helpers wait for them. Each test starts by
 * creating the main channel and the ad channel. Most tests then run `initADXSdk` through
 * `adxReady` before they load, show or destroy an ad. They check the answers, the views in the
 * window manager, and the confirmations collected in `AdvGas.confirmed`.
 */
package com.netease.ntunisdk;

import static com.netease.ntunisdk.SdkCom2usTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.netease.ntunisdk.adv2.AdvGas;
import com.netease.ntunisdk.base.SdkBase;
import com.talralin.ads.BannerAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The UniSDK ad channel "com2us_adv" as UniSDK creates and calls it, over the ADX and Google ads stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SdkCom2usAdTest {
    private Activity game;
    private SdkCom2usAd ads;

    @Before
    public void start() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        new SdkCom2us(game); // the game's main channel
        ads = new SdkCom2usAd(game);
        // A one-element array holds the init code because the lambda can only capture an
        // effectively final local; -1 marks "not called", so the assertion also proves init
        // answered synchronously.
        int[] init = {-1};
        ads.init(code -> init[0] = code);
        assertEquals(0, init[0]);
        // `AdvGas.confirmed` is static and outlives a test, so it is emptied here; the later
        // `get(0)` and `size()` checks then count only this test's confirmations.
        AdvGas.confirmed.clear();
    }

    /** The channel's answers to the game so far. */
    private List<JSONObject> answers() throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        // The list is walked under its own monitor, the same lock `SdkCom2usTest.report` takes,
        // while reports keep arriving.
        synchronized (ads.reports) {
            for (SdkBase.Report report : ads.reports) {
                // Only `extendFuncCall` reports are answers to the game; their value is a JSON
                // string, and other report names such as `exit` are skipped.
                if (report.name.equals("extendFuncCall")) answers.add(new JSONObject((String) report.value));
            }
        }
        return answers;
    }

    /** The first answer with this event, waiting for it. */
    private JSONObject event(String event) throws Exception {
        // Each round rescans every answer from the first, so an event that arrived before this
        // method was called is still found. 300 rounds of `idle` give at least three seconds of
        // sleeps.
        for (int i = 0; i < 300; i++) {
            for (JSONObject answer : answers()) {
                if (event.equals(answer.optString("event"))) return answer;
            }
            idle();
        }
        throw new AssertionError("no " + event + " in " + answers());
    }

    private JSONObject call(String json) throws Exception {
        int before = answers().size();
        ads.extendFunc(json);
        // Waits until at least one new answer exists. If none comes, `get(before)` below throws
        // IndexOutOfBoundsException instead of returning a stale answer.
        for (int i = 0; i < 300 && answers().size() == before; i++) {
            idle();
        }
        // Index `before` is the first answer produced after this call, not the latest one, so
        // later answers from the same call stay unread here.
        return answers().get(before);
    }

    private void adxReady(String gdprType) throws Exception {
        JSONObject init = call("{\"channel\":\"com2us_adv\",\"methodId\":\"initADXSdk\",\"appId\":\"adx-app\",\"gdprType\":\"" + gdprType
                + "\",\"testDevices\":[\"dev-1\"]}");
        assertTrue(init.getBoolean("result"));
    }

    @Test
    public void initADXSdkAnswersTheConsentOfItsGdprType() throws Exception {
        JSONObject init = call("{\"channel\":\"com2us_adv\",\"methodId\":\"initADXSdk\",\"appId\":\"adx-app\",\"gdprType\":\"2\",\"testDevices\":[]}");
        assertTrue(init.getBoolean("result"));
        // gdprType "2" comes back as consentState 2; the `setConsentState` call must itself
        // answer, or `call` would fail waiting.
        assertEquals(2, init.getInt("consentState"));
        call("{\"methodId\":\"setConsentState\",\"consentState\":3}");
        assertEquals(3, call("{\"methodId\":\"getConsentState\"}").getInt("consentState"));
    }

    @Test
    public void anAdxRewardedAdLoadsShowsAndIsRewardedAndConfirmed() throws Exception {
        adxReady("1");
        call("{\"methodId\":\"loadAd\",\"adUnitId\":\"rw-1\",\"type\":\"adxReward\",\"userId\":\"20001\",\"customData\":\"d\",\"goodsId\":\"gem\",\"goodsCount\":5}");
        // Index 0 is the `initADXSdk` answer from `adxReady`, so index 1 is the first answer to
        // `loadAd`.
        assertEquals("didLoad", answers().get(1).getString("event"));
        // `showAd` goes through `extendFunc` directly because it answers several events, and each
        // is awaited by name below.
        ads.extendFunc("{\"methodId\":\"showAd\",\"adUnitId\":\"rw-1\",\"type\":\"adxReward\"}");
        assertEquals("gem", event("didRewardUser").getString("goodsId"));
        event("didDismissScreen");
        // A delta of 0 demands exactly 1.5.
        assertEquals(1.5, event("paidEvent").getDouble("ecpm"), 0);
        // The goodsId given at load time reaches the confirmation as well as the reward answer.
        assertEquals("gem", AdvGas.confirmed.get(0).getString("goodsId"));
    }

    @Test
    public void anAdMobRewardedAdAsksNonPersonalizedAdsWhenConsentIsDenied() throws Exception {
        adxReady("2");
        ads.extendFunc("{\"methodId\":\"loadAd\",\"adUnitId\":\"am-1\",\"type\":\"adMobReward\"}");
        // The load's answer is not awaited, so a fixed 50 rounds let the load reach the
        // rewarded-ad class before its request is inspected.
        for (int i = 0; i < 50; i++) {
            idle();
        }
        // With gdprType "2", the AdMob request carries "npa" = "1" in its AdMobAdapter extras
        // bundle.
        assertEquals("1", RewardedAd.getLastLoaded().getRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        ads.extendFunc("{\"methodId\":\"showAd\",\"adUnitId\":\"am-1\",\"type\":\"adMobReward\"}");
        event("didRewardUser");
        event("didDismissScreen");
        assertEquals(1, AdvGas.confirmed.size());
    }

    @Test
    public void anInterstitialLoadsAndShows() throws Exception {
        adxReady("1");
        call("{\"methodId\":\"loadAd\",\"adUnitId\":\"in-1\",\"type\":\"interstitial\"}");
        ads.extendFunc("{\"methodId\":\"showAd\",\"adUnitId\":\"in-1\",\"type\":\"interstitial\"}");
        event("adImpression");
        event("didDismissScreen");
    }

    @Test
    public void aBannerIsPlacedAtItsRectAndDestroyed() throws Exception {
        adxReady("1");
        // adViewRect is four space-separated numbers; its second value, 100, is expected as the
        // banner window's y below.
        call("{\"methodId\":\"loadAd\",\"adUnitId\":\"bn-1\",\"type\":\"banner\",\"adSize\":\"0\",\"adViewRect\":\"0 100 320 50\"}");
        event("didLoad");
        ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
        // The most recently added window view is taken as the banner.
        View banner = windows.getViews().get(windows.getViews().size() - 1);
        assertTrue(banner instanceof BannerAd);
        assertEquals(100, ((android.view.WindowManager.LayoutParams) banner.getLayoutParams()).y);
        ads.extendFunc("{\"channel\":\"com2us_adv\",\"methodId\":\"destroyAd\",\"type\":\"banner\"}");
        // Checked with no idling in between, so `destroyAd` removes the window synchronously.
        assertFalse(windows.getViews().contains(banner));
    }

    @Test
    public void aBannerLoadedAgainReplacesTheFirstAndOneWithoutARectIsDestroyedToo() throws Exception {
        // No testDevices key here, unlike `adxReady`; init must still succeed.
        assertTrue(call("{\"channel\":\"com2us_adv\",\"methodId\":\"initADXSdk\",\"appId\":\"adx-app\",\"gdprType\":\"1\"}").getBoolean("result"));
        ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
        int shown = windows.getViews().size();
        call("{\"methodId\":\"loadAd\",\"adUnitId\":\"bn-3\",\"type\":\"banner\",\"adSize\":\"0\",\"adViewRect\":\"0 100 320 50\"}");
        call("{\"methodId\":\"loadAd\",\"adUnitId\":\"bn-3\",\"type\":\"banner\",\"adSize\":\"0\",\"adViewRect\":\"0 200 320 50\"}");
        // A second load of the same unit with a new rect leaves one banner window, not two.
        assertEquals(shown + 1, windows.getViews().size());
        call("{\"methodId\":\"loadAd\",\"adUnitId\":\"bn-3\",\"type\":\"banner\",\"adSize\":\"0\"}");
        // A load without adViewRect removes the existing banner and adds none.
        assertEquals(shown, windows.getViews().size());
        int answered = answers().size();
        ads.extendFunc("{\"channel\":\"com2us_adv\",\"methodId\":\"destroyAd\",\"type\":\"banner\"}");
        ads.exit();
        // Neither `destroyAd` with no banner left nor `exit` answers the game; `exit` only files
        // an `exit` report.
        assertEquals(answered, answers().size());
        assertEquals("exit", ads.reports.get(ads.reports.size() - 1).name);
    }

    @Test
    public void showingAnAdThatDidNotLoadAnswersCode6() throws Exception {
        // No init has run, and the unit was never loaded.
        JSONObject notLoaded = call("{\"methodId\":\"showAd\",\"adUnitId\":\"rw-2\",\"type\":\"adxReward\"}");
        assertEquals(6, notLoaded.getInt("errorCode"));
        assertEquals("adNoLoaded", notLoaded.getString("event"));
    }

    @Test
    public void aLoadThatFailsAnswersLoadFail() throws Exception {
        // An empty appId; this init's own answer is not checked, only the failing load after it.
        call("{\"channel\":\"com2us_adv\",\"methodId\":\"initADXSdk\",\"appId\":\"\",\"gdprType\":\"1\",\"testDevices\":[]}");
        JSONObject failed = call("{\"methodId\":\"loadAd\",\"adUnitId\":\"rw-3\",\"type\":\"adxReward\"}");
        assertEquals(2, failed.getInt("errorCode"));
        assertEquals("loadFail", failed.getString("event"));
    }

    @Test
    public void aRequestWithoutAnAdUnitAnswersRespCode2() throws Exception {
        // A request without adUnitId answers respCode 2, checked before any init.
        assertEquals(2, call("{\"methodId\":\"loadAd\",\"type\":\"banner\"}").getInt("respCode"));
    }

    @Test
    public void exitTakesTheBannerAwayAndDestroysTheAds() throws Exception {
        adxReady("1");
        call("{\"methodId\":\"loadAd\",\"adUnitId\":\"bn-2\",\"type\":\"banner\",\"adSize\":\"1\",\"adViewRect\":\"0 0 320 100\"}");
        call("{\"methodId\":\"loadAd\",\"adUnitId\":\"rw-4\",\"type\":\"adxReward\"}");
        ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
        int shown = windows.getViews().size();
        ads.exit();
        // Exactly one window goes away, the banner; the rewarded ad has no window.
        assertEquals(shown - 1, windows.getViews().size());
        assertEquals("exit", ads.reports.get(ads.reports.size() - 1).name);
        // After `exit`, the rewarded ad loaded before it can no longer be shown and answers
        // errorCode 6.
        assertEquals(6, call("{\"methodId\":\"showAd\",\"adUnitId\":\"rw-4\",\"type\":\"adxReward\"}").getInt("errorCode"));
    }
}
