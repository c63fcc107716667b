package com.zentania.newsflash.common;

import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Push topics: one per selected channel, plus the referrer's. Each topic goes to the app's push
 * subscription point, ParseCompat.subscribeChannel.
 */
public class FirebaseUtils {

    /**
     * Does the same as updateFirebaseProviders.
     */
    public static void updateFirebaseTopics(ApplicationContext context) {
        subscribe(context, getProviderTopics(context));
    }

    public static void updateFirebaseProviders(ApplicationContext context) {
        subscribe(context, getProviderTopics(context));
    }

    public static void updateFirebaseReferrerData(ApplicationContext context) {
        ReferrerData referrerData = Api.getInstance(context).getReferrerData();
        if (referrerData != null) {
            // LinkedHashSet keeps insertion order and drops duplicates, so each topic is
            // subscribed once.
            Set<String> topics = new LinkedHashSet<>();
            if (referrerData.referrerId != null && !referrerData.referrerId.isEmpty()) {
                // The prefix is added before toTopic, so it is cleaned together with the id.
                topics.add(toTopic("referrer_" + referrerData.referrerId));
            }
            if (referrerData.network != null && !referrerData.network.isEmpty()) {
                topics.add(toTopic("network_" + referrerData.network));
            }
            subscribe(context, topics);
        }
    }

    static Set<String> getProviderTopics(ApplicationContext context) {
        Api api = Api.getInstance(context);
        Set<String> topics = new LinkedHashSet<>();
        // Fixed channels subscribe by map key, custom providers by providerId.
        for (String channelId : api.getSelectedFixedProviders().keySet()) {
            topics.add(toTopic(channelId));
        }
        for (ProviderData providerData : api.getCustomProviders().values()) {
            topics.add(toTopic(providerData.providerId));
        }
        return topics;
    }

    /**
     * Topic names allow only [a-zA-Z0-9-_.~%].
     */
    static String toTopic(String name) {
        // Each disallowed character becomes one "_": "a b/c" becomes "a_b_c". Distinct names can
        // therefore share a topic. A null name becomes the topic "null".
        return String.valueOf(name).replaceAll("[^a-zA-Z0-9\\-_.~%]", "_");
    }

    private static void subscribe(ApplicationContext context, Set<String> topics) {
        for (String topic : topics) {
            Utils.d("subscribe " + topic, "FirebaseUtils");
            ParseCompat.subscribeChannel(context, topic);
        }
    }
}
