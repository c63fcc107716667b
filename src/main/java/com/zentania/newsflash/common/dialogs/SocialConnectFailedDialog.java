package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.floaters.b4f.R;

/**
 * Tells that connecting failed. With canRetry, Retry calls onRetry; any other way out (Cancel,
 * Back, a touch outside) calls onCancel, once.
 */
public class SocialConnectFailedDialog extends BaseAlertDialog {

    public interface ActionSelection {
        void onRetry();

        void onCancel();
    }

    private final String message;
    private final boolean canRetry;
    private ActionSelection selectionListener;
    private boolean answered;

    public SocialConnectFailedDialog(Activity parentActivity, String message, boolean canRetry) {
        super(parentActivity);
        this.message = message;
        this.canRetry = canRetry;
    }

    public void setOnSelectionListener(ActionSelection listener) {
        this.selectionListener = listener;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = super.buildDialog().setMessage(message);
        // Without canRetry only Cancel is offered.
        if (canRetry) {
            builder.setPositiveButton(getActivity().getString(R.string.retry).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Set before the dismissal that follows the click, so Retry does not also call
                    // onCancel.
                    answered = true;
                    if (selectionListener != null) {
                        selectionListener.onRetry();
                    }
                }
            });
        }
        // Cancel only closes the dialog; onCancel is called from the dismiss listener.
        return builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
    }

    @Override
    protected AlertDialog createDialog() {
        AlertDialog dlg = super.createDialog();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every close without Retry lands here, and the flag makes onCancel run only once.
                if (!answered) {
                    answered = true;
                    if (selectionListener != null) {
                        selectionListener.onCancel();
                    }
                }
            }
        });
        return dlg;
    }
}
