/*
 * Exercises the IAPV4 market flow end to end against a local SdkServer and the Huawei Iap and
 * AccountAuthManager test doubles, after a Huawei sign-in made in setup. The private helpers wrap
 * each callback API in an AtomicReference that AuthV4Test.answer fills and AuthV4Test.await
 * returns, so every test reads as straight-line calls. A purchase needs marketConnect first. The
 * HMS purchase screen that the purchase opens must be answered through
 * HiveActivity.onActivityResult before the purchase callback fires. Whether that answer counts as
 * paid is settled earlier by calling Iap.pay for the product.
 */
package com.galvivo;

import static com.galvivo.AuthV4Test.answer;
import static com.galvivo.AuthV4Test.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galvivo.app.Start;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.support.account.AccountAuthManager;
import com.prilerex.hiveprotocol.UrlManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

/** IAP v4 through IAPV4 as the UniSDK channel calls it, over the Huawei market, after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class IAPV4Test {
    /**
     * Local server offering GUEST and HUAWEI sign-in. It is built and started in start and stopped
     * in stop, so each test gets a new one.
     */
    private SdkServer server;
    /**
     * The activity that HMS screens are started from; purchaseScreenAnswers reads the intents
     * started on it.
     */
    private Activity game;

    @Before
    public void start() throws Exception {
        server = new SdkServer(Arrays.asList("GUEST", "HUAWEI"));
        // The server root goes into the system property before Start.boot, so it is already set
        // when the App Startup initializers run.
        System.setProperty(UrlManager.SERVER_ROOT_SETTING, server.start());
        Start.boot();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        HiveActivity.onCreate(game, null);
        // With a device Huawei account, sign-in and marketConnect go through without the HMS
        // sign-in screen. connectWithoutAHuaweiIdFailsWhenHmsSignInIsNotCompleted sets it to null
        // to force that screen.
        AccountAuthManager.deviceAccount = new String[] {"hw-grace", "Grace"};
        // Iap.reset runs before the products are added, so the catalogue each test sees is the one
        // built here.
        Iap.reset();
        // Type 0 products are expected back as inapp and type 2 as subscription. A price of
        // 6_000_000L is expected as 6.0, so prices are given in millionths.
        Iap.addProduct("hw.gem100", 0, "100 gems", 6_000_000L, "CNY");
        Iap.addProduct("hw.gem500", 0, "500 gems", 30_000_000L, "CNY");
        Iap.addProduct("hw.vip.month", 2, "VIP month", 18_000_000L, "CNY");
        AuthV4Test.setup();
        // Every test starts signed in with Huawei; a failed sign-in stops the test here.
        assertTrue(AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI).result.isSuccess());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Runs IAPV4.marketConnect and waits in await until its callback has filled the reference. The
     * purchase tests call it first and ignore its answer.
     */
    private AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Type>> connect() {
        AtomicReference<AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Type>>> connect = new AtomicReference<>();
        IAPV4.marketConnect((result, types) -> answer(connect, result, types));
        return await(connect);
    }

    private static List<String> pids(List<IAPV4.IAPV4Product> products) {
        List<String> pids = new ArrayList<>();
        for (IAPV4.IAPV4Product product : products) {
            pids.add(product.getMarketPid() + ":" + product.getProductType() + "@" + product.getPrice());
        }
        return pids;
    }

    /** HMS's purchase screen, started by the market, answers as the player paid or not. */
    private void purchaseScreenAnswers() {
        ShadowActivity.IntentForResult screen = null;
        // Polls up to 500 rounds, idling the main looper and sleeping between rounds, because the
        // screen may be started only after queued main-thread work has run.
        for (int i = 0; i < 500 && screen == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            screen = shadowOf(game).getNextStartedActivityForResult();
            AuthV4Test.sleep();
        }
        assertEquals("com.huawei.hms.iap.PURCHASE", screen.intent.getAction());
        // The answer is always RESULT_OK with Iap's purchase data. Whether it ends as paid or
        // canceled follows from the earlier Iap.pay call, as anUnpaidPurchaseIsCanceled shows.
        HiveActivity.onActivityResult(game, screen.requestCode, Activity.RESULT_OK, Iap.purchaseScreen(screen.intent));
    }

    private AuthV4Test.Answer<IAPV4.IAPV4Receipt> purchase(String marketPid) {
        AtomicReference<AuthV4Test.Answer<IAPV4.IAPV4Receipt>> purchase = new AtomicReference<>();
        // The fixed payload {"sn":"order-1"} is expected back unchanged in the receipt by
        // aPaidPurchaseGivesAReceipt.
        IAPV4.INSTANCE.purchase(marketPid, "{\"sn\":\"order-1\"}", (result, receipt) -> answer(purchase, result, receipt));
        purchaseScreenAnswers();
        return await(purchase);
    }

    private AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Receipt>> restore() {
        AtomicReference<AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Receipt>>> restore = new AtomicReference<>();
        // Restore opens no screen, so only the callback is awaited.
        IAPV4.INSTANCE.restore((result, receipts) -> answer(restore, result, receipts));
        return await(restore);
    }

    @Test
    public void connectListsTheMarketsProducts() {
        AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Type>> connect = connect();
        assertTrue(connect.result.toString(), connect.result.isSuccess());
        assertEquals(Collections.singletonList(IAPV4.IAPV4Type.HUAWEI_APPGALLERY), connect.value);
        AtomicReference<AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Product>>> products = new AtomicReference<>();
        IAPV4.getProductInfo((result, list, balance) -> answer(products, result, list));
        // Tree sets make the inapp comparison independent of order. hw.vip.month must not appear
        // here, since it was added as a subscription.
        assertEquals(new java.util.TreeSet<>(Arrays.asList("hw.gem100:inapp@6.0", "hw.gem500:inapp@30.0")),
                new java.util.TreeSet<>(pids(await(products).value)));
        AtomicReference<AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Product>>> subscriptions = new AtomicReference<>();
        IAPV4.getSubscriptionProductInfo((result, list, balance) -> answer(subscriptions, result, list));
        assertEquals(Collections.singletonList("hw.vip.month:subscription@18.0"), pids(await(subscriptions).value));
    }

    @Test
    public void connectWithoutPidsFails() {
        // Both pid lists are emptied, so the server offers nothing to connect to and the connect
        // is expected to fail.
        server.iapV4Pids.clear();
        server.iapV4SubscriptionPids.clear();
        AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Type>> connect = connect();
        assertEquals(ResultAPI.NETWORK, connect.result.getErrorCode());
        assertEquals(ResultAPI.Code.IAPV4FailMarketConnect, connect.result.getCode());
    }

    @Test
    public void connectWithoutAHuaweiIdFailsWhenHmsSignInIsNotCompleted() {
        // Without a device account, the connect has to open the HMS sign-in screen, which is
        // polled for the same way as the purchase screen.
        AccountAuthManager.deviceAccount = null;
        AtomicReference<AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Type>>> connect = new AtomicReference<>();
        IAPV4.marketConnect((result, types) -> answer(connect, result, types));
        ShadowActivity.IntentForResult signIn = null;
        for (int i = 0; i < 500 && signIn == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            signIn = shadowOf(game).getNextStartedActivityForResult();
            AuthV4Test.sleep();
        }
        assertEquals("com.huawei.hms.account.SIGN_IN", signIn.intent.getAction());
        // Cancelling the sign-in screen with no result data is what makes the pending connect
        // fail.
        HiveActivity.onActivityResult(game, signIn.requestCode, Activity.RESULT_CANCELED, null);
        AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Type>> failed = await(connect);
        assertEquals(ResultAPI.RESPONSE_FAIL, failed.result.getErrorCode());
        assertTrue(failed.result.getMessage().contains("env not ready"));
    }

    @Test
    public void aPaidPurchaseGivesAReceipt() throws Exception {
        connect();
        // Paying for the product before the purchase makes the purchase screen's answer count as
        // paid.
        Iap.pay("hw.gem100");
        AuthV4Test.Answer<IAPV4.IAPV4Receipt> paid = purchase("hw.gem100");
        assertTrue(paid.result.toString(), paid.result.isSuccess());
        assertEquals("hw.gem100", paid.value.getProduct().getMarketPid());
        assertEquals("{\"sn\":\"order-1\"}", paid.value.getIapPayload());
        assertFalse(paid.value.isRestore());
        // The bypass info is a JSON object that carries the market pid and a hiveiap_receipt
        // string embedding purchase_data.
        JSONObject bypass = new JSONObject(paid.value.getBypassInfo());
        assertEquals("hw.gem100", bypass.getString("market_pid"));
        assertTrue(bypass.getString("hiveiap_receipt").contains("purchase_data"));
    }

    @Test
    public void anUnpaidPurchaseIsCanceled() {
        connect();
        // There is no Iap.pay for hw.gem500, so the same RESULT_OK screen answer ends as a cancel
        // with no receipt.
        AuthV4Test.Answer<IAPV4.IAPV4Receipt> canceled = purchase("hw.gem500");
        assertEquals(ResultAPI.CANCELED, canceled.result.getErrorCode());
        assertEquals(ResultAPI.Code.IAPV4CancelPayment, canceled.result.getCode());
        assertNull(canceled.value);
    }

    @Test
    public void aSubscriptionIsPurchasedWithItsParam() {
        connect();
        Iap.pay("hw.vip.month");
        AtomicReference<AuthV4Test.Answer<IAPV4.IAPV4Receipt>> purchase = new AtomicReference<>();
        IAPV4.IAPV4PurchaseParam param = new IAPV4.IAPV4PurchaseParam.Builder().setMarketPid("hw.vip.month")
                .setIapPayload("vip").setOldMarketPid("").setOfferToken("").build();
        // A subscription is bought through purchaseSubscription with a built param rather than a
        // bare pid, and it opens the same HMS purchase screen.
        IAPV4.INSTANCE.purchaseSubscription(param, (result, receipt) -> answer(purchase, result, receipt));
        purchaseScreenAnswers();
        AuthV4Test.Answer<IAPV4.IAPV4Receipt> paid = await(purchase);
        assertTrue(paid.result.toString(), paid.result.isSuccess());
        assertEquals("subscription", paid.value.getProduct().getProductType());
        AtomicReference<AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Receipt>>> restored = new AtomicReference<>();
        // Right after the purchase, restoreSubscription is expected to list the new subscription
        // first.
        IAPV4.INSTANCE.restoreSubscription((result, receipts) -> answer(restored, result, receipts));
        assertEquals("hw.vip.month", await(restored).value.get(0).getProduct().getMarketPid());
    }

    @Test
    public void restoreReturnsAnUnconsumedPurchaseUntilTransactionFinishConsumesIt() {
        connect();
        Iap.pay("hw.gem500");
        // The purchase's own answer is not checked; the restore below is what must see it.
        purchase("hw.gem500");
        AuthV4Test.Answer<ArrayList<IAPV4.IAPV4Receipt>> owned = restore();
        assertTrue(owned.result.isSuccess());
        // The paid but unconsumed purchase comes back once, flagged isRestore.
        assertEquals(1, owned.value.size());
        assertTrue(owned.value.get(0).isRestore());
        AtomicReference<AuthV4Test.Answer<String>> finished = new AtomicReference<>();
        // transactionFinish consumes the purchase by market pid and answers with that pid. After
        // that, restore finds nothing and fails with RESTORE_NOT_OWNED.
        IAPV4.INSTANCE.transactionFinish("hw.gem500", (result, marketPid) -> answer(finished, result, marketPid));
        AuthV4Test.Answer<String> finish = await(finished);
        assertTrue(finish.result.toString(), finish.result.isSuccess());
        assertEquals("hw.gem500", finish.value);
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().result.getErrorCode());
    }
}
