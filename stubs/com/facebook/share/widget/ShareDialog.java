// Stand-in for the Facebook SDK's ShareDialog: show hands the content on as an ACTION_SEND intent (a link
// as text/plain EXTRA_TEXT, a photo or video as EXTRA_STREAM).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;

public class ShareDialog {
    public static void show(Activity activity, ShareContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (content instanceof ShareLinkContent) {
            Uri url = ((ShareLinkContent) content).getContentUrl();
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url == null ? "" : url.toString());
        } else if (content instanceof SharePhotoContent) {
            SharePhotoContent photos = (SharePhotoContent) content;
            intent.setType("image/*");
            if (!photos.getPhotos().isEmpty()) {
                // Only the first photo is sent, unlike Facebook's dialog, which shares them all.
                intent.putExtra(Intent.EXTRA_STREAM, photos.getPhotos().get(0).getImageUrl());
            }
        } else if (content instanceof ShareVideoContent) {
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, ((ShareVideoContent) content).getVideo().getLocalUrl());
        }
        activity.startActivity(intent);
    }
}
