package com.zentania.sdk;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

class MiniAppManager {

	static final boolean DEBUG = false;

	private static final int MAX_BIND_ATTEMPTS = 2;
	private static final int BIND_CHECK_DELAY = 2000;
	private static final int RETRY_DELAY = 10 * 1000;

	private static final int FAILSAFE_LIMIT = 3;
	private static final int RESTART_LIMIT = 20;
	private static final long RESTART_WINDOW_MS = 15 * 1000;

	private static MiniAppManager instance = null;
	private static final Object INSTANCE_LOCK = new Object();

	private Context context;

	private boolean canSend;

	private EventBridge notifier;
	private AppStore appStore;

	private Messenger serviceMessenger = null;
	private boolean serviceUnavailable = false;
	private final Messenger replyMessenger;

	private final Object connectionLock = new Object();
	private final Object handlerLock = new Object();

	private boolean bound = false;
	int bindAttempts = 0;

	private final Hashtable<Long, AppEntry> miniApps = new Hashtable<Long, AppEntry>();
	private final ArrayList<PendingAction> pendingActions = new ArrayList<PendingAction>();
	private final ActionComparator actionComparator = new ActionComparator();

	private boolean scaledDisplay = false;

	private long activeAppId = 0;
	private long focusedAppId = 0;

	private SdkAnalytics analytics;

	private WindowManager windowManager;
	private Intent currentIntent;
	private Intent pendingIntent;
	
	private Intent serviceIntent;
	private DelayedHandler handler;
	private BroadcastReceiver actionReceiver;

	private Object handlerToken = new Object();

	private final Hashtable<Long, WeakReference<ActivityResultListener>> activityCallbacks =
			new Hashtable<Long, WeakReference<ActivityResultListener>>();

	private int restartCount = 0;
	private int crashCount = 0;

	private long lastRestartTime = 0;
	private long lastRequestId;
	private long deferUntil;

	private AppEntry lastSession;

	private boolean lowMemory = false;

	private MiniAppManager(Context context, boolean eraseExisting, boolean logAppCount) {
		this.context = context.getApplicationContext();
		log("<213>");
		this.replyMessenger = new Messenger(new MessageHandler(Looper.getMainLooper()));
		initialize(eraseExisting, logAppCount);
	}

	private void initialize(boolean eraseExisting, boolean logAppCount) {
		ErrorReporter.setEnabled(context, true);
		analytics = SdkAnalytics.getInstance(context);
		serviceIntent = new Intent(context, ZentaniaAppService.class);
		handler = new DelayedHandler(Looper.getMainLooper());

		canSend = PlatformChecks.isLegacy(context) || PlatformChecks.hasOverlayPermission(context);

		registerActionReceiver();
		context.stopService(serviceIntent);
		registerCallbacks(context);
		appStore = new AppStore(context);
		loadSavedApps(eraseExisting);
		if (logAppCount && !miniApps.isEmpty()) {
			log("<214>" + miniApps.size() + "<215>");
		}
	}

	private void registerCallbacks(Context context) {
		notifier = EventBridge.getInstance(context);

		notifier.setContextEnteredSink(new WindowTask() {
			@Override
			public void run() {
				long appId = (Long) args[0];
				String referringApp = (String) args[1];
				String sdkVersion = (String) args[2];

				if (miniApps.containsKey(appId)) {
					AppEntry app = miniApps.get(appId);
					if (!TextUtils.equals(referringApp,
							app.app.contentIntent.getStringExtra(SdkConstants.PayloadKeys.contextPackageKey))) {
						app.app.contentIntent.removeExtra(SdkConstants.PayloadKeys.contextPackageKey);
						app.app.contentIntent.putExtra(SdkConstants.PayloadKeys.contextPackageKey, referringApp);
						appStore.update(app);
					}
					if (!app.started) {
						log("<216>" + appId);
						startApp(appId);
					}
				}
			}
		});

		notifier.setContextLeftSink(new WindowTask() {
			@Override
			public void run() {
				long appId = (Long) value;
				if (miniApps.containsKey(appId) && miniApps.get(appId).started) {
					log("<217>" + appId);
					stopApp(appId);
				}
			}
		});
	}

	EventBridge getNotifier() {
		return notifier;
	}

