package com.zentania.newsflash.common.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZentaniaWebViewTest {

    private int videoClosed;

    @Test
    public void otherAppsLinksOpenOutsideAndBackLeavesVideoThenWalksHistory() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ZentaniaBrowserView browser = new ZentaniaBrowserView(activity);
        ZentaniaWebView page = browser.getWebView();

        WebViewClient client = shadowOf(page).getWebViewClient();
        // A mailto link is handed to another app as an ACTION_VIEW intent and kept out of the
        // view.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:desk@news.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:desk@news.example", mail.getDataString());
        // Web links load in the view itself.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://news.example/story"));

        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // A full-screen video is showing from here on; its callback counts closes in videoClosed.
        chrome.onShowCustomView(new View(activity), new WebChromeClient.CustomViewCallback() {
            public void onCustomViewHidden() {
                videoClosed++;
            }
        });
        shadowOf(page).setCanGoBack(true);
        // The first back only closes the video, without stepping back in history.
        assertTrue(page.onBackPressed());
        assertEquals(1, videoClosed);
        assertEquals(0, shadowOf(page).getGoBackInvocations());
        // With the video gone, back walks the history.
        assertTrue(page.onBackPressed());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        // With no history left, back returns false so the caller handles it.
        assertFalse(page.onBackPressed());
    }
}
