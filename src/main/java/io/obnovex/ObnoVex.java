/*
 * Runs a static client for a chat service. init stores the application context, keeps a device
 * UUID and ties process start and stop to a notification long-poll loop. A login stores the
 * returned TPUser, resets the poll cursor and starts polling. Every other request checks init and
 * login, forwards to ObnoVexImpl and turns the JSON reply into TPUser, TPChannel or TPMessage
 * objects for a CallbackListener. Notifications come from the poll loop or from push data that
 * links to the body; each passes an LRU filter keyed by uid and reaches every ChannelListener on
 * the main thread.
 */
package io.obnovex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.obnovex.entity.channel.TPChannel;
import io.obnovex.entity.channel.TPMessage;
import io.obnovex.entity.user.TPUser;
import io.obnovex.internal.api.ObnoVexImpl;
import io.obnovex.internal.http.OkHttpCallback;
import io.obnovex.internal.http.OkHttpUtil;
import io.obnovex.util.CommonUtil;
import io.obnovex.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ObnoVex {
    /**
     * Receives the outcome of one request: onSuccess with the parsed object, which is null for
     * Void requests. onFailure carries EXCEPTION_INTERNAL_ERROR when the init or login pre-check
     * fails. Most requests otherwise pass on the code from the HTTP callback; logout reports
     * EXCEPTION_FCM_TOKEN_ERROR instead.
     */
    public interface CallbackListener<T> {
        void onSuccess(T response);

        void onFailure(int code, Exception e);
    }

    /**
     * Code given to listeners by isInitialized and checkAuthInfo when init has not run or no user
     * is logged in; in those cases no request is sent.
     */
    public static final int EXCEPTION_INTERNAL_ERROR = 50000;
    /**
     * Code that logout passes to its listener for every failed logout request, whatever code the
     * HTTP layer reported.
     */
    public static final int EXCEPTION_FCM_TOKEN_ERROR = 60000;

    /**
     * Set by init to the application context, not the caller's context, so holding it in a static
     * field does not keep an Activity alive. It stays null until init runs, and getDeviceUuid
     * returns null while it is.
     */
    private static Context mContext;
    /**
     * The logged-in user. Login, profile and push-setting replies set it from their "user" object;
     * init, a successful logout and a successful deleteUser clear it. checkAuthInfo treats null,
     * or a user whose id is null, as logged out.
     */
    private static TPUser mUser;

    /**
     * Used only to parse raw JSON strings: the push payload entry and the body fetched from a
     * notification link.
     */
    private static Gson mGson = new Gson();

    /**
     * Preference key of the per-install UUID. init writes it only while the stored value is empty,
     * and every login overload sends the stored value along.
     */
    private static final String KEY_DEVICE_UUID = "TPKeyDeviceUUID";

    /**
     * Set once init has run and never reset afterwards. Every public request checks it first.
     */
    private static boolean mIsInit = false;
    /**
     * True while a getNotifications request is in flight, so an extra trigger during that time
     * does not start a second request in parallel.
     */
    private static boolean mIsPolling = false;
    /**
     * Switch for the poll loop. startNotificationLongPolling turns it on and
     * stopNotificationLongPolling turns it off; a round that runs while it is off ends the chain
     * without scheduling another.
     */
    private static boolean mIsPollingRunning = false;

    /**
     * Listeners keyed by a caller-chosen uid. Putting the same key again replaces the earlier
     * listener, and push handling reuses the notification uid as the key for its one-time
     * listener.
     */
    private static ConcurrentHashMap<String, ChannelListener> mChannelListener = new ConcurrentHashMap<>();
    /**
     * Uids of notifications already dispatched; the value equals the key and only its presence
     * matters. With 256 entries, the least recently used uid is evicted once more distinct uids
     * arrive, so a notification older than that window can be dispatched again.
     */
    private static LruCache<String, String> mLruCache = new LruCache<>(256);
    /**
     * Handler on the main looper. It runs poll rounds and carries listener callbacks to the main
     * thread whenever an event is raised off it.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Poll cursor: the largest notification timestamp seen so far, sent with each getNotifications
     * request. Each successful login resets it to 0.
     */
    private static long mTimestampInMillis = 0;

    /**
     * One shared Runnable instance, so removeCallbacks in stopNotificationLongPolling can cancel
     * any pending round by identity.
     */
    private static Runnable mNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            getNotifications();
        }
    };

    public static TPUser getCurrentUser() {
        return mUser;
    }

    /**
     * Returns false only for a null context; appKey goes to ObnoVexImpl.init without a check here.
     * Calling it again clears the logged-in user and registers one more lifecycle observer,
     * because every call adds its own.
     */
    public static boolean init(Context context, String appKey) {

        if (context == null) {
            return false;
        }

        Logger.init(context);

        mContext = context.getApplicationContext();
        // After a re-init, any method that needs a user fails with EXCEPTION_INTERNAL_ERROR until
        // a new login succeeds.
        mUser = null;

        // Creates the UUID only while the stored value is empty, so it stays the same across calls
        // and launches as long as the stored property survives.
        if (TextUtils.isEmpty(CommonUtil.getProperty(context, KEY_DEVICE_UUID, ""))) {
            CommonUtil.setProperty(context, KEY_DEVICE_UUID, UUID.randomUUID().toString());
        }

        ObnoVexImpl.init(appKey);
        mIsInit = true;

        // Ties polling to the whole process, not to one screen. ON_START restarts the loop and
        // ON_STOP halts it. If no user is logged in at start, the first round exits at
        // checkAuthInfo and nothing more is scheduled until a login starts the loop again.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                Logger.log("ProcessLifecycleOwner onStateChanged event: " + event);
                if (event == Lifecycle.Event.ON_STOP) {
                    stopNotificationLongPolling();
                } else if (event == Lifecycle.Event.ON_START) {
                    startNotificationLongPolling();
                }
            }
        });

        return true;
    }

    /**
     * Reads the stored value on each call rather than caching it; returns the empty-string default
     * if nothing is stored yet.
     */
    public static String getDeviceUuid() {
        if (mContext == null) {
            return null;
        }

        return CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, "");
    }

    /**
     * Null or empty uid and null listener are ignored without any report. Otherwise the listener
     * replaces whatever was stored under that uid.
     */
    public static void addChannelListener(String uid, ChannelListener listener) {
        if (uid == null || uid.length() == 0) {
            return;
        }

        if (listener == null) {
            return;
        }

        mChannelListener.put(uid, listener);
    }

    /**
     * Null or empty uid is ignored; removing an unknown key does nothing.
     */
    public static void removeChannelListener(String uid) {
        if (uid == null || uid.length() == 0) {
            return;
        }

        mChannelListener.remove(uid);
    }

    /**
     * Also clears a one-time listener that push handling may have registered at that moment.
     */
    public static void removeAllChannelListener() {
        mChannelListener.clear();
    }

    /**
     * Fetches the notification body from the link and hands its data to handleNotificationMessage.
     * Without init or a logged-in user, the push is dropped with only a log line and no request is
     * made.
     */
    private static final void handleNotificationLink(final String uid, final String type, String notificationLink, boolean forceCallback, ChannelListener onetimeListener) {
        if (!isInitialized(null)) {
            return;
        }

        if (!checkAuthInfo(null)) {
            return;
        }

        OkHttpUtil.getNotification(notificationLink, new OkHttpCallback<String>() {
            @Override
            public void onResponse(String response) {
                // The one-time listener is added only after the fetch succeeds, under the
                // notification uid, replacing any listener already stored under that key.
                if (onetimeListener != null) {
                    addChannelListener(uid, onetimeListener);
                }

                // The body must have the shape {"notification":{"data":{...}}}; a missing object
                // makes this callback throw before any dispatch.
                JsonObject notification = mGson.fromJson(response, JsonObject.class);
                JsonObject data = notification.getAsJsonObject("notification").getAsJsonObject("data");
                handleNotificationMessage(uid, type, data, forceCallback);

                // Removes the uid key again, so a listener that had been stored under the same key
                // before this call is not restored.
                if (onetimeListener != null) {
                    removeChannelListener(uid);
                }
            }

            // A failed fetch is ignored, so nothing is dispatched and the uid is not cached. A
            // later push or poll with the same uid can still deliver it.
            @Override
            public void onException(int code, Exception e) {

            }
        });
    }

    /**
     * Dispatches one notification by its type string to the matching fire method, once per uid
     * unless forceCallback is set. Without init or a logged-in user it does nothing.
     */
    private static void handleNotificationMessage(String uid, String type, JsonObject data, boolean forceCallback) {
        if (!isInitialized(null)) {
            return;
        }

        if (!checkAuthInfo(null)) {
            return;
        }

        // Notifications already handled are skipped unless a callback is forced
        if (mLruCache.get(uid) == null || forceCallback) {
            // The uid is marked before dispatch, so even an unrecognised type uses up the uid. A
            // forced repeat also refreshes the uid's place in the LRU.
            mLruCache.put(uid, uid);

            boolean publicChannelEvent;
            // The flag is optional and defaults to false. When true, channel and member events go
            // to the onPublic listener methods instead of the member-channel ones.
            if (data.has("isPublicChannelEvent")) {
                publicChannelEvent = data.get("isPublicChannelEvent").getAsBoolean();
            } else {
                publicChannelEvent = false;
            }

            // A message raises two events in order: onMessageReceived, then onChannelChanged with
            // the same channel JSON. The public flag is not consulted for messages.
            if (TextUtils.equals("message", type)) {
                final JsonObject channel = data.getAsJsonObject("channel");
                final JsonObject message = data.getAsJsonObject("message");

                fireOnMessageReceived(channel, message);
                fireOnChannelChanged(channel);
            } else if (TextUtils.equals("channelAdded", type)) {
                final JsonObject channel = data.getAsJsonObject("channel");

                if (publicChannelEvent) {
                    fireOnPublicChannelAdded(channel);
                } else {
                    fireOnChannelAdded(channel);
                }
            } else if (TextUtils.equals("channelChanged", type)) {
                final JsonObject channel = data.getAsJsonObject("channel");

                if (publicChannelEvent) {
                    fireOnPublicChannelChanged(channel);
                } else {
                    fireOnChannelChanged(channel);
                }
            } else if (TextUtils.equals("channelRemoved", type)) {
                final JsonObject channel = data.getAsJsonObject("channel");

                if (publicChannelEvent) {
                    fireOnPublicChannelRemoved(channel);
                } else {
                    fireOnChannelRemoved(channel);
                }
            } else if (TextUtils.equals("memberAdded", type)) {
                final JsonObject channel = data.getAsJsonObject("channel");
                final JsonArray users = data.getAsJsonArray("users");

                if (publicChannelEvent) {
                    fireOnPublicMemberAdded(channel, users);
                } else {
                    fireOnMemberAdded(channel, users);
                }
            } else if (TextUtils.equals("memberLeft", type)) {
                final JsonObject channel = data.getAsJsonObject("channel");
                final JsonArray users = data.getAsJsonArray("users");

                if (publicChannelEvent) {
                    fireOnPublicMemberLeft(channel, users);
                } else {
                    fireOnMemberLeft(channel, users);
                }
            }
        }
    }

    /**
     * Same as the three-argument form, with no one-time listener.
     */
    public static void processFirebaseCloudMessagingData(Map<String, String> data, boolean forceCallback) {
        processFirebaseCloudMessagingData(data, null, forceCallback);
    }

    /**
     * The map must carry a "obnovex" entry whose JSON holds string fields uid, type and
     * notificationLink. A missing entry or field throws here before any request is made.
     */
    public static void processFirebaseCloudMessagingData(Map<String, String> data, ChannelListener onetimeListener, boolean forceCallback) {
        // If the payload holds "obnovex" but one of the three fields is missing, get returns null
        // and the getAsString call that follows throws.
        String obnovex = data.get("obnovex");
        JsonObject jsonObject = mGson.fromJson(obnovex, JsonObject.class);

        String uid = jsonObject.get("uid").getAsString();
        String type = jsonObject.get("type").getAsString();
        String notificationUrl = jsonObject.get("notificationLink").getAsString();

        // LruCache.get in this log line also counts as an access, so it refreshes the uid's place
        // in the cache before dispatch.
        Logger.log("processFirebaseCloudMessagingData uid: " + uid + " mLruCache.get(uid): " + mLruCache.get(uid));
        // The event body is fetched from the link instead of being read from the push, and the
        // duplicate check runs only after that fetch returns.
        handleNotificationLink(uid, type, notificationUrl, forceCallback, onetimeListener);
    }

    /**
     * Only init is checked, since this call creates the session; the stored device UUID is sent
     * with it. The shared login callback stores the user and starts polling.
     */
    public static void loginWithAnonymous(String userId, String userName, String profileUrl, JsonObject metaData, CallbackListener<TPUser> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        ObnoVexImpl.loginWithAnonymous(userId, CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, ""), userName, profileUrl, metaData, getOkHttpCallbackLogin(listener));
    }

    /**
     * Same as the URL form, but sends a profile image file instead of a profile URL.
     */
    public static void loginWithAnonymous(String userId, String userName, File profileImage, JsonObject metaData, CallbackListener<TPUser> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        ObnoVexImpl.loginWithAnonymous(userId, CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, ""), userName, profileImage, metaData, getOkHttpCallbackLogin(listener));
    }

    /**
     * Token-based login; the token is passed through unchanged together with the stored device
     * UUID.
     */
    public static void loginWithToken(String userId, String token, String userName, String profileUrl, JsonObject metaData, CallbackListener<TPUser> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        ObnoVexImpl.loginWithToken(userId, token, CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, ""), userName, profileUrl, metaData, getOkHttpCallbackLogin(listener));
    }

    /**
     * Token login that sends a profile image file instead of a profile URL.
     */
    public static void loginWithToken(String userId, String token, String userName, File profileImage, JsonObject metaData, CallbackListener<TPUser> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        ObnoVexImpl.loginWithToken(userId, token, CommonUtil.getProperty(mContext, KEY_DEVICE_UUID, ""), userName, profileImage, metaData, getOkHttpCallbackLogin(listener));
    }

    /**
     * Builds the callback that every login overload shares. On success it stores the "user" object
     * as mUser, resets the cursor, restarts polling and only then tells the listener, so the
     * listener already sees getCurrentUser set. On failure it only passes the code and exception
     * along.
     */
    private static OkHttpCallback getOkHttpCallbackLogin(final CallbackListener<TPUser> listener) {
        return new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonObject jsonObject = response.getAsJsonObject("user");
                mUser = new TPUser(jsonObject);
                // Without this reset, a cursor left from an earlier session would be sent with the
                // new user's first poll.
                mTimestampInMillis = 0;

                // If a poll request is still in flight, the new round exits at the mIsPolling
                // check. When the in-flight reply arrives, it schedules the next round itself,
                // which then uses the new user and cursor.
                startNotificationLongPolling();

                if (listener != null) {
                    listener.onSuccess(mUser);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        };
    }

    /**
     * Needs init and a logged-in user. The reply body is not read, and success reports null.
     */
    public static void registerFCMToken(String fcmToken, final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.registerFCMToken(fcmToken, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Polling stops and the user is cleared only when the server call succeeds. On failure the
     * session stays as it was and the listener receives EXCEPTION_FCM_TOKEN_ERROR.
     */
    public static void logout(final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.logout(new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // Stopping removes any posted round. A reply to a request still in flight posts
                // one more round, which exits at the mIsPollingRunning check.
                stopNotificationLongPolling();
                mUser = null;

                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(EXCEPTION_FCM_TOKEN_ERROR, e);
                }
            }
        });
    }

    /**
     * Replaces mUser with the server's copy from the reply, so getCurrentUser reflects the update
     * before the listener runs.
     */
    public static void updateUserProfile(String userName, String profileUrl, JsonObject metaData, final CallbackListener<TPUser> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.updateUserProfile(userName, profileUrl, metaData, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonObject jsonObject = response.getAsJsonObject("user");
                mUser = new TPUser(jsonObject);

                if (listener != null) {
                    listener.onSuccess(mUser);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Image-file variant of the profile update, with the same mUser replacement on success.
     */
    public static void updateUserProfile(String userName, File profileImage, JsonObject metaData, final CallbackListener<TPUser> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.updateUserProfile(userName, profileImage, metaData, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonObject jsonObject = response.getAsJsonObject("user");
                mUser = new TPUser(jsonObject);

                if (listener != null) {
                    listener.onSuccess(mUser);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * The server's returned user replaces mUser, so its push setting comes from the reply, not
     * from a local change.
     */
    public static void enablePushNotification(final CallbackListener<TPUser> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.enablePushNotification(new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonObject jsonObject = response.getAsJsonObject("user");
                mUser = new TPUser(jsonObject);

                if (listener != null) {
                    listener.onSuccess(mUser);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Same flow as enablePushNotification, but calls the disable endpoint.
     */
    public static void disablePushNotification(final CallbackListener<TPUser> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.disablePushNotification(new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonObject jsonObject = response.getAsJsonObject("user");
                mUser = new TPUser(jsonObject);

                if (listener != null) {
                    listener.onSuccess(mUser);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * On success it does the same local cleanup as logout: polling stops and mUser is cleared.
     * Unlike logout, a failure passes the HTTP code through.
     */
    public static void deleteUser(final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.deleteUser(new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                stopNotificationLongPolling();
                mUser = null;

                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * A null user sends a null id to ObnoVexImpl. Each element of the reply's "users" array
     * becomes a TPUser, so an empty array gives an empty list.
     */
    public static void getBlockedUserList(TPUser user, final CallbackListener<List<TPUser>> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        String userId = null;

        if (user != null) {
            userId = user.getUserId();
        }

        ObnoVexImpl.getBlockedUserList(userId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonArray jsonArray = response.getAsJsonArray("users");
                List<TPUser> users = new ArrayList<>();

                for (JsonElement jsonElement : jsonArray) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    users.add(new TPUser(jsonObject));
                }

                if (listener != null) {
                    listener.onSuccess(users);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * The reply body is ignored; success reports null.
     */
    public static void blockUser(String userId, final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.blockUser(userId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Mirror of blockUser, with the same null success result.
     */
    public static void unblockUser(String userId, final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.unblockUser(userId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Reads "count" as an int; a missing field makes this callback throw before the listener is
     * called.
     */
    public static void getTotalUnreadCount(final CallbackListener<Integer> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.getTotalUnreadCount(new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                int unreadCount = response.get("count").getAsInt();

                if (listener != null) {
                    listener.onSuccess(unreadCount);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Returns a new TPChannel built from the reply's "channel" object.
     */
    public static void getChannel(String channelId, final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.getChannel(channelId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonObject jsonObject = response.getAsJsonObject("channel");

                if (listener != null) {
                    listener.onSuccess(new TPChannel(jsonObject));
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Pages by the last channel already shown: its id is the cursor, and null asks for the first
     * page. A reply with an empty "channels" array gives an empty list.
     */
    public static void getChannelList(TPChannel lastChannel, final CallbackListener<List<TPChannel>> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        String channelId = null;
        if (lastChannel != null) {
            channelId = lastChannel.getChannelId();
        }

        ObnoVexImpl.getChannelList(channelId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonArray channels = response.getAsJsonArray("channels");
                List<TPChannel> list = new ArrayList<>();

                for (JsonElement jsonElement : channels) {
                    JsonObject channel = jsonElement.getAsJsonObject();
                    list.add(new TPChannel(channel));
                }

                if (listener != null) {
                    listener.onSuccess(list);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Uses the same last-channel cursor as getChannelList; query and userIds are forwarded
     * unchanged.
     */
    public static void searchChannelList(TPChannel lastChannel, String query,
                                         List<String> userIds, final CallbackListener<List<TPChannel>> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        String channelId = null;
        if (lastChannel != null) {
            channelId = lastChannel.getChannelId();
        }

        ObnoVexImpl.searchChannelList(channelId, query, userIds, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonArray channels = response.getAsJsonArray("channels");
                List<TPChannel> list = new ArrayList<>();

                for (JsonElement jsonElement : channels) {
                    JsonObject channel = jsonElement.getAsJsonObject();
                    list.add(new TPChannel(channel));
                }

                if (listener != null) {
                    listener.onSuccess(list);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Same paging and parsing as getChannelList, against the public channel endpoint.
     */
    public static void getPublicChannelList(TPChannel lastChannel, final CallbackListener<List<TPChannel>> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        String channelId = null;
        if (lastChannel != null) {
            channelId = lastChannel.getChannelId();
        }

        ObnoVexImpl.getPublicChannelList(channelId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonArray channels = response.getAsJsonArray("channels");
                List<TPChannel> list = new ArrayList<>();

                for (JsonElement jsonElement : channels) {
                    JsonObject channel = jsonElement.getAsJsonObject();
                    list.add(new TPChannel(channel));
                }

                if (listener != null) {
                    listener.onSuccess(list);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Same paging and parsing as getChannelList, against the hidden channel endpoint.
     */
    public static void getHiddenChannelList(TPChannel lastChannel, final CallbackListener<List<TPChannel>> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        String channelId = null;
        if (lastChannel != null) {
            channelId = lastChannel.getChannelId();
        }

        ObnoVexImpl.getHiddenChannelList(channelId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonArray channels = response.getAsJsonArray("channels");
                List<TPChannel> list = new ArrayList<>();

                for (JsonElement jsonElement : channels) {
                    JsonObject channel = jsonElement.getAsJsonObject();
                    list.add(new TPChannel(channel));
                }

                if (listener != null) {
                    listener.onSuccess(list);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * A null or empty userId gives an empty member list rather than a list holding an empty
     * string, and everything else passes to the list overload.
     */
    public static void createChannel(String userId, String name, boolean publishChannel,
                                     int memberLimit, boolean preventCreationIfExists, String password, String coverUrl, String customType,
                                     String data, JsonObject metaData, final CallbackListener<TPChannel> listener) {

        List<String> userIds = new ArrayList<>();

        if (!TextUtils.isEmpty(userId)) {
            userIds.add(userId);
        }

        createChannel(userIds, name, publishChannel, memberLimit, preventCreationIfExists, password, coverUrl, customType, data, metaData, listener);
    }

    /**
     * All settings are forwarded unchanged, and the new channel is built from the reply's
     * "channel" object.
     */
    public static void createChannel(List<String> userIds, String name, boolean publishChannel,
                                     int memberLimit, boolean preventCreationIfExists, String password, String coverUrl, String customType,
                                     String data, JsonObject metaData, final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.createChannel(userIds, name, publishChannel, memberLimit, preventCreationIfExists, password, coverUrl, customType, data, metaData, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel channel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(channel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * channel must not be null, because its id is read before the request is sent. The result is a
     * new TPChannel from the reply, and the object passed in is not changed.
     */
    public static void updateChannel(TPChannel channel, int memberLimit, boolean publishChannel,
                                     String name, String coverUrl, String customType, JsonObject metaData,
                                     final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.updateChannel(channel.getChannelId(), memberLimit, publishChannel,
                name, coverUrl, customType, metaData, new OkHttpCallback<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        TPChannel newChannel = new TPChannel(response.get("channel").getAsJsonObject());

                        if (listener != null) {
                            listener.onSuccess(newChannel);
                        }
                    }

                    @Override
                    public void onException(int code, Exception e) {
                        if (listener != null) {
                            listener.onFailure(code, e);
                        }
                    }
                });
    }

    /**
     * Returns the channel as the server reports it after the transfer; the channel passed in is
     * not changed.
     */
    public static void transferChannelOwnership(TPChannel channel, String userId,
                                                final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.transferChannelOwnership(channel.getChannelId(), userId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel newChannel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(newChannel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * The sent message comes back as a new TPMessage built from the reply's "message" object.
     */
    public static void sendMessage(TPChannel channel, String data, String dataType, JsonObject metaData,
                                   final CallbackListener<TPMessage> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.sendMessage(channel.getChannelId(), data, dataType, metaData, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPMessage message = new TPMessage(response.get("message").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(message);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Same as sendMessage, with the file handed to ObnoVexImpl for upload.
     */
    public static void sendFileMessage(TPChannel channel, String data, String dataType,
                                       JsonObject metaData, File attachedFile, final CallbackListener<TPMessage> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.sendFileMessage(channel.getChannelId(), data, dataType, metaData, attachedFile, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPMessage message = new TPMessage(response.get("message").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(message);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Pages backwards or forwards from the last message already shown, whichever way the server
     * orders them; null asks for the first page. Each element of "messages" becomes a TPMessage.
     */
    public static void getMessageList(TPChannel channel, TPMessage lastMessage,
                                      final CallbackListener<List<TPMessage>> listener) {

        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        String messageId = null;

        if (lastMessage != null) {
            messageId = lastMessage.getMessageId();
        }

        ObnoVexImpl.getMessageList(channel.getChannelId(), messageId,
                new OkHttpCallback<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        JsonArray jsonArray = response.getAsJsonArray("messages");
                        List<TPMessage> messages = new ArrayList<>();

                        for (JsonElement jsonElement : jsonArray) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            messages.add(new TPMessage(jsonObject));
                        }

                        if (listener != null) {
                            listener.onSuccess(messages);
                        }
                    }

                    @Override
                    public void onException(int code, Exception e) {
                        if (listener != null) {
                            listener.onFailure(code, e);
                        }
                    }
                });
    }

    /**
     * Same paging and parsing as getMessageList, for file messages only.
     */
    public static void getFileMessageList(TPChannel channel, TPMessage lastMessage,
                                          final CallbackListener<List<TPMessage>> listener) {

        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        String messageId = null;

        if (lastMessage != null) {
            messageId = lastMessage.getMessageId();
        }

        ObnoVexImpl.getFileMessageList(channel.getChannelId(), messageId,
                new OkHttpCallback<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        JsonArray jsonArray = response.getAsJsonArray("messages");
                        List<TPMessage> messages = new ArrayList<>();

                        for (JsonElement jsonElement : jsonArray) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            messages.add(new TPMessage(jsonObject));
                        }

                        if (listener != null) {
                            listener.onSuccess(messages);
                        }
                    }

                    @Override
                    public void onException(int code, Exception e) {
                        if (listener != null) {
                            listener.onFailure(code, e);
                        }
                    }
                });
    }

    /**
     * Returns the channel as updated by the server, for example with its new read state.
     */
    public static void markAsReadChannel(TPChannel channel, final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.markAsReadChannel(channel.getChannelId(), new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel newChannel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(newChannel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * The reply body is ignored; success reports null.
     */
    public static void markAsReadAllChannel(final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.markAsReadAllChannel(new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Takes a raw channel id, unlike most channel calls, which take a TPChannel.
     */
    public static void freezeChannel(String channelId, final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.freezeChannel(channelId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Mirror of freezeChannel.
     */
    public static void unfreezeChannel(String channelId, final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.unfreezeChannel(channelId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Hides one channel by id; the reply body is ignored.
     */
    public static void hideChannel(String channelId, final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.hideChannel(channelId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Hides every channel of the user in one request.
     */
    public static void hideAllChannel(final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.hideAllChannel(new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Reverses hideChannel for one id.
     */
    public static void showChannel(String channelId, final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.showChannel(channelId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Join without a password; the joined channel comes from the reply.
     */
    public static void joinChannel(String channelId, final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.joinChannel(channelId, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel channel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(channel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Join that also forwards a password.
     */
    public static void joinChannel(String channelId, String password,
                                   final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.joinChannel(channelId, password, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel channel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(channel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * The hideChannel flag is forwarded so the server can hide the channel as part of leaving.
     */
    public static void leaveChannel(TPChannel channel, boolean hideChannel, final CallbackListener<Void> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.leaveChannel(channel.getChannelId(), hideChannel, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Wraps the single id in a one-element list, even when it is null, and uses the list overload.
     */
    public static void addMemberToChannel(TPChannel channel, String userId,
                                          final CallbackListener<TPChannel> listener) {
        List<String> memberList = new ArrayList<>();
        memberList.add(userId);
        addMemberToChannel(channel, memberList, listener);
    }

    /**
     * Returns the channel as updated by the server after the members are added.
     */
    public static void addMemberToChannel(TPChannel channel, List<String> members,
                                          final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.addMemberToChannel(channel.getChannelId(), members, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel newChannel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(newChannel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Single-id wrapper over the list overload, with the same one-element list rule.
     */
    public static void removeMemberToChannel(TPChannel channel, String userId,
                                             final CallbackListener<TPChannel> listener) {
        List<String> members = new ArrayList<>();
        members.add(userId);
        removeMemberToChannel(channel, members, listener);
    }

    /**
     * Returns the channel as updated by the server after the members are removed.
     */
    public static void removeMemberToChannel(TPChannel channel, List<String> members,
                                             final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.removeMemberToChannel(channel.getChannelId(), members, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel newChannel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(newChannel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Single-id wrapper over the ban list overload.
     */
    public static void banMemberToChannel(TPChannel channel, String userId,
                                          final CallbackListener<TPChannel> listener) {
        List<String> members = new ArrayList<>();
        members.add(userId);
        banMemberToChannel(channel, members, listener);
    }

    /**
     * Returns the updated channel after the ban.
     */
    public static void banMemberToChannel(TPChannel channel, List<String> members,
                                          final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.banMemberToChannel(channel.getChannelId(), members, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel newChannel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(newChannel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Single-id wrapper over the unban list overload.
     */
    public static void unBanMemberToChannel(TPChannel channel, String userId,
                                            final CallbackListener<TPChannel> listener) {
        List<String> members = new ArrayList<>();
        members.add(userId);
        unBanMemberToChannel(channel, members, listener);
    }

    /**
     * Returns the updated channel after the unban.
     */
    public static void unBanMemberToChannel(TPChannel channel, List<String> members,
                                            final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.unBanMemberToChannel(channel.getChannelId(), members, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel newChannel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(newChannel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Single-id wrapper over the mute list overload.
     */
    public static void muteMemberToChannel(TPChannel channel, String userId,
                                           final CallbackListener<TPChannel> listener) {
        List<String> members = new ArrayList<>();
        members.add(userId);
        muteMemberToChannel(channel, members, listener);
    }

    /**
     * Returns the updated channel after the mute.
     */
    public static void muteMemberToChannel(TPChannel channel, List<String> members,
                                           final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.muteMemberToChannel(channel.getChannelId(), members, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel newChannel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(newChannel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * Single-id wrapper over the unmute list overload.
     */
    public static void unMuteMemberToChannel(TPChannel channel, String userId,
                                             final CallbackListener<TPChannel> listener) {
        List<String> members = new ArrayList<>();
        members.add(userId);
        unMuteMemberToChannel(channel, members, listener);
    }

    /**
     * Returns the updated channel after the unmute.
     */
    public static void unMuteMemberToChannel(TPChannel channel, List<String> members,
                                             final CallbackListener<TPChannel> listener) {
        if (!isInitialized(listener)) {
            return;
        }

        if (!checkAuthInfo(listener)) {
            return;
        }

        ObnoVexImpl.unMuteMemberToChannel(channel.getChannelId(), members, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                TPChannel newChannel = new TPChannel(response.get("channel").getAsJsonObject());

                if (listener != null) {
                    listener.onSuccess(newChannel);
                }
            }

            @Override
            public void onException(int code, Exception e) {
                if (listener != null) {
                    listener.onFailure(code, e);
                }
            }
        });
    }

    /**
     * This is one long-poll round. It asks for notifications after mTimestampInMillis, dispatches
     * each one, advances the cursor and schedules the next round. It stops itself when init has
     * not run, no user is logged in or polling was stopped.
     */
    private static void getNotifications() {
        if (!isInitialized(null)) {
            return;
        }

        if (!checkAuthInfo(null)) {
            return;
        }

        // A round still queued after the loop is stopped ends here without scheduling another,
        // which closes the chain.
        if (!mIsPollingRunning) {
            Logger.log("mIsPollingRunning isn't true");
            return;
        }

        Logger.log("getNotifications");

        // A trigger that arrives while a request is in flight ends here; the in-flight reply
        // schedules the next round itself, so only one chain runs.
        if (mIsPolling) {
            Logger.log("getNotifications is running");
            return;
        }

        // Set before the request; both callbacks clear it first thing.
        mIsPolling = true;
        ObnoVexImpl.getNotifications(mTimestampInMillis, new OkHttpCallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                Logger.log("getNotifications onResponse: " + response);

                mIsPolling = false;

                JsonArray notifications = response.getAsJsonArray("notifications");
                for (JsonElement jsonElement : notifications) {
                    JsonObject notification = jsonElement.getAsJsonObject();

                    String uid = notification.get("uid").getAsString();
                    String type = notification.get("type").getAsString();
                    long timestamp = notification.get("timestamp").getAsLong();
                    JsonObject data = notification.getAsJsonObject("data");

                    // Keeps the largest timestamp, not the last one. With a cursor of 90 and
                    // replies stamped 100, 250 and 180, the cursor ends at 250.
                    if (timestamp > mTimestampInMillis) {
                        mTimestampInMillis = timestamp;
                    }

                    // Not forced, so a notification already delivered by push under the same uid
                    // is skipped here.
                    handleNotificationMessage(uid, type, data, false);
                }

                // After a reply, the next round is posted right away.
                mHandler.post(mNotificationRunnable);
            }

            @Override
            public void onException(int code, Exception e) {
                Logger.log("getNotifications onException: ", e);
                mIsPolling = false;
                // After a failure, the next round waits 5000 ms.
                mHandler.postDelayed(mNotificationRunnable, 5000);
            }
        });
    }

    /**
     * Stopping first removes any round already queued, so the loop never has two pending rounds.
     * It then posts one round at once.
     */
    private static void startNotificationLongPolling() {
        stopNotificationLongPolling();
        mIsPollingRunning = true;
        mHandler.post(mNotificationRunnable);
    }

    /**
     * Does not cancel a request already in flight; its reply posts one round, which exits at the
     * mIsPollingRunning check.
     */
    private static void stopNotificationLongPolling() {
        mIsPollingRunning = false;
        mHandler.removeCallbacks(mNotificationRunnable);
    }

    /**
     * With a listener, reports EXCEPTION_INTERNAL_ERROR and an "init failed" exception. Internal
     * callers pass null, so they only get the log line.
     */
    private static boolean isInitialized(CallbackListener listener) {
        if (!mIsInit) {
            Logger.log("isInitialized failed");

            if (listener != null) {
                listener.onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("init failed"));
            }

            return false;
        }

        return true;
    }

    /**
     * Same reporting as isInitialized, with "auth failed". A user object whose id is null counts
     * as logged out.
     */
    private static boolean checkAuthInfo(CallbackListener listener) {
        if (mUser == null || mUser.getUserId() == null) {
            Logger.log("checkAuthInfo failed");

            if (listener != null) {
                listener.onFailure(EXCEPTION_INTERNAL_ERROR, new Exception("auth failed"));
            }

            return false;
        }

        return true;
    }

    /**
     * Builds the entity objects on the calling thread and walks the listeners on the main thread.
     * The iterator is taken now over ConcurrentHashMap values, so walking it later does not throw.
     * Listeners added or removed in between may or may not be seen.
     */
    private static void fireOnMessageReceived(JsonObject channel, JsonObject message) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);
        final TPMessage tpMessage = new TPMessage(message);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onMessageReceived(tpChannel, tpMessage);
                }
            }
        });
    }

    /**
     * Every element of users must be a JSON object. The same list instance goes to every listener,
     * so a change made by one listener is seen by the next.
     */
    private static void fireOnMemberAdded(JsonObject channel, JsonArray users) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);
        final List<TPUser> tpUsers = new ArrayList<>();

        for (JsonElement jsonElement : users) {
            JsonObject user = jsonElement.getAsJsonObject();
            tpUsers.add(new TPUser(user));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onMemberAdded(tpChannel, tpUsers);
                }
            }
        });
    }

    /**
     * Same conversion and shared list as fireOnMemberAdded, delivered as onMemberLeft.
     */
    private static void fireOnMemberLeft(JsonObject channel, JsonArray users) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);
        final List<TPUser> tpUsers = new ArrayList<>();

        for (JsonElement jsonElement : users) {
            JsonObject user = jsonElement.getAsJsonObject();
            tpUsers.add(new TPUser(user));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onMemberLeft(tpChannel, tpUsers);
                }
            }
        });
    }

    /**
     * One TPChannel instance is shared by all listeners for this event.
     */
    private static void fireOnChannelAdded(JsonObject channel) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onChannelAdded(tpChannel);
                }
            }
        });
    }

    /**
     * Also raised after every message, whatever the public flag, with a channel built separately
     * from the message event's copy.
     */
    private static void fireOnChannelChanged(JsonObject channel) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onChannelChanged(tpChannel);
                }
            }
        });
    }

    /**
     * Member-channel removal; the public variant is chosen only when the notification is flagged
     * public.
     */
    private static void fireOnChannelRemoved(JsonObject channel) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onChannelRemoved(tpChannel);
                }
            }
        });
    }

    /**
     * Public-channel counterpart of fireOnMemberAdded, with the same shared user list.
     */
    private static void fireOnPublicMemberAdded(JsonObject channel, JsonArray users) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);
        final List<TPUser> tpUsers = new ArrayList<>();

        for (JsonElement jsonElement : users) {
            JsonObject user = jsonElement.getAsJsonObject();
            tpUsers.add(new TPUser(user));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onPublicMemberAdded(tpChannel, tpUsers);
                }
            }
        });
    }

    /**
     * Public-channel counterpart of fireOnMemberLeft.
     */
    private static void fireOnPublicMemberLeft(JsonObject channel, JsonArray users) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);
        final List<TPUser> tpUsers = new ArrayList<>();

        for (JsonElement jsonElement : users) {
            JsonObject user = jsonElement.getAsJsonObject();
            tpUsers.add(new TPUser(user));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onPublicMemberLeft(tpChannel, tpUsers);
                }
            }
        });
    }

    /**
     * Public-channel counterpart of fireOnChannelAdded.
     */
    private static void fireOnPublicChannelAdded(JsonObject channel) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onPublicChannelAdded(tpChannel);
                }
            }
        });
    }

    /**
     * Public-channel counterpart of fireOnChannelChanged; message events never use it.
     */
    private static void fireOnPublicChannelChanged(JsonObject channel) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onPublicChannelChanged(tpChannel);
                }
            }
        });
    }

    /**
     * Public-channel counterpart of fireOnChannelRemoved.
     */
    private static void fireOnPublicChannelRemoved(JsonObject channel) {
        final Iterator<ChannelListener> iterator = mChannelListener.values().iterator();
        final TPChannel tpChannel = new TPChannel(channel);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                while (iterator.hasNext()) {
                    ChannelListener listener = iterator.next();
                    listener.onPublicChannelRemoved(tpChannel);
                }
            }
        });
    }

    /**
     * On the main thread it runs the task at once, so listeners are called before the caller
     * continues. From any other thread it queues the task on the main Handler and returns at once.
     */
    private static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Every method is called on the main thread through runOnUiThread. handleNotificationMessage
     * picks the onPublic methods only when a channel or member notification carries
     * isPublicChannelEvent true. Each registered listener receives every event; the uid it is
     * stored under does not filter them.
     */
    public interface ChannelListener {
        void onMessageReceived(TPChannel channel, TPMessage message);

        void onMemberAdded(TPChannel channel, List<TPUser> users);

        void onMemberLeft(TPChannel channel, List<TPUser> users);

        void onChannelAdded(TPChannel channel);

        void onChannelChanged(TPChannel channel);

        void onChannelRemoved(TPChannel channel);

        void onPublicMemberAdded(TPChannel channel, List<TPUser> users);

        void onPublicMemberLeft(TPChannel channel, List<TPUser> users);

        void onPublicChannelAdded(TPChannel channel);

        void onPublicChannelChanged(TPChannel channel);

        void onPublicChannelRemoved(TPChannel channel);
    }
}
