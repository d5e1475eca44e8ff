/*
 * Stand-in for the Facebook SDK's ShareHashtag (facebook-share is not served here).
 */
package com.facebook.share.model;

/**
 * The hashtag is a public field here, not the SDK's getHashtag().
 */
public class ShareHashtag {
    public final String hashtag;

    private ShareHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public static class Builder {
        private String hashtag;

        public Builder setHashtag(String hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag(hashtag);
        }
    }
}
