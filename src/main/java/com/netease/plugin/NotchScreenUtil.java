/*
 * Decides whether the screen has a cutout. On API 28 and above it asks the platform DisplayCutout
 * on the decor view's root insets. Below that, a case-insensitive match on Build.BRAND picks a
 * device-specific check, and unlisted brands return false. These checks use reflection on system
 * classes, system feature flags, framework resources or fixed model names. The reflective checks
 * catch every exception and return false.
 */
package com.netease.plugin;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 判断设备是否是刘海屏
 */
public class NotchScreenUtil {

    /**
     * 是否是刘海屏
     */
    public static boolean isNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Root insets are null while the decor view is not attached to a window, so an early
            // call returns false.
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    // A cutout whose bounding-rect list is null or empty counts as no notch.
                    return rects != null && rects.size() > 0;
                }
            }

            return false;
        } else {
            String brand = Build.BRAND;
            if(brand.equalsIgnoreCase("samsung")){
                return isNotchScreenSamsung(activity);
            }else if(brand.equalsIgnoreCase("Xiaomi")){
                return isNotchScreenXiaomi(activity);
            }else if(brand.equalsIgnoreCase("OPPO")){
                return isNotchScreenOPPO(activity);
            }else if(brand.equalsIgnoreCase("VIVO")){
                return isNotchScreenVIVO(activity);
            }else if(brand.equalsIgnoreCase("HUAWEI")||brand.equalsIgnoreCase("HONOR")){
                return isNotchScreenHUAWEI(activity);
            }else if(brand.equalsIgnoreCase("OnePlus")){
                return isNotchScreenOnePlus(activity);
            }else if(brand.equalsIgnoreCase("nubia")){
                return isNotchScreenNubia(activity);
            }else if(brand.equalsIgnoreCase("smartisan")){
                return isNotchScreenSmartisan(activity);
            }else if(brand.equalsIgnoreCase("lge")){
                return isNotchScreenLG(activity);
            }else if(brand.equalsIgnoreCase("Lenovo")){
                return isNotchScreenLenovo(activity);
            }else if(brand.equalsIgnoreCase("meizu")){
                return isNotchScreenMeizu(activity);
            }else{
                return false;
            }
        }
    }

    private static boolean isNotchScreenSamsung(Activity activity){
        // Below API 23 it returns false at once. Otherwise getDisplayCutout is found by reflection
        // and any non-null result counts as a notch; the rects are not examined, unlike the API 28
        // path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        try {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (null == windowInsets){
                return false;
            }
            Method method = WindowInsets.class.getDeclaredMethod("getDisplayCutout");
            Object cutout = method.invoke(windowInsets);
            return (cutout != null);
        } catch (Exception e) {}
        return false;
    }

    private static boolean isNotchScreenXiaomi(Activity activity){
        try {
            // Calls the hidden static SystemProperties.getInt with a default of 0. Only the value
            // 1 means a notch, and the receiver argument is ignored because the method is static.
            final Class systemProperties = activity.getClassLoader().loadClass("android.os.SystemProperties");
            final Class[] params = new Class[2];
            params[0] = String.class;
            params[1] = Integer.TYPE;
            final Method method = systemProperties.getMethod("getInt", params);

            final Object[] values = new Object[2];
            values[0] = "ro.miui.notch";
            values[1] = 0;

            return (Integer) method.invoke(systemProperties, values) == 1;
        } catch (Exception ex) {}
        return false;
    }

    private static boolean isNotchScreenOPPO(Activity activity){
        // Decided only by whether this system feature flag is present.
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private static boolean isNotchScreenVIVO(Activity activity){
        try {
            final Class ftFeature = activity.getClassLoader().loadClass("android.util.FtFeature");
            final Method method = ftFeature.getMethod("isFeatureSupport", Integer.TYPE);
            // Invokes a static feature query with the given flag. A missing class, a failed call
            // or a null result, which throws when unboxed, all end in the catch and return false.
            return (Boolean) method.invoke(ftFeature, 0x00000020);
        } catch (Exception ex) {}
        return false;
    }

    private static boolean isNotchScreenHUAWEI(Activity activity){
        try {
            final Class notchSizeUtil = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            // Static no-argument method; reflection ignores the class passed as receiver.
            return (Boolean) notchSizeUtil.getMethod("hasNotchInScreen").invoke(notchSizeUtil);
        } catch (Exception ex) {}
        return false;
    }

    private static boolean isNotchScreenOnePlus(Activity activity){
        String model = android.os.Build.MODEL;
        // True for the two model suffixes listed or for any device that reports the feature flag.
        return model.endsWith("A6000") || model.endsWith("A6003") || activity.getPackageManager().hasSystemFeature("com.oneplus.screen.cameranotch");
    }

    private static boolean isNotchScreenNubia(Activity activity){
        String model = android.os.Build.MODEL;
        // Only this exact model string matches, ignoring case.
        return model.equalsIgnoreCase("NX606J");
    }

    private static boolean isNotchScreenSmartisan(Activity activity){
        try {
            final Class displayUtils = activity.getClassLoader().loadClass("smartisanos.api.DisplayUtilsSmt");
            final Method method = displayUtils.getMethod("isFeatureSupport", Integer.TYPE);
            return (Boolean) method.invoke(displayUtils, 1);
        } catch (Exception ex) {}
        return false;
    }

    private static boolean isNotchScreenLG(Activity activity){
        String model = android.os.Build.MODEL;
        // A substring match, so any model containing this string counts.
        return model.contains("LM-G710");
    }

    private static boolean isNotchScreenLenovo(Activity activity){
        // getIdentifier returns 0 when the framework resource is absent; getBoolean then throws
        // Resources.NotFoundException, which is not caught here.
        int resId = activity.getResources().getIdentifier("config_screen_has_notch", "bool", "android");
        return activity.getResources().getBoolean(resId);
    }

    private static boolean isNotchScreenMeizu(Activity activity){
        try {
            // Uses Class.forName rather than the activity's class loader and reads a static field.
            // A missing class or field, or a null value, returns false.
            final Class flymeFeature = Class.forName("flyme.config.FlymeFeature");
            final Field field = flymeFeature.getDeclaredField("IS_FRINGE_DEVICE");
            return (Boolean) field.get(null);
        } catch (Exception ex) {

        }
        return false;
    }
}
