/*
 * Runs an Activity as a mini app when its launch intent carries the launched-as-mini-app flag. The
 * window's decor view is taken out of the activity window and placed inside a FrameLayout that is
 * added as a separate overlay window through MiniAppManager's WindowManager, sized from portrait
 * or landscape bundles in the launch extras. The activity forwards its lifecycle, back and task
 * calls here; for non-mini apps most do nothing or fall through to ActivityBaseCalls. Resume
 * checks with MiniAppManager that the app is active and its request is the latest, then attaches
 * the overlay on a later main-thread turn; stop detaches it and schedules a move to the back. Two
 * one-pixel probe windows report screen size changes that resize the overlay, and dialogs can be
 * rewrapped into their own overlay windows.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Hosts a mini app's activity in an overlay window and forwards its lifecycle events.
 */
final class MiniAppHost {

    /**
     * Manifest meta-data key whose integer value applyThemeFromMetaData sets as the activity
     * theme.
     */
    private static final String themeKey = "com.zentania.sdk.theme";

    /**
     * Holds the host only weakly, so a queued message does not keep it alive. Once the host is
     * collected, messages are dropped. Only message 4 has an effect; registerDisconnectHandler
     * registers this handler for it.
     */
    static class WeakHandler extends Handler {

        private final WeakReference<MiniAppHost> hostRef;

        WeakHandler(MiniAppHost host) {
            hostRef = new WeakReference<MiniAppHost>(host);
        }

