package com.zentania.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class ZentaniaReceiver extends BroadcastReceiver {

    static final boolean DEBUG = false;

    private Context context;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        this.intent = intent;

        SdkFlags.setEnabled(this.context, true);

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            handleBootCompleted();
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            handlePackageReplaced();
        } else if (intent.getAction().equals("com.zentania.sdk.ZENTANIA_ACTION")) {
            String command = intent.getStringExtra("com.zentania.sdk.p28");
            if (command != null) {
                if (command.equals("com.zentania.sdk.trb1")) {
                    handleUiToggle();
                } else if (command.equals("com.zentania.sdk.trb2")) {
                    handleRestartRequest();
                } else if (command.equals("com.zentania.sdk.trb3")) {
                    handlePerformanceReport();
                } else if (command.equals("com.zentania.sdk.trb4")) {
                    handlePreferenceUpdate();
                } else if (command.equals("com.zentania.sdk.tcc1")) {
                    handleContextEntered();
                } else if (command.equals("com.zentania.sdk.tcc2")) {
                    handleContextLeft();
                } else if (command.equals("com.zentania.sdk.tcc3")) {
                    handleFlushSessions();
                }
            } else {
                logInfo("<284>");
            }
        }
    }

    private void handleBootCompleted() {
        logDebug("<285>");
        MiniAppManager.getInstance(context.getApplicationContext(), true);
    }

    private void handlePackageReplaced() {
        if (intent.getData() != null) {
            final String packageName = intent.getData().getSchemeSpecificPart();

            if (TextUtils.equals(packageName, context.getPackageName())) {
                logDebug("<286>");
                MiniAppManager.getInstance(context.getApplicationContext());
            }
        }
    }

    private void handleRestartRequest() {
        logDebug("<287>");
        MiniAppManager.getInstance(context.getApplicationContext());
    }

    private void handleUiToggle() {
        logDebug("<288>");
        if (intent.getBooleanExtra("com.zentania.sdk.p29", true)) {
            if (ZentaniaUIService.isServiceEnabled(context) == false) {
                ZentaniaUIService.setServiceEnabled(context, true);
                Utils2.sendUiServiceStarted(context);
            }
        } else {
            if (ZentaniaUIService.isServiceEnabled(context)) {
                MiniAppManager.getInstance(context).requestServiceInit();
            }
        }
    }

    private void handlePerformanceReport() {
        if (intent.getStringExtra("com.zentania.sdk.p4").equals(context.getPackageName()) == false) {
            logDebug("<289>" + intent.getLongExtra("com.zentania.sdk.p30", 0L));

            final RemotePreferences taserRemotePreferences = new RemotePreferences("uprf", context.getApplicationContext());
            taserRemotePreferences.put("uiprf2", intent.getLongExtra("com.zentania.sdk.p31", 0L));
            taserRemotePreferences.put("uiprf1", intent.getLongExtra("com.zentania.sdk.p30", 0L));
            taserRemotePreferences.commit();
        }
    }

    private void handlePreferenceUpdate() {
        final String preferencesId = intent.getStringExtra("com.zentania.sdk.p40");
        final String key = intent.getStringExtra("com.zentania.sdk.p37");
        final int type = intent.getIntExtra("com.zentania.sdk.p39", 0);
        final String packageName = intent.getStringExtra("com.zentania.sdk.p4");

        final RemotePreferences remotePreferences = new RemotePreferences(preferencesId, context);

        if (TextUtils.equals(context.getPackageName(), packageName) == false && preferencesId != null && key != null && type != 0) {
            logDebug("<290>" + key);
            // Value type: 1 int, 2 String, 3 long, 4 boolean, 5 float
            switch (type) {
                case 1:
                    remotePreferences.put(key, intent.getIntExtra("com.zentania.sdk.p38", 0));
                    break;
                case 2:
                    remotePreferences.put(key, intent.getStringExtra("com.zentania.sdk.p38"));
                    break;
                case 3:
                    remotePreferences.put(key, intent.getLongExtra("com.zentania.sdk.p38", 0));
                    break;
                case 4:
                    remotePreferences.put(key, intent.getBooleanExtra("com.zentania.sdk.p38", false));
                    break;
                case 5:
                    remotePreferences.put(key, intent.getFloatExtra("com.zentania.sdk.p38", 0));
            }
            remotePreferences.commit();
        }
    }

    private void handleContextEntered() {
        logDebug("<291>");

        final long appId = intent.getLongExtra("com.zentania.sdk.p1", 0L);
        final String nextPackage = intent.getStringExtra("com.zentania.sdk.contextPackage");
        final String nextUrl = intent.getStringExtra("com.zentania.sdk.contextUrl");
        MiniAppManager.getInstance(context).getNotifier().forwardContextEntered(appId, nextUrl, nextPackage);
    }

    private void handleContextLeft() {
        logDebug("<292>");

        final long appId = intent.getLongExtra("com.zentania.sdk.p1", 0L);
        MiniAppManager.getInstance(context).getNotifier().forwardContextLeft(appId);
    }

    private void handleFlushSessions() {
        logDebug("<293>");
        MiniAppManager.getInstance(context).flushSessions();
    }

    static void sendUiToggle(Context context, String packageName, boolean enabled) {
        final Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb1");
        intent.putExtra("com.zentania.sdk.p29", enabled);
        intent.setComponent(new ComponentName(packageName, ZentaniaReceiver.class.getName()));
        context.sendBroadcast(intent);
    }

    static void sendRestart(Context context, String packageName) {
        final Intent intent = new Intent("com.zentania.sdk.ZENTANIA_ACTION");
        intent.putExtra("com.zentania.sdk.p28", "com.zentania.sdk.trb2");
        intent.setComponent(new ComponentName(packageName, ZentaniaReceiver.class.getName()));
        context.sendBroadcast(intent);
    }

    void logDebug(String text) {
        Utils2.logTagged("<294>", text);
    }

    void logInfo(String text) {
        Utils2.logWithPrefix("<294>", text);
    }
}
