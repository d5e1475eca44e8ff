/*
 * Boots the app's App Startup initializers inside Robolectric for other tests, and in its own test
 * drives a whole game start, printing each answer. That start runs the initializers, sign-in
 * through AuthV4, IAPV2 market initialization, and then the UniSDK com2us channel's init and
 * login. Other tests call boot in their setup after pointing UrlManager at a local SdkServer. The
 * nested callbacks force the steps into order. Each waiting loop idles the main looper until a
 * flag or report shows the step has answered or its round limit runs out.
 */
package com.galvivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;
import com.netease.ntunisdk.SdkCom2us;
import com.netease.ntunisdk.SdkCom2usAd;
import com.galvivo.devicemanagement.DeviceManagementInitializer;
import com.galvivo.iapv2.IAPV2Adapter;
import com.galvivo.module.HiveModuleManager;
import com.galvivo.module.HiveModuleName;
import com.galvivo.iapv2.IAPV2Initializer;
import com.android.billingclient.api.BillingClient;
import com.huawei.hms.support.account.AccountAuthManager;
import com.prilerex.hivecore.HiveCoreInitializer;
import com.prilerex.hiveprotocol.UrlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import sdkserver.SdkServer;

/**
 * The start: Android's part as the host. Robolectric builds the application from the manifest; the
 * App Startup provider that the manifest declares is installed, so its initializers run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final String STARTUP_AUTHORITY = "com.galvivo.app.androidx-startup";

    public static void boot() {
        // each test's application is a new start: App Startup forgets the initializers of the last one
        try {
            // AppInitializer keeps a static singleton that remembers which initializers already
            // ran. Clearing sInstance makes the next getInstance build one for the current test's
            // application, so the provider below runs every eagerly listed initializer again.
            java.lang.reflect.Field instance = AppInitializer.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails at once instead of booting on the previous test's startup
            // state.
            throw new AssertionError(e);
        }
        // Installing the provider runs its onCreate, which is where App Startup discovers and runs
        // the initializers.
        Robolectric.setupContentProvider(InitializationProvider.class, STARTUP_AUTHORITY);
    }

    @Test
    public void start() throws Exception {
        SdkServer server = new SdkServer(Arrays.asList("GUEST", "HUAWEI", "LINE"));
        System.setProperty(UrlManager.SERVER_ROOT_SETTING, server.start());
        // The device account is in place before boot, so no initializer sees the previous value.
        AccountAuthManager.deviceAccount = new String[] {"hw-player", "Player"};
        boot();
        // getInstance returns the instance that boot just rebuilt, so isEagerlyInitialized reports
        // on this start only.
        AppInitializer startup = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        System.out.println("[start] application: " + RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("[start] HiveCoreInitializer ran: " + startup.isEagerlyInitialized(HiveCoreInitializer.class)
                + ", context " + HiveCoreInitializer.getInitContext());

        System.out.println("[start] IAPV2Initializer ran: " + startup.isEagerlyInitialized(IAPV2Initializer.class)
                + ", IAPV2Adapter " + IAPV2Adapter.getInstance());
        System.out.println("[start] DeviceManagementInitializer ran: " + startup.isEagerlyInitialized(DeviceManagementInitializer.class)
                + ", HiveModuleManager holds " + HiveModuleManager.get(HiveModuleName.HIVE_DEVICE_MANAGEMENT));

        // the game's activity starts the SDK, signs in and connects the markets as a game does
        boolean[] done = {false};
        BillingClient.addProduct("com.galvivo.gem100", "100 gems", 1_990_000L, "USD");
        BillingClient.addProduct("com.galvivo.gem500", "500 gems", 7_990_000L, "USD");
        // Adds a market entry to the server's IAP list before the IAPV2 initialize below asks for
        // markets.
        server.iapMarkets.add(3);
        HiveActivity.onCreate(Robolectric.buildActivity(Activity.class).setup().get(), null);
        // Each step starts from the previous one's callback, so sign-in never runs before setup
        // answers and the market initialize never runs before sign-in. The innermost callback sets
        // the done flag.
        AuthV4.setup((result, enableSignIn, status, providers) -> {
            System.out.println("[start] AuthV4.setup: " + result + ", server " + status + ", providers " + providers);
            AuthV4.Helper.signIn((helperResult, saved) -> {
                System.out.println("[start] AuthV4.Helper.signIn: " + helperResult);
                AuthV4.INSTANCE.signIn(AuthV4.ProviderType.HUAWEI, (signInResult, player) -> {
                    System.out.println("[start] AuthV4.signIn(HUAWEI): " + signInResult + ", " + player);
                    IAPV2Adapter.getInstance().initialize((iapResult, markets) -> {
                        System.out.println("[start] IAPV2Adapter.initialize: " + iapResult + ", markets " + markets);
                        done[0] = true;
                    });
                });
            });
        });
        // Waits at most 300 rounds of 10 ms, then moves on whether or not done was set.
        for (int i = 0; i < 300 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // UniSDK's part: it creates the channel "com2us" on the game's activity, inits it and logs in
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkCom2us channel = new SdkCom2us(game);
        channel.setPropStr("APPID", "com.galvivo.app");
        channel.setPropStr("ZONE", "SANDBOX");
        // -1 is a sentinel: the loop waits until init's callback writes a code of zero or more.
        int[] init = {-1};
        channel.init(code -> init[0] = code);
        for (int i = 0; i < 300 && init[0] < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("[start] SdkCom2us.init: finishInit(" + init[0] + ")");
        channel.login();
        // Login answers through the channel's reports list, so the loop waits for its first entry.
        for (int i = 0; i < 300 && channel.reports.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("[start] SdkCom2us.login: " + channel.reports + ", uid " + channel.getLoginUid());
        SdkCom2usAd ads = new SdkCom2usAd(game);
        ads.init(code -> System.out.println("[start] SdkCom2usAd.init: finishInit(" + code + ")"));
        server.stop();
    }
}