        @Override
        public void handleMessage(Message message) {
            MiniAppHost host = hostRef.get();
            if (host != null) {
                switch (message.what) {
                    case 4:
                        host.finishHostActivity();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Overwritten from the intent in the constructor and again in onCreate; most lifecycle
     * forwards do nothing when it is false.
     */
    private boolean miniApp = true;
    /**
     * Set only when a manifest theme was applied; setupOverlay then also applies
     * Utils2.setWindowBackground over the overlay's black background.
     */
    private boolean themeApplied = false;
    /**
     * When true, no overlay is used: the activity is not hidden, no size probes are added and the
     * overlay is neither attached nor detached, while session bookkeeping still runs.
     */
    private boolean noTransition = false;

    private Activity hostActivity;
    /**
     * Gives access to the activity's own super implementations, used whenever a call is not
     * handled as a mini app.
     */
    private ActivityBaseCalls fallbackHost;
    private ActivityResultListener resultListener;

    /**
     * Created once in setupOverlay and null until then; several methods check it to know whether
     * the overlay exists yet.
     */
    private FrameLayout overlayLayout;
    private ViewGroup decorView;
    private ViewGroup contentParent;
    /**
     * Filled only the first time updateOverlayParams runs, so the decor's original params survive
     * later calls; detachOverlay uses them to give the decor back to the activity window.
     */
    private LayoutParams savedDecorParams;
    private LayoutParams overlayParams;
    /**
     * windowManager is the activity's and holds the probes and the returned decor.
     * overlayWindowManager comes from MiniAppManager and holds the overlay, the moved menu list
     * and wrapped dialogs.
     */
    private WindowManager windowManager;
    private WindowManager overlayWindowManager;

    /**
     * True while the decor sits inside the overlay window; it guards attachOverlay and
     * detachOverlay so that each acts once per transition.
     */
    private boolean overlayAttached;
    private boolean sizeProbesAdded;

    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    /**
     * Fraction of screenWidth given to the overlay, kept from the previous layout when a bundle
     * lacks the key; for example, 1080 px at 0.8 gives 864 px.
     */
    private float widthRatio = 0.8F;
    /**
     * Reciprocal of Utils2.getDisplayScale, applied only to the x offset in updateLayout.
     */
    private float scaleFactor = 1F;
    /**
     * Set only by the size probes, so both stay 0 until the first onSizeChanged callback.
     */
    private int screenWidth;
    private int screenHeight;
    private View widthProbe;
    private View heightProbe;

    private long appId = 0L;
    private long requestId;

    private Context appContext;
    private View dialogContainer;
    private Dialog pendingDialog;
    /**
     * Extras of the launching intent or of the latest accepted new intent; updateLayout requires
     * its portrait and landscape bundles.
     */
    private Bundle launchExtras;

    /**
     * Identity tokens that let DelayedHandler.postOnce and removeAllPostsFromQueue find the
     * pending background move and the pending close separately.
     */
    private final Object backToken = new Object();
    private final Object closeToken = new Object();

    /**
     * Creation time, passed with appId whenever the session token is set or the app is focused or
     * unfocused.
     */
    private final long startTime = System.currentTimeMillis();
    private SdkAnalytics analytics;
    private MiniAppManager appSession;

    private WeakHandler messageHandler;
    /**
     * Created in initialize; every main-thread post below goes through it, so those paths assume
     * initialize has run.
     */
    private DelayedHandler mainHandler;

    /**
     * Set while a close is in flight, so requestFinish posts only one close and
     * scheduleBackgroundFinish is skipped; cleared on start and on resume.
     */
    private boolean dismissing = false;
    /**
     * Set on any focus change of the overlay, gained or lost; finishTransition clears it unless
     * the task is left in place under a locked keyguard.
     */
    private boolean windowFocused;

    /**
     * True from restartMiniApp until finishTransition; deferred posts check it so they do nothing
     * after a stop.
     */
    private boolean resumedFlag = false;
    /**
     * Starts true so finishTransition does nothing until the first resume has run.
     */
    private boolean stopped = true;
    /**
     * Set by applyNewIntent and cleared on start; while it is set, resume on a locked keyguard
     * does not reload the stored intent.
     */
    private boolean newIntentPending = false;

    /**
     * Reads the mini-app and no-transition flags here so that the manifest theme can be applied
     * before onCreate.
     */
    MiniAppHost(Activity host, ActivityBaseCalls parent, ActivityResultListener proxyListener) {
        hostActivity = host;
        fallbackHost = parent;
        resultListener = proxyListener;

        miniApp = hostActivity.getIntent().getBooleanExtra(SdkConstants.PayloadKeys.launchedAsMiniAppKey, false);
        noTransition = hostActivity.getIntent().getBooleanExtra(SdkConstants.PayloadKeys.noTransitionKey, false);

        if (isMiniApp()) {
            applyThemeFromMetaData();
        }
    }

    /**
     * Reads both flags again from the intent current at onCreate, and initializes only for mini
     * apps.
     */
    void onCreate(Bundle savedInstanceState) {
        miniApp = hostActivity.getIntent().getBooleanExtra(SdkConstants.PayloadKeys.launchedAsMiniAppKey, false);
        noTransition = hostActivity.getIntent().getBooleanExtra(SdkConstants.PayloadKeys.noTransitionKey, false);
        if (miniApp) {
            log("<162>" + savedInstanceState + "<2>");
            initialize();
        }
    }

    boolean isMiniApp() {
        return miniApp;
    }

    long getAppId() {
        return appId;
    }

    /**
     * Requests the feature only while no decor exists yet, because requestWindowFeature is
     * rejected once the window's decor has been created.
     */
    private void requestFeature(int feature) {
        View decorCandidate = hostActivity.getWindow().peekDecorView();
        if (decorCandidate == null) {
            hostActivity.requestWindowFeature(feature);
        }
    }

    /**
     * Runs once, on the first posted resume step that finds overlayLayout null. It hides the
     * activity decor and its content, builds the overlay, and then builds params, attaches, lays
     * out and adds probes in that order: attachOverlay and updateLayout both use the overlayParams
     * built first.
     */
    private void setupOverlay() {
        log("<163>");
        decorView = (ViewGroup) hostActivity.getWindow().getDecorView();
        decorView.setVisibility(View.GONE);

        overlayLayout = new FrameLayout(appContext) {

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                windowFocused = true;
            }
        };

        decorView.setFocusableInTouchMode(true);
        decorView.setFocusable(true);

        overlayWindowManager = appSession.getWindowManager();

        // Looks up the platform title id at runtime and falls back to the public
        // android.R.id.title when the lookup returns 0.
        int titleId = Resources.getSystem().getIdentifier("title", "id", "android");
        if (titleId <= 0) {
            titleId = android.R.id.title;
        }

        // overlayLayout was just created and has no children, so this lookup finds nothing and the
        // invisible placeholder with the title id is always added.
        if (overlayLayout.findViewById(titleId) == null) {
            TextView placeholder = new TextView(appContext);
            placeholder.setVisibility(View.INVISIBLE);
            placeholder.setId(titleId);
            overlayLayout.addView(placeholder);
        }

        // For example, a display scale of 2 gives 0.5, halving every x offset.
        scaleFactor = 1F / Utils2.getDisplayScale(appContext);

        // The decor's first child is treated as the content parent; it stays hidden with the decor
        // until attachOverlay shows both.
        contentParent = (ViewGroup) decorView.getChildAt(0);
        contentParent.setVisibility(View.GONE);

        overlayLayout.setBackgroundColor(Color.BLACK);
        if (themeApplied) {
            Utils2.setWindowBackground(appContext, overlayLayout);
        }

        // On Nougat and later, a 1x1 view is added to the activity's window manager with otherwise
        // default params.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            View surfaceProbe = new View(appContext);
            LayoutParams probeParams = new LayoutParams();
            probeParams.width = 1;
            probeParams.height = 1;
            windowManager.addView(surfaceProbe, probeParams);
        }

        updateOverlayParams();
        attachOverlay();
        updateLayout();
        addSizeProbes();
    }

    /**
     * When the action bar overflow menu opens, attachMenuList is posted so it runs after the
     * visibility callback has returned.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void registerMenuListener() {
        if (miniApp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && hostActivity.getActionBar() != null) {
            hostActivity.getActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {

                @Override
                public void onMenuVisibilityChanged(boolean menuVisible) {
                    if (menuVisible) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                attachMenuList();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Finds the overflow popup among the window roots. If the popup's first child is a ListView,
     * it moves that list out of the popup into its own top-left, wrap-content window in the
     * overlay window manager. Touches and keys on the list are forwarded to the popup view. A
     * placeholder added to the popup removes the list window when the popup is detached, so the
     * two close together.
     */
    private void attachMenuList() {
        MenuViewLocator menuLocator = new MenuViewLocator(hostActivity);
        final View menuView = menuLocator.findMenuPopup(menuLocator.getWindowRoots());

        if (menuView != null && ((ViewGroup) menuView).getChildAt(0) instanceof ListView) {
            final ListView listView = (ListView) ((ViewGroup) menuView).getChildAt(0);

            FrameLayout placeholder = new FrameLayout(appContext) {

                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    if (listView.getParent() != null) {
                        log("<164>");
                        overlayWindowManager.removeViewImmediate(listView);
                    }
                }
            };

            LayoutParams listParams = new LayoutParams();
            listParams.copyFrom((LayoutParams) menuView.getLayoutParams());
            // Clears the inset-decor, no-limits and in-screen flags copied from the popup's
            // params.
            listParams.flags = listParams.flags & ~(LayoutParams.FLAG_LAYOUT_INSET_DECOR | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            listParams.x = 0;
            listParams.y = 0;
            listParams.width = LayoutParams.WRAP_CONTENT;
            listParams.gravity = Gravity.TOP | Gravity.LEFT;

            listView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return menuView.onTouchEvent(event);
                }
            });

