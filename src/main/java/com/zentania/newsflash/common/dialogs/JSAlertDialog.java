package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.JsResult;

/**
 * Shows a page's JavaScript alert. The JsResult is confirmed exactly once, by OK or by any other
 * way the dialog closes, so the page's script never stays blocked.
 */
public class JSAlertDialog extends BaseAlertDialog {

    private final String message;
    private final JsResult result;
    /**
     * A click on OK is followed by the dismiss listener, so without this flag confirm() would run
     * twice.
     */
    private boolean resolved;

    public JSAlertDialog(Activity parentActivity, String message, JsResult result) {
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
                        resolve();
                    }
                });
    }

    @Override
    protected AlertDialog createDialog() {
        AlertDialog dlg = super.createDialog();
        // Dismissal covers Back, a touch outside and closing from code, so every exit confirms the
        // page's alert.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resolve();
            }
        });
        return dlg;
    }

    private void resolve() {
        if (!resolved) {
            resolved = true;
            result.confirm();
        }
    }
}
