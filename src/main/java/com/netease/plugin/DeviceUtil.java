/*
 * Static device queries for Unity callers, taking their context from UnityPlayer.currentActivity.
 * Identity, emulator and root checks delegate to UniSdkUtils. The country code, CPU name and
 * available memory are worked out here from the locale configuration, /proc/cpuinfo and
 * ActivityManager.
 */
package com.netease.plugin;

import android.app.ActivityManager;
import android.os.Build;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Unity调用设备信息相关api
 */
public class DeviceUtil {
    /**
     * 获取IMEI
     */
    public static String getIMEI() {
        return UniSdkUtils.getMobileIMEI(UnityPlayer.currentActivity);
    }

    /**
     * 获取Transid
     */
    public static String getTransid() {
        return UniSdkUtils.getTransid(UnityPlayer.currentActivity);
    }

    /**
     * 获取设备ID
     */
    public static String getUnisdkDeviceId() {
        return UniSdkUtils.getUnisdkDeviceId(UnityPlayer.currentActivity);
    }

    /**
     * 判断设备是不是模拟器
     */
    public static boolean isEmulator() {
        return UniSdkUtils.isEmulator(UnityPlayer.currentActivity);
    }

    /**
     * 检测设备是否已被root
     */
    public static boolean isDeviceRooted() {
        return UniSdkUtils.isDeviceRooted();
    }

    /**
     * 获取国家码
     */
    public static String getCountryCode() {
        Locale locale;
        // From API 24 the first entry of the locale list is used; older versions read the single
        // deprecated locale field. The country can be an empty string when the locale has none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = UnityPlayer.currentActivity.getResources().getConfiguration().getLocales().get(0);
        } else { //noinspection deprecation
            locale = UnityPlayer.currentActivity.getResources().getConfiguration().locale; }
        return locale.getCountry();
    }

    /**
     * 获取cpu型号
     */
    public static String getCpuName() {
        // Returns the text between the first and second colon of the first line that contains
        // "Hardware", unstripped: "Hardware\t: XYZ123" gives " XYZ123". No match or a read error
        // gives "".
        try (FileReader fileReader = new FileReader("/proc/cpuinfo");
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("Hardware")) {
                    return line.split(":")[1];
                }
            }
            return "";
        } catch (IOException e) {
            e.toString();
        }
        return "";
    }

    /**
     * 获取可用内存(单位:kb)
     * @return 可用内存
     */
    public static long getAvailableMemory() {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // availMem is in bytes, so dividing by 1024 gives KB: 2147483648 gives 2097152.
        return memoryInfo.availMem / 1024;
    }
}
