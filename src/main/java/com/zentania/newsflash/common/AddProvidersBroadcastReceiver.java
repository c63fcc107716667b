/*
 * Handles four app-specific broadcast actions. evt4 and evt8 merge the providers from the stored
 * referrer data into the custom provider list, evt6 adds the stored recommended provider, and evt7
 * only cancels the notification. Each adding branch saves the merged list through Api, shows a
 * toast and refreshes the matching screen, then cancels notification 415893 and closes the
 * notification drawer. A branch does nothing when its stored data is null.
 */
package com.zentania.newsflash.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.floaters.b4f.R;
import com.zentania.newsflash.MainScreen;
import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;
import com.zentania.newsflash.common.dialogs.ProviderSelection;

import java.util.ArrayList;

public class AddProvidersBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // evt4 puts the referrer's providers first and then every existing custom provider,
            // with no duplicate check here. So a provider already in the custom list can appear
            // twice in the list passed to setCustomProviders.
            if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt4")) {
                Api api = Api.getInstance(ApplicationContext.get(context));
                ReferrerData referrerData = api.getReferrerData();
                if (referrerData != null) {

                    // Only this branch pushes the referrer data to Firebase.
                    FirebaseUtils.updateFirebaseReferrerData(ApplicationContext.get(context));

                    ArrayList<ProviderData> updates = new ArrayList<>();
                    updates.addAll(referrerData.getProviders(ApplicationContext.get(context)));
                    updates.addAll(api.getCustomProviders().values());

                    api.setCustomProviders(updates);
                    refreshProviders(context, referrerData.providerName);
                    deleteNotification(context);
                    closeNotificationDrawer(context);
                }
            } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt6")) {
                Api api = Api.getInstance(ApplicationContext.get(context));
                ProviderData recommendedProvider = api.getRecommendedProvider();

                if (recommendedProvider != null) {
                    ArrayList<ProviderData> updates = new ArrayList<>();
                    updates.addAll(api.getCustomProviders().values());
                    // The recommended provider is appended after the existing custom providers. It
                    // is cleared once the refresh has run, so the same offer is not added again by
                    // a repeated broadcast.
                    updates.add(recommendedProvider);
                    api.setCustomProviders(updates);

                    refreshProviders(context, recommendedProvider.getProviderName());
                    api.setRecommendedProvider(null);
                    deleteNotification(context);
                    closeNotificationDrawer(context);

                    // Sends category "User", the label "Type: " plus the provider type, and the
                    // RSS URL as extra info. The same facts go to Answers as a custom event.
                    Analytics.getInstance(ApplicationContext.get(context)).sendEventInfo("User", "Accepted Provider Offer", "Type: " + String.valueOf(recommendedProvider.type), recommendedProvider.rssUrl);
                    Answers.getInstance().logCustom(new CustomEvent("User Accepted Offer")
                            .putCustomAttribute("Type", Integer.valueOf(recommendedProvider.type))
                            .putCustomAttribute("Name", recommendedProvider.getProviderName())
                            .putCustomAttribute("Id", recommendedProvider.rssUrl));
                }
            } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt8")) {
                Api api = Api.getInstance(ApplicationContext.get(context));
                ReferrerData referrerData = api.getReferrerData();
                if (referrerData != null) {
                    ArrayList<ProviderData> updates = new ArrayList<>();
                    for (ProviderData providerData : referrerData.getProviders(ApplicationContext.get(context))) {
                        // Unlike evt4, this branch skips referrer providers whose providerId is
                        // already a key of the custom map. For example, custom {A} and referrer
                        // [A, B] give updates [B, A].
                        if (!api.getCustomProviders().containsKey(providerData.providerId)) {
                            updates.add(providerData);
                        }
                    }
                    updates.addAll(api.getCustomProviders().values());

                    api.setCustomProviders(updates);
                    refreshProviders(context, referrerData.providerName);
                    deleteNotification(context);
                    closeNotificationDrawer(context);
                }
            } else if (TextUtils.equals(intent.getAction(), "com.zentania.newsflash.common.evt7")) {
                // evt7 only dismisses the notification and changes no provider data.
                deleteNotification(context);
            }
        }
    }

    private void deleteNotification(Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels this app's notification with id 415893.
        nMgr.cancel(415893);
    }

    private void closeNotificationDrawer(Context context) {
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade, so the screen opened next
        // is visible.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void refreshProviders(Context context, String providerName) {
        // The provider name fills the placeholder in the channel-added string resource.
        Toast.makeText(context, context.getString(R.string.channel_added_successfully, providerName), Toast.LENGTH_SHORT).show();

        // If both main channels screen and Bubble channel selection are shown then refresh Bubble channels list without opening any Activity
        // Else, Bubble channel selection may not be shown, so refresh Main channels screen
        if ((MainScreen.isShown() || Settings.isShown()) && ProviderSelection.isShown()) {
            Intent refreshBroadcast = new Intent();
            // Restricting the broadcast to this package means only this app's receivers get the
            // evt5 refresh.
            refreshBroadcast.setPackage(context.getPackageName());
            refreshBroadcast.setAction("com.floaters.b4f.evt5");

            context.sendBroadcast(refreshBroadcast);
        } else {
            if (MainScreen.isShown()) {
                // Clears MainScreen's display-bubble-on-exit flag before Settings is brought over
                // it.
                MainScreen.setShouldDisplayBubbleOnExit(false);
            }
            Intent refreshFragmentIntent = new Intent(context, Settings.class);
            // REORDER_TO_FRONT reuses an existing Settings activity instead of stacking a new one,
            // and SINGLE_TOP delivers the intent to it when it is already on top. NEW_TASK is
            // required because a receiver context is not an activity.
            refreshFragmentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            refreshFragmentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            refreshFragmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Both extras are set to true for Settings to read when it handles this intent.
            refreshFragmentIntent.putExtra("providers", true);
            refreshFragmentIntent.putExtra("addChannels", true);
            context.startActivity(refreshFragmentIntent);
        }
    }
}
