/*
 * Stand-in for UniSDK's SdkMgr (the UniSDK framework is not served): the game's main channel, and
 * the channel properties and features that UniSDK reads from the game's configuration. The first
 * channel created on an Activity is the main one; channels created beside it (ad channels) share
 * its properties and features.
 */
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SdkMgr {
    private static SdkBase inst;
    static final Map<String, String> props = new HashMap<>();
    static final Set<String> features = new HashSet<>();

    public static SdkBase getInst() {
        return inst;
    }

    static synchronized void register(SdkBase channel) {
        if (inst == null || inst.myCtx != channel.myCtx) {
            inst = channel;
            props.clear();
            features.clear();
        }
    }
}
