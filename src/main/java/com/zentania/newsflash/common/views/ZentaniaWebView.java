package com.zentania.newsflash.common.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.ObservableWebView;
import com.zentania.newsflash.common.Utils;

import java.util.List;

/**
 * The app's WebView: JavaScript, DOM storage and cookies on; Back walks the history or leaves
 * fullscreen video; links other apps handle open in those apps.
 */
public class ZentaniaWebView extends ObservableWebView {

    /**
     * Set only while the installed chrome client is this class's WebChromeClient; Back uses it to
     * leave fullscreen video.
     */
    private WebChromeClient zentaniaChromeClient;

    public ZentaniaWebView(Context context) {
        super(context);
        init();
    }

    public ZentaniaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZentaniaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout preview has no WebSettings or CookieManager to configure.
        if (isInEditMode()) {
            return;
        }
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with overview mode, pages with a viewport meta tag lay out at that width, and
        // other pages are zoomed out to fit.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // setAcceptThirdPartyCookies exists only from Lollipop on; earlier WebViews accept
        // third-party cookies by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
    }

    @Override
    public void setWebChromeClient(android.webkit.WebChromeClient client) {
        super.setWebChromeClient(client);
        // Any other client type, or null, clears the field, so Back skips the fullscreen step.
        zentaniaChromeClient = client instanceof WebChromeClient ? (WebChromeClient) client : null;
    }

    /**
     * @return true if Back was used here: fullscreen video was left or the history went back
     */
    public boolean onBackPressed() {
        // Leaving fullscreen video comes before going back in history.
        if (zentaniaChromeClient != null && zentaniaChromeClient.onBackPressed()) {
            return true;
        }
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    public void onLowMemory() {
        // false clears only the in-memory cache; files cached on disk stay.
        clearCache(false);
        Utils.d("onLowMemory: cache cleared", "ZentaniaWebView");
    }

    /**
     * Loading is stopped and the view detached before destroy(), which must only run once the
     * WebView is out of the view hierarchy.
     */
    public void onDestroy() {
        stopLoading();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    /**
     * Plays fullscreen video in a view of the activity: the page's view is hidden while the
     * video layout shows the custom view.
     */
    public static class WebChromeClient extends android.webkit.WebChromeClient {

        private final View activityNonVideoView;
        private final ViewGroup activityVideoView;
        private final View loadingView;
        /**
         * Non-null exactly while fullscreen video shows; show and hide both test it.
         */
        private View customView;
        private CustomViewCallback customViewCallback;

        /**
         * Any of the three views may be null; the step that uses it is then skipped.
         */
        public WebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, ZentaniaWebView webView) {
            this.activityNonVideoView = activityNonVideoView;
            this.activityVideoView = activityVideoView;
            this.loadingView = loadingView;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while video shows releases the new view at once, and the current
            // one stays.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            if (activityNonVideoView != null) {
                activityNonVideoView.setVisibility(View.INVISIBLE);
            }
            if (activityVideoView != null) {
                activityVideoView.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                activityVideoView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) {
                return;
            }
            if (activityVideoView != null) {
                activityVideoView.setVisibility(View.GONE);
                activityVideoView.removeView(customView);
            }
            if (activityNonVideoView != null) {
                activityNonVideoView.setVisibility(View.VISIBLE);
            }
            // The fields are cleared before the callback runs, so a hide request made from inside
            // it returns at the null check.
            CustomViewCallback callback = customViewCallback;
            customView = null;
            customViewCallback = null;
            if (callback != null) {
                callback.onCustomViewHidden();
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Null lets the WebView show its default.
            return loadingView;
        }

        /**
         * @return true if fullscreen video was showing and has been left
         */
        public boolean onBackPressed() {
            if (customView != null) {
                onHideCustomView();
                return true;
            }
            return false;
        }

        /**
         * The file chooser of old WebViews (no framework method). Overridden by the owner.
         */
        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        }
    }

    /**
     * Opens links that belong to other apps (intent:, market:, mailto:, or http(s) links an app
     * other than a browser handles) outside the WebView, when shouldAllowDeepLink allows it.
     */
    public static class WebViewClient extends android.webkit.WebViewClient {

        /**
         * Used only for its Context.
         */
        private final ZentaniaWebView webView;

        public WebViewClient(ZentaniaWebView webView) {
            this.webView = webView;
        }

        /**
         * Return false to keep links in the WebView. For schemes other than http(s), the load is
         * then dropped rather than shown.
         */
        public boolean shouldAllowDeepLink(String url) {
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // These schemes always stay in the WebView. A null scheme means a relative or
            // malformed URL.
            if (scheme == null || scheme.equals("about") || scheme.equals("javascript")
                    || scheme.equals("data") || scheme.equals("file")) {
                return false;
            }
            if (!scheme.equals("http") && !scheme.equals("https")) {
                // never let the WebView show ERR_UNKNOWN_URL_SCHEME
                if (shouldAllowDeepLink(url)) {
                    openDeepLink(url);
                }
                // Also true when the deep link is refused.
                return true;
            }
            // An http(s) link leaves the WebView only when a non-browser app claims it; otherwise
            // the WebView loads it.
            if (shouldAllowDeepLink(url) && isHandledByApp(url)) {
                openDeepLink(url);
                return true;
            }
            return false;
        }

        /**
         * True when an app other than a browser opens this http(s) link.
         */
        private boolean isHandledByApp(String url) {
            Context context = webView.getContext();
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // BROWSABLE limits the match to activities that accept links from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> handlers = pm.queryIntentActivities(intent, 0);
            if (handlers == null || handlers.isEmpty()) {
                return false;
            }
            // Whatever handles a generic web address counts as a browser, so a handler that
            // appears in this list doesn't count as an app.
            List<ResolveInfo> browsers = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")).addCategory(Intent.CATEGORY_BROWSABLE), 0);
            for (ResolveInfo handler : handlers) {
                // This app's own activities don't count, so its own link filters never pull pages
                // out of the WebView.
                if (handler.activityInfo == null
                        || TextUtils.equals(handler.activityInfo.packageName, context.getPackageName())) {
                    continue;
                }
                boolean isBrowser = false;
                if (browsers != null) {
                    for (ResolveInfo browser : browsers) {
                        if (browser.activityInfo != null
                                && TextUtils.equals(browser.activityInfo.packageName, handler.activityInfo.packageName)) {
                            isBrowser = true;
                            break;
                        }
                    }
                }
                if (!isBrowser) {
                    return true;
                }
            }
            return false;
        }

        public void openDeepLink(String url) {
            Context context = webView.getContext();
            try {
                Intent intent;
                if (url.startsWith("intent:")) {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // BROWSABLE is added and component and selector are cleared, so a page's
                    // intent: link reaches only activities open to browser links, never one named
                    // explicitly.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                // Needed because the WebView's context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                // Covers a malformed intent: URI and a link no app handles; either way the link is
                // dropped.
                ExceptionHandler.logException(e);
            }
        }
    }
}
