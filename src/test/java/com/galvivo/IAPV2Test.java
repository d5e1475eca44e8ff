/*
 * Drives the IAP v2 adapter as a game does, against the local SdkServer and a fake BillingClient:
 * sign in, initialize with the market ids the server lists, load the shop, then buy, restore or
 * read the Lebi balance. In these tests market 2 comes back as Google Play and market 3 as Lebi.
 * The market-selection page and the Lebi charge page are IAPWebViewDialog web views; pageOpens
 * plays a page's answer by feeding a c2s URL to the dialog's web view client, and the
 * PostedWebView shadow keeps the body the dialog posts. Results are caught through answer and
 * await, and module state such as the chosen market, the stored property and pending Lebi
 * transactions is checked between steps.
 */
package com.galvivo;

import static com.galvivo.AuthV4Test.answer;
import static com.galvivo.AuthV4Test.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.galvivo.app.Start;
import com.galvivo.base.Property;
import com.galvivo.iapv2.IAPV2Adapter;
import com.galvivo.iapv2.IAPV2Impl;
import com.galvivo.iapv4.IAPWebViewDialog;
import com.galvivo.iapv4.lebi.LebiStoreHelper;
import com.galvivo.standalone.HiveLifecycle;
import com.galvivo.ui.HiveUiActivity;
import com.huawei.hms.support.account.AccountAuthManager;
import com.prilerex.hiveprotocol.UrlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

