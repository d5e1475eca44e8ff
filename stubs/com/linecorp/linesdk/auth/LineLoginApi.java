/*
 * Stand-in for the LINE SDK's LineLoginApi: the login screen is LINE's own, started by intent; its
 * answer carries user_id, display_name and access_token, or response_code.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClient;

public class LineLoginApi {
    /**
     * Params is ignored here, so scopes and bot prompt never reach the intent, unlike the LINE
     * SDK's login.
     */
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent("com.linecorp.linesdk.LOGIN").putExtra("channel_id", channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra("user_id") == null) {
            String code = intent == null ? null : intent.getStringExtra("response_code");
            return new LineLoginResult(code == null ? LineApiResponseCode.CANCEL : LineApiResponseCode.valueOf(code), null, null);
        }
        LineProfile profile = new LineProfile(intent.getStringExtra("user_id"), intent.getStringExtra("display_name"));
        String token = intent.getStringExtra("access_token");
        LineApiClient.signedIn(profile, token);
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)), profile);
    }
}
