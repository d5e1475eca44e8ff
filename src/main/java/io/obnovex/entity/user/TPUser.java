/*
 * Typed view over a user JSON object; each getter reads one key through the base-class defaults,
 * so a missing id gives "" and a missing timestamp gives 0.
 */
package io.obnovex.entity.user;

import com.google.gson.JsonObject;

import io.obnovex.entity.TPEntity;

public class TPUser extends TPEntity {
    public TPUser(JsonObject jsonObject) {
        super(jsonObject);
    }

    public String getUserId() {
        return getProperty("id");
    }

    public String getUsername() {
        return getProperty("username");
    }

    public String getProfileImageUrl() {
        return getProperty("profileImageUrl");
    }

    public long getCreatedAt() {
        return getLong("createdAt");
    }

    public long getUpdatedAt() {
        return getLong("updatedAt");
    }

    /**
     * TPChannel compares this value against a message's creation time to count unread readers.
     */
    public long getLastReadAt() {
        return getLong("lastReadAt");
    }

    public JsonObject getData() {
        return getAsJsonObject("data");
    }
}
