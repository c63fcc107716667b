package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.floaters.b4f.R;

/**
 * The notes of the versions the user has not seen yet, as styled text with working links.
 */
public class WhatsNew extends BaseAlertDialog {

    public WhatsNew(Activity parentActivity, CharSequence text) {
        super(parentActivity, R.layout.scrollable_dialog);
        TextView textView = (TextView) findViewById(R.id.txt);
        textView.setText(text);
        // LinkMovementMethod makes the link spans in the text respond to taps; without it they
        // show but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        // A null listener is enough for OK, because the button dismisses the dialog by itself.
        return super.buildDialog()
                .setTitle(R.string.whats_new)
                .setPositiveButton(android.R.string.ok, null);
    }
}
