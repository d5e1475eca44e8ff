/*
 * Implements the Facebook module by opening the Facebook SDK share dialog for a link with one
 * hashtag attached.
 */
package com.galvivo.module.facebook

import android.app.Activity
import android.net.Uri
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.galvivo.module.interfaces.Facebook

class HiveModuleFacebook : Facebook {

    override fun shareDialog(
        activity: Activity,
        contentUrl: Uri,
        hashtag: String
    ) {
        // When link content cannot be shown, the method returns without any callback or error.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            ShareDialog(activity).show(
                ShareLinkContent.Builder()
                    .setShareHashtag(
                        ShareHashtag.Builder()
                            .setHashtag(hashtag)
                            .build()
                    )
                    .setContentUrl(contentUrl)
                    .build()
            )
        }
    }

}
