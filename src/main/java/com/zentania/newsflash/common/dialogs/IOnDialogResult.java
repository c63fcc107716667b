package com.zentania.newsflash.common.dialogs;

/**
 * Outcome of a yes/no dialog.
 */
public interface IOnDialogResult {
    /**
     * Called when the user approves the dialog.
     */
    void onApprove();

    /**
     * Called when the user declines it.
     */
    void onCancel();
}
