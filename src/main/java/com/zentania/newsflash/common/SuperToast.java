package com.zentania.newsflash.common;

import android.content.Context;
import android.widget.Toast;

/**
 * A short message shown for about the given time: a Toast, short up to 2 s and long above.
 */
public class SuperToast {

    private final Toast toast;

    private SuperToast(Toast toast) {
        this.toast = toast;
    }

    /**
     * A Toast has only two lengths. For example, 2000 gives LENGTH_SHORT and 2001 gives
     * LENGTH_LONG.
     */
    public static SuperToast create(Context context, CharSequence text, int durationMs) {
        return new SuperToast(Toast.makeText(context, text,
                durationMs <= 2000 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG));
    }

    public void show() {
        toast.show();
    }
}
