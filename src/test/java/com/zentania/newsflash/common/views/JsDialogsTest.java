package com.zentania.newsflash.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;

@RunWith(RobolectricTestRunner.class)
public class JsDialogsTest {

    // confirmations (Robolectric's JsResult records a cancel without calling the receiver)
    private int answers;

    /**
     * Each result counts its completions in answers, so a second answer, or a cancel that reached
     * the receiver, would show.
     */
    private JsResult newResult() {
        return new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                answers++;
            }
        });
    }

    private static AlertDialog shown(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void alertIsConfirmedOnceAndConfirmIsCancelledByBack() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ZentaniaBrowserView browser = new ZentaniaBrowserView(activity);
        ZentaniaWebView page = browser.getWebView();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();

        JsResult alert = newResult();
        // True means the client shows the dialog itself and answers the result later.
        assertTrue(chrome.onJsAlert(page, "https://example.com/", "Saved", alert));
        // OK confirms the alert: one answer, with a positive result.
        shown("Saved").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers);
        assertTrue(alert.getResult());

        JsResult confirm = newResult();
        assertTrue(chrome.onJsConfirm(page, "https://example.com/", "Leave this page?", confirm));
        // Back cancels the dialog, which must cancel the confirm rather than answer it.
        shown("Leave this page?").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());
        // Still one: the cancel did not complete the result through the receiver.
        assertEquals(1, answers);
    }
}
