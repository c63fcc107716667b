package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.floaters.b4f.R;

/**
 * A spinner with a message. Back dismisses it; a touch outside does not. A dismiss listener set
 * before showDlg is applied when the dialog is created.
 */
public class ProgressDialog extends BaseAlertDialog {

    private DialogInterface.OnDismissListener dismissListener;

    public ProgressDialog(Activity parentActivity) {
        super(parentActivity, R.layout.progress_dialog);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.message)).setText(message);
    }

    /**
     * Stored for a dialog created later and applied to one that already exists, so it works before
     * or after the dialog is shown.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        if (getDialog() != null) {
            getDialog().setOnDismissListener(listener);
        }
    }

    @Override
    protected AlertDialog createDialog() {
        AlertDialog dlg = super.createDialog();
        // Only touches outside are blocked; Back still closes the dialog.
        dlg.setCanceledOnTouchOutside(false);
        if (dismissListener != null) {
            dlg.setOnDismissListener(dismissListener);
        }
        return dlg;
    }
}
