package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ExceptionHandler;

/**
 * Tells that a new version is out. Update opens the store page; Later closes. Showing it records
 * the time, which Api.showUpdateDialogIfNeeded uses to show it at most every 3 hours.
 */
public class UpdateDialog extends BaseAlertDialog {

    public UpdateDialog(Activity parentActivity) {
        super(parentActivity);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        final Activity activity = getActivity();
        return super.buildDialog()
                .setTitle(R.string.update)
                .setMessage(activity.getString(R.string.update_available, activity.getString(R.string.app_name)))
                .setPositiveButton(activity.getString(R.string.update).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(activity);
                    }
                })
                .setNegativeButton(activity.getString(R.string.later).toUpperCase(), null);
    }

    @Override
    protected void onShowDialogCalled() {
        super.onShowDialogCalled();
        // Recorded on each show, before any answer, so Later also counts toward the wait.
        Api.getInstance(getContext()).setLastUpdateMessageTime();
    }

    private void openStorePage(Activity activity) {
        // The promo string followed by the package name, so the link points at this app's page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.zentania_app_promo) + activity.getPackageName()));
        // The store opens in its own task rather than on top of this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }
}
