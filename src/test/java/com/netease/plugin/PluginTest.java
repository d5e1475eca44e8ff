/*
 * Checks the plugin utilities against Robolectric devices. `NotchScreenUtil` detects a notch from
 * display cutout insets, and `DeviceUtil` answers ids, country, emulator and root flags and free
 * memory. The nickname and word checks of `EvnSdkUtil` are tested too, and `CrashHunterUtil`
 * writes posted logs to files. Each test uses a visible activity set as
 * `UnityPlayer.currentActivity` before it runs, since none of these calls is given an activity.
 */
package com.netease.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private Activity activity;

    @Before
    public void unityActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        UnityPlayer.currentActivity = activity;
    }

    private void cutout(Rect... rects) {
        View decor = activity.getWindow().getDecorView();
        WindowInsets.Builder insets = new WindowInsets.Builder();
        if (rects.length > 0) {
            // Safe inset 80 at the top, with the first rect as the only bounding rect, on the top
            // side; with no rects the insets carry no cutout at all.
            insets.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, rects[0], null, null));
        }
        // Overwrites the insets held by the decor view's root through reflection, and each call
        // replaces the previous one.
        ReflectionHelpers.setField(decor.getViewRootImpl(), "mLastWindowInsets", insets.build());
    }

    @Test
    public void notchOnlyWithACutoutThatHasBounds() {
        cutout();
        assertFalse(NotchScreenUtil.isNotchScreen(activity));
        // A cutout that has a bounding rect makes the screen a notch screen.
        cutout(new Rect(400, 0, 680, 80));
        assertTrue(NotchScreenUtil.isNotchScreen(activity));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void deviceValues() {
        String transid = DeviceUtil.getTransid();
        assertEquals(32, transid.length());
        // The 32-character transid is the same on a second call.
        assertEquals(transid, DeviceUtil.getTransid());
        assertFalse(DeviceUtil.getUnisdkDeviceId().isEmpty());
        assertEquals("", DeviceUtil.getIMEI());
        // The fr-rFR qualifier makes the country FR.
        assertEquals("FR", DeviceUtil.getCountryCode());

        assertFalse(DeviceUtil.isEmulator());
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15");
        // Only after this fingerprint is set does the device count as an emulator; "test-keys"
        // tags likewise turn the root check to true.
        assertTrue(DeviceUtil.isEmulator());
        assertFalse(DeviceUtil.isDeviceRooted());
        ShadowBuild.setTags("test-keys");
        assertTrue(DeviceUtil.isDeviceRooted());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 3_221_225_472L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Free memory comes back divided by 1024: 3,221,225,472 / 1024 = 3,145,728.
        assertEquals(3_145_728L, DeviceUtil.getAvailableMemory());
    }

    @Test
    public void reviewBlocksLinksAndPassesPlainNames() throws Exception {
        EvnSdkUtil.init("key", "secret", "netease");
        assertEquals("pass", new JSONObject(EvnSdkUtil.reviewNickname("Moonlight")).getString("result"));
        JSONObject words = new JSONObject(EvnSdkUtil.reviewWord("buy gold at www.gold.example now", "chat", "1"));
        assertEquals("block", words.getString("result"));
        // A text containing a web address is blocked, and the first hit is that address.
        assertEquals("www.gold.example", words.getJSONArray("hits").getString(0));
    }

    @Test
    public void postedLogIsReportedWithItsTagAndParams() throws Exception {
        CrashHunterUtil.init("project-x", "app-key");
        CrashHunterUtil.setUserInfo("server-1", "uid-9", "tester");
        CrashHunterUtil.postLog("script failed at line 3");
        File[] reports = new File(activity.getFilesDir(), "crashhunter").listFiles();
        // One posted log yields exactly one file under files/crashhunter, named with the
        // SCRIPT_ERROR tag.
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().endsWith("SCRIPT_ERROR-log.log"));
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report.contains("\"project\":\"project-x\""));
        assertTrue(report.contains("\"uid\":\"uid-9\""));
        // The JSON fields for project and user come first, and the posted text ends the file.
        assertTrue(report.endsWith("script failed at line 3"));
    }
}
