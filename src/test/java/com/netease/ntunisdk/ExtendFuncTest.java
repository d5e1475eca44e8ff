/*
 * Drives SdkCom2us.extendFunc with the JSON requests a game sends and reads each answer back from
 * the channel's extendFuncCall reports. Each test gets a new SdkServer, a fresh App Startup boot
 * and an initialized channel. call sends a request and takes the next answer. reply takes the next
 * answer alone, for flows where it arrives after a screen, dialog or permission result has been
 * handled. Both consume answers strictly in order through the shared replies counter, so an answer
 * that is triggered but never read shifts every later reply. Methods that need a player go through
 * signedIn, which logs in with the Huawei device account set in start.
 */
package com.netease.ntunisdk;

import static com.netease.ntunisdk.SdkCom2usTest.idle;
import static com.netease.ntunisdk.SdkCom2usTest.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.galvivo.AuthV4;
import com.galvivo.app.Start;
import com.galvivo.ui.HiveUiActivity;
import com.google.android.gms.games.PlayGames;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.support.account.AccountAuthManager;
import com.netease.ntunisdk.base.SdkBase;
import com.prilerex.hivecore.HiveKeys;
import com.prilerex.hiveprotocol.UrlManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import sdkserver.SdkServer;

/** SdkCom2us.extendFunc as the game sends it: {channel, methodId, ...}, answered through extendFuncCall. */
@RunWith(RobolectricTestRunner.class)
public class ExtendFuncTest {
    private SdkServer server;
    private Activity game;
    private SdkCom2us channel;
    /**
     * Index of the next extendFuncCall report to read. It starts at 0 in every test because JUnit
     * creates a new instance for each test method.
     */
    private int replies;

