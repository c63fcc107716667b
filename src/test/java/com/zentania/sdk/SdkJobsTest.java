package com.zentania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

/** The SDK on its own, in a plain Application: the app's start, with what earlier tests left in its singletons, stays out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkJobsTest {

	public static class MiniActivity extends ZentaniaActivities.AppCompatActivity {
	}

	/** Singletons that a test dropped, kept reachable so that their finalizers don't reach into a later test. */
	private static final List<Object> DROPPED = new ArrayList<>();

	private Application app;
	private ZentaniaUIService ui;
	private Thread.UncaughtExceptionHandler jvmHandler;
	private Throwable chained;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the SDK's singletons outlive a test; a new process starts without them
		for (Class<?> c : new Class<?>[] {Zentania.class, MiniAppManager.class, EventBridge.class, DelayedHandler.class,
				CrashUploader.class, SdkAnalytics.class, Preferences.class}) {
			// Each singleton is dropped so getInstance builds a fresh one, as in a new process.
			setStatic(c, "instance", null);
		}
		setStatic(ZentaniaAppService.class, "created", false);
		jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Records the throwable that the SDK's crash handler passes on to the previous default
		// handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained = e);
		// Bubbles are overlay windows and need this permission.
		ShadowSettings.setCanDrawOverlays(true);
		// the overlay redraws on every frame while it is expanded: frames must take time
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// Binds this service instance so the SDK's bind calls reach it.
		ui = startUiService();
	}

	@After
	public void tearDown() {
		// Puts back the JVM's handler so the SDK's crash handler does not outlive the test.
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
	}

	@Test
	public void addedMiniAppShowsBubbleThatUpdateAndRemoveChange() {
		long id = addMiniApp(5, "Hello");
		ZentaniaUIService.Bubble bubble = ui.bubbles.get(id);
		assertNotNull(bubble.view.getParent());
		// The bubble lives in an overlay window of the SDK's window type.
		assertEquals(Utils2.getWindowType(app), ((WindowManager.LayoutParams) bubble.view.getLayoutParams()).type);
		assertEquals(5, bubble.state.badge);
		assertEquals("Hello", bubble.text);
		assertEquals(View.VISIBLE, bubble.speech.getVisibility());

		Zentania zentania = Zentania.getInstance(app);
		ZentaniaMiniApp changed = zentania.getMiniApp(id);
		changed.notificationBadgeNumber = 6;
		changed.notificationText = "News";
		// The update with notify keeps the same bubble and changes its badge and text.
		assertTrue(zentania.updateMiniAppAndNotify(id, changed));
		idle(200);
		assertSame(bubble, ui.bubbles.get(id));
		assertEquals(6, bubble.state.badge);
		assertEquals("News", bubble.text);
		changed.contentText = "3 new articles";
		// Without notify only the stored mini app changes; the notification is built from it.
		zentania.updateMiniApp(id, changed);
		Notification built = zentania.buildNotification(id).build();
		assertEquals(changed.contentTitle.toString(), built.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("3 new articles", built.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A tap on the notification opens the mini app's own activity.
		assertEquals(MiniActivity.class.getName(), shadowOf(built.contentIntent).getSavedIntent().getComponent().getClassName());

		long other = addMiniApp(1, "");
		// A plain mini app, not a persistent one, gets a bubble too.
		long base = zentania.addMiniApp(new ZentaniaMiniApp(app, new Intent(app, MiniActivity.class), 0));
		idle(1000);
		assertTrue(ui.bubbles.containsKey(base));
		zentania.removeMiniApp(id);
		idle(200);
		assertFalse(ui.bubbles.containsKey(id));
		assertNull(bubble.view.getParent());
		assertTrue(ui.bubbles.containsKey(other));
		zentania.removeAllMiniApps();
		idle(200);
		assertTrue(ui.bubbles.isEmpty());
	}

	@Test
	public void persistentMiniAppsSurviveRestartAndComeBackOnBoot() throws Exception {
		long id = addMiniApp(3, "x");

		// A fresh manager has to read the mini app back from storage, as after a restart.
		setStatic(MiniAppManager.class, "instance", null);
		ZentaniaMiniApp restored = MiniAppManager.getInstance(app).getMiniApp(id);
		assertTrue(restored instanceof ZentaniaPersistentMiniApp);
		assertEquals(3, restored.notificationBadgeNumber);

		setStatic(MiniAppManager.class, "instance", null);
		// New UI service and manager; the boot broadcast must bring the bubble back with its
		// badge.
		ui = startUiService();
		new ZentaniaReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(1000);
		assertEquals(3, ui.bubbles.get(id).state.badge);
	}

	@Test
	public void tapOpensMiniAppActivityInOverlayWindow() {
		long id = addMiniApp(2, "x");
		MiniActivity activity = tapAndOpen(id);

		// Opening the mini app clears its badge, both in the SDK and on the bubble.
		assertEquals(0, Zentania.getInstance(app).getMiniAppNotificationBadge(id));
		assertEquals(0, ui.bubbles.get(id).state.badge);
		assertTrue(activity.isStartedByZentania());
		assertEquals(id, activity.getZentaniaAppId());
		// The activity's decor view is hosted inside an overlay window of the SDK's type.
		ViewGroup overlay = (ViewGroup) activity.getWindow().getDecorView().getParent();
		assertNotNull(overlay.getParent());
		assertEquals(Utils2.getWindowType(app), ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
	}

	@Test
	public void dialogMadeCompatibleShowsInOverlay() {
		MiniActivity activity = tapAndOpen(addMiniApp(2, "x"));
		TextView content = new TextView(activity);
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(content);
		dialog.show();

		activity.makeDialogZentaniaCompatible(dialog);

		// Climbs to the top of the content's view tree.
		View root = content;
		while (root.getParent() instanceof View) {
			root = (View) root.getParent();
		}
		// The content has moved out of the dialog's window into an overlay, and the dialog's own
		// window is hidden.
		assertFalse(root == dialog.getWindow().getDecorView());
		assertEquals(Utils2.getWindowType(app), ((WindowManager.LayoutParams) root.getLayoutParams()).type);
		assertEquals(View.INVISIBLE, dialog.getWindow().getDecorView().getVisibility());
	}

	@Test
	public void draggingBubbleToDismissZoneBroadcastsUserRemoved() {
		long id = addMiniApp(1, "x");
		View view = ui.bubbles.get(id).view;
		DisplayMetrics screen = app.getResources().getDisplayMetrics();
		// r is half the bubble's width; presses at (r, r) fall inside it.
		int r = view.getLayoutParams().width / 2;
		// released half past the left edge, with no fling: the window is trimmed to the screen
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r, r, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, 0, screen.heightPixels / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 0, screen.heightPixels / 2f, 0));
		WindowManager.LayoutParams released = (WindowManager.LayoutParams) view.getLayoutParams();
		// Half the bubble hangs past the left edge: x is 0 and the width is cut to r.
		assertEquals(0, released.x);
		assertEquals(r, released.width);
		idle(1000);

		down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r, r, 0));
		// Second drag: released at the middle of the width and 95% of the height, in the dismiss
		// zone.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE,
				screen.widthPixels / 2f, screen.heightPixels * 0.95f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP,
				screen.widthPixels / 2f, screen.heightPixels * 0.95f, 0));
		idle(200);

		assertFalse(ui.bubbles.containsKey(id));
		Intent removed = null;
		// Keeps the last USER_REMOVED_MINI_APP broadcast; removed stays null if none was sent.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (Zentania.Consts.USER_REMOVED_MINI_APP.equals(sent.getAction())) {
				removed = sent;
			}
		}
		// The broadcast names the dragged mini app, and the SDK has forgotten it.
		assertEquals(id, removed.getLongExtra(Zentania.Consts.APP_ID, 0));
		assertNull(Zentania.getInstance(app).getMiniApp(id));
	}

	@Test
	public void contextReportsReachTheMiniAppWithPackageAndUrlInPlace() {
		long id = addMiniApp(1, "x");
		Intent entered = new Intent(SdkConstants.ACTION_NAME).putExtra("com.zentania.sdk.p28", "com.zentania.sdk.tcc1")
				.putExtra("com.zentania.sdk.p1", id).putExtra(Zentania.Consts.CONTEXT_PACKAGE, "com.example.reader")
				.putExtra("com.zentania.sdk.contextUrl", "http://localhost/page");
		// The first report stores the reporting package in the mini app's content intent.
		new ZentaniaReceiver().onReceive(app, entered);
		assertEquals("com.example.reader", Zentania.getInstance(app).getMiniApp(id).getContentIntent()
				.getStringExtra(Zentania.Consts.CONTEXT_PACKAGE));

		Intent left = new Intent(SdkConstants.ACTION_NAME).putExtra("com.zentania.sdk.p28", "com.zentania.sdk.tcc2")
				.putExtra("com.zentania.sdk.p1", id);
		// The second report for the same id takes the bubble away.
		new ZentaniaReceiver().onReceive(app, left);
		idle(200);
		assertFalse(ui.bubbles.containsKey(id));
	}

	@Test
	public void contextServiceRunsInForegroundUnderItsNotificationId() {
		ZentaniaContextService service = Robolectric.buildService(ZentaniaContextService.class).create().startCommand(0, 1).get();
		// Once started, the service runs in the foreground under this fixed notification id.
		assertEquals(7116613, shadowOf(service).getLastForegroundNotificationId());
		service.onDestroy();
	}

	@Test
	public void otherAppShowingTheSdkActionIsNotLoaded() {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		ResolveInfo show = new ResolveInfo();
		show.activityInfo = new ActivityInfo();
		show.activityInfo.packageName = other.packageName;
		show.activityInfo.name = "com.example.other.Show";
		// Another installed package answers the SDK's show action.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Utils2.getShowAction(app)), show);

		// It is listed among SDK packages, but without a readable SDK version it is not chosen as
		// the latest; this app is.
		assertTrue(Utils2.getSdkPackageNames(app).contains(other.packageName));
		assertNull(Utils2.getSdkVersion(app, other.packageName));
		assertEquals(app.getPackageName(), Utils2.getLatestSdkPackage(app));
	}

	@Test
	public void uncaughtSdkCrashReachesCrashHandlerAndUploader() {
		Zentania.getInstance(app);
		// Getting the SDK instance installs its CrashHandler as the default.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashHandler);
		// setBubbleSize(5) throws; that exception serves as the crash to report.
		ZentaniaException crash = assertThrows(ZentaniaException.class,
				() -> new ZentaniaPersistentMiniApp(app, new Intent(app, MiniActivity.class)).setBubbleSize(5));

		handler.uncaughtException(Thread.currentThread(), crash);

		// The handler passes the crash on to the handler it replaced.
		assertSame(crash, chained);
		SharedPreferences reports = app.getSharedPreferences("zentania_crashes", Context.MODE_PRIVATE);
		Set<String> queued = reports.getStringSet("queue", null);
		assertEquals(1, queued.size());
		// One report is queued under its own key, and its text names the failing method.
		assertTrue(reports.getString(queued.iterator().next(), "").contains("setBubbleSize"));
	}

	@Test
	public void missingApiKeyNoticeIsPosted() {
		Zentania.getInstance(app);
		// Time is let pass so that a notice posted for later shows up.
		idle(600);
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(34050);
		assertEquals("Missing Zentania API key", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	private ZentaniaUIService startUiService() {
		// Requests to bind ZentaniaUIService now get this instance's binder.
		ZentaniaUIService service = Robolectric.buildService(ZentaniaUIService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZentaniaUIService.class),
				service.onBind(null));
		return service;
	}

	private long addMiniApp(int badge, String text) {
		ZentaniaPersistentMiniApp miniApp = new ZentaniaPersistentMiniApp(app, new Intent(app, MiniActivity.class));
		miniApp.setIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		miniApp.notificationBadgeNumber = badge;
		miniApp.notificationText = text;
		// Lets the user drag the bubble away, as the dismiss test does.
		miniApp.allowUserToDismiss(true);
		long id = Zentania.getInstance(app).addMiniApp(miniApp);
		// Gives the bubble time to appear.
		idle(1000);
		return id;
	}

	private MiniActivity tapAndOpen(long id) {
		Robolectric.buildService(ZentaniaAppService.class).create();
		View view = ui.bubbles.get(id).view;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A down and an up 50 ms apart read as a tap, which opens the mini app.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle(200);

		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(MiniActivity.class.getName(), launch.getComponent().getClassName());
		// The launch intent carries the mini app's id.
		assertEquals(id, launch.getLongExtra("com.zentania.sdk.p1", 0));
		assertTrue(launch.getBooleanExtra("com.zentania.sdk.p36", false));
		assertNotNull(launch.getBundleExtra("com.zentania.sdk.p2"));
		// the host keeps the activity's own window hidden, so it is not made visible
		MiniActivity activity = Robolectric.buildActivity(MiniActivity.class, launch).create().start().resume().get();
		idle(200);
		return activity;
	}

	/**
	 * Lets ms pass in frame-sized steps, so what a task posts for later runs in time too.
	 */
	private static void idle(long ms) {
		// Steps of 16 ms, one frame each; idle(200) runs 13 steps, 208 ms in all.
		for (long passed = 0; passed < ms; passed += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// The old value stays reachable in DROPPED; the field must be static.
		DROPPED.add(field.get(null));
		field.set(null, value);
	}
}
