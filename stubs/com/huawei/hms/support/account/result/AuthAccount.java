/* Stand-in for HMS's AuthAccount: the signed-in Huawei ID. */
package com.huawei.hms.support.account.result;

public class AuthAccount {
    private final String unionId;
    private final String displayName;
    private final String accessToken;

    public AuthAccount(String unionId, String displayName, String accessToken) {
        this.unionId = unionId;
        this.displayName = displayName;
        this.accessToken = accessToken;
    }

    public String getUnionId() { return unionId; }

    public String getDisplayName() { return displayName; }

    public String getAccessToken() { return accessToken; }

    /**
     * Always empty here, whereas HMS gives the account's avatar address.
     */
    public String getAvatarUriString() { return ""; }
}
