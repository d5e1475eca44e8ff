/*
 * Stand-in for the Facebook SDK's ShareDialog (facebook-share is not served here; Facebook itself is
 * not rebuilt): it hands the link and hashtag to Android's share sheet.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

/**
 * Shares the hashtag and URL as plain text through Android's chooser, not Facebook's dialog.
 */
public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        String tag = content.hashtag == null ? "" : content.hashtag.hashtag + " ";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, tag + content.contentUrl);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
