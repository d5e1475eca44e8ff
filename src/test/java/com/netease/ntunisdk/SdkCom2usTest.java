/*
 * Drives the main channel SdkCom2us as the game does: `init`, `login`, `logout`, exit view, order
 * checks, SKU queries and receipt redelivery. Each test runs against a local `SdkServer` and a
 * product catalogue kept by `Iap`. The channel answers by adding `SdkBase.Report`s to `reports`
 * from callbacks. `report` polls that list by name while `idle` runs the main looper, and
 * `nextScreen` and `purchaseScreenAnswers` catch the activities the channel starts. That lets a
 * test click through the sign-in and exit screens, or hand back a purchase result. State saved by
 * one channel, such as the session and unfinished receipts, is seen by a later channel built in
 * the same test. That is how later starts of the game are simulated.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.galvivo.AuthV4;
import com.galvivo.app.Start;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.ui.HiveUiActivity;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.support.account.AccountAuthManager;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.prilerex.hiveprotocol.UrlManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import sdkserver.SdkServer;

/** The UniSDK channel "com2us" as UniSDK creates and calls it, with the server, HMS and JF stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SdkCom2usTest {
    private SdkServer server;
    private Activity game;

    @Before
    public void start() throws Exception {
        // The server is given the GUEST and HUAWEI names and is stopped after each test.
        server = new SdkServer(Arrays.asList("GUEST", "HUAWEI"));
        // `start` returns the server's root, which is published as a system property so the SDK's
        // requests reach this server.
        System.setProperty(UrlManager.SERVER_ROOT_SETTING, server.start());
        Start.boot();
        // The account the device will offer when the HUAWEI sign-in button is clicked.
        AccountAuthManager.deviceAccount = new String[] {"hw-heidi", "Heidi"};
        // The product catalogue is static, so it is reset before the three products are added.
        // Prices are expected back divided by 1,000,000: 30_000_000 is "30.0" in the SKU test.
        Iap.reset();
        Iap.addProduct("hw.gem100", 0, "100 gems", 6_000_000L, "CNY");
        Iap.addProduct("hw.gem500", 0, "500 gems", 30_000_000L, "CNY");
        Iap.addProduct("hw.vip.month", 2, "VIP month", 18_000_000L, "CNY");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Shared with SdkCom2usAdTest. Runs every task queued on the main looper, then sleeps 10 ms so
     * that work on other threads can move on between polls.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Interruption becomes an AssertionError so callers need not declare
            // InterruptedException.
            throw new AssertionError(e);
        }
    }

    /** The channel's next report of this name to UniSDK. */
    static SdkBase.Report report(SdkBase channel, String name, int after) {
        for (int i = 0; i < 500; i++) {
            synchronized (channel.reports) {
                int seen = 0;
                for (SdkBase.Report report : channel.reports) {
                    // `after` is a zero-based index among reports of this name: with after = 0,
                    // `seen++` is 0 at the first match and that report is returned.
                    if (report.name.equals(name) && seen++ == after) {
                        return report;
                    }
                }
            }
            idle();
        }
        throw new AssertionError("no " + name + " in " + channel.reports);
    }

    /** UniSDK creates the channel on the game's activity with the game's properties and inits it. */
    private SdkCom2us channel(int expectedInit) {
        // Each channel gets a fresh activity and replaces `game`, so `nextScreen` and
        // `purchaseScreenAnswers` watch the most recent channel's activity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkCom2us channel = new SdkCom2us(game);
        channel.setPropStr("APPID", "com.galvivo.app");
        // Given as "SANDBOX"; the configuration keeps it lowercased, as the first test asserts.
        channel.setPropStr("ZONE", "SANDBOX");
        channel.setPropStr("ServerId", "cn");
        // -1 means the init callback has not yet fired, and the loop waits until it sets a code of
        // 0 or more.
        AtomicInteger init = new AtomicInteger(-1);
        channel.init(init::set);
        for (int i = 0; i < 500 && init.get() < 0; i++) {
            idle();
        }
        assertEquals(expectedInit, init.get());
        return channel;
    }

    private HiveUiActivity nextScreen() {
        for (int i = 0; i < 500 && shadowOf(game).peekNextStartedActivity() == null; i++) {
            idle();
        }
        // `getNextStartedActivity` consumes the intent that `peek` only looked at. The screen is
        // built from it so its views exist and can be clicked.
        return Robolectric.buildActivity(HiveUiActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** Login through the sign-in screen, with the Huawei ID. */
    private SdkCom2us signedIn() {
        SdkCom2us channel = channel(0);
        channel.login();
        ((ViewGroup) nextScreen().findViewById(android.R.id.content)).findViewWithTag(AuthV4.ProviderType.HUAWEI).performClick();
        assertEquals(0, report(channel, "loginDone", 0).code);
        return channel;
    }

    private static OrderInfo order(String marketPid, String sn) {
        OrderInfo order = new OrderInfo("gems");
        order.setOrderId(sn);
        order.setServerId("cn");
        // The market product id is keyed by the channel name "com2us"; the channel sends this
        // product to the purchase flow.
        order.getSdkPids().put("com2us", marketPid);
        return order;
    }

    /** HMS's purchase screen, started by the market, answers; UniSDK hands its result to the channel. */
    private void purchaseScreenAnswers(SdkCom2us channel) {
        ShadowActivity.IntentForResult screen = null;
        // Waits for an activity started for a result with a real request code. If none appears in
        // 500 rounds, `screen` stays null and the next line throws NullPointerException.
        for (int i = 0; i < 500 && (screen == null || screen.requestCode < 0); i++) {
            idle();
            screen = shadowOf(game).getNextStartedActivityForResult();
        }
        // `Iap.purchaseScreen` builds the purchase screen's result for this intent; the test hands
        // it back as the game's `onActivityResult` would.
        channel.sdkOnActivityResult(screen.requestCode, Activity.RESULT_OK, Iap.purchaseScreen(screen.intent));
    }

    @Test
    public void initSetsTheConfigurationAndSetsTheSdkUp() {
        SdkCom2us channel = channel(0);
        assertEquals("com.galvivo.app", ConfigurationImpl.appId);
        assertEquals("sandbox", ConfigurationImpl.zone);
        assertEquals("cn", ConfigurationImpl.serverId);
        assertTrue(channel.hasFeature("FEATURE_HAS_QUERYSKUDETAILS"));
    }

    @Test
    public void initFailsWithTheServerDown() {
        server.stop();
        // With the server stopped, init reports code 1; `stop` then runs a second time in
        // `@After`.
        channel(1);
    }

    @Test
    public void loginWithoutASavedSessionShowsTheSignInScreen() throws Exception {
        SdkCom2us channel = signedIn();
        String player = String.valueOf(AuthV4.INSTANCE.getPlayerInfo().getPlayerId());
        assertEquals(player, channel.getLoginUid());
        assertEquals(AuthV4.INSTANCE.getPlayerInfo().getPlayerToken(), channel.getLoginSession());
        // extra_data is a JSON object: is_sandbox "1" from the SANDBOX zone, and the device's did.
        JSONObject extra = new JSONObject(channel.getJFSauth("extra_data"));
        assertEquals("1", extra.getString("is_sandbox"));
        assertEquals(AuthV4.INSTANCE.getPlayerInfo().getDid(), extra.getString("did"));
    }

    @Test
    public void loginUsesTheSavedSession() {
        String player = signedIn().getLoginUid();
        SdkCom2us next = channel(0); // the game's next start
        // No screen is clicked here, so the login must come from the session the first channel
        // saved.
        next.login();
        assertEquals(0, report(next, "loginDone", 0).code);
        assertEquals(player, next.getLoginUid());
        assertTrue(next.hasLogin());
    }

    @Test
    public void logoutSignsOutAndForgetsTheLogin() {
        SdkCom2us channel = signedIn();
        channel.logout();
        assertEquals(0, report(channel, "logoutDone", 0).code);
        assertFalse(channel.hasLogin());
        // After logout the session reads as the literal "not_login".
        assertEquals("not_login", channel.getLoginSession());
    }

    @Test
    public void openExitViewExitsOnlyWhenThePlayerConfirms() {
        SdkCom2us channel = channel(0);
        channel.openExitView();
        ((ViewGroup) nextScreen().findViewById(android.R.id.content)).findViewWithTag("cancel").performClick();
        idle();
        channel.openExitView();
        ((ViewGroup) nextScreen().findViewById(android.R.id.content)).findViewWithTag("exit").performClick();
        report(channel, "exitDone", 0);
        // Exactly one exitDone shows that the cancel click produced none.
        assertEquals(1, channel.reports.stream().filter(r -> r.name.equals("exitDone")).count());
    }

    @Test
    public void aPaidOrderIsDeliveredWithItsReceipt() throws Exception {
        SdkCom2us channel = signedIn();
        // The product is marked as paid before the order starts, so the purchase screen answers
        // with a purchase.
        Iap.pay("hw.gem100");
        channel.checkOrder(order("hw.gem100", "sn-1"));
        purchaseScreenAnswers(channel);
        SdkBase.Report done = report(channel, "checkOrderDone", 0);
        // A paid order finishes with code 2 and an unpaid one with code 3. The receipt sits inside
        // user data as a JSON string whose hiveiap_receipt holds the purchase data.
        assertEquals(2, done.code);
        JSONObject userData = new JSONObject(((OrderInfo) done.value).getUserData());
        assertTrue(new JSONObject(userData.getString("receipt")).getString("hiveiap_receipt").contains("purchase_data"));
        assertEquals("0", channel.getJfQueryOrderlMap((OrderInfo) done.value).get("is_subscription"));
    }

    @Test
    public void anUnpaidOrderFails() {
        SdkCom2us channel = signedIn();
        channel.checkOrder(order("hw.gem500", "sn-2"));
        purchaseScreenAnswers(channel);
        assertEquals(3, report(channel, "checkOrderDone", 0).code);
    }

    @Test
    public void aSubscriptionOrderGoesThroughTheSubscriptionPurchase() throws Exception {
        SdkCom2us channel = signedIn();
        Iap.pay("hw.vip.month");
        OrderInfo order = order("hw.vip.month", "sn-3");
        // The goods type 8 set for "com2us" is read back from the same OrderInfo object, and it
        // also marks the JF query map as a subscription.
        order.setChannelGoodsTypes(Collections.singletonMap("com2us", 8));
        channel.checkOrder(order);
        purchaseScreenAnswers(channel);
        SdkBase.Report done = report(channel, "checkOrderDone", 0);
        assertEquals(2, done.code);
        assertEquals(8, new JSONObject(order.getUserData()).getInt("channelGoodsType"));
        assertEquals("1", channel.getJfQueryOrderlMap(order).get("is_subscription"));
    }

    @Test
    public void querySkuDetailsAnswersTheAskedSkusInOrder() {
        SdkCom2us channel = signedIn();
        // Asked in the reverse of catalogue order; the answer keeps the asked order.
        channel.querySkuDetails("inapp", Arrays.asList("hw.gem500", "hw.gem100"));
        @SuppressWarnings("unchecked")
        List<SkuDetailsInfo> skus = (List<SkuDetailsInfo>) report(channel, "querySkuDetailsDone", 0).value;
        assertEquals("hw.gem500", skus.get(0).getProductId());
        assertEquals("30.0", skus.get(0).getPrice());
        assertEquals("hw.gem100", skus.get(1).getProductId());
    }

    @Test
    public void gameLoginSuccessRedeliversAnUnfinishedReceiptUntilItIsConsumed() throws Exception {
        SdkCom2us channel = signedIn();
        Iap.pay("hw.gem500");
        channel.checkOrder(order("hw.gem500", "sn-4"));
        purchaseScreenAnswers(channel);
        // The order succeeds but is never consumed, so its receipt stays saved.
        assertEquals(2, report(channel, "checkOrderDone", 0).code);

        // the game stopped before it gave the item: at the next start the receipt comes again, with its order id
        SdkCom2us next = channel(0);
        next.login();
        report(next, "loginDone", 0);
        // `gameLoggedIn` after login is what triggers redelivery; the redelivered order keeps its
        // first order id.
        next.gameLoggedIn();
        OrderInfo again = (OrderInfo) report(next, "checkOrderDone", 0).value;
        assertEquals("sn-4", again.getOrderId());
        assertEquals("hw.gem500", again.getProductId());

        // given now: consume finishes the transaction on HMS and drops the receipt
        next.consumeOrder(again);
        // `consumeOrder` reports nothing, so a fixed 100 rounds pass before the client logs are
        // inspected.
        for (int i = 0; i < 100; i++) {
            idle();
        }
        // The consume step must log raw_code 0.
        assertTrue(next.clientLogs.toString(), next.clientLogs.stream().anyMatch(log -> log.contains("\"step\":\"consume\"") && log.contains("\"raw_code\":0")));
        // Saved receipts are a Java-serialized Map in the app's files directory, keyed by product
        // id; the consumed product must be gone from it.
        try (ObjectInputStream receipts = new ObjectInputStream(new FileInputStream(new File(game.getFilesDir(), "SdkCom2usReceiptInfo")))) {
            assertFalse(((Map<?, ?>) receipts.readObject()).containsKey("hw.gem500"));
        }
        SdkCom2us third = channel(0);
        third.login();
        report(third, "loginDone", 0);
        third.gameLoggedIn();
        for (int i = 0; i < 100; i++) {
            idle();
        }
        // A third start with the same login gets no checkOrderDone at all within 100 rounds.
        assertFalse(third.reports.toString(), third.reports.stream().anyMatch(r -> r.name.equals("checkOrderDone")));
        assertNotNull(third.getLoginUid());
    }
}
