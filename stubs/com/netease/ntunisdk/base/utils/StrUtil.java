/* Stand-in for UniSDK's StrUtil: a JSON object as a map (null for none); with nested true, inner objects become maps too. */
package com.netease.ntunisdk.base.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StrUtil {
    public static Map<String, Object> toMap(JSONObject json, boolean nested) {
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, nested && value instanceof JSONObject ? toMap((JSONObject) value, true) : value);
        }
        return map;
    }
}
