/*
 * Writes debug messages to the platform log under one fixed tag.
 */
package com.tnkfactory.ad;

import android.util.Log;

/**
 * The ad SDK's log.
 */
public class Logger {
    private static final String TAG = "tnkad";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
