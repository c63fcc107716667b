/*
 * Wraps a web view in a pull-to-refresh layout with a progress bar and passes page events on to
 * the host. init inflates the layout and wires up refresh. initWebView then moves the
 * fullscreen-video container into the activity's decor view and installs two clients: a chrome
 * client for progress, titles, console messages, JS dialogs and file uploads, and a web view
 * client for deep-link policy and page start and finish. The allowDeepLinking flag is shared
 * across loads: loadUrl sets it, a finished page sets it to true, and shouldAllowDeepLink reads
 * it. The host must forward lifecycle calls and onActivityResult here.
 */
package com.zentania.newsflash.common.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.dialogs.JSAlertDialog;
import com.zentania.newsflash.common.dialogs.JSConfirmDialog;
import com.zentania.sdk.WZentaniaHandler;

import java.io.File;

/**
 * Custom browser view for the App.
 *
 */
public class ZentaniaBrowserView extends LinearLayout {

    private ProgressBar progressBar;

    private ExtendedSwipeRefreshLayout swipeRefreshLayout;

    private ZentaniaWebView webView;

    private ZentaniaWebView.WebViewClient webViewClient;

    /**
     * Set by each loadUrl call and set back to true when a page finishes, so deep links are
     * blocked only while a page loaded with the flag off is loading.
     */
    private boolean allowDeepLinking;

    /**
     * When false, an http link to the current page's host is never allowed as a deep link.
     */
    private boolean deepLinkSameDomainUrl;

    private WZentaniaHandler zentaniaHandler;

    private OnActionsListener actionsListener;

    /**
     * Read by the delayed pause, so an onResume that arrives within the delay keeps the web view
     * running.
     */
    private boolean resumed;

    private Activity activity;

    /**
     * Replaced on every file-chooser request; onActivityResult hands the result to the latest
     * handler.
     */
    UploadHandler uploadHandler;

    public ZentaniaBrowserView(Context context) {
        super(context);
        init();
    }

