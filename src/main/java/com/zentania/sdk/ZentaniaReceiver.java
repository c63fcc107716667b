/*
 * Receives system broadcasts and the SDK's own broadcasts, and sends each one to a handler that
 * gets the mini-app manager, toggles the UI service, forwards context events or writes values into
 * remote preferences. onReceive first stores the context and intent in fields and marks the SDK
 * enabled. It then dispatches on the action and, for the SDK action, on a command string extra.
 * The handlers read those fields, so they rely on onReceive having set them. The static send
 * methods build SDK-action broadcasts that this receiver class decodes, addressed to the copy of
 * it inside a given package.
 */
package com.zentania.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class ZentaniaReceiver extends BroadcastReceiver {

    static final boolean DEBUG = false;

    /**
     * Overwritten on every onReceive call and read by every handler below; intent is read only by
     * the handlers that need extras.
     */
    private Context context;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        this.intent = intent;

        // Runs before dispatch, so every broadcast marks the SDK enabled, including actions that
        // match no branch below.
        SdkFlags.setEnabled(this.context, true);

        // Actions are checked in order: boot, package replaced, then the SDK action; any other
        // action does nothing after the enable step.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            handleBootCompleted();
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            handlePackageReplaced();
        } else if (intent.getAction().equals(SdkConstants.ACTION_NAME)) {
            String command = intent.getStringExtra(SdkConstants.PayloadKeys.commandKey);
            // An unrecognized command string matches no branch and is dropped silently; only a
            // missing command extra is logged.
            if (command != null) {
                if (command.equals(SdkConstants.ActionNames.toggleUiCommand)) {
                    handleUiToggle();
                } else if (command.equals(SdkConstants.ActionNames.restartCommand)) {
                    handleRestartRequest();
                } else if (command.equals(SdkConstants.ActionNames.performanceReportCommand)) {
                    handlePerformanceReport();
                } else if (command.equals(SdkConstants.ActionNames.preferenceUpdateCommand)) {
                    handlePreferenceUpdate();
                } else if (command.equals(SdkConstants.ActionNames.contextEnteredCommand)) {
                    handleContextEntered();
                } else if (command.equals(SdkConstants.ActionNames.contextLeftCommand)) {
                    handleContextLeft();
                } else if (command.equals(SdkConstants.ActionNames.flushSessionsCommand)) {
                    handleFlushSessions();
                }
            } else {
                logInfo("<284>");
            }
        }
    }

    private void handleBootCompleted() {
        logDebug("<285>");
        // Boot uses the two-argument getInstance with true, while the other handlers use the
        // one-argument form.
        MiniAppManager.getInstance(context.getApplicationContext(), true);
    }

    private void handlePackageReplaced() {
        if (intent.getData() != null) {
            // For this action the data URI's scheme-specific part is the replaced package's name.
            final String packageName = intent.getData().getSchemeSpecificPart();

            // Acts only when the replaced package is this app itself; TextUtils.equals returns
            // false rather than throwing if the name is null.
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
        // A missing extra defaults to true, so a bare toggle command enables the UI service.
        if (intent.getBooleanExtra(SdkConstants.PayloadKeys.uiEnabledKey, true)) {
            // Enabling and the started notification happen only on a change from disabled, so
            // repeated enable broadcasts send no further notifications.
            if (ZentaniaUIService.isServiceEnabled(context) == false) {
                ZentaniaUIService.setServiceEnabled(context, true);
                Utils2.sendUiServiceStarted(context);
            }
        } else {
            if (ZentaniaUIService.isServiceEnabled(context)) {
                // The disable request does not switch the service off here; it asks the manager
                // for a service init while the service is enabled.
                MiniAppManager.getInstance(context).requestServiceInit();
            }
        }
    }

    private void handlePerformanceReport() {
        // Reports sent by this same package are ignored, so an app does not record its own
        // broadcast.
        if (intent.getStringExtra(SdkConstants.PayloadKeys.senderPackageKey).equals(context.getPackageName()) == false) {
            logDebug("<289>" + intent.getLongExtra(SdkConstants.PayloadKeys.payloadKey30, 0L));

            final RemotePreferences uiPreferences = new RemotePreferences("uprf", context.getApplicationContext());
            // Missing extras are stored as 0; commit persists both values together.
            uiPreferences.put(SdkConstants.UiPrefKeys.uiPrefKey2, intent.getLongExtra(SdkConstants.PayloadKeys.payloadKey31, 0L));
            uiPreferences.put(SdkConstants.UiPrefKeys.uiPrefKey1, intent.getLongExtra(SdkConstants.PayloadKeys.payloadKey30, 0L));
            uiPreferences.commit();
        }
    }

    private void handlePreferenceUpdate() {
        final String preferencesId = intent.getStringExtra(SdkConstants.PayloadKeys.preferencesIdKey);
        final String key = intent.getStringExtra(SdkConstants.PayloadKeys.preferenceNameKey);
        final int type = intent.getIntExtra(SdkConstants.PayloadKeys.preferenceTypeKey, 0);
        final String packageName = intent.getStringExtra(SdkConstants.PayloadKeys.senderPackageKey);

        // Built before the checks; nothing is written unless they all pass.
        final RemotePreferences remotePreferences = new RemotePreferences(preferencesId, context);

        // Type 0 is the default for an absent type extra, so a broadcast without a type is
        // rejected along with own-package, missing-id and missing-key broadcasts.
        if (TextUtils.equals(context.getPackageName(), packageName) == false && preferencesId != null && key != null && type != 0) {
            logDebug("<290>" + key);
            // Value type: 1 int, 2 String, 3 long, 4 boolean, 5 float
            switch (type) {
                // A missing value extra stores 0, false or 0f. A type outside 1 to 5, such as 6,
                // matches no case, yet commit still runs with nothing put.
                case 1:
                    remotePreferences.put(key, intent.getIntExtra(SdkConstants.PayloadKeys.preferenceValueKey, 0));
                    break;
                case 2:
                    remotePreferences.put(key, intent.getStringExtra(SdkConstants.PayloadKeys.preferenceValueKey));
                    break;
                case 3:
                    remotePreferences.put(key, intent.getLongExtra(SdkConstants.PayloadKeys.preferenceValueKey, 0));
                    break;
                case 4:
                    remotePreferences.put(key, intent.getBooleanExtra(SdkConstants.PayloadKeys.preferenceValueKey, false));
                    break;
                case 5:
                    remotePreferences.put(key, intent.getFloatExtra(SdkConstants.PayloadKeys.preferenceValueKey, 0));
            }
            remotePreferences.commit();
        }
    }

    private void handleContextEntered() {
        logDebug("<291>");

        final long appId = intent.getLongExtra(SdkConstants.PayloadKeys.appIdKey, 0L);
        final String nextPackage = intent.getStringExtra(SdkConstants.PayloadKeys.contextPackageKey);
        final String nextUrl = intent.getStringExtra(SdkConstants.PayloadKeys.contextUrlKey);
        // A missing app id arrives as 0, and a missing URL or package arrives as null. Note the
        // order: URL before package.
        MiniAppManager.getInstance(context).getNotifier().forwardContextEntered(appId, nextUrl, nextPackage);
    }

    private void handleContextLeft() {
        logDebug("<292>");

        final long appId = intent.getLongExtra(SdkConstants.PayloadKeys.appIdKey, 0L);
        MiniAppManager.getInstance(context).getNotifier().forwardContextLeft(appId);
    }

    private void handleFlushSessions() {
        logDebug("<293>");
        MiniAppManager.getInstance(context).flushSessions();
    }

    /**
     * The explicit component limits delivery to this receiver class in packageName; there,
     * onReceive routes it to handleUiToggle with the flag.
     */
    static void sendUiToggle(Context context, String packageName, boolean enabled) {
        final Intent intent = new Intent(SdkConstants.ACTION_NAME);
        intent.putExtra(SdkConstants.PayloadKeys.commandKey, SdkConstants.ActionNames.toggleUiCommand);
        intent.putExtra(SdkConstants.PayloadKeys.uiEnabledKey, enabled);
        intent.setComponent(new ComponentName(packageName, ZentaniaReceiver.class.getName()));
        context.sendBroadcast(intent);
    }

    /**
     * Carries no extras beyond the command; the target's onReceive routes it to
     * handleRestartRequest.
     */
    static void sendRestart(Context context, String packageName) {
        final Intent intent = new Intent(SdkConstants.ACTION_NAME);
        intent.putExtra(SdkConstants.PayloadKeys.commandKey, SdkConstants.ActionNames.restartCommand);
        intent.setComponent(new ComponentName(packageName, ZentaniaReceiver.class.getName()));
        context.sendBroadcast(intent);
    }

    void logDebug(String text) {
        Utils2.logTagged("<294>", text);
    }

    /**
     * Uses the same tag as logDebug but goes through the prefixed logging helper.
     */
    void logInfo(String text) {
        Utils2.logWithPrefix("<294>", text);
    }
}
