/*
 * Static bridge that lets Unity script code drive the crash-reporting kit singleton. init binds
 * the kit to Unity's current activity, sets the project and appkey parameters, and starts crash
 * capture. The setters add more parameters to the same shared kit. The post methods wrap a text
 * message as a named file and upload it under a category tag.
 */
package com.netease.plugin;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.other.NTAssociatedFile;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class CrashHunterUtil
{
    public static void init(String project, String appkey) {
        NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
        kit.init(UnityPlayer.currentActivity);
        kit.setParam("project", project);
        kit.setParam("appkey", appkey);
        kit.startHuntingCrash();
    }

    public static void setEngineVersion(String engine_version) {
        NTCrashHunterKit.sharedKit().setParam("engine_version", engine_version);
    }

    public static void setResVersion(String res_version) {
        NTCrashHunterKit.sharedKit().setParam("res_version", res_version);
    }

    public static void setUserInfo(String serverName, String uid, String username) {
        NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
        kit.setParam("server_name", serverName);
        kit.setParam("uid", uid);
        kit.setParam("username", username);
    }

    public static void postError(String errorMsg) {
        // Each level has its own file name and tag: error.log with U3D_ERROR, warning.log with
        // SCRIPT_WARN, and log.log with SCRIPT_ERROR.
        NTAssociatedFile associatedFile = NTCrashHunterKit.sharedKit().initWithFile("error.log", errorMsg, null, null);
        NTCrashHunterKit.sharedKit().postFile(associatedFile, null, "U3D_ERROR");
    }

    public static void postWarning(String warningMsg) {
        NTAssociatedFile associatedFile = NTCrashHunterKit.sharedKit().initWithFile("warning.log", warningMsg, null, null);
        NTCrashHunterKit.sharedKit().postFile(associatedFile, null, "SCRIPT_WARN");
    }

    public static void postLog(String logMsg) {
        NTAssociatedFile associatedFile = NTCrashHunterKit.sharedKit().initWithFile("log.log", logMsg, null, null);
        NTCrashHunterKit.sharedKit().postFile(associatedFile, null, "SCRIPT_ERROR");
    }

    /**
     * Adds the extension entry abort with the string "true", not a boolean. Any exception from
     * building or adding it is swallowed.
     */
    public static void setAbortExtension() {
        try {
            JSONObject abortObj = new JSONObject();
            abortObj.put("abort", "true");
            NTCrashHunterKit.sharedKit().addExtensionInfo(abortObj);
        } catch (Exception e) {

        }
    }

    // 不断嵌套分配数组，用于触发崩溃
    public static void testCrash() {
        // Each pass wraps the previous array in a new one, so the chain stays reachable and memory
        // grows until the VM throws OutOfMemoryError; the loop has no exit.
        Object[] obj = null;
        while (true) {
            obj = new Object[] {obj};
        }
    }
}
