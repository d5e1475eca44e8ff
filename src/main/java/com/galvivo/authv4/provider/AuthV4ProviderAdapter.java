/*
 * Base for sign-in providers. It holds one provider's account state on this device and delivers
 * results to listeners on the main thread. Every instance adds itself to a static list at
 * construction, so dispatchResult can hand any activity result to all providers, and each picks
 * out its own request codes. Subclasses implement login, logout, profile and friends, read their
 * settings from manifest meta-data through readMetaDataString, and post results through
 * toMainThread.
 */
package com.galvivo.authv4.provider;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of a sign-in provider: the provider's account on this device (user id, token, profile)
 * and its login, logout and profile calls, whose results reach the listeners on the main thread.
 */
public abstract class AuthV4ProviderAdapter {
    /**
     * Holds every adapter ever constructed. Nothing here removes an entry, so each adapter stays
     * reachable and keeps receiving dispatched results.
     */
    private static final List<AuthV4ProviderAdapter> created = new ArrayList<>();

    protected final AuthV4.ProviderType idpType;
    /**
     * The profile handed to callers; getProfile copies userName and userProfileImage into it.
     */
    public final AuthV4.ProviderInfo myProviderInfo;
    protected final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /** Whether the provider is asked for the account's e-mail too. */
    protected boolean idpGetEmailState = false;

    private String userToken;
    private String userCode;
    /**
     * Starts as an empty string, while the token, code and image start as null until something
     * sets them.
     */
    private String userName = "";
    private String userProfileImage;
    private boolean logIn;

    protected AuthV4ProviderAdapter(AuthV4.ProviderType idpType) {
        this.idpType = idpType;
        this.myProviderInfo = new AuthV4.ProviderInfo(idpType);
        // The lock pairs with the copy in dispatchResult, so a constructor running on another
        // thread cannot change the list in the middle of the copy.
        synchronized (created) {
            created.add(this);
        }
    }

    public String getUserToken() { return userToken; }

    public void setUserToken(String userToken) { this.userToken = userToken; }

    public String getUserCode() { return userCode; }

    public void setUserCode(String userCode) { this.userCode = userCode; }

    public String getUserName() { return userName; }

    public void setUserName(String userName) { this.userName = userName; }

    public String getUserProfileImage() { return userProfileImage; }

    public void setUserProfileImage(String userProfileImage) { this.userProfileImage = userProfileImage; }

    public boolean isLogIn() { return logIn; }

    public void setLogIn(boolean logIn) { this.logIn = logIn; }

    public abstract boolean isProvisionalKey();

    public abstract void login(ProviderLoginListener listener);

    public abstract void logout(ProviderLogoutListener listener);

    public abstract void logout(ProviderLogoutListener listener, boolean bRemoveProviderAlso);

    public abstract void getProfile();

    /** Reports the profile the provider has set (name, image); providers refresh it first. */
    public void getProfile(ProviderGetProfileListener listener) {
        // Copies the current fields without asking the provider. The listener always gets success,
        // posted to the main thread; with a null listener, only myProviderInfo is updated.
        myProviderInfo.setProviderName(userName);
        myProviderInfo.setProfileImageUrl(userProfileImage);
        if (listener != null) {
            mainThreadHandler.post(() -> listener.onProviderGetProfileListener(new ResultAPI()));
        }
    }

    public abstract void getFriends(ProviderFriendsListener listener);

    /** The result of an activity the provider started; providers take their own request codes. */
    public void onResult(int requestCode, int responseCode, Intent intent) {
    }

    /**
     * Empty unless a provider overrides it.
     */
    public String getAuthSDKVersion() {
        return "";
    }

    /** A setting of this provider: the manifest's meta-data "<provider type><key>", e.g. "LINE@channelId". */
    protected String readMetaDataString(String key) {
        // A missing entry, or an SDK context that isn't set yet, gives "" rather than null.
        return ConfigurationImpl.metaDataString(idpType.name() + key);
    }

    /** The provider's client id (Sign in with Apple's service id). */
    protected String fetchClientId() {
        // Every provider gets the Apple service id here unless it overrides this method.
        return ConfigurationImpl.getSignInAppleServiceId();
    }

    /**
     * Posts rather than calls directly, so the listener runs on the main thread after the current
     * call returns, even when already on it. A null listener drops the result.
     */
    protected void toMainThread(ResultAPI result, ProviderLoginListener listener) {
        if (listener != null) {
            mainThreadHandler.post(() -> listener.onProviderLoginListener(result));
        }
    }

    protected void toMainThread(ResultAPI result, ProviderLogoutListener listener) {
        if (listener != null) {
            mainThreadHandler.post(() -> listener.onProviderLogoutListener(result));
        }
    }

    /** Hands an activity result to every provider created so far. */
    public static void dispatchResult(int requestCode, int resultCode, Intent data) {
        List<AuthV4ProviderAdapter> providers;
        synchronized (created) {
            // Copies under the lock and iterates outside it, so a provider's onResult can
            // construct another adapter without the list changing mid-iteration.
            providers = new ArrayList<>(created);
        }
        for (AuthV4ProviderAdapter provider : providers) {
            // Every provider receives every result, so each must ignore request codes it didn't
            // start.
            provider.onResult(requestCode, resultCode, data);
        }
    }
}
