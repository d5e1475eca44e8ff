/* Stand-in for HMS's AccountAuthParamsHelper: collects the scopes asked for. */
package com.huawei.hms.support.account.request;

import java.util.LinkedHashSet;
import java.util.Set;

public class AccountAuthParamsHelper {
    private final Set<String> scopes;

    public AccountAuthParamsHelper(AccountAuthParams base) {
        scopes = new LinkedHashSet<>(base.scopes);
    }

    private AccountAuthParamsHelper add(String scope) {
        scopes.add(scope);
        return this;
    }

    public AccountAuthParamsHelper setId() { return add("openid"); }

    public AccountAuthParamsHelper setAccessToken() { return add("access_token"); }

    public AccountAuthParamsHelper setProfile() { return add("profile"); }

    public AccountAuthParamsHelper setCarrierId() { return add("carrier_id"); }

    public AccountAuthParamsHelper setEmail() { return add("email"); }

    public AccountAuthParams createParams() { return new AccountAuthParams(scopes); }
}
