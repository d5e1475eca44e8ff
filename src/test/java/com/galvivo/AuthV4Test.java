/*
 * Robolectric tests of the AuthV4 sign-in, conflict, sign-out and profile flows against SdkServer,
 * running locally with GUEST, HUAWEI and LINE. Listener answers are stored in an AtomicReference
 * and awaited by alternately draining the main looper and sleeping, because SDK work runs on other
 * threads and posts back. The static helpers await, answer, sleep, setup, signIn and helper are
 * shared with AdultConfirmTest. Calling setup again plays the next start of the game, with the
 * saved session kept.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvivo.authv4.provider.AuthV4ProviderWeChat;
import com.galvivo.authv4.provider.WXEntryActivity;
import com.galvivo.standalone.HiveLifecycle;
import com.galvivo.ui.HiveUiActivity;
import com.huawei.hms.support.account.AccountAuthManager;
import com.galvivo.app.Start;
import com.prilerex.hiveprotocol.UrlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AuthV4Test {
    private SdkServer server;
    private Activity game;

    /** What a listener answered: a result and its value. */
    static final class Answer<T> {
        ResultAPI result;
        T value;
        int balance;
    }

    /**
     * Polls at most 500 times, about five seconds with the 10 ms sleeps; each pass first runs
     * whatever the main looper has queued, so callbacks posted there can fire. It fails with "no
     * answer" if nothing arrives, and otherwise returns the latest answer set.
     */
    static <T> Answer<T> await(AtomicReference<Answer<T>> answer) {
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertTrue("no answer", answer.get() != null);
        return answer.get();
    }

    static void sleep() {
        try {
            // An interrupt becomes an AssertionError, so it fails the test rather than ending the
            // wait silently.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static <T> void answer(AtomicReference<Answer<T>> to, ResultAPI result, T value) {
        // The fields are filled before set, so the thread running await sees a complete Answer
        // through the AtomicReference.
        Answer<T> answer = new Answer<>();
        answer.result = result;
        answer.value = value;
        to.set(answer);
    }

    @Before
    public void start() throws Exception {
        // The order here is the order setupListsTheServersProviders expects back.
        server = new SdkServer(Arrays.asList("GUEST", "HUAWEI", "LINE"));
        System.setProperty(UrlManager.SERVER_ROOT_SETTING, server.start());
        Start.boot();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        HiveActivity.onCreate(game, null);
        // The default device identity for the HUAWEI provider; tests reassign it to sign in as
        // another user.
        AccountAuthManager.deviceAccount = new String[] {"hw-alice", "Alice"};
    }

    @After
    public void stop() {
        server.stop();
    }

    /** AuthV4 set up against the running server stand-in; answers its providers. */
    static ArrayList<AuthV4.ProviderType> setup() {
        AtomicReference<Answer<ArrayList<AuthV4.ProviderType>>> setup = new AtomicReference<>();
        // Only the result and the provider list are kept; enableSignIn and status are dropped.
        AuthV4.setup((result, enableSignIn, status, providers) -> answer(setup, result, providers));
        Answer<ArrayList<AuthV4.ProviderType>> answer = await(setup);
        // The result's text is the failure message, so a failed setup shows why.
        assertTrue(answer.result.toString(), answer.result.isSuccess());
        return answer.value;
    }

    static Answer<AuthV4.PlayerInfo> signIn(AuthV4.ProviderType type) {
        AtomicReference<Answer<AuthV4.PlayerInfo>> signIn = new AtomicReference<>();
        AuthV4.INSTANCE.signIn(type, (result, player) -> answer(signIn, result, player));
        return await(signIn);
    }

    /**
     * Takes a method reference such as AuthV4.Helper::signIn and supplies the listener, so every
     * helper call is awaited the same way.
     */
    static Answer<AuthV4.PlayerInfo> helper(java.util.function.Consumer<AuthV4.Helper.AuthV4HelperListener> call) {
        AtomicReference<Answer<AuthV4.PlayerInfo>> helper = new AtomicReference<>();
        call.accept((result, player) -> answer(helper, result, player));
        return await(helper);
    }

    private HiveUiActivity nextScreen() {
        // Robolectric records started activities instead of launching them, so the screen is built
        // from the recorded intent. The call also pops that intent, and a second call would get
        // the next one.
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(HiveUiActivity.class, started).setup().get();
    }

    private static View withTag(HiveUiActivity screen, Object tag) {
        // findViewWithTag compares with equals, so a player id passed as a long matches only a
        // view tagged with an equal Long.
        return ((ViewGroup) screen.findViewById(android.R.id.content)).findViewWithTag(tag);
    }

    @Test
    public void setupListsTheServersProviders() {
        // setup returns the list in the server's order, so this also checks the ordering.
        assertEquals(Arrays.asList(AuthV4.ProviderType.GUEST, AuthV4.ProviderType.HUAWEI, AuthV4.ProviderType.LINE), setup());
    }

    @Test
    public void huaweiSignInGivesAPlayerAndTheAccount() {
        setup();
        Answer<AuthV4.PlayerInfo> signIn = signIn(AuthV4.ProviderType.HUAWEI);
        assertTrue(signIn.result.toString(), signIn.result.isSuccess());
        AuthV4.PlayerInfo player = signIn.value;
        assertEquals("hw-alice", player.getProviderInfoData().get(AuthV4.ProviderType.HUAWEI).getProviderUserId());
        assertEquals(String.valueOf(player.getPlayerId()), HiveLifecycle.getAccount().getVid());
        assertEquals(player.getPlayerToken(), HiveLifecycle.getAccount().getAccessToken());
        assertFalse(player.getDid().isEmpty());
        assertEquals(player, AuthV4.INSTANCE.getPlayerInfo());
    }

    @Test
    public void signInIsRefusedForAnUnsupportedProvider() {
        setup();
        Answer<AuthV4.PlayerInfo> facebook = signIn(AuthV4.ProviderType.FACEBOOK);
        assertEquals(ResultAPI.NOT_SUPPORTED, facebook.result.getErrorCode());
        assertEquals(ResultAPI.Code.AuthV4NotSupportedProviderType, facebook.result.getCode());
        assertNull(facebook.value);
    }

    @Test
    public void helperSignInRestoresTheSavedSessionOnly() {
        setup();
        // Before any sign-in there is no saved session, so the implicit sign-in fails; once signed
        // in, the helper reports AlreadyAuthorized instead of signing in again.
        assertEquals(ResultAPI.Code.AuthV4HelperImplifiedLoginFail, helper(AuthV4.Helper::signIn).result.getCode());
        long player = signIn(AuthV4.ProviderType.HUAWEI).value.getPlayerId();
        assertEquals(ResultAPI.Code.AuthV4AlreadyAuthorized, helper(AuthV4.Helper::signIn).result.getCode());

        setup(); // the next start of the game
        // After the fresh setup, the helper restores the same player from the saved session.
        Answer<AuthV4.PlayerInfo> restored = helper(AuthV4.Helper::signIn);
        assertEquals(ResultAPI.Code.Success, restored.result.getCode());
        assertEquals(player, restored.value.getPlayerId());
    }

    @Test
    public void signOutEndsTheSession() {
        setup();
        signIn(AuthV4.ProviderType.HUAWEI);
        // Signing out must also clear the saved session, since the following setup and helper
        // sign-in find nothing to restore.
        assertTrue(helper(AuthV4.Helper::signOut).result.isSuccess());
        assertNull(AuthV4.INSTANCE.getPlayerInfo());
        assertEquals("", HiveLifecycle.getAccount().getVid());
        setup();
        assertEquals(ResultAPI.Code.AuthV4HelperImplifiedLoginFail, helper(AuthV4.Helper::signIn).result.getCode());
    }

    @Test
    public void conflictIsSettledOnTheConflictScreen() {
        setup();
        AccountAuthManager.deviceAccount = new String[] {"hw-bob", "Bob"};
        // Two HUAWEI identities make two players, bob and alice; the second sign-in leaves alice's
        // session saved.
        long bob = signIn(AuthV4.ProviderType.HUAWEI).value.getPlayerId();
        helper(AuthV4.Helper::signOut);
        AccountAuthManager.deviceAccount = new String[] {"hw-alice", "Alice"};
        long alice = signIn(AuthV4.ProviderType.HUAWEI).value.getPlayerId();
        assertNotEquals(alice, bob);

        // the next start, with Bob's Huawei ID on the device and Alice's session saved
        setup();
        // The device now reports a different identity from the saved session's player, which the
        // helper reports as a conflict.
        AccountAuthManager.deviceAccount = new String[] {"hw-bob", "Bob"};
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, helper(AuthV4.Helper::signIn).result.getCode());

        AtomicReference<Answer<AuthV4.PlayerInfo>> settled = new AtomicReference<>();
        AuthV4.Helper.showConflict((result, player) -> answer(settled, result, player));
        // The conflict screen tags each choice with its player id; picking alice resolves to that
        // player and makes it the current account.
        withTag(nextScreen(), alice).performClick();
        Answer<AuthV4.PlayerInfo> resolved = await(settled);
        assertEquals(ResultAPI.Code.AuthV4PlayerResolved, resolved.result.getCode());
        assertEquals(alice, resolved.value.getPlayerId());
        assertEquals(String.valueOf(alice), HiveLifecycle.getAccount().getVid());
    }

    @Test
    public void signInScreenSignsInWithTheChosenProvider() {
        setup();
        AtomicReference<Answer<AuthV4.PlayerInfo>> chosen = new AtomicReference<>();
        AuthV4.INSTANCE.showSignIn((result, player) -> answer(chosen, result, player));
        // Picking LINE starts a login activity for a result. The loop waits until one appears,
        // skipping null and plain starts, which carry a negative request code.
        withTag(nextScreen(), AuthV4.ProviderType.LINE).performClick();

        // LINE has no session yet, so its own login screen opens; LINE answers it
        org.robolectric.shadows.ShadowActivity.IntentForResult lineLogin = null;
        for (int i = 0; i < 500 && (lineLogin == null || lineLogin.requestCode < 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            lineLogin = shadowOf(game).getNextStartedActivityForResult();
            sleep();
        }
        assertEquals("com.linecorp.linesdk.LOGIN", lineLogin.intent.getAction());
        // The result goes back through HiveActivity.onActivityResult with the same request code,
        // carrying a user id, a display name and an access token as extras.
        HiveActivity.onActivityResult(game, lineLogin.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("user_id", "line-carol").putExtra("display_name", "Carol").putExtra("access_token", "t1"));
        Answer<AuthV4.PlayerInfo> signedIn = await(chosen);
        assertTrue(signedIn.result.toString(), signedIn.result.isSuccess());
        assertEquals("line-carol", signedIn.value.getProviderInfoData().get(AuthV4.ProviderType.LINE).getProviderUserId());
    }

    @Test
    public void signInScreenKeepsItsFlowWhenTheDeviceTurns() {
        setup();
        AtomicReference<Answer<AuthV4.PlayerInfo>> chosen = new AtomicReference<>();
        AuthV4.INSTANCE.showSignIn((result, player) -> answer(chosen, result, player));
        org.robolectric.android.controller.ActivityController<HiveUiActivity> screen =
                Robolectric.buildActivity(HiveUiActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // Copies the screen's configuration and changes the orientation, the width and, through
        // XOR with the mask, the night-mode bits. The listener must still be unanswered
        // afterwards, and the GUEST choice on the current screen instance must complete the
        // sign-in.
        android.content.res.Configuration turned = new android.content.res.Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp + 100;
        turned.uiMode ^= android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        screen.configurationChange(turned);
        assertNull(chosen.get());
        withTag(screen.get(), AuthV4.ProviderType.GUEST).performClick();
        Answer<AuthV4.PlayerInfo> signedIn = await(chosen);
        assertTrue(signedIn.result.toString(), signedIn.result.isSuccess());
    }

    @Test
    public void signInWithAppleTakesTheCodeOfThePagesRedirect() {
        setup();
        AtomicReference<Answer<AuthV4.PlayerInfo>> apple = new AtomicReference<>();
        AuthV4.INSTANCE.signIn(AuthV4.ProviderType.SIGNIN_APPLE, (result, player) -> answer(apple, result, player));
        shadowOf(Looper.getMainLooper()).idle();
        HiveUiActivity screen = nextScreen();
        WebView page = screen.findViewById(com.galvivo.app.R.id.hive_authv4_webview);
        // The SIGNIN_APPLE flow loads a page in the SDK's web view whose URL carries the app's
        // client id.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("client_id=com.galvivo.app.signin"));
        // Plays the page's redirect carrying code=apple-code-7; the client must take it rather
        // than load it.
        android.webkit.WebResourceRequest redirect = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://www.gamesdk.example?code=apple-code-7"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        Answer<AuthV4.PlayerInfo> signedIn = await(apple);
        assertTrue(signedIn.result.toString(), signedIn.result.isSuccess());
        // The expected provider user id is the provider name, a dash and the hex of the code's
        // String.hashCode, built here the same way.
        assertEquals("SIGNIN_APPLE-" + Integer.toHexString("apple-code-7".hashCode()),
                signedIn.value.getProviderInfoData().get(AuthV4.ProviderType.SIGNIN_APPLE).getProviderUserId());
        // The web screen finishes once the code is taken.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void profileOpensThePlayersPage() {
        setup();
        AuthV4.PlayerInfo player = signIn(AuthV4.ProviderType.HUAWEI).value;
        AuthV4.INSTANCE.showProfile(player.getPlayerId(), result -> { });
        // The profile web view is the content root's first child.
        WebView page = (WebView) ((ViewGroup) nextScreen().findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL must start with the profile endpoint and player_id and end with player_token;
        // what lies between is not checked.
        assertTrue(url, url.startsWith(UrlManager.AuthV4.INSTANCE.getProfile() + "?player_id=" + player.getPlayerId()));
        assertTrue(url.endsWith("player_token=" + player.getPlayerToken()));
    }

    @Test
    public void weChatEntryPassesItsIntentOnAndFinishes() {
        // Gives an error code of 0 and the auth code as extras. The entry needs no setup; it
        // stores the code on AuthV4ProviderWeChat and finishes at once.
        Intent answer = new Intent().putExtra("_wxapi_baseresp_errcode", 0).putExtra("_wxapi_sendauth_resp_token", "wx-code-1");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertEquals("wx-code-1", AuthV4ProviderWeChat.INSTANCE.getAuthCode());
        assertTrue(entry.isFinishing());
    }
}
