package com.zentania.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Static checks of the platform and of the app's integration.
 */
final class PlatformChecks {

    static final String API_KEY = "com.zentania.sdk.API_KEY";

    private PlatformChecks() {
    }

    /**
     * No key is accepted: validation is the vendor's and is not part of this build.
     */
    static boolean hasValidApiKey(Context context) {
        return false;
    }

    /**
     * True when the app's manifest carries an API key meta-data entry.
     */
    static boolean hasApiKey(Context context) {
        try {
            // GET_META_DATA is required; without it, metaData is null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Only presence is checked. Any non-null value counts and is not validated here.
            return metaData != null && metaData.get(API_KEY) != null;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is reported as no key.
            return false;
        }
    }

    /**
     * True when the app targets a platform before O, where the legacy overlay window types may be used.
     */
    static boolean isLegacy(Context context) {
        // Uses the app's target SDK, not the device version. An app targeting 25 on a newer device
        // still counts as legacy.
        return context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O;
    }

    /**
     * True when this app may draw overlays.
     */
    static boolean hasOverlayPermission(Context context) {
        return Utils2.canDrawOverlays(context);
    }
}
