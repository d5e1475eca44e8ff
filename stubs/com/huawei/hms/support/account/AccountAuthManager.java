/*
 * Stand-in for HMS's AccountAuthManager. The Huawei ID signed in on the device (HMS Core's state)
 * is set by the host: {union id, display name}, or null for none.
 */
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public class AccountAuthManager {
    public static String[] deviceAccount;

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        if (activity == null) {
            throw new IllegalStateException("no activity");
        }
        return new AccountAuthService();
    }

    /** HMS's sign-in screen answers with union_id, display_name, access_token, or status_code. */
    public static Task<AuthAccount> parseAuthResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra("union_id") == null) {
            int status = intent == null ? 2012 : intent.getIntExtra("status_code", 2012);
            return new Task<>(null, new ApiException(status));
        }
        return new Task<>(new AuthAccount(intent.getStringExtra("union_id"), intent.getStringExtra("display_name"),
                intent.getStringExtra("access_token")), null);
    }
}
