package com.zentania.newsflash.common;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.zentania.newsflash.common.fb.FBUtils;

/**
 * The app's start: crash reporting, defaults, lifecycle tracking, Facebook, analytics, Api
 * housekeeping with the background polling, then the app's own setup. The SDK's services run in
 * their own processes, which skip all of it.
 */
public class NewsflashApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Every step below runs only in the main process.
        if (!isMainProcess()) {
            return;
        }
        ApplicationContext appContext = ApplicationContext.get(this);

        ExceptionHandler.initExceptionHandler(this);
        // Set after initExceptionHandler, so whatever default handler is in place at that point
        // becomes the previous handler that is passed in.
        Thread.setDefaultUncaughtExceptionHandler(new NewsflashExceptionHandler(appContext, Thread.getDefaultUncaughtExceptionHandler()));

        AppDefaults.init(this);

        ApplicationLifecycleHandler lifecycleHandler = new ApplicationLifecycleHandler();
        registerActivityLifecycleCallbacks(lifecycleHandler);
        registerComponentCallbacks(lifecycleHandler);

        FBUtils.getInstance().initialize(this);
        Analytics.getInstance(appContext).initApp(this);

        // All of these steps share one try, so an exception skips the Api steps after it. It does
        // not skip the app setup below.
        try {
            Api api = Api.getInstance(appContext);
            api.updateVersionCode();
            api.updateShortVersionCode();
            api.updateOriginalVersion();
            api.updateDeviceDetails();
            api.updateFirstOpenTime();
            api.removeBadArticles();
            api.migrateToFirebase();
            api.startCustomProvidersPolling();
            api.startOfferProviders();
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }

        SharedAppUtils.get().initApplication(this);
    }

    private boolean isMainProcess() {
        String processName = null;
        // From API 28 the name is read directly. Older versions scan the running processes for
        // this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                    }
                }
            }
        }
        // An unknown name counts as the main process, so setup is not skipped.
        return processName == null || TextUtils.equals(processName, getPackageName());
    }
}
