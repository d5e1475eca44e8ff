/*
 * Keeps the current account in one static field: setAccount replaces it and turns null into a new
 * empty account, and getAccount returns the field as it is.
 */
package com.galvivo.standalone;

import java.util.UUID;

/**
 * The signed-in account of the SDK. Empty until a sign-in sets it.
 */
public class HiveLifecycle {
    /**
     * Public, so code can also assign it directly, without setAccount's null check.
     */
    public static HiveAccount account = new HiveAccount();

    public static HiveAccount getAccount() {
        return account;
    }

    public static void setAccount(HiveAccount signedIn) {
        account = signedIn == null ? new HiveAccount() : signedIn;
    }

    public static class HiveAccount {
        /**
         * The no-argument constructor leaves these defaults; the six-argument one stores its
         * values as given, null included.
         */
        String vid = "";
        String vidType = "";
        String uid = "";
        String uidSession = "";
        String accessToken = "";
        String did = "";

        public HiveAccount() {
        }

        public HiveAccount(String vid, String vidType, String uid, String uidSession, String accessToken, String did) {
            this.vid = vid;
            this.vidType = vidType;
            this.uid = uid;
            this.uidSession = uidSession;
            this.accessToken = accessToken;
            this.did = did;
        }

        public String getVid() { return vid; }

        public String getVidType() { return vidType; }

        public String getUid() { return uid; }

        public String getUidSession() { return uidSession; }

        public String getAccessToken() { return accessToken; }

        public String getDid() { return did; }

        /** A stable id of the account that tells nothing of it, "" before a sign-in. */
        public String getAccountUuid() {
            // nameUUIDFromBytes hashes the vid's bytes with MD5, so one vid always yields the same
            // id.
            return vid == null || vid.isEmpty() ? "" : UUID.nameUUIDFromBytes(vid.getBytes()).toString();
        }
    }
}
