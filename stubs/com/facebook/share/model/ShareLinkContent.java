/*
 * Stand-in for the Facebook SDK's ShareLinkContent (facebook-share is not served here).
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Keeps only the hashtag and link as public fields, where the SDK's class carries more content and
 * getters.
 */
public class ShareLinkContent {
    public final ShareHashtag hashtag;
    public final Uri contentUrl;

    private ShareLinkContent(ShareHashtag hashtag, Uri contentUrl) {
        this.hashtag = hashtag;
        this.contentUrl = contentUrl;
    }

    public static class Builder {
        private ShareHashtag hashtag;
        private Uri contentUrl;

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(hashtag, contentUrl);
        }
    }
}
