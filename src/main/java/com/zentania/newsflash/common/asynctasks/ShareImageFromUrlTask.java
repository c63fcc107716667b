/*
 * Shares an image found at a URL through the system share sheet, together with optional text,
 * while a progress dialog is shown. run shows the dialog and calls shareImage, which has Picasso
 * load the bitmap into a Target. On success the bitmap is saved to the MediaStore and its content
 * URI is sent in an ACTION_SEND intent; on failure the listener's onShareFailed is called.
 * onPostExecute only dismisses the dialog, and each callback path and the empty-URL path call it.
 */
package com.zentania.newsflash.common.asynctasks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.floaters.b4f.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zentania.newsflash.common.dialogs.ProgressDialog;

public class ShareImageFromUrlTask {
    public interface IOnPostExecute{
        void onShareFailed();
    }

    IOnPostExecute listener;

    ProgressDialog progressDialog;

    /**
     * Picasso keeps only a weak reference to its Target, and nothing else holds this task, so the
     * pending share's Target is kept here until its load ends.
     */
    private static Target target;

    public ShareImageFromUrlTask(Activity activity, IOnPostExecute listener){
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.prepare_link_msg));

        this.listener=listener;
    }

    private void shareImage(String imageUrl, final String text, final Activity activity){

        // An empty or null URL fails at once, without a load: the dialog is dismissed and
        // onShareFailed runs on the caller's thread.
        if(!TextUtils.isEmpty(imageUrl))
        {
            Picasso.with(activity)
                    .load(imageUrl)
                    .into(target = new Target() {
                        @Override
                        public void onBitmapLoaded (Bitmap bitmap, Picasso.LoadedFrom loadedFrom){
                            // Cleared first, so that the finished Target is no longer held by the
                            // static field.
                            target = null;
                            // insertImage writes the bitmap to the shared image store and returns
                            // its URI as a string; a null or empty result is reported as a share
                            // failure.
                            String imageUri=MediaStore.Images.Media.insertImage(activity.getContentResolver(),bitmap,"Share Image", null);
                            if(!TextUtils.isEmpty(imageUri)) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                                shareIntent.setType("image/*");
                                if(!TextUtils.isEmpty(text))
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                // Lets the receiving app read the content URI.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(shareIntent);
                            }
                            else {
                                if (listener != null)
                                    listener.onShareFailed();
                            }

                            // On success the dialog closes after the share sheet has been started;
                            // on an insert failure it closes after onShareFailed.
                            onPostExecute();
                        }

                        @Override
                        public void onBitmapFailed (Drawable errorDrawable){
                            target = null;
                            // Here the dialog is dismissed before the listener runs, the reverse
                            // of the order in onBitmapLoaded.
                            onPostExecute();
                            if (listener != null)
                                listener.onShareFailed();
                        }

                        @Override
                        public void onPrepareLoad (Drawable placeHolderDrawable){
                            // Picasso calls this before the load begins; the dialog stays up until
                            // the bitmap arrives or fails.
                        }
                    });
        }else {
            onPostExecute();
            if (listener != null)
                listener.onShareFailed();
        }
    }

    /**
     * Only dismisses the dialog; each caller notifies the listener itself.
     */
    public void onPostExecute() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    public void run(String imageUrl, String text, Activity activity) {
        if (this.progressDialog != null) {
            // Shown before the load starts, so the dialog stays up for the whole download.
            this.progressDialog.showDlg();
        }
        this.shareImage(imageUrl, text, activity);
    }
}
