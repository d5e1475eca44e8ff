/*
 * Stand-in for HMS's AccountAuthService (Huawei's account kit, a sign-in service, is not rebuilt):
 * silent sign-in succeeds with the Huawei ID signed in on the device, else fails with status 2002
 * (sign-in needed); the interactive sign-in is HMS's own screen, started by intent.
 */
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.result.AuthAccount;

import java.util.UUID;

public class AccountAuthService {
    public Task<AuthAccount> silentSignIn() {
        String[] device = AccountAuthManager.deviceAccount;
        if (device == null) {
            return new Task<>(null, new ApiException(2002));
        }
        return new Task<>(new AuthAccount(device[0], device[1], UUID.randomUUID().toString()), null);
    }

    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.account.SIGN_IN");
    }

    /**
     * Changes nothing here, so deviceAccount stays set; HMS's signOut signs the ID out of the app.
     */
    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