	void flushSessions() {
		synchronized (miniApps) {
			for (AppEntry entry : miniApps.values()) {
				notifier.sendEvent(entry);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		unbindUiService();
		try {
			if (actionReceiver != null) {
				context.unregisterReceiver(actionReceiver);
			}
			if (serviceIntent != null) {
				context.stopService(serviceIntent);
			}
		} catch (IllegalArgumentException e) {
		}
		log("<135>");
		super.finalize();
	}

	static MiniAppManager getInstance(Context context, boolean eraseExisting, boolean logAppCount) {
		synchronized (INSTANCE_LOCK) {
			if (instance == null) {
				instance = new MiniAppManager(context, eraseExisting, logAppCount);
			}
		}
		return instance;
	}

	static MiniAppManager getInstance(Context context, boolean eraseExisting) {
		return getInstance(context, eraseExisting, false);
	}

	static MiniAppManager getInstance(Context context) {
		return getInstance(context, false);
	}

	static MiniAppManager getInstance(boolean refreshToken, Context context) {
		return getInstance(context, false);
	}

	private boolean checkRestartLoop() {
		boolean crashdetected = true;
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastRestartTime < RESTART_WINDOW_MS) {
			restartCount++;
		} else {
			restartCount = 1;
			crashCount = 0;
			lowMemory = false;
		}
		if (restartCount == RESTART_LIMIT) {
			log("<222>");
			analytics.record("Fail", "UI Agent Keeps Restarting", "Is low on memory = " + lowMemory);
			restartCount = 0;
		}
		if (crashCount == FAILSAFE_LIMIT) {
			analytics.record("Fail", "UI Agent Crash Restart Failsafe", "Is low on memory = " + lowMemory);
			crashCount = 0;
		} else {
			crashdetected = false;
		}
		lastRestartTime = currentTime;
		return crashdetected;
	}

	void markLowMemory() {
		log("<223>");
		lowMemory = true;
	}

	private void bindUiService() {
		String service = ZentaniaUIService.getServicePackage(context);
		if (service != null) {
			log("<224>" + service);
			Intent intent = new Intent(ZentaniaUIService.getBindAction(context));
			intent.putExtra(SdkConstants.PayloadKeys.sdkVersionKey, ZentaniaSDKInfo.ZENTANIA_SDK_VERSION);
			intent.putExtra(SdkConstants.PayloadKeys.senderPackageKey, context.getPackageName());
			intent.setComponent(new ComponentName(service, ZentaniaUIService.class.getName()));
			try {
				bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e) {
				bound = false;
				ErrorReporter.report(context, e);
			}
		} else {
			bound = false;
		}
		if (bound) {
			scheduleBindRetry();
			if (serviceMessenger == null) {
				serviceUnavailable = true;
			}
			log("<225>");
		} else {
			String latestSdkPackage = Utils2.getLatestSdkPackage(context);
			if (!TextUtils.equals(latestSdkPackage, service)) {
				log("<226>" + latestSdkPackage);
				ZentaniaReceiver.sendUiToggle(context, latestSdkPackage, true);
			} else {
				log("<227>" + RETRY_DELAY + "<228>");
				ZentaniaReceiver.sendUiToggle(context, latestSdkPackage, true);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (connectionLock) {
							if (bindAttempts < MAX_BIND_ATTEMPTS) {
								bindAttempts++;
								log("<229>" + bindAttempts + "<230>");
								bindUiService();
							}
						}
					}
				}, RETRY_DELAY);
			}
		}
	}

	private void unbindUiService() {
		if (bound) {
			context.unbindService(serviceConnection);
		}
		synchronized (connectionLock) {
			serviceMessenger = null;
		}
		bound = false;
		serviceUnavailable = false;
		log("<231>");
	}

	private void scheduleBindRetry() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (connectionLock) {
					if (bound && serviceMessenger == null && bindAttempts < MAX_BIND_ATTEMPTS) {
						bindAttempts++;
						log("<229>" + bindAttempts + "<230>");
						bindUiService();
					} else if (bindAttempts == MAX_BIND_ATTEMPTS && bound && serviceMessenger == null) {
						log("<232>" + MAX_BIND_ATTEMPTS + "<233>");
						unbindUiService();
					}
				}
			}
		}, BIND_CHECK_DELAY);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (connectionLock) {
				serviceMessenger = new Messenger(service);
				bindAttempts = 0;
			}
			serviceUnavailable = false;

			log("<218>" + name);

			if (!name.getPackageName().equals(context.getPackageName())) {
				if (Utils2.getSdkVersionCode(context, name.getPackageName()) > 0) {
					log("<219>" + name.getPackageName());
					ZentaniaUIService.setServiceEnabled(context, true);
					requestServiceInit();
				} else {
					queueResumeActions();
					flushPendingActions();
					ZentaniaUIService.setServiceEnabled(context, false);
				}
			} else {
				queueResumeActions();
				flushPendingActions();
			}

			if (miniApps.isEmpty()) {
				stopIfIdle();
			}

			Utils2.recordEvent(context, "UI Service Connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			log("<220>");
			synchronized (connectionLock) {
				serviceMessenger = null;
			}
			if (bound && !checkRestartLoop()) {
				bindUiService();
			} else {
				log("<221>");
				unbindUiService();
			}
			disconnectAll();
			Utils2.recordEvent(context, "UI Service Disconnected");
		}
	};
	
	void setSessionToken(long appId, long token) {
		AppEntry entry = miniApps.get(appId);
		if (entry != null) {
			entry.sessionToken = token;
		}
	}
	
	long addMiniApp(ZentaniaMiniApp app) {
		long appId = app.appId = generateAppId();
		log("<234>" + app.appId);
		context.startService(serviceIntent);
		AppEntry entry = createSession(context, app);
		entry.createdAt = new Date();
		entry.lastUsed = new Date();
		synchronized (miniApps) {
			miniApps.put(entry.appId, entry);
		}
		refreshDisplayScale();
		entry.awaitingAck = true;
		entry.launching = true;
		notifier.sendEvent(entry);
		if (Preferences.shouldOpen(context, entry)) {
			startApp(entry.app.appId);
		}
		appStore.save(entry);
		return appId;
	}

	private AppEntry createSession(Context context, ZentaniaMiniApp app) {
		AppEntry entry = new AppEntry();
		entry.appId = app.getAppId();
		switch (app.type) {
		case 1:
			entry.app = new ZentaniaPopOutMiniApp(app);
			break;
		case 2:
			entry.app = new ZentaniaNotificationMiniApp(app);
			break;
		case 3:
			entry.app = new ZentaniaPersistentMiniApp(app);
			break;
		case 4:
			entry.app = new ExternalMiniApp(app);
			break;
		case 6:
			entry.app = new ZentaniaHomeMiniApp(app);
			break;
		default:
			entry.app = new ZentaniaMiniApp(app);
			break;
		}
		if (entry.app.icon == null) {
			try {
				String packageName = context.getPackageName();
				PackageManager packageManager = context.getPackageManager();
				if (packageManager == null || packageName == null) {
					return entry;
				}
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
				if (packageInfo == null || packageInfo.applicationInfo == null) {
					return entry;
				}
				int icon = packageInfo.applicationInfo.icon;
				entry.app.setIcon(context, icon);
			} catch (PackageManager.NameNotFoundException e) {
				log("<235>");
			}
		}
		return entry;
	}

	// Random non-zero id, taken as an unsigned 32-bit value
	private long generateAppId() {
		int mhash = 0;
		while (mhash == 0) {
			mhash = UUID.randomUUID().hashCode();
		}
		return Long.parseLong(Integer.toBinaryString(mhash), 2);
	}

	private void loadSavedApps(boolean eraseExisting) {
		ArrayList<AppEntry> apps;
		if (eraseExisting) {
			apps = appStore.load();
			appStore.clear();
		} else {
			apps = appStore.loadAll();
		}
		if (apps != null) {
			for (AppEntry entry : apps) {
				synchronized (miniApps) {
					miniApps.put(entry.appId, entry);
				}
				if (Preferences.shouldOpen(context, entry)) {
					startApp(entry.appId);
				}
			}
			if (!apps.isEmpty()) {
				context.startService(serviceIntent);
			}
		}
	}

	private void startApp(long appId) {
		if (miniApps.containsKey(appId)) {
			AppEntry app = miniApps.get(appId);
			app.started = true;
			Bundle bundle = buildAppBundle(appId);
			sendMessage(1, bundle, app.lastUsed);
		}
	}

	private Bundle buildAppBundle(long appId) {
		return AppEntry.toBundle(miniApps.get(appId));
	}

	private void queueResumeActions() {
		synchronized (miniApps) {
			if (miniApps.size() > 0) {
				for (final long appId : miniApps.keySet()) {
					if (miniApps.get(appId).started) {
						PendingAction action =
								new PendingAction(new Runnable() {
									@Override
									public void run() {
										startApp(appId);
									}
								}, miniApps.get(appId).lastUsed);
						synchronized (pendingActions) {
							pendingActions.add(action);
						}
					}
				}
			}
		}
	}

	private void flushPendingActions() {
		synchronized (pendingActions) {
			Collections.sort(pendingActions, actionComparator);
			for (PendingAction action : pendingActions) {
				action.runnable.run();
			}
			pendingActions.clear();
		}
		sendAppList();
	}

	private void sendAppList() {
		Bundle bundle = new Bundle();
		long[] ids = new long[miniApps.keySet().size()];
		int i = 0;
		for (long id : miniApps.keySet()) {
			ids[i] = id;
			i++;
		}
		bundle.putLongArray(SdkConstants.PayloadKeys.appIdsKey, ids);
		sendMessage(402, bundle, new Date());
		log("<236>");
	}

	private void launchApp(Bundle data) {
		final long appId = data.getLong(SdkConstants.PayloadKeys.appIdKey);
		if (miniApps.containsKey(appId)) {
			activeAppId = appId;
			focusedAppId = 0;
			lastRequestId = data.getLong(SdkConstants.PayloadKeys.requestIdKey);
			log("<237>" + lastRequestId);
			AppEntry entry = miniApps.get(appId);
			if (Preferences.isBrowserSession(entry) &&
					entry.app.contextFilter.labels.contains("Browser Application") &&
					Utils2.hasPermission(context, Manifest.permission.READ_HISTORY_BOOKMARKS)) {
				entry.app.contentIntent.removeExtra(SdkConstants.PayloadKeys.contextUrlKey);
				entry.app.contentIntent.putExtra(SdkConstants.PayloadKeys.contextUrlKey, Utils2.getLastBrowserEntry(context));
			}
			Intent intent = new Intent(entry.app.contentIntent);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
					Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtras(data);
			intent.putExtra(SdkConstants.PayloadKeys.appIdKey, appId);
			intent.putExtra(SdkConstants.PayloadKeys.launchedAsMiniAppKey, true);
			log("<238>" + appId);
			currentIntent = intent;
			if (windowManager != null) {
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ErrorReporter.report(context, e);
					unfocusApp(appId, lastRequestId);
				}
			} else {
				pendingIntent = intent;
			}
		}
	}

	synchronized void attachWindowManager(WindowManager windowManager) {
		log("<239>" + windowManager + "<2>");
		if (this.windowManager == null) {
			this.windowManager = windowManager;
		}
		if (pendingIntent != null) {
			log("<240>" + pendingIntent.getLongExtra(SdkConstants.PayloadKeys.appIdKey, -1));
			context.startActivity(pendingIntent);
			pendingIntent = null;
		}
	}

	synchronized WindowManager getWindowManager() {
		return windowManager;
	}

	void runWithWindowManager(WindowManager windowManager, WindowTask callback) {
		if (windowManager != null) {
			callback.value = windowManager;
			callback.run();
		}
	}

	void removeApp(long appId, boolean removeFromUi, boolean broadcastRemoval) {
		log("<241>" + appId);
		if (miniApps.containsKey(appId)) {
			if (removeFromUi) {
				analytics.record("Developer", "Remove MiniApp", String.valueOf(miniApps.get(appId).app.type));
				pauseApp(appId);
			}
			if (broadcastRemoval) {
				broadcastUserRemoved(appId);
			}
			detachSession(appId);
			if (miniApps.isEmpty() && !serviceUnavailable) {
				stopIfIdle();
			}
		}
	}

	private void broadcastUserRemoved(long appId) {
		Intent broadcast = new Intent(SdkConstants.ActionNames.userRemovedAction);
		broadcast.setPackage(context.getPackageName());
		broadcast.putExtra(SdkConstants.AppIdExtra.appIdExtra, appId);
		context.sendBroadcast(broadcast);
	}

	private void detachSession(long appId) {
		log("<242>" + appId);
		if ((!miniApps.containsKey(activeAppId) || activeAppId == appId ||
				!miniApps.get(activeAppId).app.className.equals(miniApps.get(appId).app.className))) {
			disconnectApp(appId);
		}
		lastSession = miniApps.get(appId);
		notifier.sendAppRemoved(lastSession);
		synchronized (miniApps) {
			miniApps.remove(appId);
		}
		appStore.remove(appId);
	}

	void pauseApp(long appId) {
		log("<243>" + appId);
		if (miniApps.containsKey(appId) && miniApps.get(appId).started) {
			synchronized (miniApps) {
				miniApps.get(appId).started = false;
			}
			Bundle data = new Bundle();
			data.putLong(SdkConstants.PayloadKeys.appIdKey, appId);
			sendMessage(3, data, new Date());
		}
	}

	void stopApp(long appId) {
		log("<244>" + appId);
		if (miniApps.containsKey(appId) && miniApps.get(appId).started) {
			synchronized (miniApps) {
				miniApps.get(appId).started = false;
			}
			Bundle data = new Bundle();
			data.putLong(SdkConstants.PayloadKeys.appIdKey, appId);
			sendMessage(6, data, new Date());
		}
	}

	private boolean allAppsInactive() {
		for (Enumeration<Long> e = miniApps.keys(); e.hasMoreElements(); ) {
			long pickedKey = e.nextElement();
			if (miniApps.get(pickedKey).started) {
				return false;
			}
		}
		return true;
	}

	private void stopIfIdle() {
		log("<245>");
		if (!serviceUnavailable) {
			context.stopService(serviceIntent);
			unbindUiService();
		}
		currentIntent = null;
		pendingIntent = null;
	}

	private void disconnectApp(long appId) {
		if (miniApps.containsKey(appId)) {
			log("<246>" + appId);
			if (activeAppId == appId) {
				activeAppId = 0;
			}
			sendToHandler(appId, 4, null);
		}
	}

	private void disconnectAll() {
		Enumeration<Long> keysIter = miniApps.keys();
		while (keysIter.hasMoreElements()) {
			disconnectApp(keysIter.nextElement());
		}
	}

	boolean isActive(long appId) {
		return activeAppId == appId;
	}

	boolean isLastRequest(long requestId) {
		return lastRequestId == requestId;
	}

	private void sendToHandler(long appId, int what, Bundle data) {
		if (miniApps.containsKey(appId)) {
			AppEntry entry = miniApps.get(appId);
			if (entry.handlers != null && entry.handlers.containsKey(what)) {
				Handler handler = entry.handlers.get(what);
				Message message = handler.obtainMessage(what);
				message.setData(data);
				message.sendToTarget();
			} else {
				log("<247>" + what + "<248>" + appId);
			}
		}
	}

	int getBadgeCount(long appId) {
		return miniApps.get(appId).app.notificationBadgeNumber;
	}

	boolean updateApp(long appId, ZentaniaMiniApp model, boolean propagate) {
		if (miniApps.containsKey(appId)) {
			AppEntry entry = miniApps.get(appId);
			model.appId = appId;
			entry.launching = propagate;
			if (propagate) {
				entry.lastUsed = new Date();
			}
			entry.app = model;
			appStore.update(entry);
			entry.lastIntent = null;
			notifier.sendEvent(entry);
			if (Preferences.shouldOpen(context, entry)) {
				if (entry.started) {
					pushApp(appId);
				} else {
					startApp(appId);
				}
			} else {
				stopApp(appId);
			}
			return true;
		} else {
			return false;
		}
	}

	private void pushApp(long appId) {
		if (miniApps.containsKey(appId)) {
			AppEntry entry = miniApps.get(appId);
			entry.started = true;
			Bundle data = buildAppBundle(appId);
			sendMessage(5, data, entry.lastUsed);
		}
	}

	private void sendMessage(final int what, final Bundle bundle, final Date timeStamp) {
		log("<249>" + what + "<250>" + bundle.getLong(SdkConstants.PayloadKeys.appIdKey));
		if (!canSend) {
			log("<251>");
			return;
		}
		Message msg = Message.obtain();
		msg.what = what;
		msg.replyTo = replyMessenger;
		String packageName = context.getPackageName();
		if (!TextUtils.isEmpty(packageName)) {
			bundle.putString(SdkConstants.PayloadKeys.senderPackageKey, packageName);
			msg.setData(bundle);
		} else {
			ErrorReporter.report(context, new RuntimeException("epn"));
			return;
		}
		if (!bound) {
			log("<252>");
			bindUiService();
		}
		try {
			if (serviceMessenger != null) {
				serviceMessenger.send(msg);
				long appId = bundle.getLong(SdkConstants.PayloadKeys.appIdKey);
				log("<253>" + what + "<250>" + appId);
				if (miniApps.get(appId) != null) {
					miniApps.get(appId).awaitingAck = false;
					miniApps.get(appId).launching = false;
				}
				if (what == 1 && appId == 0) {
					log("<254>" + appId);
					ErrorReporter.report(context, new RuntimeException("aim"));
				}
			} else if (what != 1) {
				// Not connected yet: retry once the service is bound
				log("<255>");
				Runnable action = new Runnable() {
					@Override
					public void run() {
						sendMessage(what, bundle, timeStamp);
					}
				};
				synchronized (pendingActions) {
					pendingActions.add(new PendingAction(action, timeStamp));
				}
			}
		} catch (RemoteException e) {
			logException(e);
		}
	}

	private boolean hasDisplayScaleChanged() {
		return scaledDisplay != Utils2.isScaledDisplay(context);
	}

	void refreshDisplayScale() {
		if (hasDisplayScaleChanged()) {
			logDisplayScaleChange(!scaledDisplay);
		}
	}

	private void logDisplayScaleChange(boolean scaled) {
		logStatic("<74>");
	}

	void notifyAppVisible(long appId) {
		if (miniApps.containsKey(appId)) {
			log("<256>" + appId);
			Bundle data = new Bundle();
			data.putLong(SdkConstants.PayloadKeys.appIdKey, appId);
			sendMessage(101, data, new Date());
		}
	}

	void focusApp(final long appId, long sessionToken) {
		if (isSessionValid(appId, sessionToken) && activeAppId == appId) {
			log("<257>" + appId);
			focusedAppId = appId;
			Bundle data = new Bundle();
			data.putLong(SdkConstants.PayloadKeys.appIdKey, appId);
			data.putLong(SdkConstants.PayloadKeys.requestIdKey, lastRequestId);
			synchronized (miniApps) {
				if (miniApps.containsKey(appId)) {
					miniApps.get(appId).focused = true;
					if (miniApps.get(appId).app.notificationBadgeNumber != 0) {
						miniApps.get(appId).app.notificationBadgeNumber = 0;
						appStore.updateBadge(appId, 0);
					}
				}
			}
			sendMessage(102, data, new Date());
			if (deferUntil != 0) {
				log("<258>");
				handler.removeAllPostsFromQueue(handlerToken);
				deferUntil = 0;
			}
		} else {
			log("<259>" + appId + "<260>");
		}
	}

	boolean isSessionValid(long appId, long token) {
		AppEntry entry = miniApps.get(appId);
		if (entry != null && entry.sessionToken == token) {
			return true;
		}
		return lastSession != null && lastSession.sessionToken == token;
	}

	void notifyFocusChange(long appId, long token, boolean active) {
		if (isSessionValid(appId, token) && focusedAppId == appId) {
			log("<261>" + active + "<262>" + lastRequestId + "<263>" + appId + "<264>");
			Bundle data = new Bundle();
			data.putLong(SdkConstants.PayloadKeys.appIdKey, appId);
			data.putBoolean(SdkConstants.PayloadKeys.activeKey, active);
			data.putLong(SdkConstants.PayloadKeys.requestIdKey, lastRequestId);
			sendMessage(104, data, new Date());
		} else {
			log("<265>" + appId + "<266>" + active + "<260>");
		}
	}

	void unfocusApp(final long appId, long token) {
		log("<267>" + appId + "<268>" + focusedAppId + "<269>" + activeAppId);
		if (isSessionValid(appId, token) && focusedAppId == appId && (activeAppId == appId || activeAppId == 0)) {
			if (deferUntil != 0 && SystemClock.uptimeMillis() < deferUntil) {
				handler.removeAllPostsFromQueue(handlerToken);
				log("<270>");
				handler.postAtTime(new Runnable() {
					@Override
					public void run() {
						log("<271>");
						deferUntil = 0;
						unfocusApp(appId, token);
					}
				}, handlerToken, deferUntil);
			} else {
				log("<272>" + appId + "<264>");
				Bundle data = new Bundle();
				data.putLong(SdkConstants.PayloadKeys.appIdKey, appId);
				data.putLong(SdkConstants.PayloadKeys.requestIdKey, lastRequestId);
				synchronized (miniApps) {
					if (miniApps.containsKey(appId)) {
						miniApps.get(appId).focused = false;
					}
				}
				sendMessage(103, data, new Date());
				activeAppId = 0;
				focusedAppId = 0;
			}
		} else {
			log("<272>" + appId + "<260>");
		}
	}

	void removeAllApps() {
		log("<273>");
		if (miniApps.size() > 0) {
			for (Enumeration<Long> e = miniApps.keys(); e.hasMoreElements(); ) {
				long appId = e.nextElement();
				if (activeAppId == appId) {
					lastSession = miniApps.get(appId);
				}
				disconnectApp(appId);
			}
			synchronized (miniApps) {
				notifier.sendAllRemoved(miniApps.values());
				miniApps.clear();
			}
			sendCloseAll();
			appStore.clearAll();
			if (!serviceUnavailable) {
				stopIfIdle();
			}
		}
	}

	private void sendCloseAll() {
		Bundle data = new Bundle();
		data.putString(SdkConstants.PayloadKeys.senderPackageKey, context.getPackageName());
		sendMessage(302, new Bundle(), new Date());
	}

	ArrayList<ZentaniaMiniApp> getMiniApps() {
		synchronized (miniApps) {
			ArrayList<ZentaniaMiniApp> arrayList = new ArrayList<ZentaniaMiniApp>();
			for (Enumeration<Long> e = miniApps.keys(); e.hasMoreElements(); ) {
				arrayList.add(getMiniApp(e.nextElement()));
			}
			return arrayList;
		}
	}

	ZentaniaMiniApp getMiniApp(long appId) {
		ZentaniaMiniApp app = null;
		if (miniApps.containsKey(appId)) {
			synchronized (miniApps) {
				switch (miniApps.get(appId).app.type) {
				case 1:
					app = new ZentaniaPopOutMiniApp(miniApps.get(appId).app);
					break;
				case 2:
					app = new ZentaniaNotificationMiniApp(miniApps.get(appId).app);
					break;
				case 3:
					app = new ZentaniaPersistentMiniApp(miniApps.get(appId).app);
					break;
				case 4:
					app = new ExternalMiniApp(miniApps.get(appId).app);
					break;
				case 6:
					app = new ZentaniaHomeMiniApp(miniApps.get(appId).app);
					break;
				default:
					app = new ZentaniaMiniApp(miniApps.get(appId).app);
					break;
				}
			}
		}
		return app;
	}

	void requestServiceInit() {
		sendMessage(501, new Bundle(), new Date());
	}

	void setHandler(long appId, int what, Handler handler) {
		if (miniApps.containsKey(appId)) {
			AppEntry app = miniApps.get(appId);
			synchronized (handlerLock) {
				if (app.handlers == null) {
					app.handlers = new Hashtable<Integer, Handler>();
				}
				app.handlers.remove(what);
				app.handlers.put(what, handler);
			}
		}
	}

	void clearHandlers(long appId) {
		if (miniApps.containsKey(appId)) {
			AppEntry app = miniApps.get(appId);
			if (app.handlers != null) {
				synchronized (handlerLock) {
					app.handlers.clear();
				}
			}
		}
	}

	boolean hasAllHandlers(long appId) {
		if (miniApps.containsKey(appId)) {
			AppEntry e = miniApps.get(appId);
			if (e.handlers != null) {
				Enumeration<Handler> handlerIter = e.handlers.elements();
				boolean allSet = true;
				while (handlerIter.hasMoreElements()) {
					if (handlerIter.nextElement() == null) {
						allSet = false;
					}
				}
				return allSet;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private void registerActionReceiver() {
		actionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(SdkConstants.ActionNames.uiServiceStartedAction)) {
					log("<274>");
					if (hasVisibleApp()) {
						bindUiService();
					}
				} else if (intent.getAction().equals(SdkConstants.ActionNames.uiServiceStoppedAction)) {
					log("<275>");
					unbindUiService();
				} else if (intent.getAction().equals(SdkConstants.ActionNames.uiServiceCrashedAction)) {
					log("<276>");
					crashCount++;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(SdkConstants.ActionNames.uiServiceStartedAction);
		filter.addAction(SdkConstants.ActionNames.uiServiceStoppedAction);
		filter.addAction(SdkConstants.ActionNames.uiServiceCrashedAction);
		context.registerReceiver(actionReceiver, filter, SdkConstants.ActionNames.aabPermission, null);
	}

	private boolean hasVisibleApp() {
		synchronized (miniApps) {
			for (AppEntry entry : miniApps.values()) {
				if (entry.started) {
					return true;
				}
			}
			return false;
		}
	}

	private void handleUiReady() {
		log("<277>");
	}

	void extendUiDeadline() {
		deferUntil = SystemClock.uptimeMillis() + 1000L;
	}

	void registerActivityCallback(final long appId, ActivityResultListener callback) {
		activityCallbacks.put(appId, new WeakReference<ActivityResultListener>(callback));
	}

	void dispatchActivityResult(long appId, int requestCode, int resultCode, Intent data) {
		if (activityCallbacks.containsKey(appId) && activityCallbacks.get(appId) != null &&
				activityCallbacks.get(appId).get() != null) {
			activityCallbacks.get(appId).get().onResult(requestCode, resultCode, data);
			activityCallbacks.remove(appId);
			confirmAppReady(appId);
		}
	}

	void confirmAppReady(final long appId) {
		log("<278>");
		if (miniApps.containsKey(appId)) {
			if (!miniApps.get(appId).started) {
				startApp(appId);
			}
			Bundle data = new Bundle();
			data.putLong(SdkConstants.PayloadKeys.appIdKey, appId);
			sendMessage(2, data, new Date());
		}
	}

	void sendTestPing() {
		log("<279>");
		Bundle data = new Bundle();
		data.putLong(SdkConstants.PayloadKeys.appIdKey, -1001L);
		sendMessage(2, data, new Date());
	}

	long getFocusedAppId() {
		return focusedAppId;
	}

	void log(String message) {
		Utils2.logTagged("<280>", message);
	}

	static void logStatic(String message) {
		Utils2.logWithPrefix("<280>", message);
	}

	static void logException(Exception e) {
		Utils2.logException("<280>", e);
	}

	public Intent getCurrentIntent(String className) {
		if (currentIntent != null && currentIntent.getComponent().getClassName().equals(className)) {
			return currentIntent;
		}
		return null;
	}

	class MessageHandler extends Handler {

		MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				if (Utils2.canDrawOverlays(context)) {
					launchApp(msg.getData());
				} else {
					removeApp(msg.getData().getLong(SdkConstants.PayloadKeys.appIdKey), true, true);
				}
				break;
			case 3:
				removeApp(msg.getData().getLong(SdkConstants.PayloadKeys.appIdKey), false, true);
				break;
			case 4:
				disconnectApp(msg.getData().getLong(SdkConstants.PayloadKeys.appIdKey));
				break;
			case 403:
				handleUiReady();
				break;
			default:
				break;
			}

		}

	}

	class PendingAction {
		Runnable runnable;
		Date date;

		PendingAction(Runnable runnable, Date timeStamp) {
			this.runnable = runnable;
			this.date = timeStamp;
		}
	}

	class ActionComparator implements Comparator {
		private ActionComparator() {
		}

		@Override
		public int compare(Object a, Object b) {
			return this.compareActions((PendingAction) a, (PendingAction) b);
		}

		public int compareActions(PendingAction action1, PendingAction action2) {
			Date date1 = action1.date;
			Date date2 = action2.date;
			return date1.compareTo(date2);
		}
	}
}