    @Before
    public void start() throws Exception {
        server = new SdkServer(Arrays.asList("GUEST", "HUAWEI"));
        System.setProperty(UrlManager.SERVER_ROOT_SETTING, server.start());
        Start.boot();
        // Huawei device account; its id hw-ivan later shows up in player info and in idpConnect
        // answers.
        AccountAuthManager.deviceAccount = new String[] {"hw-ivan", "Ivan"};
        // Iap is reset and given two inapp products before the channel initializes.
        Iap.reset();
        Iap.addProduct("hw.gem100", 0, "100 gems", 6_000_000L, "CNY");
        Iap.addProduct("hw.gem500", 0, "500 gems", 30_000_000L, "CNY");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        channel = new SdkCom2us(game);
        channel.setPropStr("APPID", "com.galvivo.app");
        channel.setPropStr("ZONE", "SANDBOX");
        int[] init = {-1};
        // init's callback writes its code; the value stays -1 until then, and start requires 0
        // within 500 idle rounds.
        channel.init(code -> init[0] = code);
        for (int i = 0; i < 500 && init[0] < 0; i++) {
            idle();
        }
        assertEquals(0, init[0]);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The game's call; answers the channel's next reply. */
    private JSONObject call(String json) throws Exception {
        channel.extendFunc(json);
        return reply();
    }

    private JSONObject reply() throws Exception {
        // Fetches the extendFuncCall report at the counter's index, then advances the counter. The
        // report's value is the answer's JSON text.
        return new JSONObject((String) report(channel, "extendFuncCall", replies++).value);
    }

    private void signedIn() {
        // signIn answers through loginDone, not extendFuncCall, so the replies counter stays where
        // it was; profileAndPlayerInfo relies on this when its first call reads index 0.
        channel.extendFunc("{\"channel\":\"com2us\",\"methodId\":\"signIn\",\"providerType\":\"HUAWEI\"}");
        assertEquals(0, report(channel, "loginDone", 0).code);
    }

    private HiveUiActivity nextScreen() {
        // Polls until the game activity has started something, then builds a HiveUiActivity from
        // that intent so the test can act on the SDK's screen as a player would.
        for (int i = 0; i < 500 && shadowOf(game).peekNextStartedActivity() == null; i++) {
            idle();
        }
        return Robolectric.buildActivity(HiveUiActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void signInByProviderLogsIn() {
        signedIn();
        // The channel's login uid is the Hive player id written as a string.
        assertEquals(String.valueOf(AuthV4.INSTANCE.getPlayerInfo().getPlayerId()), channel.getLoginUid());
    }

    @Test
    public void maintenanceAnswersTheServersNoticesAndShowsThem() throws Exception {
        // With no maintenance entries the answer comes back at once, with an empty JSON array as
        // result, even though isShow is true.
        JSONObject none = call("{\"methodId\":\"checkMaintenance\",\"isShow\":true}");
        assertEquals("[]", none.getString("result"));
        // After an entry is added to the server, the same check shows it as an alert dialog before
        // answering.
        server.maintenance.put(new JSONObject().put("title", "Maintenance").put("message", "Back at 10:00").put("button", "OK"));
        channel.extendFunc("{\"methodId\":\"checkMaintenance\",\"isShow\":true}");
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idle();
        }
        assertEquals("Back at 10:00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer is read after the positive button is clicked, and it lists the same notices.
        JSONArray notices = new JSONArray(reply().getString("result"));
        assertEquals("Maintenance", notices.getJSONObject(0).getString("title"));
    }

    @Test
    public void theTermsPageAnswersWhenClosedAndIsAgreedTo() throws Exception {
        // KEY_agreement is 0 in a fresh app. Closing the terms page with back counts as agreement
        // and sets it to 1, and resetAgreement brings it back to 0.
        assertEquals(0, HiveKeys.KEY_agreement.currentValue());
        channel.extendFunc("{\"methodId\":\"showTerms\"}");
        nextScreen().onBackPressed();
        assertEquals(0, reply().getInt("errorCode"));
        assertEquals(1, HiveKeys.KEY_agreement.currentValue());
        call("{\"methodId\":\"resetAgreement\"}");
        assertEquals(0, HiveKeys.KEY_agreement.currentValue());
    }

    @Test
    public void profileAndPlayerInfoOfTheSignedInPlayer() throws Exception {
        signedIn();
        long player = AuthV4.INSTANCE.getPlayerInfo().getPlayerId();
        // getProfile's result is a JSON array of profiles whose first entry is the signed-in
        // player. The test expects the default name to be Player followed by the id.
        JSONObject profile = new JSONArray(call("{\"methodId\":\"getProfile\"}").getString("result")).getJSONObject(0);
        assertEquals(player, profile.getLong("playerId"));
        assertEquals("Player " + player, profile.getString("playerName"));
        JSONObject info = new JSONObject(call("{\"methodId\":\"getPlayerInfo\"}").getString("result"));
        assertTrue(info.getString("providerInfoData").contains("hw-ivan"));
    }

    @Test
    public void permissionsAnswerTheGrantedAndTheDenied() throws Exception {
        channel.extendFunc("{\"methodId\":\"requestUserPermissions\",\"permissions\":\"android.permission.POST_NOTIFICATIONS,android.permission.CAMERA\"}");
        // The channel's request reaches the game activity, where Robolectric records it; the test
        // then answers it by hand through sdkOnRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // Granting POST_NOTIFICATIONS in the shadow application keeps the system's state in line
        // with the result array below, where that permission is granted and CAMERA is denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        channel.sdkOnRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        JSONObject result = new JSONObject(reply().getString("result"));
        assertEquals("android.permission.POST_NOTIFICATIONS", result.getString("grantedPermissions"));
        assertEquals("android.permission.CAMERA", result.getString("deniedPermissions"));
        JSONObject view = new JSONObject(call("{\"methodId\":\"getPermissionViewData\",\"permissionLanguage\":\"HIVE_LANG_EN\"}").getString("result"));
        assertEquals("android.permission.POST_NOTIFICATIONS", view.getJSONArray("permissions").getJSONObject(0).getString("permissionName"));
        assertEquals(2, view.getJSONArray("commons").length());
    }

    @Test
    public void bannerInfoOfTheCampaignAndBannerType() throws Exception {
        // The two banners differ only in campaign. campaignType 0 with bannerType 0 is expected to
        // return just pid 7, the EVENT one.
        server.banners.put(new JSONObject().put("pid", 7).put("campaign", "EVENT").put("banner", "GREAT").put("image_url", "https://img/7"));
        server.banners.put(new JSONObject().put("pid", 8).put("campaign", "NOTICE").put("banner", "GREAT"));
        JSONArray banners = new JSONArray(call("{\"methodId\":\"getBannerInfo\",\"campaignType\":0,\"bannerType\":0}").getString("result"));
        assertEquals(1, banners.length());
        assertEquals(7, banners.getJSONObject(0).getInt("pid"));
    }

    @Test
    public void aLocalPushIsScheduledThenUnregistered() throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // noticeId and after are sent as strings. The answer gives noticeID, spelled with a
        // capital D, as the number 3, and exactly one alarm is scheduled.
        JSONObject registered = call("{\"methodId\":\"registerLocalPush\",\"noticeId\":\"3\",\"title\":\"Energy\",\"msg\":\"Full\",\"after\":\"60\",\"groupId\":\"g\"}");
        assertEquals(3, new JSONObject(registered.getString("result")).getInt("noticeID"));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Unregistering by the same noticeId removes that alarm, leaving none scheduled.
        call("{\"methodId\":\"unregisterLocalPush\",\"noticeId\":\"3\"}");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRemotePushSettingIsStoredAndReadBackOnceSignedIn() throws Exception {
        // Before any sign-in, setRemotePush answers RESPONSE_FAIL, so the setting needs a player.
        assertEquals(com.galvivo.ResultAPI.RESPONSE_FAIL, call("{\"methodId\":\"setRemotePush\",\"isAgreeNotice\":\"1\"}").getInt("errorCode"));
        signedIn();
        // The flags are sent as the strings 0 and 1 and are read back as booleans.
        call("{\"methodId\":\"setRemotePush\",\"isAgreeNotice\":\"0\",\"isAgreeNight\":\"1\"}");
        JSONObject read = new JSONObject(call("{\"methodId\":\"getRemotePush\"}").getString("result"));
        assertFalse(read.getBoolean("isAgreeNotice"));
        assertTrue(read.getBoolean("isAgreeNight"));
    }

    @Test
    public void anAnalyticsEventReachesTheServerWithItsTrackers() throws Exception {
        // Enabling the adjust tracker first is what puts adjust into the event's trackers list on
        // the server.
        call("{\"methodId\":\"setEnableTracker\",\"name\":\"adjust\",\"enable\":\"1\"}");
        call("{\"methodId\":\"sendEvent\",\"event\":\"level_up\"}");
        // The event may reach the server after call has already answered, so the test idles until
        // analyticsLogs has an entry.
        for (int i = 0; i < 300 && server.analyticsLogs.isEmpty(); i++) {
            idle();
        }
        JSONObject event = server.analyticsLogs.get(0);
        assertEquals("level_up", event.getString("event"));
        assertEquals("adjust", event.getJSONArray("trackers").getString(0));
    }

    @Test
    public void herculesPrefsAreSetSavedAndReadBack() throws Exception {
        // These are Hercules prefs, reached through the same extendFunc route.
        call("{\"methodId\":\"setInt\",\"key\":\"level\",\"value\":7}");
        // After JSON unescaping, the stored value is Ivan, a real tab, then "the 1st".
        call("{\"methodId\":\"setString\",\"key\":\"name\",\"value\":\"Ivan\\tthe 1st\"}");
        assertEquals(7, call("{\"methodId\":\"getInt\",\"key\":\"level\",\"defaultValue\":0}").getInt("result"));
        // name holds a string, so getInt on it is expected to return the defaultValue -1.
        assertEquals(-1, call("{\"methodId\":\"getInt\",\"key\":\"name\",\"defaultValue\":-1}").getInt("result"));
        call("{\"methodId\":\"save\"}");
        // save writes hercules_prefs in the activity's files dir as tab-separated type, key and
        // value fields. The value's own tab is written as a backslash followed by t, so the text
        // expected is s, tab, name, tab, then Ivan\tthe 1st.
        String saved = new String(Files.readAllBytes(new File(game.getFilesDir(), "hercules_prefs").toPath()));
        assertTrue(saved, saved.contains("s\tname\tIvan\\tthe 1st"));
        call("{\"methodId\":\"deleteKey\",\"key\":\"level\"}");
        assertEquals(0, call("{\"methodId\":\"hasKey\",\"key\":\"level\"}").getInt("result"));
        // getString turns the escaped tab back into a real one.
        assertEquals("Ivan\tthe 1st", call("{\"methodId\":\"getString\",\"key\":\"name\",\"defaultValue\":\"\"}").getString("result"));
        // The Robolectric device is expected to be reported as not rooted, with the answer 0.
        assertEquals(0, call("{\"methodId\":\"isRootedDevice\"}").getInt("result"));
    }

    @Test
    public void achievementsAndLeaderboardsGoToPlayGames() throws Exception {
        // A device player id and the achievement are set up in PlayGames before the unlock call.
        PlayGames.setDevicePlayerId("g-ivan");
        PlayGames.addAchievement("first_win", 0);
        // A successful answer carries no errorCode key.
        assertFalse(call("{\"methodId\":\"achievementsUnlock\",\"achievementId\":\"first_win\"}").has("errorCode"));
        assertEquals("UNLOCKED", PlayGames.achievement("first_win").getState());
        call("{\"methodId\":\"leaderboardsSubmitScore\",\"leaderboardId\":\"weekly\",\"score\":1200}");
        assertEquals(Long.valueOf(1200), PlayGames.bestScore("weekly"));
    }

    @Test
    public void querySkuDetailsAnswersOnlyTheAskedSkus() throws Exception {
        // Of the two inapp products only hw.gem500 is asked for, and only it comes back.
        JSONArray skus = new JSONArray(call("{\"methodId\":\"querySkuDetails\",\"itemType\":\"inapp\",\"skus\":\"hw.gem500\"}").getString("result"));
        assertEquals(1, skus.length());
        assertEquals("hw.gem500", skus.getJSONObject(0).getString("marketPid"));
    }

    @Test
    public void productInfoBeforeTheMarketConnectedAnswersTheConnectsFailure() throws Exception {
        server.iapV4Pids.clear();
        server.iapV4SubscriptionPids.clear();
        // This channel was never initialized and the server offers no pids, so its answer carries
        // the failed connect's NETWORK code.
        SdkCom2us starting = new SdkCom2us(game);
        starting.extendFunc("{\"methodId\":\"getProductInfo\"}");
        // The new channel keeps its own reports, so its index 0 is read directly instead of
        // through reply.
        JSONObject answer = new JSONObject((String) report(starting, "extendFuncCall", 0).value);
        assertEquals(com.galvivo.ResultAPI.NETWORK, answer.getInt("errorCode"));
    }

    @Test
    public void setGameLanguageTakesTheGameLanguage() throws Exception {
        call("{\"methodId\":\"setGameLanguage\",\"gameLanguage\":\"ko\"}");
        // The language ends up in ConfigurationImpl's static gameLanguage field.
        assertEquals("ko", com.galvivo.configuration.ConfigurationImpl.gameLanguage);
    }

    @Test
    public void aProviderIsConnectedToThePlayerAndDisconnected() throws Exception {
        channel.extendFunc("{\"methodId\":\"signIn\",\"providerType\":\"GUEST\"}");
        report(channel, "loginDone", 0);
        // With a guest signed in, idpConnect attaches the Huawei device account, and its id shows
        // up in the answer's player_info.
        JSONObject connected = new JSONObject(call("{\"methodId\":\"idpConnect\",\"providerType\":\"HUAWEI\"}").getString("result"));
        assertTrue(connected.getString("player_info"), connected.getString("player_info").contains("hw-ivan"));
        assertEquals(0, call("{\"methodId\":\"idpDisconnect\",\"providerType\":\"HUAWEI\"}").getInt("errorCode"));
        // After idpDisconnect, the player's provider data has no HUAWEI entry.
        assertFalse(AuthV4.INSTANCE.getPlayerInfo().getProviderInfoData().containsKey(AuthV4.ProviderType.HUAWEI));
    }

    @Test
    public void aGuestWhoSettlesAConflictOnTheOtherPlayerIsLoggedInAsThatPlayer() throws Exception {
        signedIn(); // Ivan's Huawei ID is this player's
        String ivan = channel.getLoginUid();
        channel.logout();
        // loginDone and logoutDone reports are counted per name. The guest's login is therefore
        // loginDone 1, and the later switch gives logoutDone 1 and loginDone 2.
        report(channel, "logoutDone", 0);
        channel.extendFunc("{\"methodId\":\"signIn\",\"providerType\":\"GUEST\"}");
        assertNotEquals(ivan, report(channel, "loginDone", 1).value);
        JSONObject connected = new JSONObject(call("{\"methodId\":\"idpConnect\",\"providerType\":\"HUAWEI\"}").getString("result"));
        // Huawei is already bound to Ivan's player, so connecting it answers AuthV4ConflictPlayer
        // instead of attaching it.
        assertEquals("AuthV4ConflictPlayer", connected.getString("result_code"));
        channel.extendFunc("{\"methodId\":\"showConflict\"}");
        ((ViewGroup) nextScreen().findViewById(android.R.id.content)).findViewWithTag(Long.parseLong(ivan)).performClick();
        assertEquals(0, report(channel, "logoutDone", 1).code);
        assertEquals(ivan, report(channel, "loginDone", 2).value);
        assertEquals(AuthV4.INSTANCE.getPlayerInfo().getPlayerToken(), channel.getLoginSession());
    }

    @Test
    public void aPlayerCreatedAfterAnInviteLinkWasOpenedGetsItsSender() throws Exception {
        signedIn();
        String ivan = channel.getLoginUid();
        // The invitation's invite_info carries the link that the friend opens below.
        JSONObject invitation = new JSONObject(call("{\"methodId\":\"getAppInvitationData\",\"disableShowUAShare\":\"1\"}").getString("result"));
        // a friend opens the link Ivan shared, then starts the game as a new player
        new java.net.URL(invitation.getJSONObject("invite_info").getString("invite_link")).openStream().close();
        channel.logout();
        report(channel, "logoutDone", 0);
        channel.extendFunc("{\"methodId\":\"signIn\",\"providerType\":\"GUEST\"}");
        report(channel, "loginDone", 1);
        JSONObject sender = new JSONObject(call("{\"methodId\":\"getAppInvitationSenderInfo\"}").getString("result"));
        // The new guest's sender info names Ivan's uid as sender_vid.
        assertEquals(ivan, sender.getJSONObject("sender_info").getString("sender_vid"));
    }

    @Test
    public void aPickedPhotoIsSharedToFacebook() throws Exception {
        channel.extendFunc("{\"methodId\":\"sharePhoto\"}");
        // sharePhoto first opens an ACTION_PICK screen, and the picked content URI is handed back
        // through sdkOnActivityResult.
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_PICK, pick.intent.getAction());
        channel.sdkOnActivityResult(pick.requestCode, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.parse("content://media/7")));
        assertEquals(0, reply().getInt("errorCode"));
        // The share intent travels as the EXTRA_INTENT of the next started intent, and its
        // EXTRA_TEXT ends with the picked URI.
        android.content.Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_TEXT).endsWith("content://media/7"));
    }

    @Test
    public void anEngagementLinkOpensItsPromotionOnceTheGameIsReady() throws Exception {
        // Registering the handler produces no answer of its own here, so the next call reads
        // processURI's answer at index 0.
        channel.extendFunc("{\"methodId\":\"setEngagementHandler\"}");
        // A hive link is accepted while the game is not ready, but no screen starts yet.
        assertTrue(call("{\"methodId\":\"processURI\",\"uri\":\"hive://offerwall\"}").getBoolean("result"));
        assertNull(shadowOf(game).peekNextStartedActivity());
        // ready: the link's promotion begins (the handler's answer), then the ready call answers
        JSONObject begin = call("{\"methodId\":\"setEngagementReady\",\"isReady\":\"1\"}");
        assertEquals(com.galvivo.Promotion.EngagementEventState.BEGIN.ordinal(), begin.getInt("engagementEventState"));
        assertEquals("setEngagementReady", reply().getString("methodId"));
        nextScreen().onBackPressed();
        // Closing the promotion screen makes the handler answer FINISH.
        assertEquals(com.galvivo.Promotion.EngagementEventState.FINISH.ordinal(), reply().getInt("engagementEventState"));
        // A link that is not a hive link is refused.
        assertFalse(call("{\"methodId\":\"processURI\",\"uri\":\"https://example.org\"}").getBoolean("result"));
    }

    @Test
    public void unknownMethodsOtherChannelsAndFailingRoutesAnswerTheirCodes() throws Exception {
        // An unknown method answers with respCode 1.
        assertEquals(1, call("{\"channel\":\"com2us\",\"methodId\":\"noSuchMethod\"}").getInt("respCode"));
        // A request for another channel is ignored and makes no extendFuncCall report, which the
        // count of 2 below confirms.
        channel.extendFunc("{\"channel\":\"other\",\"methodId\":\"getPlayerInfo\"}");
        // An unknown provider name answers with respCode 10000 through extendFuncCall.
        assertEquals(10000, call("{\"channel\":\"com2us\",\"methodId\":\"signIn\",\"providerType\":\"NOPE\"}").getInt("respCode"));
        assertEquals(2, channel.reports.stream().filter(r -> r.name.equals("extendFuncCall")).count());
        // FACEBOOK is not among the server's providers, so the sign-in fails through loginDone
        // with code 10 and leaves no player.
        channel.extendFunc("{\"methodId\":\"signIn\",\"providerType\":\"FACEBOOK\"}");
        assertEquals(10, report(channel, "loginDone", 0).code);
        assertNull(AuthV4.INSTANCE.getPlayerInfo());
    }
}