/** IAP v2 as a game reaches it: IAPV2Adapter.getInstance() after App Startup and an AuthV4 sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdultConfirmTest.PostedWebView.class)
public class IAPV2Test {
    private SdkServer server;
    private Activity game;
    private IAPV2Adapter iap;

    @Before
    public void start() throws Exception {
        server = new SdkServer(Arrays.asList("GUEST", "HUAWEI"));
        System.setProperty(UrlManager.SERVER_ROOT_SETTING, server.start());
        Start.boot();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        HiveActivity.onCreate(game, null);
        // The fake store is cleared and refilled for each test; prices are in micros, so 1_990_000
        // shows as 1.99 in the shop.
        BillingClient.reset();
        BillingClient.addProduct("com.galvivo.gem100", "100 gems", 1_990_000L, "USD");
        BillingClient.addProduct("com.galvivo.gem500", "500 gems", 7_990_000L, "USD");
        iap = IAPV2Adapter.getInstance();
    }

    @After
    public void stop() {
        // Ending the game activity also resets the module, as the last test shows, so no selection
        // carries into the next test.
        HiveActivity.onDestroy(game);
        server.stop();
    }

    /**
     * Sets the Huawei account before setup and fails the test right away if sign-in does not
     * succeed; initialize needs a signed-in player.
     */
    private void signIn(AuthV4.ProviderType type) {
        AccountAuthManager.deviceAccount = new String[] {"hw-dave", "Dave"};
        AuthV4Test.setup();
        AuthV4Test.Answer<AuthV4.PlayerInfo> signedIn = AuthV4Test.signIn(type);
        assertTrue(signedIn.result.toString(), signedIn.result.isSuccess());
    }

    /**
     * Replaces the server's market list on every call, so initialize(2, 5) offers exactly markets
     * 2 and 5, then blocks until the callback arrives.
     */
    private AuthV4Test.Answer<ArrayList<IAP.IAPType>> initialize(Integer... markets) {
        server.iapMarkets.clear();
        server.iapMarkets.addAll(Arrays.asList(markets));
        AtomicReference<AuthV4Test.Answer<ArrayList<IAP.IAPType>>> init = new AtomicReference<>();
        iap.initialize((result, marketIds) -> answer(init, result, marketIds));
        return await(init);
    }

    private AtomicReference<AuthV4Test.Answer<IAP.IAPShop>> shop() {
        AtomicReference<AuthV4Test.Answer<IAP.IAPShop>> shop = new AtomicReference<>();
        iap.getShopInfo("main", (result, iapShop, balance) -> {
            answer(shop, result, iapShop);
            // The balance is the callback's third argument; it is stored on the Answer that answer
            // has just filled.
            shop.get().balance = balance;
        });
        return shop;
    }

    private AtomicReference<AuthV4Test.Answer<IAP.IAPReceipt>> purchase(String pid) {
        AtomicReference<AuthV4Test.Answer<IAP.IAPReceipt>> purchase = new AtomicReference<>();
        // "order-7" is the additional info, which comes back on the receipt.
        iap.purchase(pid, "order-7", (result, receipt) -> answer(purchase, result, receipt));
        return purchase;
    }

    private AuthV4Test.Answer<ArrayList<IAP.IAPReceipt>> restore() {
        AtomicReference<AuthV4Test.Answer<ArrayList<IAP.IAPReceipt>>> restore = new AtomicReference<>();
        iap.restoreReceipt((result, receipts) -> answer(restore, result, receipts));
        return await(restore);
    }

    private HiveUiActivity nextScreen() {
        for (int i = 0; i < 500 && shadowOf(game).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AuthV4Test.sleep();
        }
        return Robolectric.buildActivity(HiveUiActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** The page opens the URL, as the store's pages answer: through the web view client the dialog installs. */
    private static void pageOpens(WebView page, String url) {
        // A main-frame GET with a user gesture, like a tap on a link in the page.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The client must claim the URL; a false return would mean the dialog let the web view
        // load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request));
    }

    /**
     * Waits for the hosting HiveUiActivity first, since the dialog only exists once that screen
     * has opened.
     */
    private IAPWebViewDialog page() {
        nextScreen();
        return (IAPWebViewDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> pids(IAP.IAPShop shop) {
        List<String> pids = new ArrayList<>();
        for (IAP.IAPProduct product : shop.getProductList()) {
            pids.add(product.getGamePid() + "=" + product.getMarketPid() + "@" + product.getPrice());
        }
        return pids;
    }

    @Test
    public void oneMarketIsSelectedAtOnce() {
        signIn(AuthV4.ProviderType.HUAWEI);
        AuthV4Test.Answer<ArrayList<IAP.IAPType>> init = initialize(2);
        assertTrue(init.result.toString(), init.result.isSuccess());
        // With one market offered it is selected at once, with no selection page.
        assertEquals(Collections.singletonList(IAP.IAPType.GOOGLE_PLAYSTORE), init.value);
        assertEquals(2, iap.getSelectedMarket());
    }

    @Test
    public void aMarketTheSdkCannotReadIsLeftOut() {
        signIn(AuthV4.ProviderType.HUAWEI);
        // Market 5 is dropped, so only Google remains and is selected.
        AuthV4Test.Answer<ArrayList<IAP.IAPType>> init = initialize(2, 5);
        assertTrue(init.result.toString(), init.result.isSuccess());
        assertEquals(Collections.singletonList(IAP.IAPType.GOOGLE_PLAYSTORE), init.value);
        assertEquals(2, iap.getSelectedMarket());
    }

    @Test
    public void twoMarketsTakeTheStoredChoice() {
        signIn(AuthV4.ProviderType.HUAWEI);
        // The stored choice "3" decides between two offered markets without asking; both still
        // come back from initialize.
        Property.INSTANCE.setValue("iap.selected_market", "3");
        AuthV4Test.Answer<ArrayList<IAP.IAPType>> init = initialize(2, 3);
        assertEquals(java.util.EnumSet.of(IAP.IAPType.GOOGLE_PLAYSTORE, IAP.IAPType.HIVE_LEBI), java.util.EnumSet.copyOf(init.value));
        assertEquals(3, iap.getSelectedMarket());
    }

    @Test
    public void withoutAChoiceTheShopAsksOnTheSelectionPage() {
        signIn(AuthV4.ProviderType.HUAWEI);
        initialize(2, 3);
        // 0 means no market is chosen yet, so the shop request opens the selection page.
        assertEquals(0, iap.getSelectedMarket());
        AtomicReference<AuthV4Test.Answer<IAP.IAPShop>> shop = shop();
        // Answering "google" selects market 2, stores "2" in the property, and lets the shop load
        // with the Play prices.
        pageOpens(page().getWebView(), "c2s://marketSelectResult?result=google");
        AuthV4Test.Answer<IAP.IAPShop> answer = await(shop);
        assertTrue(answer.result.toString(), answer.result.isSuccess());
        assertEquals(2, iap.getSelectedMarket());
        assertEquals("2", Property.INSTANCE.getValue("iap.selected_market"));
        assertEquals(Arrays.asList("gem_100=com.galvivo.gem100@1.99", "gem_500=com.galvivo.gem500@7.99"), pids(answer.value));
    }

    @Test
    public void aGuestsLebiChoiceAsksForLoginAndLeavesNoScreenOpen() {
        signIn(AuthV4.ProviderType.GUEST);
        initialize(2, 3);
        AtomicReference<AuthV4Test.Answer<IAP.IAPShop>> shop = shop();
        HiveUiActivity selection = nextScreen();
        // A guest choosing Lebi gets the need-login alert; confirming it fails the shop and
        // finishes both screens.
        pageOpens(((IAPWebViewDialog) ShadowDialog.getLatestDialog()).getWebView(), "c2s://marketSelectResult?result=lebi");
        HiveUiActivity error = nextScreen();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ResultAPI.Code.IAPNeedLogin, await(shop).result.getCode());
        assertTrue(selection.isFinishing());
        assertTrue(error.isFinishing());
    }

    @Test
    public void aMarketOtherThanGoogleOrLebiIsNotSupported() {
        signIn(AuthV4.ProviderType.HUAWEI);
        initialize(1, 2, 3);
        AtomicReference<AuthV4Test.Answer<IAP.IAPShop>> shop = shop();
        // Market 1 is offered, but a page answer of "apple" still fails as NOT_SUPPORTED with
        // IAPNotSupportedMarket.
        pageOpens(page().getWebView(), "c2s://marketSelectResult?result=apple");
        AuthV4Test.Answer<IAP.IAPShop> answer = await(shop);
        assertEquals(ResultAPI.NOT_SUPPORTED, answer.result.getErrorCode());
        assertEquals(ResultAPI.Code.IAPNotSupportedMarket, answer.result.getCode());
    }

    @Test
    public void anotherAnswerOfTheSelectionPageFailsTheShop() {
        signIn(AuthV4.ProviderType.HUAWEI);
        initialize(2, 3);
        AtomicReference<AuthV4Test.Answer<IAP.IAPShop>> shop = shop();
        // Any page answer other than a market result fails the shop with IAPFailPayment.
        pageOpens(page().getWebView(), "c2s://close");
        assertEquals(ResultAPI.Code.IAPFailPayment, await(shop).result.getCode());
    }

    @Test
    public void aPaidPlayPurchaseIsVerifiedConsumedAndReceipted() {
        signIn(AuthV4.ProviderType.HUAWEI);
        initialize(2);
        await(shop());
        // The product is marked paid in the fake store before the purchase starts, so the flow
        // ends in success.
        BillingClient.pay("com.galvivo.gem500");
        AuthV4Test.Answer<IAP.IAPReceipt> purchase = await(purchase("gem_500"));
        assertTrue(purchase.result.toString(), purchase.result.isSuccess());
        assertEquals("gem_500", purchase.value.getProduct().getGamePid());
        assertEquals("order-7", purchase.value.getAdditionalInfo());
        // The transaction id comes from the server and starts with "T"; the consumed purchase
        // leaves nothing to restore.
        assertTrue(purchase.value.getTransactionId().startsWith("T"));
        // consumed: nothing is left to restore
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().result.getErrorCode());
        // The first analytics log carries the game pid of the purchase.
        assertTrue(server.analyticsLogs.get(0).toString(), server.analyticsLogs.get(0).toString().contains("\"pid\":\"gem_500\""));
    }

    @Test
    public void anUnpaidPlayPurchaseIsCanceledAndItsFailureLogged() throws Exception {
        signIn(AuthV4.ProviderType.HUAWEI);
        initialize(2);
        await(shop());
        // Without pay the fake store cancels, so the receipt has no product.
        AuthV4Test.Answer<IAP.IAPReceipt> purchase = await(purchase("gem_100"));
        assertEquals(ResultAPI.CANCELED, purchase.result.getErrorCode());
        assertEquals(ResultAPI.Code.IAPCancelPayment, purchase.result.getCode());
        assertNull(purchase.value.getProduct());
        // The failure reaches the server after the callback, so this polls up to 300 sleeps for
        // the record, which carries status 0 and the market pid.
        for (int i = 0; i < 300 && server.purchases.isEmpty(); i++) {
            AuthV4Test.sleep();
        }
        assertEquals(0, server.purchases.get(0).getInt("market_purchase_status"));
        assertEquals("com.galvivo.gem100", server.purchases.get(0).getString("market_pid"));
    }

    @Test
    public void playRestoreResendsAndConsumesOwnedPurchases() throws Exception {
        signIn(AuthV4.ProviderType.HUAWEI);
        initialize(2);
        await(shop());
        // With the extra flag the paid purchase is left owned; restore resends it with
        // request_type 2 and consumes it, so the next restore finds nothing owned.
        BillingClient.pay("com.galvivo.gem100", true);
        AuthV4Test.Answer<ArrayList<IAP.IAPReceipt>> restored = restore();
        assertTrue(restored.result.toString(), restored.result.isSuccess());
        assertEquals(1, restored.value.size());
        assertEquals("gem_100", restored.value.get(0).getProduct().getGamePid());
        assertEquals(2, server.purchases.get(0).getInt("request_type"));
        assertEquals(ResultAPI.RESTORE_NOT_OWNED, restore().result.getErrorCode());
    }

    /**
     * Sets the Lebi balance for the account's uid, stores market 3 as the choice, and initializes
     * with both markets, so every Lebi test starts with Lebi selected.
     */
    private void lebi(int balance) {
        signIn(AuthV4.ProviderType.HUAWEI);
        server.setLebiBalance(HiveLifecycle.getAccount().getUid(), balance);
        Property.INSTANCE.setValue("iap.selected_market", "3");
        initialize(2, 3);
    }

    @Test
    public void theLebiShopCarriesTheBalance() {
        lebi(42);
        AuthV4Test.Answer<IAP.IAPShop> shop = await(shop());
        // Lebi products cost 6.0 and 30.0 and the shop callback carries the balance of 42, which
        // getBalanceInfo reports too.
        assertEquals(Arrays.asList("gem_100=lebi.gem100@6.0", "gem_500=lebi.gem500@30.0"), pids(shop.value));
        assertEquals(42, shop.balance);
        AtomicReference<AuthV4Test.Answer<Integer>> balance = new AtomicReference<>();
        iap.getBalanceInfo((result, total) -> answer(balance, result, total));
        assertEquals(42, (int) await(balance).value);
    }

    @Test
    public void aLebiPurchaseUnderTheBalanceIsPaidFromIt() {
        lebi(10);
        await(shop());
        // The 6.0 price is taken from the balance of 10, leaving 4, and no pending transaction
        // remains afterwards.
        AuthV4Test.Answer<IAP.IAPReceipt> purchase = await(purchase("gem_100"));
        assertTrue(purchase.result.toString(), purchase.result.isSuccess());
        assertEquals("lebi.gem100", purchase.value.getProduct().getMarketPid());
        assertTrue(IAPV2Impl.TransactionInfo.INSTANCE.get().isEmpty());
        AtomicReference<AuthV4Test.Answer<Integer>> balance = new AtomicReference<>();
        iap.getBalanceInfo((result, total) -> answer(balance, result, total));
        assertEquals(4, (int) await(balance).value);
    }

    @Test
    public void aLebiPurchaseOverTheBalanceGoesThroughTheChargePage() {
        // A balance of 0 cannot cover the 30.0 price, so an alert opens first and its positive
        // button leads to the charge page.
        lebi(0);
        await(shop());
        AtomicReference<AuthV4Test.Answer<IAP.IAPReceipt>> purchase = purchase("gem_500");
        nextScreen();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IAPWebViewDialog charge = page();
        assertEquals(IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, charge.getActionType());
        // The posted body is split on "&" and must carry the device id and the access token as
        // sessionkey.
        List<String> posted = Arrays.asList(((AdultConfirmTest.PostedWebView) Shadow.extract(charge.getWebView())).body.split("&"));
        assertTrue(posted.toString(), posted.contains("did=" + HiveLifecycle.getAccount().getDid()));
        assertTrue(posted.toString(), posted.contains("sessionkey=" + HiveLifecycle.getAccount().getAccessToken()));
        // Once the balance is 50 and the page is dismissed, the purchase completes against it.
        server.setLebiBalance(HiveLifecycle.getAccount().getUid(), 50); // the player charges on the page
        charge.dismiss();
        AuthV4Test.Answer<IAP.IAPReceipt> paid = await(purchase);
        assertTrue(paid.result.toString(), paid.result.isSuccess());
        assertEquals("gem_500", paid.value.getProduct().getGamePid());
    }

    @Test
    public void aLebiPurchaseWithoutAHiveAccountShowsTheErrorDialog() {
        // A guest has no Hive account for Lebi, so buying shows an error alert and confirming it
        // fails with IAPNeedLogin.
        signIn(AuthV4.ProviderType.GUEST);
        Property.INSTANCE.setValue("iap.selected_market", "3");
        initialize(2, 3);
        await(shop());
        AtomicReference<AuthV4Test.Answer<IAP.IAPReceipt>> purchase = purchase("gem_100");
        nextScreen();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ResultAPI.Code.IAPNeedLogin, await(purchase).result.getCode());
    }

    @Test
    public void lebiRestoreResendsTheStoredTransactions() {
        lebi(40);
        await(shop());
        // two Lebi payments whose verification the app did not live to hear
        LebiStoreHelper helper = new LebiStoreHelper();
        // Each payment goes through LebiStoreHelper directly and is recorded as a pending
        // Transaction under market 3, as if verification never answered.
        for (String[] item : new String[][] {{"gem_100", "lebi.gem100"}, {"gem_500", "lebi.gem500"}}) {
            AtomicReference<AuthV4Test.Answer<Object>> paid = new AtomicReference<>();
            helper.purchase(item[0], item[1], "info-" + item[0], (result, pid, marketPid, info, purchaseInfo) -> {
                IAPV2Impl.TransactionInfo.Transaction transaction = new IAPV2Impl.TransactionInfo.Transaction();
                transaction.setMarketId(3);
                transaction.setMarketPid(marketPid);
                transaction.setGamePid(pid);
                transaction.setAdditionalInfo(info);
                transaction.setReceipt(purchaseInfo.getOriginalJson());
                IAPV2Impl.TransactionInfo.INSTANCE.add(transaction);
                answer(paid, result, null);
                return kotlin.Unit.INSTANCE;
            });
            assertTrue(await(paid).result.isSuccess());
        }
        // Restore resends both stored transactions in the order they were added and then empties
        // the store.
        AuthV4Test.Answer<ArrayList<IAP.IAPReceipt>> restored = restore();
        assertTrue(restored.result.toString(), restored.result.isSuccess());
        assertEquals(2, restored.value.size());
        assertEquals("info-gem_500", restored.value.get(1).getAdditionalInfo());
        assertTrue(IAPV2Impl.TransactionInfo.INSTANCE.get().isEmpty());
    }

    @Test
    public void theGamesActivityEndingResetsTheModule() {
        signIn(AuthV4.ProviderType.HUAWEI);
        initialize(2);
        // After onDestroy the selection is back to 0 and the shop fails with NEED_INITIALIZE until
        // initialize runs again.
        HiveActivity.onDestroy(game);
        assertEquals(0, iap.getSelectedMarket());
        assertEquals(ResultAPI.NEED_INITIALIZE, await(shop()).result.getErrorCode());
    }
}
