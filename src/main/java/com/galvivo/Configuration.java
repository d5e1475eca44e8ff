package com.galvivo;

import com.galvivo.configuration.ConfigurationImpl;

/**
 * The game's settings of the SDK. Zone, app id, server id, game language and certification key are
 * ConfigurationImpl's values, which the SDK's requests read; the others are kept here.
 */
public class Configuration {
    public enum ZoneType { SANDBOX, REAL }

    public enum HiveTheme { HiveLight, HiveDark }

    private static HiveTheme hiveTheme = HiveTheme.HiveLight;
    private static String hiveOrientation = "UNDEFINED";
    private static boolean ageGateU13;
    private static String hiveCommunityUrl = "";
    private static boolean useHercules;
    private static boolean hivePermissionViewOn;
    private static String company = "";
    private static boolean useLog;

    public static void setZone(ZoneType zone) {
        ConfigurationImpl.zone = zone.name().toLowerCase(java.util.Locale.US);
    }

    public static ZoneType getZone() {
        return ZoneType.valueOf(ConfigurationImpl.zone.toUpperCase(java.util.Locale.US));
    }

    public static void setHiveCertificationKey(String key) {
        ConfigurationImpl.hiveCertificationKey = key == null ? "" : key;
    }

    public static void setAppId(String appId) {
        ConfigurationImpl.appId = appId == null ? "" : appId;
    }

    public static String getAppId() {
        return ConfigurationImpl.appId;
    }

    public static void setServerId(String serverId) {
        ConfigurationImpl.serverId = serverId;
    }

    public static String getServerId() {
        return ConfigurationImpl.serverId;
    }

    public static void setGameLanguage(String language) {
        ConfigurationImpl.gameLanguage = language;
    }

    public static void setHiveTheme(HiveTheme theme) {
        hiveTheme = theme;
    }

    public static void setHiveOrientation(String orientation) {
        hiveOrientation = orientation;
    }

    public static void setAgeGateU13(boolean on) {
        ageGateU13 = on;
    }

    public static void setHiveCommunityUrl(String url) {
        hiveCommunityUrl = url;
    }

    public static void setUseHercules(boolean on) {
        useHercules = on;
    }

    public static void setHivePermissionViewOn(boolean on) {
        hivePermissionViewOn = on;
    }

    public static void setCompany(String name) {
        company = name;
    }

    public static void setUseLog(boolean on) {
        useLog = on;
    }
}
