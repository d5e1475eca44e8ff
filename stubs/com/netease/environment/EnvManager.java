/*
 * Stand-in for UniSDK's text-review kit (EnvSDK, not served). It reviews text on the device against
 * its own small rule list (links, contact numbers, staff names) and answers in JSON:
 * {"code":200,"result":"pass"|"block","hits":[...]}; the real kit downloads its rules from the
 * review server.
 */
package com.netease.environment;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class EnvManager {
    private static final String SDK_VERSION = "stand-in-1.0";
    private static final String REGULAR_VERSION = "1";
    private static final Pattern[] RULES = {
            Pattern.compile("(?i)(https?://|www\\.)\\S+"),
            Pattern.compile("\\d[\\d -]{6,}\\d"),
            Pattern.compile("(?i)\\b(admin|gm|system|official)\\b"),
    };

    private static Context context;
    private static String channel = "";
    private static boolean log;

    public static void initSDK(Context ctx, String appKey, String secretKey, String channelId) {
        context = ctx;
        channel = channelId == null ? "" : channelId;
        if (log) {
            Log.d("EnvManager", "init " + appKey + " channel " + channel);
        }
    }

    public static void enableLog(boolean enable) {
        log = enable;
    }

    public static String reviewNicknameV2(String name) {
        return review(name, null, null);
    }

    public static String reviewWordsV2(String words, String dtype, String dtivity) {
        return review(words, dtype, dtivity);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getRegularVersion() {
        return REGULAR_VERSION;
    }

    private static String review(String text, String dtype, String dtivity) {
        JSONObject answer = new JSONObject();
        try {
            if (context == null) {
                return answer.put("code", 400).put("result", "not initialized").toString();
            }
            JSONArray hits = new JSONArray();
            for (Pattern rule : RULES) {
                java.util.regex.Matcher m = rule.matcher(text == null ? "" : text);
                while (m.find()) {
                    hits.put(m.group());
                }
            }
            answer.put("code", 200).put("result", hits.length() == 0 ? "pass" : "block").put("hits", hits);
            if (dtype != null) {
                answer.put("dtype", dtype).put("dtivity", dtivity);
            }
            if (log) {
                Log.d("EnvManager", "review " + text + " -> " + answer);
            }
        } catch (Exception ignored) {
        }
        return answer.toString();
    }
}
