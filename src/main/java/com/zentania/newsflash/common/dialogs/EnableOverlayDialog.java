/*
 * Explains that permission is needed to show floating notifications and reports the user's answer
 * to an IOnDialogResult: the button calls onApprove, and any key calls onCancel. Touching outside
 * does not close it, so the button or a key press is the only way out.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.ApplicationContext;

public class EnableOverlayDialog extends BaseAlertDialog {
	
	private IOnDialogResult resultListener;
	private ApplicationContext appContext;
	
	public EnableOverlayDialog(Activity hostActivity, IOnDialogResult resultListener) {
		super(hostActivity);
		this.appContext = getContext();
		this.resultListener = resultListener;
	}

	@Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setMessage(this.appContext.getString(R.string.press_to_enable_floating_notifications_exp, this.appContext.getString(R.string.app_name)))
        		.setPositiveButton(this.appContext.getString(R.string.give_permission).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                		onConfirm();
                    }
                });
    }
	
    @Override
    protected AlertDialog createDialog() {
    	AlertDialog dlg = super.createDialog();
    	// Consumes every key event, not only Back, and each one dismisses the dialog and reports
    	// cancel.
    	dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
           		onNegative();
           		return true;
            }
        });
    	
    	dlg.setCanceledOnTouchOutside(false);
 	    
    	return dlg;
    }
    
	/**
	 * Dismisses before notifying, so the listener runs after the dialog has been closed.
	 */
	private void onConfirm() {
		dismiss();
		this.resultListener.onApprove();
	}
	
	private void onNegative() {
		dismiss();
		this.resultListener.onCancel();
	}
}