    public ZentaniaBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ZentaniaBrowserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZentaniaBrowserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.browser, this);
        zentaniaHandler = new WZentaniaHandler();
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        allowDeepLinking = true;
        deepLinkSameDomainUrl = false;
        swipeRefreshLayout = (ExtendedSwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.gen_primaryColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        // Pull-to-refresh starts only at the top of the page. While scrollY is above 0 the
        // callback reports that the child can still scroll up, so a downward swipe scrolls the
        // page instead.
        swipeRefreshLayout.setCanChildScrollUpCallback(new ExtendedSwipeRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public boolean canSwipeRefreshChildScrollUp() {
                return webView.getScrollY() > 0;
            }
        });
        initWebView();
    }

    private void initWebView() {

        webView = (ZentaniaWebView) findViewById(R.id.webView);

        // The context must resolve to an activity, because its window hosts the video frame and
        // the file chooser starts from it.
        activity = Utils.getActivity(getContext());
        ViewGroup videoLayout = (ViewGroup)findViewById(R.id.fullscreenVideo);
        // The video container is detached from the inflated layout and re-added on the decor view,
        // so fullscreen video can cover the whole window rather than only this view's bounds.
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        ((ViewGroup)videoLayout.getParent()).removeView(videoLayout);
        try {
            // use the rootView of the Activity as main view for the fullscreen video frame
            decorView.addView(videoLayout);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }

        // The decor view's first child is the activity's own content, since addView appended the
        // video container after it.
        ZentaniaWebView.WebChromeClient webChromeClient = new ZentaniaWebView.WebChromeClient(decorView.getChildAt(0), videoLayout, null, webView) {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Web progress from 0 to 100 is scaled to the bar's max; for example, 40 with a
                // max of 1000 sets 400. The refresh spinner stops once the bar reads 50 or more in
                // its own units.
                progressBar.setProgress((int) ((newProgress / 100.0f) * progressBar.getMax()));
                if (progressBar.getProgress() >= 50 && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                log("Website: " + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber()
                        + "):" + consoleMessage.message());
                // Returning true marks the message as handled after it goes to the debug log.
                return true;
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                if (actionsListener != null) {
                    actionsListener.onReceivedTitle(title);
                }
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                super.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true tells the web view that the dialog owns the JsResult and will
                // confirm or cancel it.
                new JSAlertDialog(activity, message, result).showDlg();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new JSConfirmDialog(activity, message, result).showDlg();
                return true;
            }

            // file upload callback
            public void openFileChooser(ValueCallback<Uri> filePathCallback) {
                // Each shorter overload fills in a default and ends in the three-argument form;
                // openFileChooser(cb) becomes (cb, "", "filesystem").
                openFileChooser(filePathCallback, "");
            }

            // file upload callback
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
                openFileChooser(filePathCallback, acceptType, "filesystem");
            }

            // file upload callback
            @Override
            public void openFileChooser(ValueCallback<Uri> filePathCallback,
                                        String acceptType,
                                        String capture) {
                // Each request gets a fresh UploadHandler. If the activity is gone or finishing,
                // the request is dropped without a callback.
                if (activity != null && !activity.isFinishing()) {
                    uploadHandler = new UploadHandler(activity);
                    uploadHandler.openFileChooser(filePathCallback, acceptType, capture);
                }
            }

            // file upload callback
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView view,
                                             final ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                if (!super.onShowFileChooser(view, filePathCallback, fileChooserParams)) {
                    String acceptType = "";
                    for (String type : fileChooserParams.getAcceptTypes()) {
                        if (type == null || type.length() == 0) {
                            continue;
                        }
                        acceptType += type + ";";
                    }
                    if (acceptType.length() == 0) {
                        acceptType = "*/*";
                    }
                    openFileChooser(new ValueCallback<Uri>() {
                        @Override
                        public void onReceiveValue(Uri value) {
                            // Adapts the single-Uri result to the array form this API expects; a
                            // null Uri, as on a cancel, is passed on as null.
                            Uri[] filePaths = value != null ? new Uri[]{value} : null;
                            filePathCallback.onReceiveValue(filePaths);
                        }
                    }, acceptType, "filesystem");
                }
                // Always true, so the web view waits on filePathCallback instead of treating the
                // request as unhandled.
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);

        webViewClient = new ZentaniaWebView.WebViewClient(webView) {

            @Override
            public boolean shouldAllowDeepLink(String url) {
                return ZentaniaBrowserView.this.shouldAllowDeepLink(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // give precedence to the actionsListener (only if was set), otherwise call
                // the super
                return actionsListener != null ? actionsListener.shouldOverrideUrlLoading(view, url) ||
                        super.shouldOverrideUrlLoading(view, url) :
                        super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading(true);
                if (actionsListener != null) {
                    actionsListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showLoading(false);
                // Re-enables deep linking after every finished page, so links tapped on a loaded
                // page go through shouldAllowDeepLink even when the load had turned them off.
                allowDeepLinking = true;
                if (actionsListener != null) {
                    actionsListener.onPageFinished(view, url);
                }
                // A page that finishes while this view is hidden is paused at once.
                if (!isShown()) {
                    webView.onPause();
                }
            }
        };
        webView.setWebViewClient(webViewClient);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 reaches the handler, and only after a chooser has been opened.
        if (requestCode == UploadHandler.FILE_SELECTED && uploadHandler != null) {
            uploadHandler.onResult(resultCode, intent);
        }
    }

    /**
     * Checks whether the deep link should be allowed.
     * @param deepLinkUrl the resulting url
     * @return true if allowed, false otherwise
     */
    public boolean shouldAllowDeepLink(String deepLinkUrl) {
        // A non-empty URL that does not start with "http" is allowed at once, whatever the flags.
        // http(s) and empty URLs fall through to the flag and host checks.
        if (!TextUtils.isEmpty(deepLinkUrl) && (!deepLinkUrl.startsWith("http"))) {
            return true;
        }
        // With deep linking on, a link is allowed when its host differs from the loaded page's
        // host, or for any host when same-domain links are enabled. A same-host link is refused
        // unless setShouldDeepLinkSameDomainUrl(true) was called.
        return allowDeepLinking && (deepLinkSameDomainUrl || !TextUtils.equals(
                Utils.getHost(getWebView().getUrl()), Utils.getHost(deepLinkUrl)));
    }

    /**
     * If set true, deep linking to site with the same domain of the page loaded will be allowed
     */
    public void setShouldDeepLinkSameDomainUrl(boolean allow) {
        deepLinkSameDomainUrl = allow;
    }

    public void onResume() {
        resumed = true;
        webView.onResume();
    }

    /**
     * Tries to pause the webview immediately, or after 5 seconds.
     * @param immediate pause right away
     */
    public void onPause(boolean immediate) {
        resumed = false;
        // while the page is still loading, pause after 5 seconds, otherwise pause right now
        if (progressBar.getProgress() != 100 && !immediate) {
            // The deferred pause rechecks resumed, so an onResume within the delay leaves the web
            // view running.
            zentaniaHandler.clearAndPost(new Runnable() {
                @Override
                public void run() {
                    if (webView != null && !resumed) {
                        webView.onPause();
                        log("WebView paused (timeout)");
                    }
                }
            }, 5000);
        } else {
            webView.onPause();
        }
    }

    public void onPause() {
        onPause(false);
    }

    public void onLowMemory() {
        webView.onLowMemory();
    }

    public void onDestroy() {
        // After this, file-chooser requests are ignored, because they require a non-null activity.
        activity = null;
        webView.onDestroy();
    }

    public void setOnActionsListener(OnActionsListener l) {
        actionsListener = l;
    }

    public ZentaniaWebView getWebView() {
        return webView;
    }

    private void showLoading(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        // The spinner is touched only while a pull is in progress: a page start keeps it spinning
        // and a finish stops it, but a programmatic load never starts it.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(visible);
        }
    }

    public void loadUrl(String url) {
        // The one-argument form blocks deep links until the page finishes.
        loadUrl(url, false);
    }

    public void loadUrl(String url, boolean allowDeepLinking) {
        progressBar.setProgress(0);
        this.allowDeepLinking = allowDeepLinking;
        webView.loadUrl(url);
    }

    public void setAllowDeepLinking(boolean allowDeepLinking) {
        this.allowDeepLinking = allowDeepLinking;
    }

    public void openDeepLink(String deepLink) {
        if (webViewClient != null) {
            webViewClient.openDeepLink(deepLink);
        }
    }

    private void log(String message) {
        Utils.d(message, "ZentaniaBrowserView");
    }

    class UploadHandler {

        /**
         * The request code passed to startActivityForResult and matched in onActivityResult.
         */
        final static public int FILE_SELECTED = 1;

        private ValueCallback<Uri> fileCallback;
        private String capturePath;
        /**
         * Set when the requested intent could not start and the generic chooser was launched
         * instead. A cancel in that state does not call the file callback.
         */
        private boolean fallbackActive;
        private Activity hostActivity;

        public UploadHandler(Activity activity) {
            hostActivity = activity;
        }

        void onResult(int resultCode, Intent intent) {
            // Runs for every result except a cancel of the fallback chooser. An OK result with
            // data uses its Uri; any other result becomes null unless the camera branch below
            // applies.
            if (resultCode != Activity.RESULT_CANCELED || !fallbackActive) {
                Uri result = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
                // no data returned: use the file the camera wrote to
                if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
                    // capturePath is the file named when the camera intent was built; if that file
                    // exists, it becomes the result.
                    File cameraFile = new File(capturePath);
                    if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);
                        // Broadcast to the media scanner that we have a new photo
                        // so it will be added into the gallery for the user.
                        hostActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
                // Delivers one value, possibly null, and clears the fallback flag.
                fileCallback.onReceiveValue(result);
                fallbackActive = false;
            } else {
                // the fallback chooser was cancelled
                fallbackActive = false;
            }
        }

        void openFileChooser(ValueCallback<Uri> fileCallback, String acceptType, String capture) {
            // Only the first request on a handler is served; later calls leave the existing
            // callback in place.
            if (this.fileCallback == null) {
                this.fileCallback = fileCallback;
                String[] filters = acceptType.split(";");
                acceptType = filters[0];
                String captureMode = capture.length() > 0 ? capture : "filesystem";
                if (capture.equals("filesystem")) {
                    for (String s : filters) {
                        String[] kv = s.split("=");
                        if (kv.length == 2) {
                            // we have a capture value
                            if ("capture".equals(kv[0])) {
                                captureMode = kv[1];
                            }
                        }
                    }
                }
                // Cleared so that only a camera intent built for this request sets a capture path.
                capturePath = null;
                switch (acceptType) {
                    case "image/*":
                        if (captureMode.equals("camera")) {
                            startActivity(createCameraIntent());
                        } else {
                            Intent i = createChooserIntent(createCameraIntent());
                            i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
                            startActivity(i);
                        }
                        break;
                    case "video/*":
                        if (captureMode.equals("camcorder")) {
                            startActivity(createCamcorderIntent());
                        } else {
                            Intent i = createChooserIntent(createCamcorderIntent());
                            i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
                            startActivity(i);
                        }
                        break;
                    case "audio/*":
                        if (captureMode.equals("microphone")) {
                            startActivity(createSoundRecorderIntent());
                        } else {
                            Intent i = createChooserIntent(createSoundRecorderIntent());
                            i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
                            startActivity(i);
                        }
                        break;
                    default:
                        startActivity(createDefaultOpenableIntent());
                        break;
                }
            }
        }

        private void startActivity(Intent intent) {
            // The result comes back through the host activity's onActivityResult, which must call
            // this view's onActivityResult.
            try {
                hostActivity.startActivityForResult(intent, FILE_SELECTED);
            } catch (ActivityNotFoundException e1) {
                try {
                    // fall back to the default openable intent
                    fallbackActive = true;
                    hostActivity.startActivityForResult(createDefaultOpenableIntent(), FILE_SELECTED);
                } catch (ActivityNotFoundException e2) {
                    // Nothing can be done
                }
            }
        }

        private Intent createDefaultOpenableIntent() {
            // Create and return a chooser with the default OPENABLE actions including the
            // camera, camcorder and sound recorder where available.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(), createSoundRecorderIntent());
            chooser.putExtra(Intent.EXTRA_INTENT, intent);
            return chooser;
        }

        private Intent createChooserIntent(Intent... intents) {
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            // EXTRA_INITIAL_INTENTS are extra entries shown beside the main target, which callers
            // set afterwards as EXTRA_INTENT.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
            return chooser;
        }

        private Intent createOpenableIntent(String type) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type);
            return intent;
        }

        private Intent createCameraIntent() {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Creates the DCIM/browser-photos folder and records a new timestamped .jpg path in
            // capturePath, which onResult reads when the camera returns no data.
            File externalDataDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);
            File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
                    File.separator + "browser-photos");
            cameraDataDir.mkdirs();
            capturePath = cameraDataDir.getAbsolutePath() + File.separator +
                    System.currentTimeMillis() + ".jpg";
            // EXTRA_OUTPUT asks the camera app to write the photo to that file.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
            return cameraIntent;
        }

        private Intent createCamcorderIntent() {
            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        private Intent createSoundRecorderIntent() {
            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }
    }

    /**
     * A class with no-op defaults, so a host overrides only the callbacks it needs.
     * shouldOverrideUrlLoading defaults to false, which leaves the decision to the web view
     * client.
     */
    public static class OnActionsListener {
        public void onReceivedTitle(String title) {}
        public void onPageStarted(WebView view, String url, Bitmap icon) {}
        public void onPageFinished(WebView view, String url) {}
        public boolean shouldOverrideUrlLoading(WebView view, String url) { return false; }
    }
}
