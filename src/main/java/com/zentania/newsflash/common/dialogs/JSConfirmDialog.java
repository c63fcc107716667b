package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.JsResult;

/**
 * Shows a page's JavaScript confirm. OK confirms the JsResult; Cancel, Back or a touch outside
 * cancel it. It is resolved exactly once.
 */
public class JSConfirmDialog extends BaseAlertDialog {

    private final String message;
    private final JsResult result;
    /**
     * The OK or Cancel click runs before the dismiss listener, so this flag keeps the later
     * resolve(false) from overriding a confirm.
     */
    private boolean resolved;

    public JSConfirmDialog(Activity parentActivity, String message, JsResult result) {
        super(parentActivity);
        this.message = message;
        this.result = result;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resolve(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resolve(false);
                    }
                });
    }

    @Override
    protected AlertDialog createDialog() {
        AlertDialog dlg = super.createDialog();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any close without a button, such as Back or a touch outside, counts as a cancel.
                resolve(false);
            }
        });
        return dlg;
    }

    /**
     * Only the first call has effect; the JsResult gets exactly one of confirm or cancel.
     */
    private void resolve(boolean confirmed) {
        if (!resolved) {
            resolved = true;
            if (confirmed) {
                result.confirm();
            } else {
                result.cancel();
            }
        }
    }
}
