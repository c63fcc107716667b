/*
 * Shows a scrollable promo message with a download button that opens the promoted app link and a
 * cancel button that only closes the dialog.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;

public class AppPromoDialog extends BaseAlertDialog {

    private ApplicationContext appContext = getContext();

    public AppPromoDialog(Activity parentActivity) {
        // The layout constructor inflates the layout first, so the text view exists when the promo
        // text is filled in with the app name as its format argument.
        super(parentActivity, R.layout.scrollable_dialog);
        ((TextView)findViewById(R.id.txt)).setText(appContext.getString(R.string.zentania_app_promo_txt, appContext.getString(R.string.zentania_app_promo_name)));
        ((TextView)findViewById(R.id.txt)).setTextSize(16);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        AlertDialog.Builder builder = super.buildDialog();
        // Button labels are upper-cased from the string resources, and the dialog is dismissed
        // after the link is opened.
        builder.setPositiveButton(appContext.getString(R.string.download).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirm();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(appContext.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder;
    }

    private void onConfirm() {
		Common.openPromoAppLink(getContext());
    }
    

}
