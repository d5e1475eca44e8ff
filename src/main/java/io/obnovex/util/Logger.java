/*
 * Writes debug messages to Android's log under one fixed tag, only while a static on/off flag
 * shared by both log overloads is set. The flag starts off and is turned on or off through
 * setDebuggable.
 */
package io.obnovex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Logger {

    private static boolean mIsDebuggable = false;
    private static String TAG = "TP-Logger";

    public static void init(Context context) {
        // The context is ignored and the flag is forced off, so calling init after
        // setDebuggable(true) silences logging again.
        mIsDebuggable = false;
    }

    public static void setDebuggable(boolean debuggable) {
        mIsDebuggable = debuggable;
    }

    public static void log(String message) {
        if (mIsDebuggable) {
            Log.d(TAG, message);
        }
    }

    public static void log(String message, Throwable throwable) {
        if (mIsDebuggable) {
            Log.d(TAG, message, throwable);
        }
    }

    private static boolean isDebuggable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean debuggable = false;

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            // Masking flags with FLAG_DEBUGGABLE gives non-zero only when that bit is set; a
            // lookup failure leaves false.
            debuggable = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            /*debuggable variable will remain false*/
        }

        return debuggable;
    }


}
