/*
 * Tests the device-management module end to end against a local SdkServer. Each test signs in
 * through AuthV4Test, starts checkDevice or show, then clicks through the HiveUiActivity screens
 * the module opens, finding views by tag. nextScreen waits until the game activity has queued a
 * started intent and builds the screen from it, so screens must be taken in the order the module
 * opens them. Callbacks land in AtomicReference holders through answer and are read with await, so
 * a test can start a call, work the screens, and only then wait. DeviceManagement.INSTANCE's key
 * and sequence show which registration took effect.
 */
package com.galvivo;

import static com.galvivo.AuthV4Test.answer;
import static com.galvivo.AuthV4Test.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvivo.app.Start;
import com.galvivo.devicemanagement.DeviceManagement;
import com.galvivo.module.HiveModuleManager;
import com.galvivo.module.HiveModuleName;
import com.galvivo.module.interfaces.HiveDeviceManagement;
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

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

/** Device management through App Startup and the module HiveModuleManager holds, after an AuthV4 sign-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {
    private SdkServer server;
    private Activity game;
    private HiveDeviceManagement module;

    @Before
    public void start() throws Exception {
        // The server accepts the GUEST and HUAWEI provider names, which are the only types these
        // tests sign in with.
        server = new SdkServer(Arrays.asList("GUEST", "HUAWEI"));
        // The root that start() returns is put in the system property before the SDK boots, so
        // requests go to this local server.
        System.setProperty(UrlManager.SERVER_ROOT_SETTING, server.start());
        Start.boot();
        // A bare Activity plays the game; its shadow records every intent the module starts, which
        // nextScreen reads.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        HiveActivity.onCreate(game, null);
        // Erin is the Huawei account the device reports until a test replaces it, as the
        // two-account test does.
        AccountAuthManager.deviceAccount = new String[] {"hw-erin", "Erin"};
        // The module comes from the manager's registry rather than being constructed, so it is the
        // same instance the SDK itself uses.
        module = (HiveDeviceManagement) HiveModuleManager.get(HiveModuleName.HIVE_DEVICE_MANAGEMENT);
        AuthV4Test.setup();
    }

    @After
    public void stop() {
        // Each test gets a fresh server in start, so the old one is stopped here.
        server.stop();
    }

    /**
     * Reads the vid of the signed-in account as a number, so it is valid only after a sign-in.
     */
    private long player() {
        return Long.parseLong(HiveLifecycle.getAccount().getVid());
    }

    /**
     * Starts the check and returns at once; the holder stays empty until the callback runs, and
     * the lambda returns Unit because the callback is a Kotlin function type.
     */
    private AtomicReference<AuthV4Test.Answer<Object>> checkDevice() {
        AtomicReference<AuthV4Test.Answer<Object>> checked = new AtomicReference<>();
        module.checkDevice(game, HiveLifecycle.getAccount(), false, result -> {
            answer(checked, result, null);
            return kotlin.Unit.INSTANCE;
        });
        return checked;
    }

    /**
     * Same shape as checkDevice but opens the device list; the result arrives only when the list
     * flow ends.
     */
    private AtomicReference<AuthV4Test.Answer<Object>> show() {
        AtomicReference<AuthV4Test.Answer<Object>> shown = new AtomicReference<>();
        module.show(game, HiveLifecycle.getAccount(), false, result -> {
            answer(shown, result, null);
            return kotlin.Unit.INSTANCE;
        });
        return shown;
    }

    /**
     * Idles the main looper and sleeps up to 500 rounds, stopping as soon as an intent is queued;
     * peek leaves it queued, and getNextStartedActivity then removes it, so the next call waits
     * for a newer screen.
     */
    private HiveUiActivity nextScreen() {
        for (int i = 0; i < 500 && shadowOf(game).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AuthV4Test.sleep();
        }
        return Robolectric.buildActivity(HiveUiActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * findViewWithTag returns null when no view has the tag, which the removal test relies on
     * through assertNull.
     */
    private static View view(HiveUiActivity screen, String tag) {
        return ((ViewGroup) screen.findViewById(android.R.id.content)).findViewWithTag(tag);
    }

    /**
     * Takes the first child of the first child of the content root, so it depends on each screen
     * putting its message text first.
     */
    private static String text(HiveUiActivity screen) {
        return ((TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** Through the guide and the SMS code screen (with the code sent, or a wrong one); answers the next screen. */
    private HiveUiActivity register(boolean rightCode) {
        // The first screen is the guide; its "active" button leads on to the SMS screen.
        view(nextScreen(), "active").performClick();
        HiveUiActivity verify = nextScreen();
        // The number shown is "+82 10" followed by the player id, so a player 123 expects "+82
        // 10123".
        assertTrue(text(verify), text(verify).contains("+82 10" + player()));
        ((EditText) view(verify, "code")).setText(rightCode ? server.lastSmsCode : "x");
        view(verify, "active").performClick();
        // After a wrong code no further screen is awaited and null is returned, so callers must
        // not use the result then.
        return rightCode ? nextScreen() : null;
    }

    @Test
    public void aRegisteredDevicePasses() throws Exception {
        AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI);
        // Registering this device's own key up front means checkDevice passes without showing any
        // screen; as the first device for the account it gets sequence D1.
        server.addDevice(player(), DeviceManagement.INSTANCE.getKey(), "Pixel");
        assertTrue(await(checkDevice()).result.isSuccess());
        assertEquals("D1", DeviceManagement.INSTANCE.getMySeq());
    }

    @Test
    public void anUnregisteredDeviceIsRegisteredWithTheSmsCode() {
        AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI);
        AtomicReference<AuthV4Test.Answer<Object>> checked = checkDevice();
        HiveUiActivity registered = register(true);
        // The confirmation screen names the registration and the model from Build.MODEL, which
        // Robolectric supplies.
        assertTrue(text(registered), text(registered).startsWith("This device was registered on "));
        assertTrue(text(registered), text(registered).contains("\nRegistered device: " + android.os.Build.MODEL));
        // Closing the confirmation is what completes the pending callback and finishes the screen.
        view(registered, "active").performClick();
        assertTrue(await(checked).result.isSuccess());
        assertEquals("D1", DeviceManagement.INSTANCE.getMySeq());
        assertTrue(registered.isFinishing());
    }

    @Test
    public void aWrongCodeFails() {
        AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI);
        AtomicReference<AuthV4Test.Answer<Object>> checked = checkDevice();
        register(false);
        // A wrong code ends the check as CANCELED and leaves no sequence stored.
        assertEquals(ResultAPI.CANCELED, await(checked).result.getErrorCode());
        assertNull(DeviceManagement.INSTANCE.getMySeq());
    }

    @Test
    public void tooManyDevicesLeadToTheListWhereOneIsRemoved() throws Exception {
        AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI);
        // Two other devices fill the account's limit, so the check opens the too-many-devices
        // guide instead of registration; the list then reads "2 of 2".
        server.addDevice(player(), "tablet-key", "Tablet");
        server.addDevice(player(), "old-phone-key", "Old phone");
        AtomicReference<AuthV4Test.Answer<Object>> checked = checkDevice();
        view(nextScreen(), "active").performClick(); // the guide: too many devices
        HiveUiActivity list = nextScreen();
        assertTrue(text(list), text(list).contains("2 of 2"));
        // Removing D2 frees a slot, and registration follows; the new device gets D3, since a
        // removed number is not reused.
        view(list, "D2").performClick();
        view(register(true), "active").performClick();
        assertTrue(await(checked).result.isSuccess());
        assertEquals("D3", DeviceManagement.INSTANCE.getMySeq());
    }

    @Test
    public void aGuestGetsTheGuestGuide() {
        // A guest account cannot register a device, so a guide opens and closing it fails the
        // check with AuthInvalidUser.
        AuthV4Test.signIn(AuthV4.ProviderType.GUEST);
        AtomicReference<AuthV4Test.Answer<Object>> checked = checkDevice();
        HiveUiActivity guide = nextScreen();
        assertTrue(text(guide), text(guide).startsWith("A guest account"));
        view(guide, "close").performClick();
        assertEquals(ResultAPI.Code.AuthInvalidUser, await(checked).result.getCode());
    }

    @Test
    public void aServerErrorShowsTheErrorGuideWithCustomerSupport() {
        AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI);
        AtomicReference<AuthV4Test.Answer<Object>> checked = new AtomicReference<>();
        // Same vid as the signed-in account but a made-up token, so the server answers 401 and the
        // error guide shows "(401)".
        com.galvivo.standalone.HiveLifecycle.HiveAccount stale = new HiveLifecycle.HiveAccount(HiveLifecycle.getAccount().getVid(), "v4", "", "", "stale-token", "");
        module.checkDevice(game, stale, false, result -> {
            answer(checked, result, null);
            return kotlin.Unit.INSTANCE;
        });
        HiveUiActivity guide = nextScreen();
        assertTrue(text(guide), text(guide).contains("(401)"));
        // The support button starts a VIEW intent for the customer-ask address; it is read off the
        // game's shadow before the guide is closed.
        view(guide, "support").performClick();
        Intent support = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(UrlManager.WithHive.INSTANCE.getCustomerAsk(), support.getDataString());
        view(guide, "close").performClick();
        // Closing the error guide ends the check with RESPONSE_FAIL rather than a cancel.
        assertEquals(ResultAPI.RESPONSE_FAIL, await(checked).result.getErrorCode());
    }

    @Test
    public void showListsTheDevicesAndRemovesOne() throws Exception {
        AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI);
        // This device becomes D1 and the tablet D2, so the check passes with no screens and the
        // list that follows has two rows.
        server.addDevice(player(), DeviceManagement.INSTANCE.getKey(), "Pixel");
        server.addDevice(player(), "tablet-key", "Tablet");
        assertTrue(await(checkDevice()).result.isSuccess());
        AtomicReference<AuthV4Test.Answer<Object>> shown = show();
        HiveUiActivity list = nextScreen();
        // The row for this device carries a "(this device)" suffix.
        assertTrue(((TextView) view(list, "D1")).getText().toString().endsWith("(this device)"));
        // Removing another device reopens the list without that row, now counting "1 of 2".
        view(list, "D2").performClick();
        HiveUiActivity after = nextScreen();
        assertNull(view(after, "D2"));
        assertTrue(text(after), text(after).contains("1 of 2"));
        view(after, "close").performClick();
        assertTrue(await(shown).result.isSuccess());

        // removing this very device: it is no longer registered, so registration follows
        AtomicReference<AuthV4Test.Answer<Object>> again = show();
        // Removing D1, this device's own row, leads into registration, after which the device is
        // D3.
        view(nextScreen(), "D1").performClick();
        view(register(true), "active").performClick();
        assertTrue(await(again).result.isSuccess());
        assertEquals("D3", DeviceManagement.INSTANCE.getMySeq());
    }

    @Test
    public void showForAnotherAccountWithAFullListIsNotUsableUntilOneIsRemoved() throws Exception {
        AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI);
        // Erin registers this device as D1 and then signs out, so the device is known but not to
        // the next account.
        server.addDevice(player(), DeviceManagement.INSTANCE.getKey(), "Pixel");
        assertTrue(await(checkDevice()).result.isSuccess());
        AuthV4Test.helper(AuthV4.Helper::signOut);

        // Grace signs in on the same device; her two devices take D2 and D3 because numbering runs
        // across accounts.
        AccountAuthManager.deviceAccount = new String[] {"hw-grace", "Grace"};
        AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI);
        server.addDevice(player(), "tablet-key", "Tablet");
        server.addDevice(player(), "old-phone-key", "Old phone");
        AtomicReference<AuthV4Test.Answer<Object>> closed = show();
        // With Grace's list full and this device missing, closing the list cancels show.
        view(nextScreen(), "close").performClick();
        assertEquals(ResultAPI.CANCELED, await(closed).result.getErrorCode());

        AtomicReference<AuthV4Test.Answer<Object>> removed = show();
        // Removing D3 frees a slot for this device, and show then succeeds after registration.
        view(nextScreen(), "D3").performClick();
        view(register(true), "active").performClick();
        assertTrue(await(removed).result.isSuccess());
    }

    @Test
    public void aConflictSettledOnAManagedAccountPassesThroughTheDeviceCheck() {
        // Erin's player id also tags her tile on the conflict screen.
        long erin = AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI).value.getPlayerId();
        AuthV4Test.helper(AuthV4.Helper::signOut);
        // A guest connecting Erin's Huawei account produces the conflict that showConflict then
        // settles.
        AuthV4Test.signIn(AuthV4.ProviderType.GUEST);
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, AuthV4Test.helper(listener -> AuthV4.Helper.connect(AuthV4.ProviderType.HUAWEI, listener)).result.getCode());

        // The check is switched on only after the conflict exists, so the earlier sign-ins went
        // through without it.
        server.deviceManagement = true;
        AtomicReference<AuthV4Test.Answer<AuthV4.PlayerInfo>> settled = new AtomicReference<>();
        AuthV4.Helper.showConflict((result, player) -> answer(settled, result, player));
        ((ViewGroup) nextScreen().findViewById(android.R.id.content)).findViewWithTag(erin).performClick();
        view(nextScreen(), "close").performClick(); // the guide: this device is not registered
        // Declining registration on the guide turns the settled conflict into a user cancel, and
        // no player stays signed in.
        assertEquals(ResultAPI.Code.AuthUserCanceled, await(settled).result.getCode());
        assertNull(AuthV4.INSTANCE.getPlayerInfo());
    }

    @Test
    public void signInOfAManagedAccountPassesThroughTheDeviceCheck() {
        // Switched on before the very first sign-in, so the sign-in itself stops at the
        // not-registered guide.
        server.deviceManagement = true;
        AtomicReference<AuthV4Test.Answer<AuthV4.PlayerInfo>> signIn = new AtomicReference<>();
        AuthV4.INSTANCE.signIn(AuthV4.ProviderType.HUAWEI, (result, player) -> answer(signIn, result, player));
        view(nextScreen(), "close").performClick(); // the guide: this device is not registered
        AuthV4Test.Answer<AuthV4.PlayerInfo> refused = await(signIn);
        assertEquals(ResultAPI.Code.AuthUserCanceled, refused.result.getCode());
        // A refused sign-in hands back no player info and leaves none stored.
        assertNull(refused.value);
        assertNull(AuthV4.INSTANCE.getPlayerInfo());
    }
}
