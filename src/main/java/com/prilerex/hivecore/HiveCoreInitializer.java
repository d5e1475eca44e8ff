/*
 * Keeps the application context in a static field when App Startup calls create, so other SDK code
 * such as HiveKeys and Platform can read it without being handed a context. Until create runs, the
 * field is null.
 */
package com.prilerex.hivecore;

import android.content.Context;

import androidx.startup.Initializer;

import java.util.Collections;
import java.util.List;

/**
 * The App Startup initializer that the SDK's other initializers depend on: it keeps the
 * application context for the SDK's core.
 */
public class HiveCoreInitializer implements Initializer<HiveCoreInitializer> {
    public static Context initContext;

    public static Context getInitContext() {
        return initContext;
    }

    @Override
    public HiveCoreInitializer create(Context context) {
        // The application context is stored, not the one passed in, so the field never holds on to
        // an activity.
        initContext = context.getApplicationContext();
        Logger.coreLog("HiveCoreInitializer create: " + initContext.getPackageName());
        return this;
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }
}
