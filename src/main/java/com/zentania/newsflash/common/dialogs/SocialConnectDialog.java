package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.floaters.b4f.R;

/**
 * Asks the user to connect to Facebook (socialType 2) or Twitter (3). Connect calls
 * ActionSelection.onConfirm; Cancel only closes the dialog.
 */
public class SocialConnectDialog extends BaseAlertDialog {

    public interface ActionSelection {
        void onConfirm();
    }

    private final String message;
    private final int socialType;
    private ActionSelection selectionListener;

    public SocialConnectDialog(Activity parentActivity, String message, int socialType) {
        super(parentActivity);
        this.message = message;
        this.socialType = socialType;
    }

    public void setOnSelectionListener(ActionSelection listener) {
        this.selectionListener = listener;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        Activity activity = getActivity();
        // Any socialType other than 3 gets the Facebook title, icon and text.
        boolean twitter = socialType == 3;
        String text;
        // With a null or empty message the general request is shown; otherwise the message is put
        // into the request text.
        if (TextUtils.isEmpty(message)) {
            text = activity.getString(twitter ? R.string.twitter_general_connect_request : R.string.facebook_general_connect_request);
        } else {
            text = activity.getString(twitter ? R.string.twitter_connect_request : R.string.facebook_connect_request, message);
        }
        return super.buildDialog()
                .setTitle(twitter ? R.string.twitter : R.string.facebook)
                .setIcon(twitter ? R.drawable.ic_twitter : R.drawable.ic_facebook)
                .setMessage(text)
                .setPositiveButton(activity.getString(R.string.connect).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, Connect just closes the dialog.
                        if (selectionListener != null) {
                            selectionListener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel).toUpperCase(), null);
    }
}
