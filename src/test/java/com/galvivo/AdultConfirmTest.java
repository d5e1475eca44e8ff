/*
 * Robolectric tests of AdultConfirmDialog as a game sees it. Each test starts SdkServer, points
 * UrlManager at it through the system property, boots the SDK and signs in through
 * ProviderType.HUAWEI with AuthV4Test's helpers. It then sets the server's check answer for the
 * account and opens the dialog. Answers arrive on a listener and are read through
 * AuthV4Test.await; the PostedWebView shadow records what the dialog posts instead of loading a
 * page.
 */
package com.galvivo;

import static com.galvivo.AuthV4Test.answer;
import static com.galvivo.AuthV4Test.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.galvivo.app.Start;
import com.galvivo.auth.AdultConfirmDialog;
import com.galvivo.standalone.HiveLifecycle;
import com.huawei.hms.support.account.AccountAuthManager;
import com.prilerex.hiveprotocol.UrlManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import sdkserver.SdkServer;

/** The adult-confirmation dialog as a game shows it, with a signed-in account and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdultConfirmTest.PostedWebView.class)
public class AdultConfirmTest {
    /** Robolectric's web view, keeping what a page was opened with by POST. */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        /**
         * Both stay null until the dialog's web view calls postUrl.
         */
        String url;
        String body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            // Decoded as UTF-8 so the test can parse it back into JSON.
            this.body = new String(postData, StandardCharsets.UTF_8);
        }
    }

    private SdkServer server;
    private Activity game;

    @Before
    public void start() throws Exception {
        // Only GUEST and HUAWEI are offered, which is enough for the sign-in the setup needs.
        server = new SdkServer(Arrays.asList("GUEST", "HUAWEI"));
        // Set before Start.boot so every URL the SDK builds points at this server; a mirror from
        // setMirrorUrl would still outrank it.
        System.setProperty(UrlManager.SERVER_ROOT_SETTING, server.start());
        Start.boot();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        HiveActivity.onCreate(game, null);
        // The first element becomes the HUAWEI provider user id, as AuthV4Test's sign-in test
        // checks.
        AccountAuthManager.deviceAccount = new String[] {"hw-frank", "Frank"};
        AuthV4Test.setup();
        assertTrue(AuthV4Test.signIn(AuthV4.ProviderType.HUAWEI).result.isSuccess());
    }

    @After
    public void stop() {
        server.stop();
    }

    private AtomicReference<AuthV4Test.Answer<Object>> show(String check) {
        // Keyed by the signed-in account's vid, so the sign-in in start must have succeeded first;
        // the listener's value is always null.
        server.adultCheck.put(HiveLifecycle.getAccount().getVid(), check);
        AtomicReference<AuthV4Test.Answer<Object>> confirmed = new AtomicReference<>();
        new AdultConfirmDialog(game, result -> answer(confirmed, result, null)).show();
        return confirmed;
    }

    /** The page the dialog shows, once it shows. */
    private WebView page() {
        // Up to 500 rounds of draining the main looper and sleeping 10 ms, about five seconds,
        // until the newest dialog is an AdultConfirmDialog that is showing. Polling covers work
        // that finishes on other threads.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AdultConfirmDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AuthV4Test.sleep();
        }
        // Relies on the web view being the second child (index 1) of the dialog's root layout; a
        // change in that layout breaks this lookup.
        ViewGroup layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) layout.getChildAt(1);
    }

    @Test
    public void noConfirmationNeededSkipsThePage() throws Exception {
        // A check answer of N ends without showing the page, and the server's first recorded check
        // request carried the account's uid and did.
        AuthV4Test.Answer<Object> skipped = await(show("N"));
        assertTrue(skipped.result.isSuccess());
        assertEquals("adult confirm skip", skipped.result.getMessage());
        JSONObject check = server.adultChecks.get(0);
        assertEquals(HiveLifecycle.getAccount().getUid(), check.getString("uid"));
        assertEquals(HiveLifecycle.getAccount().getDid(), check.getString("did"));
    }

    @Test
    public void thePageIsPostedTheAccountAndItsYesSucceeds() throws Exception {
        AtomicReference<AuthV4Test.Answer<Object>> confirmed = show("Y");
        WebView page = page();
        PostedWebView posted = Shadow.extract(page);
        // The page is opened by POST, not by a plain load, with the account's vid and session key
        // in a JSON body.
        assertEquals(UrlManager.Auth.INSTANCE.getAdultCheck() + "/page", posted.url);
        JSONObject body = new JSONObject(posted.body);
        assertEquals(HiveLifecycle.getAccount().getVid(), body.getString("vid"));
        assertEquals(HiveLifecycle.getAccount().getAccessToken(), body.getString("vid_sessionkey"));

        // Plays the page's own navigation to the result scheme URL carrying result=Y and
        // result_msg=adult.
        WebResourceRequest answer = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("c2s://adultAuthResult?result=Y&result_msg=adult"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // True means the client took the scheme URL itself instead of loading it; its result_msg
        // becomes the result message.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, answer));
        AuthV4Test.Answer<Object> result = await(confirmed);
        assertEquals(ResultAPI.Code.Success, result.result.getCode());
        assertEquals("adult", result.result.getMessage());
    }

    @Test
    public void backStepsBackThenClosesAsCanceled() {
        AtomicReference<AuthV4Test.Answer<Object>> confirmed = show("Y");
        WebView page = page();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With history, back goes back one page and keeps the dialog; without it, the next back
        // closes the dialog and reports a user cancel.
        shadowOf(page).setCanGoBack(true);
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        shadowOf(page).setCanGoBack(false);
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        AuthV4Test.Answer<Object> result = await(confirmed);
        assertEquals(ResultAPI.CANCELED, result.result.getErrorCode());
        assertEquals(ResultAPI.Code.AuthUserCanceled, result.result.getCode());
    }

    @Test
    public void aBlankAnswerIsAnInvalidServerResponse() {
        // An empty check answer is neither Y nor N, and AdultCheckResponse reads it as null.
        AuthV4Test.Answer<Object> result = await(show(""));
        assertEquals(ResultAPI.RESPONSE_FAIL, result.result.getErrorCode());
        assertEquals(ResultAPI.Code.AuthInvalidServerResponse, result.result.getCode());
    }

    @Test
    public void aServerFailureIsANetworkError() {
        // Stopping the server first makes the check request fail in transport, which surfaces as
        // the network error code rather than a server-response one.
        server.stop();
        AuthV4Test.Answer<Object> result = await(show("Y"));
        assertEquals(ResultAPI.NETWORK, result.result.getErrorCode());
        assertEquals(ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm, result.result.getCode());
    }
}
