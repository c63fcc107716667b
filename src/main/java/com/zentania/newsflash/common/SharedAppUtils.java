package com.zentania.newsflash.common;

import android.app.Activity;
import android.content.Context;

import com.floaters.b4f.R;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.dialogs.ProviderSelection;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * App hooks shared by every flavour; the app's AppUtils extends it and get() returns that one.
 */
public abstract class SharedAppUtils {

    private static SharedAppUtils instance;

    /**
     * Created once, under the class lock, as the app's own subclass. The defaults below hold
     * wherever it does not override them.
     */
    public static synchronized SharedAppUtils get() {
        if (instance == null) {
            instance = new com.zentania.newsflash.AppUtils();
        }
        return instance;
    }

    /**
     * Hook that does nothing here.
     */
    public void initApplication(Context context) {
    }

    public void initMainScreen(Context context) {
    }

    public boolean canUserChooseProviders(ApplicationContext context) {
        return true;
    }

    /**
     * Default is 0.
     */
    public long delayRateRequest(Context context) {
        return 0;
    }

    public void setUserData(ApplicationContext context) {
    }

    /**
     * Hint shown over the system's overlay-permission screen.
     */
    public String getEnableOverlayDrawHint(Activity activity) {
        // The app name fills the hint's format argument.
        return activity.getString(R.string.enable_overlay_hint, activity.getString(R.string.app_name));
    }

    public boolean shouldDisplayLocalChannels() {
        return false;
    }

    public String fixProviderListName(String name) {
        return name;
    }

    public void addLinks(ArrayList<ProviderSelection.ListItem> items, ApplicationContext context) {
    }

    /**
     * First run: enables the default built-in channels and adds the default fixed providers.
     */
    public void initFirstTimeProviders(ApplicationContext context) {
        Api api = Api.getInstance(context);
        // Only the map's values, the provider keys, are used.
        for (String key : Providers.defaultProviderKeys.values()) {
            api.setIsProviderEnabled(key, true);
        }
        for (ProviderData providerData : api.readFixedProviders(true)) {
            api.addCustomProvider(providerData);
        }
        // Runs after the local providers are complete, so the update sees the full first-run set.
        FirebaseUtils.updateFirebaseProviders(context);
    }

    public String getDefaultMopubKeywords() {
        return "";
    }

    /**
     * Short style in the device's default locale.
     */
    public DateFormat getDateInstance() {
        return DateFormat.getDateInstance(DateFormat.SHORT);
    }

    public DateFormat getTimeInstance() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }
}
