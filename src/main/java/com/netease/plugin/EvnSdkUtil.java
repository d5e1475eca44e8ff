/*
 * Thin static pass-through from Unity to EnvManager's content-review API. It initialises with the
 * current activity and credentials and toggles debug logging. Nickname and text reviews go through
 * the V2 calls and return their string results unchanged.
 */
package com.netease.plugin;

import com.netease.environment.EnvManager;
import com.unity3d.player.UnityPlayer;

/**
 * Unity调用昵称检测api
 */

public class EvnSdkUtil {
    /**
     * 初始化
     */
    public static void init(String appKey, String secretKey, String channelID) {
        EnvManager.initSDK(UnityPlayer.currentActivity, appKey, secretKey, channelID);
    }

    /**
     * 开启调试日志
     *
     * @param enable true开启调试日志
     */
    public static void enableLog(boolean enable) {
        EnvManager.enableLog(enable);
    }

    /**
     * 昵称检测V2接口
     *
     * @param name 昵称
     */
    public static String reviewNickname(String name) {
        return EnvManager.reviewNicknameV2(name);
    }

    /**
     * 文本检测V2接口
     */
    public static String reviewWord(String wordList, String dtype, String dtivity) {
        // The three strings are passed on in order, unchanged.
        return EnvManager.reviewWordsV2(wordList, dtype, dtivity);
    }
 
    /**
     * 获取SDK版本号
     */    
    public static String getVersion() {
            return EnvManager.getSdkVersion();
    }    
    /**
     * Returns the regular version string, which is separate from the SDK version above.
     */
    public static String getRegularVersion() {
            return EnvManager.getRegularVersion();
    }
}
