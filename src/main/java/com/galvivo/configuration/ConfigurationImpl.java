/*
 * Holds the SDK's configuration in mutable static fields, filled in by the game and by the
 * server's metadata, and reads string entries from the app manifest's meta-data. Provider settings
 * such as the Apple service id come through metaDataString. It returns "" rather than null or an
 * exception, so callers test for an empty value.
 */
package com.galvivo.configuration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.prilerex.hivecore.HiveCoreInitializer;

import org.json.JSONObject;

/**
 * The SDK's configuration: what the game sets (zone, app id, server id, languages) and what the
 * SDK's server hands over in its metadata.
 */
public class ConfigurationImpl {
    /**
     * Stays "sandbox" until the game sets another zone.
     */
    public static String zone = "sandbox";
    public static String appId = "";
    public static String serverId = "";
    public static String hiveLanguage = "";
    public static String gameLanguage = "";
    public static String hiveCertificationKey = "";

    public static JSONObject metaData = new JSONObject();
    public static String hiveCountry = "";
    public static JSONObject timezone = new JSONObject();
    public static String whiteListDomains = "[]";
    public static int minGooglePlayServices = 0;
    /**
     * Boxed, so it can stay null until a value is set, which is distinct from false.
     */
    public static Boolean googleLegacySupport = null;
    public static String gameId = "";

    public static String getZone() { return zone; }

    public static String getAppId() { return appId; }

    public static String getServerId() { return serverId; }

    /** The Sign in with Apple service id, the manifest's meta-data "SIGNIN_APPLE@serviceid". */
    public static String getSignInAppleServiceId() {
        return metaDataString("SIGNIN_APPLE@serviceid");
    }

    /** A string meta-data entry of the app's manifest, "" when absent. */
    public static String metaDataString(String name) {
        Context context = HiveCoreInitializer.getInitContext();
        // Until the SDK's init context exists, every entry reads as empty.
        if (context == null) {
            return "";
        }
        try {
            Bundle data = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // getString gives null for a missing key and for a non-string entry such as a number,
            // so both read as "".
            String value = data == null ? null : data.getString(name);
            return value == null ? "" : value;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
