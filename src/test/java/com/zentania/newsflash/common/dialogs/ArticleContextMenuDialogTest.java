package com.zentania.newsflash.common.dialogs;

import static com.zentania.newsflash.common.dialogs.DialogTests.activity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.ListView;

import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.datasets.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleContextMenuDialogTest {

    private final Article article = new Article();
    private final List<String> calls = new ArrayList<String>();

    private final ArticleContextMenuDialog.Callback callback = new ArticleContextMenuDialog.Callback() {
        public void onCopyArticle(Article a) { record("copy", a); }
        public void onOpenArticle(Article a) { record("open", a); }
        public void onShareArticle(Article a) { record("share", a); }
        public void onShareImage(Article a) { record("image", a); }
        public void onShareText(Article a) { record("text", a); }
        public void onShareImageText(Article a) { record("imageText", a); }
    };

    private void record(String call, Article a) {
        // Every callback must get the very article the menu was built with.
        assertSame(article, a);
        calls.add(call);
    }

    /**
     * A fresh menu on each call, so each one reads the current browser setting.
     */
    private ListView showMenu(Activity activity) {
        ArticleContextMenuDialog menu = new ArticleContextMenuDialog(activity, article, callback);
        menu.showDlg();
        // Clicks go through the dialog's own list view, so its item handling is what runs.
        return menu.getDialog().getListView();
    }

    @Test
    public void everyChoiceReachesItsCallbackAndOpenInBrowserNeedsTheInternalBrowser() {
        Activity activity = activity();
        Api api = Api.getInstance(ApplicationContext.get(activity));
        api.setShouldUseInternalBrowser(true);
        ListView items = showMenu(activity);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Clicks every row in order, so the recorded calls give the order of the rows.
            items.performItemClick(null, i, i);
        }
        // With the internal browser on, open is the third row.
        assertEquals(Arrays.asList("share", "copy", "open", "image", "text", "imageText"), calls);

        api.setShouldUseInternalBrowser(false);
        calls.clear();
        items = showMenu(activity);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            items.performItemClick(null, i, i);
        }
        // With it off, the open row is gone and the rest keep their order.
        assertEquals(Arrays.asList("share", "copy", "image", "text", "imageText"), calls);
    }
}
