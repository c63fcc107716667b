package com.zentania.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The bubble UI service. SDK apps bind it and send their mini apps over a Messenger; it shows a
 * bubble (with badge and speech bubble) for each one on an overlay, and answers taps (what 2, with
 * the layout of the mini app's window), dismissals (what 3) and init requests (what 403).
 */
public class ZentaniaUIService extends Service {

    /**
     * Name of the preferences file that holds the service-enabled switch.
     */
    private static final String PREFS = "uprf";
    /**
     * Speech bubble time when the app gives no positive snooze duration.
     */
    private static final int SPEECH_MS = 5000;
    private static final int FADE_MS = 120;
    /**
     * Alpha of the dim layer during a drag: 136 of 255, about half.
     */
    private static final int DIM_ALPHA = 0x88;

    /**
     * One shown mini app.
     */
    class Bubble implements BubbleView.BubbleListener {
        final long appId;
        final String packageName;
        final BubbleView view;
        final BubbleState state;
        final SpeechBubble speech;
        Messenger replyTo;
        boolean dismissible;
        String text = "";

        /**
         * The state's size is set before it is used for the speech anchor, the window size and the
         * start position.
         */
        Bubble(AppEntry entry, String packageName) {
            appId = entry.appId;
            this.packageName = packageName;
            state = new BubbleState(ZentaniaUIService.this, handler, entry.app.getBubbleSize());
            state.setScreenSize(screenWidth, screenHeight);
            speech = new SpeechBubble(ZentaniaUIService.this, handler);
            speech.onSizeChanged(screenWidth, screenHeight);
            speech.setAnchorOffset(state.getWidth() / 2);
            view = new BubbleView(ZentaniaUIService.this, windowManager, this);
            view.setModel(state);
            view.setAnimator(overlay);
            view.setScreenSize(screenWidth, screenHeight);
            // Not focusable, so key input stays with the app behind; no limits lets the window
            // reach past the screen edges.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(state.getWidth(), state.getHeight(),
                    Utils2.getWindowType(ZentaniaUIService.this),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // With TOP|LEFT gravity the params' x and y are offsets from the screen's top left
            // corner.
            params.gravity = Gravity.TOP | Gravity.LEFT;
            view.setLayoutParams(params);
            // Start position: x is the screen width less half the bubble width, y a quarter of the
            // screen height. Example: 1080x1920 with a 160 px bubble gives 1000, 480.
            state.moveTo(screenWidth - state.getWidth() / 2, screenHeight / 4);
            overlay.addElement(state.element);
            overlay.addElement(speech);
            view.setShown(true);
            windowManager.addView(view, params);
            view.syncClickable();
            view.clampToScreen();
        }

        /**
         * Runs for every show message, new bubble or old. The speech shows only when notify is set
         * and the text is not empty; a null text counts as empty. The text is stored either way.
         */
        void update(AppEntry entry, boolean notify) {
            dismissible = entry.app.dismissible;
            state.setLook(entry.app);
            view.invalidate();
            String newText = entry.app.notificationText != null ? entry.app.notificationText.toString() : "";
            if (notify && !TextUtils.isEmpty(newText)) {
                // The app's snooze duration is used as the display time in milliseconds.
                showSpeech(newText, entry.app.notificationSnoozeDuration > 0 ? entry.app.notificationSnoozeDuration : SPEECH_MS);
            }
            text = newText;
        }

        /**
         * The hide is posted with this bubble as its token, and hideSpeech removes every post for
         * that token.
         */
        void showSpeech(String newText, long durationMs) {
            speech.setText(newText);
            speech.onPositionChanged(state.getCenterX(true), state.getCenterY(true));
            // The fade always starts from 0, even when the speech is already showing.
            speech.animateAlpha(0, FADE_MS, 255, null);
            overlay.refreshExpansion();
            handler.clearAndPost(new Runnable() {
                @Override
                public void run() {
                    hideSpeech();
                }
            }, durationMs, this);
        }

        void hideSpeech() {
            handler.removeAllPostsFromQueue(this);
            // Fades out from the current alpha, so a hide during the fade-in does not jump.
            speech.animateAlpha(speech.m_alpha, FADE_MS, 0, new AnimationCallback(handler) {
                @Override
                void onComplete(boolean isOk) {
                    overlay.refreshExpansion();
                }
            });
        }

        /**
         * Runs on the bubble directly or from removeBubble's post. The parent check keeps a second
         * call from removing the window again.
         */
        void remove() {
            hideSpeech();
            view.setShown(false);
            if (view.getParent() != null) {
                windowManager.removeViewImmediate(view);
            }
            // The array is rebuilt together with the list; without that, the array still holds the
            // removed elements.
            synchronized (overlay.m_elements) {
                overlay.m_elements.remove(state.element);
                overlay.m_elements.remove(speech);
                overlay.m_elementArray = overlay.m_elements.toArray(new OverlayElement[overlay.m_elements.size()]);
            }
            overlay.refreshExpansion();
        }

        @Override
        public void onAttach() {
        }

        @Override
        public void onPress() {
            // A press hides the speech bubble.
            hideSpeech();
        }

        @Override
        public void onRelease() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onClick() {
            // Reply what 2. The request id is the uptime in ms at the tap; portrait and landscape
            // share one layout bundle.
            Bundle layout = windowLayout();
            Bundle data = new Bundle();
            data.putLong(SdkConstants.PayloadKeys.appIdKey, appId);
            data.putLong(SdkConstants.PayloadKeys.requestIdKey, SystemClock.uptimeMillis());
            data.putBundle(SdkConstants.PayloadKeys.portraitLayoutKey, layout);
            data.putBundle(SdkConstants.PayloadKeys.landscapeLayoutKey, layout);
            reply(this, 2, data);
        }

        @Override
        public void onDragStart() {
            fade.fadeIn(DIM_ALPHA, null);
            overlay.refreshExpansion();
        }

        @Override
        public void onDragEnd(boolean cancelled) {
            // The dim layer drops to 0 at once.
            fade.animateAlphaTo(0, 0, null);
            overlay.refreshExpansion();
            // Dismissed only when the drag was not cancelled, the app allows it and the centre
            // ends in the dismiss zone.
            if (!cancelled && dismissible && inDismissZone(state.getCenterX(false), state.getCenterY(false))) {
                // The bubble leaves the table first; reply still works, since this object keeps
                // its replyTo.
                removeBubble(appId);
                Bundle data = new Bundle();
                data.putLong(SdkConstants.PayloadKeys.appIdKey, appId);
                reply(this, 3, data);
            }
        }

        /**
         * The mini app's window: below the bubble row, 90% of the width, centred.
         */
        private Bundle windowLayout() {
            Bundle layout = new Bundle();
            layout.putInt(SdkConstants.PayloadKeys.contentXKey, 0);
            // The window starts one bubble height down, e.g. y 160 for a 160 px bubble; x and the
            // bottom margin are 0.
            layout.putInt(SdkConstants.PayloadKeys.contentYKey, state.getHeight());
            layout.putInt(SdkConstants.PayloadKeys.bottomMarginKey, 0);
            layout.putFloat(SdkConstants.PayloadKeys.widthRatioKey, 0.9f);
            layout.putInt(SdkConstants.PayloadKeys.gravityKey, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            return layout;
        }
    }

    /**
     * Keyed by app id alone: a second package using the same id updates the same bubble.
     */
    final Hashtable<Long, Bubble> bubbles = new Hashtable<Long, Bubble>();

    private DelayedHandler handler;
    private WindowManager windowManager;
    AnimatedUIView overlay;
    FadeOverlay fade;
    private int screenWidth;
    private int screenHeight;

    /**
     * Messages are handled on the main looper, so all bubble work runs on the UI thread.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onAppMessage(msg);
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        handler = DelayedHandler.getInstance();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The screen size is read once, at creation.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        overlay = new AnimatedUIView(this, windowManager, null);
        fade = new FadeOverlay(this, handler);
        // The fade layer is added first, ahead of every bubble's elements.
        overlay.addElement(fade);
        overlay.resize(screenWidth, screenHeight);
        Utils2.sendUiServiceStarted(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Removed directly rather than through removeBubble, so the windows are gone before the
        // overlay is destroyed.
        for (Bubble bubble : new ArrayList<Bubble>(bubbles.values())) {
            bubble.remove();
        }
        bubbles.clear();
        overlay.destroy();
        Utils2.sendUiServiceStopped(this);
        super.onDestroy();
    }

    /**
     * Codes: 1 and 5 show a bubble, 3 and 6 remove one, 102 focuses, 103 unfocuses, 302 removes
     * all of the sender's bubbles, 402 keeps only the listed ids, 501 is answered with 403. Other
     * codes are ignored.
     */
    void onAppMessage(Message msg) {
        Bundle data = msg.getData();
        String packageName = data.getString(SdkConstants.PayloadKeys.senderPackageKey);
        // 0 when the message carries no app id.
        long appId = data.getLong(SdkConstants.PayloadKeys.appIdKey);
        switch (msg.what) {
            case 1:
            case 5:
                // What 1 always notifies; what 5 notifies only while launching.
                showBubble(AppEntry.fromBundle(data), packageName, msg.replyTo, msg.what == 1 || data.getBoolean(SdkConstants.PayloadKeys.launchingKey));
                break;
            case 3:
            case 6:
                removeBubble(appId);
                break;
            case 102:
                // Ignored when the id has no bubble.
                if (bubbles.containsKey(appId)) {
                    bubbles.get(appId).hideSpeech();
                    // the SDK clears the badge of the app it focuses
                    bubbles.get(appId).state.badge = 0;
                    bubbles.get(appId).view.invalidate();
                    bubbles.get(appId).view.setBubbleFocusable(true);
                }
                break;
            case 103:
                if (bubbles.containsKey(appId)) {
                    bubbles.get(appId).view.setBubbleFocusable(false);
                }
                break;
            case 302:
                // Iterates a copy, because removeBubble changes the table during the loop.
                for (Bubble bubble : new ArrayList<Bubble>(bubbles.values())) {
                    if (TextUtils.equals(bubble.packageName, packageName)) {
                        removeBubble(bubble.appId);
                    }
                }
                break;
            case 402:
                long[] ids = data.getLongArray(SdkConstants.PayloadKeys.appIdsKey);
                for (Bubble bubble : new ArrayList<Bubble>(bubbles.values())) {
                    // A null list removes nothing. binarySearch needs sorted input, so a sorted
                    // copy is made for each bubble checked.
                    if (TextUtils.equals(bubble.packageName, packageName) && ids != null
                            && Arrays.binarySearch(sorted(ids), bubble.appId) < 0) {
                        removeBubble(bubble.appId);
                    }
                }
                break;
            case 501:
                // Without a reply messenger there is no one to answer, so the request is dropped.
                if (msg.replyTo != null) {
                    send(msg.replyTo, 403, new Bundle());
                }
                break;
            default:
                break;
        }
    }

    private void showBubble(AppEntry entry, String packageName, Messenger replyTo, boolean notify) {
        // The first message for an id creates the bubble with that message's package; later
        // messages do not change it.
        Bubble bubble = bubbles.get(entry.appId);
        if (bubble == null) {
            bubble = new Bubble(entry, packageName);
            bubbles.put(entry.appId, bubble);
        }
        // A null replyTo keeps the messenger from an earlier message.
        if (replyTo != null) {
            bubble.replyTo = replyTo;
        }
        bubble.update(entry, notify);
    }

    /**
     * The window goes after the layout updates the bubble view has already posted.
     */
    private void removeBubble(long appId) {
        // The table entry goes at once, so a show arriving before the post runs creates a new
        // bubble.
        final Bubble bubble = bubbles.remove(appId);
        if (bubble != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bubble.remove();
                }
            });
        }
    }

    /**
     * The centre must be within a sixth of the width of the middle and below 85% of the height.
     * Example: 1080x1920 gives x 361 to 719 and y over 1632.
     */
    private boolean inDismissZone(int x, int y) {
        return Math.abs(x - screenWidth / 2) < screenWidth / 6 && y > screenHeight * 0.85f;
    }

    private void reply(Bubble bubble, int what, Bundle data) {
        // An app that never sent a reply messenger gets no reply.
        if (bubble.replyTo != null) {
            send(bubble.replyTo, what, data);
        }
    }

    private void send(Messenger target, int what, Bundle data) {
        Message message = Message.obtain(null, what);
        message.setData(data);
        try {
            target.send(message);
        } catch (RemoteException e) {
            // A failed send is reported, not thrown, so a dead app cannot stop the service.
            ErrorReporter.report(this, e);
        }
    }

    private static long[] sorted(long[] ids) {
        // Sorts a clone, so the caller's array keeps its order.
        long[] copy = ids.clone();
        Arrays.sort(copy);
        return copy;
    }

    /**
     * The package whose UI service this app binds: its own when enabled, else the newest SDK app's.
     */
    static String getServicePackage(Context context) {
        if (isServiceEnabled(context)) {
            return context.getPackageName();
        }
        return Utils2.getLatestSdkPackage(context);
    }

    static String getBindAction(Context context) {
        // The context is not used; every app gets the same action.
        return "com.zentania.sdk." + SdkConstants.ActionNames.bindUiAction;
    }

    static boolean isServiceEnabled(Context context) {
        // Enabled unless set otherwise; the default is true.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SdkConstants.UiPrefKeys.serviceEnabledKey, true);
    }

    static void setServiceEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(SdkConstants.UiPrefKeys.serviceEnabledKey, enabled).apply();
    }
}
