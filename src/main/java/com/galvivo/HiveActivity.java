/*
 * Keeps one static reference to the game's activity and passes the lifecycle callbacks the game
 * forwards on to the SDK's purchase, sign-in, share and permission handlers. Every callback except
 * onPause, onStop, onDestroy and onRequestPermissionsResult records its activity as
 * recentActivity, which other SDK code reads to start screens and ask for permissions. Nothing
 * clears the reference, so after onDestroy it still holds that activity until another recording
 * callback arrives. The field starts null, so the game must forward onCreate before any SDK call
 * that uses it.
 */
package com.galvivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvivo.authv4.provider.AuthV4ProviderAdapter;
import com.galvivo.iapv2.IAPV2Adapter;
import com.galvivo.iapv4.IAPV4Impl;

/**
 * The game's activity as the SDK sees it: the game forwards its lifecycle here, and the SDK starts
 * its screens and sign-in flows from the most recent one.
 */
public class HiveActivity {
    /**
     * Written by the callbacks below and read directly by PlatformHelper and Promotion. It is null
     * until the first recording callback runs.
     */
    public static Activity recentActivity;

    public static Activity getRecentActivity() {
        return recentActivity;
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        recentActivity = activity;
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        recentActivity = activity;
    }

    public static void onStart(Activity activity) {
        recentActivity = activity;
    }

    public static void onRestart(Activity activity) {
        recentActivity = activity;
    }

    /** The SDK has nothing to stop with the game's activity: its markets pause with onPause. */
    public static void onStop(Activity activity) {
    }

    /** Answers of Android's permission requests, which the SDK asked for the game. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PlatformHelper.INSTANCE.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public static void onResume(Activity activity) {
        recentActivity = activity;
        // The v2 purchase adapter may not exist, so each call to it first checks getInstance for
        // null.
        if (IAPV2Adapter.getInstance() != null) {
            IAPV2Adapter.getInstance().onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        if (IAPV2Adapter.getInstance() != null) {
            IAPV2Adapter.getInstance().onPause(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        if (IAPV2Adapter.getInstance() != null) {
            IAPV2Adapter.getInstance().onDestroy(activity);
        }
    }

    /** Results of the activities the SDK started go to the providers (sign-in screens), the markets and the photo share. */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        recentActivity = activity;
        // Every handler gets the same request and result codes, and none is told whether another
        // has already taken the result. Each one has to ignore codes it did not start. The v2
        // adapter is called last, and only when it exists.
        AuthV4ProviderAdapter.dispatchResult(requestCode, resultCode, data);
        IAPV4Impl.INSTANCE.onActivityResult(activity, requestCode, resultCode, data);
        SocialV4.INSTANCE.onActivityResult(activity, requestCode, resultCode, data);
        if (IAPV2Adapter.getInstance() != null) {
            IAPV2Adapter.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** The context an SDK activity attaches: the one given, with the SDK's language where set. */
    public static Context attachBaseContext(Context base) {
        return base;
    }
}
