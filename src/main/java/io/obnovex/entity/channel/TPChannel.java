/*
 * Builds a channel view from a JSON object, turning lastMessage, members, bannedUsers and
 * mutedUser into objects once, in the constructor. Members go into both an ordered list and a map
 * keyed by user id. The muted list is resolved through that map, so members must be read first.
 * Scalar fields are read live from the JSON through the base getters, but the built collections
 * are not refreshed by later setProperty calls.
 */
package io.obnovex.entity.channel;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.obnovex.ObnoVex;
import io.obnovex.entity.TPEntity;
import io.obnovex.entity.user.TPUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TPChannel extends TPEntity {

    public static final String TYPE_PUBLIC = "public";
    public static final String TYPE_PRIVATE = "private";
    public static final String TYPE_INVITATION_ONLY = "invitationOnly";

    private TPMessage mLastMessage;
    private Map<String, TPUser> mUserMap = new HashMap<>();
    private List<TPUser> mUsers = new ArrayList<>();
    private List<TPUser> mBannedUsers = new ArrayList<>();
    private List<TPUser> mMutedUsers = new ArrayList<>();

    public TPChannel(JsonObject jsonObject) {
        super(jsonObject);
        if (mJsonObject.has("lastMessage") && !mJsonObject.get("lastMessage").isJsonNull()) {
            mLastMessage = new TPMessage(getAsJsonObject("lastMessage"));
        }

        if (mJsonObject.has("members") && !mJsonObject.get("members").isJsonNull()) {
            for (JsonElement member : getAsJsonArray("members")) {
                TPUser user = new TPUser(member.getAsJsonObject());
                mUsers.add(user);
                // If two members share an id, the map keeps the last one while the list keeps
                // both.
                mUserMap.put(user.getUserId(), user);
            }
        }

        if (mJsonObject.has("bannedUsers") && !mJsonObject.get("bannedUsers").isJsonNull()) {
            for (JsonElement bannedUser : getAsJsonArray("bannedUsers")) {
                mBannedUsers.add(new TPUser(bannedUser.getAsJsonObject()));
            }
        }

        // mutedUser holds user ids rather than user objects; an id that matches no member is
        // dropped.
        if (mJsonObject.has("mutedUser") && !mJsonObject.get("mutedUser").isJsonNull()) {
            for (JsonElement mutedUserId : getAsJsonArray("mutedUser")) {
                TPUser user = mUserMap.get(mutedUserId.getAsString());
                if (user != null) {
                    mMutedUsers.add(user);
                }
            }
        }
    }

    /**
     * Returns the internal collection itself, so changes made by the caller alter this channel's
     * view.
     */
    public Map<String, TPUser> getMemberMap() {
        return mUserMap;
    }

    public List<TPUser> getMembers() {
        return mUsers;
    }

    public List<TPUser> getBannedUsers() {
        return mBannedUsers;
    }

    public List<TPUser> getMutedUsers() {
        return mMutedUsers;
    }

    public String getChannelId() {
        return getProperty("id");
    }

    public String getChannelName() {
        return getProperty("name");
    }

    public String getChannelOwnerId() {
        return getProperty("ownerId");
    }

    public String getType() {
        return getProperty("type");
    }

    public TPMessage getLastMessage() {
        return mLastMessage;
    }

    public boolean isFrozen() {
        return getBoolean("isFrozen");
    }

    public int getUnreadCount() {
        return getInt("unreadCount");
    }

    /**
     * Comes from the stored memberCount key and can differ from getMembers().size().
     */
    public int getMemberCount() {
        return getInt("memberCount");
    }

    public int getMemberMaxCount() {
        return getInt("maxMemberCount");
    }

    public String getInvitationCode() {
        return getProperty("invitationCode");
    }

    public JsonObject getData() {
        return getAsJsonObject("data");
    }

    public String getImageUrl() {
        return getProperty("imageUrl");
    }

    /**
     * Counts members other than the current user whose last read time is before the message's
     * creation time. Example: createdAt 100 with members self, B at 90 and C at 120 gives 1. A
     * member with no lastReadAt reads as 0 and counts as unread for any later message.
     */
    public int getMessageUnreadCount(TPMessage message) {
        int unreadCount = 0;
        for (TPUser user : getMembers()) {
            if (TextUtils.equals(user.getUserId(), ObnoVex.getCurrentUser().getUserId())) {
                continue;
            }
            if (user.getLastReadAt() < message.getCreatedAt()) {
                unreadCount++;
            }
        }
        return unreadCount;
    }
}
