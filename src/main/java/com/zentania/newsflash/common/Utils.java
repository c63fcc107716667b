package com.zentania.newsflash.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Static helpers shared by the app. The log helpers take (message, tag).
 */
public final class Utils {

    /**
     * One client, shared by all callers and created on first use.
     */
    private static OkHttpClient okHttpClient;

    private Utils() {}

    public static void d(String msg, String tag) {
        // Debug lines are written only when debugLevel is 20 or more.
        if (AppDefaults.debugLevel >= 20) {
            // String.valueOf turns a null message into "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * Logs only; ExceptionHandler.logError calls this, so it must not report back to it.
     */
    public static void e(String msg, String tag) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Exception ex, String tag) {
        Log.e(tag, String.valueOf(ex), ex);
    }

    public static void logDebug(String msg, String tag) {
        d(msg, tag);
    }

    public static void logError(String msg, String tag) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logErrorWithStackTrace(Exception e, String tag) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static float convertDpToPx(float dp, Context context) {
        // For example, 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 the overlay permission is granted at install, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return android.provider.Settings.canDrawOverlays(context);
    }

    public static void gotoManageOverlayScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            // Some devices have no screen for this action; the failure is only logged.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                logError(String.valueOf(e), "Utils");
            }
        }
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String capitalizeEveryWord(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Upper-cases the first character and any character after whitespace; the rest is
            // kept. For example, "hELLO world" becomes "HELLO World".
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /**
     * Dotted numeric compare: 1 when v1 is newer, -1 when older, 0 when equal ("1.2" equals
     * "1.2.0"). A part that is not a number throws NumberFormatException.
     */
    public static int compareVersions(String v1, String v2) {
        // Parts compare as numbers, so "1.10" is newer than "1.9". Surrounding spaces in a part
        // are trimmed, and a null version throws.
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int n1 = i < p1.length ? Integer.parseInt(p1[i].trim()) : 0;
            int n2 = i < p2.length ? Integer.parseInt(p2[i].trim()) : 0;
            if (n1 != n2) {
                return n1 > n2 ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * The first web URL in the text, with "http://" added when it has no scheme; null if none.
     */
    public static String extractUrlFromText(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = Patterns.WEB_URL.matcher(text);
        if (m.find()) {
            String url = m.group();
            if (!url.toLowerCase(Locale.ENGLISH).matches("^[a-z][a-z0-9+.-]*://.*")) {
                url = "http://" + url;
            }
            return url;
        }
        return null;
    }

    public static boolean isUrl(String text) {
        // The whole text must be a URL, not merely contain one.
        return text != null && Patterns.WEB_URL.matcher(text).matches();
    }

    public static String fromHtml(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html).toString();
    }

    public static Activity getActivity(Context context) {
        // Walks down the ContextWrapper chain. It stops at a non-wrapper, or at a base that is the
        // wrapper itself, so the loop cannot spin.
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }

    /**
     * Depth-first. A clickable group is added and its children are still searched. The root itself
     * is never included.
     */
    public static ArrayList<View> getAllClickableChildren(View root) {
        ArrayList<View> result = new ArrayList<>();
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.isClickable()) {
                    result.add(child);
                }
                result.addAll(getAllClickableChildren(child));
            }
        }
        return result;
    }

    public static List<String> getBookmarks(Context context) {
        // A limit of 0 means no limit.
        return queryBrowserUrls(context, "bookmark = 1", null, 0);
    }

    public static List<String> getMostVisitedUrls(Context context, int limit) {
        return queryBrowserUrls(context, null, "visits DESC", limit);
    }

    /**
     * The browser's bookmarks provider is gone from recent platforms; any failure gives an empty
     * list.
     */
    private static List<String> queryBrowserUrls(Context context, String selection, String order, int limit) {
        List<String> urls = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://browser/bookmarks"),
                    new String[]{"url"}, selection, null, order);
            if (cursor != null) {
                // A limit of 0 or less takes every row. Null URLs are skipped and do not count
                // toward the limit.
                while (cursor.moveToNext() && (limit <= 0 || urls.size() < limit)) {
                    String url = cursor.getString(0);
                    if (url != null) {
                        urls.add(url);
                    }
                }
            }
        } catch (Exception e) {
            // Logged at debug level only; the caller gets whatever was read so far.
            d("browser history unavailable: " + e, "Utils");
        } finally {
            // The cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return urls;
    }

    public static Map<String, String> getHashMapFromQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        // Empty pairs, as in "a=1&&b=2", are skipped. "flag" with no '=' maps to "". A repeated
        // key keeps its last value.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                key = URLDecoder.decode(key, "UTF-8");
                // '+' decodes to a space. If the value fails to decode (for example a lone "%"),
                // the key may already be decoded while the value stays raw.
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // keep the raw text
            }
            map.put(key, value);
        }
        return map;
    }

    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        // Null when the URL has no host, for example a relative path.
        return Uri.parse(url).getHost();
    }

    /**
     * The named string resource as styled text, or defaultValue when there is none.
     */
    public static CharSequence getHtmlStringResource(String name, String defaultValue, Context context) {
        // getIdentifier gives 0 when no string of that name exists.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return defaultValue;
        }
        return Html.fromHtml(context.getString(id));
    }

    public static String getInitials(String text, int max) {
        StringBuilder sb = new StringBuilder();
        if (text != null) {
            for (String word : text.trim().split("\\s+")) {
                // max counts initials. For example, "New York Times" with max 2 gives "NY", and
                // max 0 gives "".
                if (sb.length() >= max) {
                    break;
                }
                if (!word.isEmpty()) {
                    sb.append(word.charAt(0));
                }
            }
        }
        return sb.toString();
    }

    public static int getIntegerResource(String name, int defaultValue, Context context) {
        int id = context.getResources().getIdentifier(name, "integer", context.getPackageName());
        if (id == 0) {
            return defaultValue;
        }
        return context.getResources().getInteger(id);
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    public static Object getPrivateFieldUsingReflection(Object obj, Class<?> cls, String fieldName) {
        try {
            Field field = cls.getDeclaredField(fieldName);
            // Reads private fields too. Any failure is logged and gives null, the same result as a
            // field that holds null.
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            logError("Reflection failed for " + fieldName + ": " + e, "Utils");
            return null;
        }
    }

    public static Set<String> getQueryParameterNames(Uri uri) {
        // Opaque URIs such as "mailto:" throw here; they give an empty set.
        try {
            return uri.getQueryParameterNames();
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }

    public static int[] getResIdArray(Context context, int arrayRes) {
        TypedArray ta = context.getResources().obtainTypedArray(arrayRes);
        int[] ids = new int[ta.length()];
        for (int i = 0; i < ids.length; i++) {
            // Entries that are not resources give 0.
            ids[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
        return ids;
    }

    /**
     * Raw resource of a built-in alert sound (codes 1 to 4); unknown codes give sound_1.
     */
    public static int getSoundFromCode(Context context, int code) {
        // Code 3 looks up "sound_3". A code with no such sound falls back to sound_1, and 0 is
        // returned if that is missing too.
        int id = context.getResources().getIdentifier("sound_" + code, "raw", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier("sound_1", "raw", context.getPackageName());
        }
        return id;
    }

    public static boolean isAppInstalledLastHour(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // True within 60 minutes of first install; any lookup failure gives false.
            return System.currentTimeMillis() - installed < DateUtils.HOUR_IN_MILLIS;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isExceptionContains(Throwable e, String text) {
        // Searches the whole trace text, causes included. Log.getStackTraceString gives "" when an
        // UnknownHostException is in the chain, so that case is false.
        return e != null && text != null && Log.getStackTraceString(e).contains(text);
    }

    public static boolean isImageUrl(String url) {
        if (url == null) {
            return false;
        }
        // Query and fragment are dropped before the extension test, so "a/b.JPG?w=300" is true.
        // The extension must end the path.
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        int h = path.indexOf('#');
        if (h >= 0) {
            path = path.substring(0, h);
        }
        path = path.toLowerCase(Locale.ENGLISH);
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")
                || path.endsWith(".gif") || path.endsWith(".webp") || path.endsWith(".bmp");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Any failure, not only "not found", gives false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Gives 32 lowercase hex characters. The 0xff mask keeps negative bytes to two digits.
            // A failure gives "", while a null input gives null.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static View removeViewFromParent(View view) {
        // No-op without a ViewGroup parent. The view is returned either way.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public static int setColorAlpha(int color, int alpha) {
        // Replaces the top byte, so alpha is taken as 0 to 255. For example, 0xFF112233 with 0x80
        // gives 0x80112233.
        return (color & 0xFFFFFF) | (alpha << 24);
    }
}
