package com.zentania.newsflash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the launcher activity through the app's real Application, draws its window
 * into target/screen.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * This run asserts nothing. It leaves a picture and a text dump of the first screen.
     */
    @Test
    public void start() throws Exception {
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        Api api = Api.getInstance(ApplicationContext.get(screen));
        // The first run asks for the country in the background, then offers the channels.
        for (int i = 0; i < 100 && api.isFirstRun(); i++) {
            // Idling delivers what the background country request posted. The sleep gives that
            // request real time, up to 100 rounds of 100 ms, about 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Runs whatever the last round posted after the first run ended.
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        // At xhdpi one dp is 2 px, so the configured screen is 720 x 1280 px. Drawing gives real
        // pixels only in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // target may not exist yet, and the stream cannot create a missing directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("== " + screen.getClass().getSimpleName() + " (" + root.getWidth() + "x" + root.getHeight() + ", " + png + ")");
        print(root, "");
        // Dismissed dialogs stay in this list, so only those still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    /**
     * Indentation grows only under a view that printed a line, so plain containers do not deepen
     * the tree.
     */
    private static void print(View view, String indent) {
        // Only what is on screen: views of a pager's other page lie outside it.
        if (!view.isShown() || !(view.getGlobalVisibleRect(new Rect()) || view instanceof WebView)) {
            return;
        }
        String shown = null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown = "\"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            shown = "[" + view.getContentDescription() + "]";
        } else if (view instanceof WebView) {
            shown = "web page " + ((WebView) view).getUrl();
        } else if (view instanceof ListView) {
            // Counts the adapter's items, including rows scrolled out of view.
            shown = "list of " + ((ListView) view).getCount();
        }
        if (shown != null) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + shown);
        }
        // A WebView is a ViewGroup, but it is printed only by its URL. Its children are not
        // walked.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown != null ? indent + "  " : indent);
            }
        }
    }
}
