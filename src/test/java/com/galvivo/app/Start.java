package com.galvivo.app;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.prilerex.hivecore.HiveCoreInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android's part as the host. Robolectric builds the application from the manifest; the
 * App Startup provider that the manifest declares is installed, so its initializers run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final String STARTUP_AUTHORITY = "com.galvivo.app.androidx-startup";

    public static void boot() {
        Robolectric.setupContentProvider(InitializationProvider.class, STARTUP_AUTHORITY);
    }

    @Test
    public void start() {
        boot();
        AppInitializer startup = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        System.out.println("[start] application: " + RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("[start] HiveCoreInitializer ran: " + startup.isEagerlyInitialized(HiveCoreInitializer.class)
                + ", context " + HiveCoreInitializer.getInitContext());
    }
}
