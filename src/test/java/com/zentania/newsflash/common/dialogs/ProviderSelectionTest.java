package com.zentania.newsflash.common.dialogs;

import static com.zentania.newsflash.common.dialogs.DialogTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.floaters.b4f.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.LocalHttpServer;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.twitter.OnLoginListener;
import com.zentania.newsflash.common.twitter.TwitterUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ProviderSelectionTest {

    private LocalHttpServer graph;

    @After
    public void tearDown() {
        if (graph != null) graph.close();
        // Later tests would otherwise send their Graph requests to this closed server.
        System.clearProperty(GraphRequest.BASE_URL_PROPERTY);
        // Clears the login set in the test so the next test starts signed out.
        AccessToken.setCurrentAccessToken(null);
    }

    /** The Graph stand-in's server: one page for the search, one post for that page. */
    private void startGraph() throws IOException {
        // Answers the page search with page 4242, and that page's posts with one status post.
        graph = new LocalHttpServer().serve("/search", "{\"data\":[{\"id\":\"4242\",\"name\":\"Harbour News\"}]}")
                .serve("/4242", "{\"posts\":{\"data\":[{\"id\":\"4242_1\",\"created_time\":\"2026-12-01T10:00:00+0000\","
                        + "\"type\":\"status\",\"story\":\"Ferry times change\",\"message\":\"From Monday\","
                        + "\"from\":{\"name\":\"Harbour News\",\"picture\":{\"data\":{\"url\":\"http://127.0.0.1/p.png\"}}}}]}}");
        // Graph requests go to this local server until tearDown clears the base URL again.
        System.setProperty(GraphRequest.BASE_URL_PROPERTY, graph.url(""));
    }

    /**
     * Row index of the given provider id, or -1 when no row has it; every item must be a ListItem.
     */
    private static int find(ListAdapter adapter, String providerId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (providerId.equals(((ProviderSelection.ListItem) adapter.getItem(i)).providerId)) return i;
        }
        return -1;
    }

    @Test
    public void ticksSavesAndAddsAFacebookPageFoundBySearch() throws Exception {
        startGraph();
        AccessToken.setCurrentAccessToken(new AccessToken("token",
                Collections.singleton("public_profile"), Collections.<String>emptySet()));
        android.app.Activity activity = activity();
        Api api = Api.getInstance(ApplicationContext.get(activity));
        ProviderData oldPage = new ProviderData();
        oldPage.providerId = oldPage.channelId = "fbp_1";
        oldPage.rssUrl = "1";
        oldPage.type = 2;
        oldPage.subType = 1;
        oldPage.isCustom = true;
        oldPage.setProviderName("Old Page");
        // A custom page saved before the chooser opens must show up ticked in it.
        api.addCustomProvider(oldPage);
        assertEquals("Old Page", api.getChannelName("fbp_1"));

        ProviderSelection chooser = new ProviderSelection(activity, false, false);
        chooser.showDlg();
        final ListView list = (ListView) chooser.findViewById(R.id.listView);
        int oldRow = find(list.getAdapter(), "fbp_1");
        assertTrue(((ProviderSelection.ListItem) list.getAdapter().getItem(oldRow)).selected);

        // the Facebook section's add button opens the page search
        View addRow = list.getAdapter().getView(find(list.getAdapter(), "facebook"), null, list);
        addRow.findViewById(R.id.btn_add).performClick();
        idle();
        AlertDialog search = latest();
        EditText field = (EditText) search.findViewById(R.id.searchView);
        field.setText("harbour");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView results = (ListView) search.findViewById(R.id.listView);
        // The search answers asynchronously; wait until its single result is listed.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter().getCount() == 1;
            }
        });

        // a tap previews the page's posts; approving adds it
        results.getAdapter().getView(0, null, results).performClick();
        idle();
        AlertDialog preview = latest();
        final ListView posts = (ListView) preview.findViewById(R.id.listView);
        // Wait until the preview has an adapter, that is, until its posts are in.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return posts.getAdapter() != null;
            }
        });
        assertEquals("Ferry times change", posts.getAdapter().getItem(0));
        // The preview was opened on top of the search, so it is approved first.
        click(preview, AlertDialog.BUTTON_POSITIVE);
        click(search, AlertDialog.BUTTON_POSITIVE);

        // The new page's id is "fbp_" plus the String hash of its Graph id: "4242".hashCode() is
        // 1598844, so "fbp_1598844".
        String newId = "fbp_" + "4242".hashCode();
        int newRow = find(list.getAdapter(), newId);
        assertTrue(((ProviderSelection.ListItem) list.getAdapter().getItem(newRow)).selected);

        // untick the old page, then save
        list.getAdapter().getView(find(list.getAdapter(), "fbp_1"), null, list).performClick();
        click(chooser.getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(api.getCustomProviders().containsKey(newId));
        // Type 2, the same as for the page set up above.
        assertEquals(2, api.getCustomProviders().get(newId).type);
        assertFalse(api.getCustomProviders().containsKey("fbp_1"));
    }

    @Test
    public void aTwitterSignInWhileTwitterIsOffFailsOnceWithNoDialog() {
        final AtomicInteger failures = new AtomicInteger();
        // With Twitter off the listener must fail exactly once, and no login dialog may open.
        TwitterUtils.getInstance().showLoginDialog(activity(), "", new OnLoginListener() {
            @Override
            public void onFailure() {
                failures.incrementAndGet();
            }
        });
        idle();
        assertEquals(1, failures.get());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
