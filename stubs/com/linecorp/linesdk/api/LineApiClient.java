/*
 * Stand-in for the LINE SDK's LineApiClient: it keeps the LINE account and token of the last login
 * (the SDK keeps them on the device) and answers verifyToken, profile and logout from them.
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineApiClient {
    private static LineProfile profile;
    private static String token;

    public static synchronized void signedIn(LineProfile signedInProfile, String accessToken) {
        profile = signedInProfile;
        token = accessToken;
    }

    public synchronized LineApiResponse<LineCredential> verifyToken() {
        return token == null ? new LineApiResponse<>(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null)
                : new LineApiResponse<>(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)));
    }

    public synchronized LineApiResponse<LineProfile> getProfile() {
        return profile == null ? new LineApiResponse<>(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null)
                : new LineApiResponse<>(LineApiResponseCode.SUCCESS, profile);
    }

    /**
     * Only forgets the stored login here; the LINE SDK's logout also revokes the token and returns
     * a LineApiResponse.
     */
    public synchronized void logout() {
        signedIn(null, null);
    }
}