            listView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    menuView.dispatchKeyEvent(event);
                    return false;
                }
            });

            // White is set first and then replaced by the popup's background; if the popup has
            // none, the list ends up without a background.
            listView.setBackgroundColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                listView.setBackground(menuView.getBackground());
            } else {
                listView.setBackgroundDrawable(menuView.getBackground());
            }

            listParams.height = LayoutParams.WRAP_CONTENT;
            listParams.width = LayoutParams.WRAP_CONTENT;

            ((ViewGroup) listView.getParent()).removeView(listView);
            // The list was taken out of the popup just before this, since a view that still has a
            // parent cannot become a window root.
            overlayWindowManager.addView(listView, listParams);
            ((ViewGroup) menuView).addView(placeholder);
            menuView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Copies the decor's current params and turns them into a zero-size, top-left, translucent
     * window. The window watches outside touches, lets them pass to windows behind, and ignores
     * decor and system-bar insets. updateLayout fills in the real size later.
     */
    private void updateOverlayParams() {
        LayoutParams original = (LayoutParams) decorView.getLayoutParams();
        overlayParams = new LayoutParams();
        if (original != null) {
            overlayParams.copyFrom(original);
        }

        if (savedDecorParams == null) {
            savedDecorParams = new LayoutParams();
            if (original != null) {
                savedDecorParams.copyFrom(original);
            }
        }

        overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
        overlayParams.x = 0;
        overlayParams.y = 0;
        overlayParams.token = null;
        overlayParams.width = 0;
        overlayParams.height = 0;
        overlayParams.type = Utils2.getPhoneWindowType();

        overlayParams.format = PixelFormat.TRANSLUCENT;
        overlayParams.softInputMode = LayoutParams.SOFT_INPUT_ADJUST_NOTHING | LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        overlayParams.flags = overlayParams.flags | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        overlayParams.flags = overlayParams.flags & ~(LayoutParams.FLAG_LAYOUT_INSET_DECOR | LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overlayParams.flags = overlayParams.flags & ~(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    /**
     * Reverses attachOverlay: removes the overlay window and takes the decor out of it. The decor
     * is added back to the activity's window manager with the saved params and kept hidden.
     * overlayParams is reset to a non-touchable, non-focusable application window; the next attach
     * sets the type again and clears those two flags.
     */
    private void detachOverlay() {
        if (overlayAttached) {
            log("<165>");
            if (hostActivity.isFinishing()) {
                log("<166>");
            }
            if (overlayLayout.getParent() != null) {
                overlayWindowManager.removeViewImmediate(overlayLayout);
            }
            // The decor is removed only if the overlay is still its parent.
            if (decorView.getParent() == overlayLayout) {
                overlayLayout.removeView(decorView);
            }
            overlayParams.type = LayoutParams.TYPE_APPLICATION;
            overlayParams.flags = overlayParams.flags | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE;
            windowManager.addView(decorView, savedDecorParams);
            decorView.setVisibility(View.GONE);
            contentParent.setVisibility(View.GONE);

            overlayAttached = false;
        }
    }

    /**
     * Moves the decor from the activity window into overlayLayout at match-parent size. The
     * overlay is added as a touchable, focusable window of the Utils2.getWindowType type, and then
     * the decor and content are shown. The decor must leave its old window first, because a view
     * can have only one parent. Hiding the keyboard is posted for a later turn.
     */
    private void attachOverlay() {
        if (!overlayAttached) {
            log("<167>");

            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    hideKeyboard();
                }
            });

            if (decorView.getParent() != null) {
                windowManager.removeViewImmediate(decorView);
            }

            decorView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            overlayLayout.addView(decorView);

            overlayParams.type = Utils2.getWindowType(appContext);
            overlayParams.flags = overlayParams.flags & ~(LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE);

            overlayParams.token = null;
            overlayParams.softInputMode = LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

            overlayWindowManager.addView(overlayLayout, overlayParams);

            decorView.setVisibility(View.VISIBLE);
            contentParent.setVisibility(View.VISIBLE);

            log("<168>");

            overlayAttached = true;
        }
    }

    /**
     * appId and requestId stay 0 when the launch intent has no extras. updateLayout later requires
     * launchExtras.
     */
    void initialize() {
        appContext = hostActivity.getApplicationContext();
        // Created before anything else here because the later setup and lifecycle methods post
        // through it.
        mainHandler = new DelayedHandler();
        analytics = SdkAnalytics.getInstance(appContext);
        windowManager = hostActivity.getWindowManager();
        appSession = MiniAppManager.getInstance(appContext);

        Bundle extras = hostActivity.getIntent().getExtras();
        if (extras != null) {
            launchExtras = extras;
            appId = extras.getLong(SdkConstants.PayloadKeys.appIdKey, 0L);
            requestId = extras.getLong(SdkConstants.PayloadKeys.requestIdKey, 0L);

            log("<169>" + requestId);
        }

        appSession.setSessionToken(appId, startTime);
        messageHandler = new WeakHandler(this);
        initSession();

        // Unless noTransition is set, the activity's own window is hidden and kept free of soft
        // input, may show over the lock screen, and opens without animation, so that only the
        // overlay is seen.
        if (!noTransition) {
            hostActivity.setVisible(false);
            hostActivity.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_NOTHING | LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            hostActivity.getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            hostActivity.overridePendingTransition(0, 0);
        }
    }

    /**
     * A missing activity entry or a null meta-data lookup is only logged; the theme is left
     * unchanged and themeApplied stays false.
     */
    void applyThemeFromMetaData() {

        // Reads the theme set in the activity's manifest meta-data.
        try {
            PackageManager pm = hostActivity.getApplicationContext().getPackageManager();
            Bundle data = pm.getActivityInfo(new ComponentName(hostActivity.getApplicationContext(), hostActivity.getClass()), PackageManager.GET_META_DATA).metaData;
            if (data != null && data.containsKey(themeKey)) {
                int theme = data.getInt(themeKey);
                hostActivity.setTheme(theme);
                themeApplied = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Utils2.logDisabled("<170>" + e.getMessage());
        } catch (NullPointerException e) {
            Utils2.logDisabled("<171>" + e.getMessage());
        }
    }

    void onStart() {
        if (miniApp) {
            log("<172>" + appId);
            resetTransitionState();
        }
    }

    /**
     * Clears dismissing and newIntentPending on each start, so that a close or delivered intent
     * from the previous visible period does not carry over.
     */
    private void resetTransitionState() {
        dismissing = false;
        newIntentPending = false;
        if (!noTransition) {
            hostActivity.overridePendingTransition(0, 0);
        }
    }

    /**
     * peekDecorView returns null when no decor has been created yet.
     */
    private void hideKeyboard() {
        Utils2.hideKeyboard(appContext, hostActivity.getWindow().peekDecorView());
    }

    /**
     * Adds two 1-pixel, untouchable, unfocusable windows to the activity's window manager: one
     * match-parent wide at the bottom right, one match-parent tall. Their size callbacks are what
     * set screenWidth and screenHeight, through onScreenSizeChanged. The same params object is
     * reused and reshaped between the two addView calls.
     */
    private void addSizeProbes() {
        if (!sizeProbesAdded) {
            int phoneWindowType = Utils2.getPhoneWindowType();
            LayoutParams probeParams = new LayoutParams(//
                    LayoutParams.MATCH_PARENT, //
                    1, // height
                    50, // x
                    0, // y
                    phoneWindowType, //
                    LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE, //
                    PixelFormat.TRANSLUCENT);
            probeParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            widthProbe = new View(appContext) {

                @Override
                protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                    super.onSizeChanged(width, height, oldWidth, oldHeight);

                    // Compared against the stored width, so a resize that keeps the width is left
                    // to the height probe; the other dimension is taken from the other probe's
                    // current size.
                    if (width != screenWidth) {
                        onScreenSizeChanged(//
                                width, //
                                heightProbe != null ? heightProbe.getHeight() : 0);
                    }
                }
            };

            windowManager.addView(widthProbe, probeParams);
            probeParams.width = 1;
            probeParams.height = LayoutParams.MATCH_PARENT;

            heightProbe = new View(appContext) {

                @Override
                protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                    super.onSizeChanged(width, height, oldWidth, oldHeight);

                    if (height != screenHeight) {
                        onScreenSizeChanged(//
                                widthProbe != null ? widthProbe.getWidth() : 0, //
                                height);
                    }
                }
            };

            windowManager.addView(heightProbe, probeParams);
            sizeProbesAdded = true;
        }
    }

    /**
     * Guarded by sizeProbesAdded, so repeated stops and resumes add and remove the probes in
     * pairs.
     */
    private void removeSizeProbes() {
        if (sizeProbesAdded) {
            windowManager.removeView(widthProbe);
            widthProbe = null;

            windowManager.removeView(heightProbe);
            heightProbe = null;

            sizeProbesAdded = false;
        }
    }

    /**
     * Picks the portrait bundle only when the screen is taller than wide; equal sizes, including
     * the initial 0x0, count as landscape. Both launchExtras and the chosen bundle must be
     * present. Missing keys keep the previous x, y and ratio, while the margin defaults to 0 and
     * the gravity to top-left.
     */
    private void updateLayout() {
        boolean portrait = screenHeight > screenWidth;

        Bundle dims;
        if (portrait) {
            log("<173>");
            dims = launchExtras.getBundle(SdkConstants.PayloadKeys.portraitLayoutKey);
        } else {
            log("<174>");
            dims = launchExtras.getBundle(SdkConstants.PayloadKeys.landscapeLayoutKey);
        }

        contentX = dims.getInt(SdkConstants.PayloadKeys.contentXKey, contentX);
        contentY = dims.getInt(SdkConstants.PayloadKeys.contentYKey, contentY);
        widthRatio = dims.getFloat(SdkConstants.PayloadKeys.widthRatioKey, widthRatio);
        int bottomMargin = dims.getInt(SdkConstants.PayloadKeys.bottomMarginKey, 0);

        int gravity = dims.getInt(SdkConstants.PayloadKeys.gravityKey, Gravity.LEFT | Gravity.TOP);
        // Worked example: 1080x1920 with ratio 0.8, contentY 100 and bottom margin 200 gives width
        // 864 and height 1920 - 100 - 200 = 1620; contentX 50 with scaleFactor 0.5 gives x 25.
        contentWidth = (int) (screenWidth * widthRatio);
        contentHeight = screenHeight - contentY - bottomMargin;

        LayoutParams layoutParams = overlayParams;
        layoutParams.width = contentWidth;
        layoutParams.height = contentHeight;
        layoutParams.x = (int) (contentX * scaleFactor);
        layoutParams.y = contentY;
        layoutParams.gravity = gravity;

        log("<175>" + layoutParams.y + "<176>" + layoutParams.flags + "<177>" + layoutParams.width + "<178>" + layoutParams.height);
        // A detached overlay is not updated here; attachOverlay adds the window with these same
        // overlayParams, so the new size applies then.
        if (overlayAttached && overlayLayout.getParent() != null) {
            windowManager.updateViewLayout(overlayLayout, layoutParams);
        }

        // Gives the content parent the same width and height as the overlay window.
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentParent.getLayoutParams();
        contentParams.width = layoutParams.width;
        contentParams.height = layoutParams.height;
    }

    /**
     * Called from the probes: it stores the size, lays out again only once the overlay exists, and
     * records the size in analytics as height first, then width.
     */
    private void onScreenSizeChanged(int width, int height) {
        log("<179>" + width + "<180>" + height);

        screenWidth = width;
        screenHeight = height;

        if (overlayLayout != null) {
            updateLayout();
        }

        analytics.recordScreenSize(screenHeight, screenWidth);
    }

    /**
     * For a mini app, back does not finish the activity; it records the close in analytics and
     * moves the task to the back. Otherwise, the activity's own back handling runs.
     */
    void onBack() {
        if (miniApp) {
            analytics.record("User", "Sidebar Close", "User pressed back in mini app");
            hostActivity.moveTaskToBack(true);
        } else {
            fallbackHost.superOnBackPressed();
        }
    }

    /**
     * Mini apps go through requestFinish and get its dismissing result; other activities use their
     * own implementation.
     */
    boolean moveTaskToBack(boolean nonRoot) {
        if (miniApp) {
            return requestFinish(nonRoot);
        }
        return fallbackHost.superMoveTaskToBack(nonRoot);
    }

    /**
     * The first call sets dismissing, runs finishTransition at once, and posts a single close
     * under closeToken. That close calls the activity's real moveTaskToBack(false) and stores the
     * result in dismissing. Calls made while dismissing is set only log and return true. nonRoot
     * appears only in the log.
     */
    boolean requestFinish(final boolean nonRoot) {
        if (!dismissing) {
            dismissing = true;

            mainHandler.postOnce(new Runnable() {

                @Override
                public void run() {
                    dismissing = fallbackHost.superMoveTaskToBack(false);
                    log("<183>" + nonRoot + "<184>" + dismissing + "<2>");
                }
            }, closeToken);

            finishTransition();

        } else {
            log("<185>");
        }
        return dismissing;
    }

    /**
     * Posts, under backToken, a move of the task to the back that happens only if no resume has
     * set resumedFlag by then; pausing cancels it through cancelPendingPosts.
     */
    private void scheduleBackgroundFinish() {
        if (!dismissing) {
            log("<186>");

            mainHandler.postOnce(new Runnable() {

                @Override
                public void run() {
                    log("<187>" + resumedFlag);

                    if (!resumedFlag) {
                        hostActivity.moveTaskToBack(true);
                    }
                }
            }, backToken);
        }
    }

    void onPause() {
        if (miniApp) {
            log("<188>" + appId);
            cancelPendingPosts();
        }
    }

    /**
     * Drops both pending posts so that neither a queued background move nor a queued close fires
     * after the pause.
     */
    private void cancelPendingPosts() {
        mainHandler.removeAllPostsFromQueue(backToken);
        mainHandler.removeAllPostsFromQueue(closeToken);
    }

    void onStop() {
        if (miniApp) {
            log("<189>" + appId + "<190>" + (System.currentTimeMillis() - startTime));
            finishTransition();
        }
    }

    /**
     * moveToBack is true only when the activity lacks focus, the keyguard is locked and the
     * overlay has had no focus change since it was last cleared. In that case, the app is not
     * unfocused and no background move is scheduled. The body runs once per resume, guarded by
     * stopped. On Oreo and later, the overlay is detached on a later main-thread turn instead of
     * at once.
     */
    private void finishTransition() {
        boolean moveToBack = !hostActivity.hasWindowFocus() && Utils2.isKeyguardLocked(appContext) && !windowFocused;
        if (moveToBack) {
            log("<191>");
        } else {
            windowFocused = false;
        }

        if (!stopped) {
            if (!noTransition && overlayLayout != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    detachOverlay();
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            detachOverlay();
                        }
                    });
                }
            }

            if (!moveToBack) {
                appSession.unfocusApp(appId, startTime);
            }
            if (!noTransition) {
                removeSizeProbes();
                notifyFocusChanged();
                dismissDialogs();
                hostActivity.overridePendingTransition(0, 0);
            }

            if (!moveToBack) {
                scheduleBackgroundFinish();
            }

            // Marks the transition done, so a second call, such as onStop after requestFinish has
            // already run it, does nothing.
            resumedFlag = false;
            stopped = true;
        }
    }

    private void dismissDialogs() {
        // Hides and removes the popup windows
        if (dialogContainer != null) {
            // The wrapped dialog's window is only hidden, not removed; a dialog still waiting to
            // be wrapped is dismissed and forgotten.
            dialogContainer.setVisibility(View.GONE);
        }
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }

    void onRestart() {
        if (miniApp) {
            log("<192>" + appId);
        }
    }

    /**
     * Re-delivers the activity's current focus state to its onWindowFocusChanged on a later
     * main-thread turn.
     */
    private void notifyFocusChanged() {
        log("<193>");
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                hostActivity.onWindowFocusChanged(hostActivity.hasWindowFocus());
            }
        });
    }

    void onResume() {
        if (miniApp) {
            log("<194>" + appId + "<190>" + (System.currentTimeMillis() - startTime));
            restartMiniApp();
        }
    }

    /**
     * On a locked keyguard with no new intent delivered, it first applies the intent
     * MiniAppManager stored for this activity class, which can change appId and requestId. It then
     * sets the resume state and re-registers the disconnect handler. If the app is active and this
     * is its latest request, the app is focused and, unless noTransition, the overlay is built or
     * reattached on a later turn; otherwise, the task goes to the back.
     */
    private void restartMiniApp() {
        log("<195>" + appId);

        if (!newIntentPending && Utils2.isKeyguardLocked(appContext)) {
            log("<196>");
            Intent stored = appSession.getCurrentIntent(hostActivity.getComponentName().getClassName());
            if (stored != null) {
                applyNewIntent(stored);
            } else {
                log("<197>" + hostActivity.getComponentName().getClassName());
            }
        }

        resumedFlag = true;
        stopped = false;
        dismissing = false;

        initSession();

        if (!noTransition) {
            hostActivity.overridePendingTransition(0, 0);
            notifyFocusChanged();
        }

        log("<198>" + requestId + "<199>" + appSession.isLastRequest(requestId));
        log("<200>" + appId + "<199>" + appSession.isActive(appId));
        // Only proceeds when the app is active and requestId is the latest request. Otherwise the
        // task goes to the back.
        if (appSession.isActive(appId) && appSession.isLastRequest(requestId)) {
            if (!noTransition) {
                addSizeProbes();
            }

            appSession.focusApp(appId, startTime);

            if (!noTransition) {
                hideKeyboard();

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again because a stop may have run between posting and running.
                        if (resumedFlag) {
                            // The first pass builds and attaches the overlay through setupOverlay;
                            // later resumes reattach the existing one.
                            if (overlayLayout == null) {
                                setupOverlay();
                                registerMenuListener();
                            } else {
                                attachOverlay();
                            }

                            // A dialog passed to makeDialogCompatible while the overlay was
                            // detached is wrapped now.
                            if (pendingDialog != null) {
                                wrapDialog(pendingDialog);
                            }

                            updateLayout();
                        }
                    }
                });
            }

        } else {
            log("<201>");
            hostActivity.moveTaskToBack(true);
        }
    }

    void onDestroy() {
        if (miniApp) {
            log("<202>" + appId);
        }
    }

    void onNewIntent(Intent intent) {
        if (miniApp) {
            applyNewIntent(intent);
        }
    }

    // Writes the app and context information of the new intent into the activity's current intent.
    private void applyNewIntent(Intent intent) {
        // Set before the session checks, so a following resume does not replace this intent with
        // the stored one.
        newIntentPending = true;

        appId = intent.getLongExtra(SdkConstants.PayloadKeys.appIdKey, 0L);
        requestId = intent.getLongExtra(SdkConstants.PayloadKeys.requestIdKey, 0L);

        log("<203>" + requestId);
        // When the new ids are not the active app's latest request, the activity's intent is left
        // alone and the task goes to the back, but appId and requestId still hold the new values.
        if (appSession.isActive(appId) && appSession.isLastRequest(requestId)) {
            appSession.setSessionToken(appId, startTime);

            initSession();

            // Copies the current intent and overwrites only the app id, the request id and, when
            // present, the context package and URL; launchExtras, by contrast, takes the new
            // intent's whole extras bundle.
            Intent replacement = new Intent(hostActivity.getIntent());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                launchExtras = extras;
            }

            replacement.removeExtra(SdkConstants.PayloadKeys.appIdKey);
            replacement.putExtra(SdkConstants.PayloadKeys.appIdKey, intent.getLongExtra(SdkConstants.PayloadKeys.appIdKey, 0L));
            replacement.removeExtra(SdkConstants.PayloadKeys.requestIdKey);
            replacement.putExtra(SdkConstants.PayloadKeys.requestIdKey, intent.getLongExtra(SdkConstants.PayloadKeys.requestIdKey, 0L));

            if (intent.hasExtra(SdkConstants.PayloadKeys.contextPackageKey)) {
                replacement.removeExtra(SdkConstants.PayloadKeys.contextPackageKey);
                replacement.putExtra(SdkConstants.PayloadKeys.contextPackageKey, intent.getStringExtra(SdkConstants.PayloadKeys.contextPackageKey));
            }
            if (intent.hasExtra(SdkConstants.PayloadKeys.contextUrlKey)) {
                replacement.removeExtra(SdkConstants.PayloadKeys.contextUrlKey);
                replacement.putExtra(SdkConstants.PayloadKeys.contextUrlKey, intent.getStringExtra(SdkConstants.PayloadKeys.contextUrlKey));
            }

            hostActivity.setIntent(replacement);

            log("<204>" + appId);
        } else {
            log("<205>");
            hostActivity.moveTaskToBack(true);
        }
    }

    public String getLastBookmark() {
        return Utils2.getLastBookmark(appContext);
    }

    /**
     * Moves a shown dialog's content into a new FrameLayout that becomes its own overlay window
     * with the dialog's params, the overlay window type, no dimming and outside touches passed
     * through. A full-screen scrim in the activity decor, and unhandled back-key or touch-up
     * events on the new layout, call the dialog's back press. An invisible listener left in the
     * dialog's hidden decor removes the window and scrim on detach, and cancels the dialog when
     * its window turns GONE.
     */
    private void wrapDialog(final Dialog dialog) {

        final Context dialogContext = dialog.getContext();
        // Unlike makeDialogCompatible, a dialog that is not showing is only reported here, and
        // wrapping goes on.
        if (!dialog.isShowing()) {
            ErrorReporter.reportMisuse(appContext, //
                    new ZentaniaException("Dialog must be shown before calling makeDialogZentaniaCompatible"));
        }

        final ViewGroup dialogDecorView = (ViewGroup) dialog.getWindow().getDecorView();
        final FrameLayout layout = new FrameLayout(dialogContext) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                boolean handled = super.dispatchKeyEvent(event);
                if (!handled && //
                        event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dialog.onBackPressed();
                    return true;
                } else {
                    return handled;
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean handled = super.onTouchEvent(event);
                if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
                    dialog.onBackPressed();
                    return true;
                } else {
                    return handled;
                }
            }
        };

        // Scrim view: a touch triggers the dialog's back press
        final View scrim = Utils2.getFullScreenView(dialogContext);
        scrim.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.onBackPressed();
                return true;
            }
        });

        ((ViewGroup) hostActivity.getWindow().getDecorView()).addView(scrim);
        // Only the children move; the dialog's own decor stays in its window, hidden, and later
        // hosts the listener.
        Utils2.moveAllChildrenToNewParent(dialogDecorView, layout);
        Utils2.setWindowBackground(dialogContext, layout);

        LayoutParams dialogParams = new LayoutParams();
        // Relies on the dialog decor already having window layout params, which it has once the
        // dialog is showing.
        dialogParams.copyFrom((LayoutParams) dialogDecorView.getLayoutParams());
        dialogParams.type = Utils2.getWindowType(appContext);
        dialogParams.token = null;
        dialogParams.flags &= ~LayoutParams.FLAG_DIM_BEHIND;
        dialogParams.flags |= LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // Kept so that dismissDialogs can hide this window when the transition finishes.
        dialogContainer = layout;

        // Watches the original dialog window for detaching and visibility changes
        View listener = new View(dialogContext) {

            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                overlayWindowManager.removeViewImmediate(layout);

                ((ViewGroup) hostActivity.getWindow().getDecorView()).removeView(scrim);

                dialogContainer = null;

                log("<206>");
            }

            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);

                if (visibility == View.GONE) {
                    dialog.cancel();
                }

                log("<207>" + visibility);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }

            @Override
            public void draw(Canvas canvas) {
            }
        };

        listener.setWillNotDraw(true);
        listener.setVisibility(View.INVISIBLE);
        dialogDecorView.setVisibility(View.INVISIBLE);
        dialogDecorView.setWillNotDraw(true);

        overlayWindowManager.addView(layout, dialogParams);
        dialogDecorView.addView(listener);

        // Cleared here, so a pending dialog is wrapped on only one resume.
        pendingDialog = null;
    }

    /**
     * Acts only for mini apps. A dialog that is not showing throws ZentaniaException. With the
     * overlay attached, the dialog is wrapped at once. Otherwise it is kept in pendingDialog,
     * replacing any earlier one, and wrapped on the next resume that reaches the overlay.
     */
    void makeDialogCompatible(Dialog dialog) {
        log("<208>");
        if (isMiniApp()) {
            if (!dialog.isShowing()) {
                throw new ZentaniaException("Dialog must be shown before calling makeDialogZentaniaCompatible");
            }

            if (overlayAttached) {
                wrapDialog(dialog);
                pendingDialog = null;
            } else {
                // The overlay is not attached yet, so the dialog is kept to be wrapped later.
                log("<209>");
                pendingDialog = dialog;
            }
        }
    }

    /**
     * Called from initialize, on each resume and on an accepted new intent, so the handler is
     * always registered under the current appId.
     */
    private void initSession() {
        registerDisconnectHandler();
    }

    private void clearSession(long id) {
        appSession.clearHandlers(id);
    }

    /**
     * Registers for message 4, which MiniAppManager.disconnectApp sends, under appId. When it
     * arrives, finishHostActivity sends the task back only if the app is no longer active.
     */
    private void registerDisconnectHandler() {
        appSession.setHandler(appId, 4, messageHandler);
    }

    /**
     * A failure to move the task back is passed to ErrorReporter instead of being thrown out of
     * the handler.
     */
    private void finishHostActivity() {
        log("<210>" + appId);

        if (!appSession.isActive(appId)) {
            try {
                hostActivity.moveTaskToBack(true);
            } catch (Exception e) {
                ErrorReporter.report(appContext, e);
            }
        } else {
            log("<211>" + appId);
        }
    }

    /**
     * A mini app with a request code of 0 or more launches through ZentaniaProxyActivity in a new
     * task. resultListener is registered under appId to get the result. All other calls go to
     * fallbackHost, and options are dropped below Jelly Bean.
     */
    void launchActivityForResult(final Intent intent, final int requestCode, Bundle options) {
        if (requestCode >= 0 && isMiniApp()) {
            ActivityTracker activityTracker = new ActivityTracker(appContext);
            activityTracker.checkProxyActivity();

            // The target intent travels as a URI string, and its extras are also put in
            // separately.
            String intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);

            Intent proxyIntent = new Intent(appContext, ZentaniaProxyActivity.class);
            proxyIntent.putExtra(SdkConstants.ProxyKeys.appIdKey, appId);
            proxyIntent.putExtra(SdkConstants.ProxyKeys.optionsKey, options);
            proxyIntent.putExtra(SdkConstants.ProxyKeys.requestCodeKey, requestCode);
            proxyIntent.putExtra(SdkConstants.ProxyKeys.intentUriKey, intentUri);
            proxyIntent.putExtra(SdkConstants.ProxyKeys.proxyModeKey, 1);
            proxyIntent.putExtra(SdkConstants.ProxyKeys.extrasKey, intent.getExtras());

            // setFlags replaces any existing flags before new-task, exclude-from-recents and
            // clear-task are added; below Honeycomb, clear-top is added in place of clear-task.
            proxyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            proxyIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                proxyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                proxyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            // Registered under appId before the proxy is started.
            appSession.registerActivityCallback(appId, resultListener);

            hostActivity.startActivity(proxyIntent);

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                fallbackHost.superStartActivityForResult(intent, requestCode, options);
            } else {
                fallbackHost.superStartActivityForResult(intent, requestCode);
            }
        }
    }

    // ------------------------------------------------------------

    private void log(String message) {
        Utils2.logTagged("<212>", message);
    }
}
