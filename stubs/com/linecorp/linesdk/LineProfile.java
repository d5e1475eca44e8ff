/* Stand-in for the LINE SDK's LineProfile. */
package com.linecorp.linesdk;

import android.net.Uri;

public class LineProfile {
    private final String userId;
    private final String displayName;

    public LineProfile(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    public String getUserId() { return userId; }

    public String getDisplayName() { return displayName; }

    /**
     * Always null here; the LINE SDK gives the user's picture URL.
     */
    public Uri getPictureUrl() { return null; }

    @Override
    public String toString() { return "LineProfile(" + userId + ", " + displayName + ")"; }
}
