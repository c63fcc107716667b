package com.zentania.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds an activity's overflow-menu popup among the process's window roots.
 */
class MenuViewLocator {

    private final Activity activity;

    MenuViewLocator(Activity activity) {
        this.activity = activity;
    }

    /**
     * The root views of the process's windows (WindowManagerGlobal.mViews), or an empty list.
     */
    List<View> getWindowRoots() {
        List<View> roots = new ArrayList<View>();
        try {
            // WindowManagerGlobal and its mViews field are hidden platform classes reached by
            // reflection. Any failure is logged and gives an empty list, not an exception.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Method getInstance = global.getMethod("getInstance");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            Object value = views.get(getInstance.invoke(null));
            // mViews may be a List or an array, so both shapes are read. Any other type gives an
            // empty list.
            if (value instanceof List) {
                for (Object view : (List<?>) value) {
                    roots.add((View) view);
                }
            } else if (value instanceof View[]) {
                for (View view : (View[]) value) {
                    roots.add(view);
                }
            }
        } catch (Exception e) {
            Utils2.logThrowable(e);
        }
        return roots;
    }

    /**
     * The last window root other than the activity's decor whose first child is a ListView (the menu popup), or null.
     */
    View findMenuPopup(List<View> roots) {
        // peekDecorView never creates the decor. It is null when there is none, and then no root
        // is excluded.
        View decor = activity.getWindow().peekDecorView();
        View result = null;
        for (View root : roots) {
            if (root != decor && root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 0
                    && ((ViewGroup) root).getChildAt(0) instanceof ListView) {
                // There is no break, so a later match replaces an earlier one.
                result = root;
            }
        }
        return result;
    }
}
