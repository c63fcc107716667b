package com.zentania.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps crash reports and the queue of those waiting for upload. No upload server is configured in
 * the SDK, so reports stay queued.
 */
class CrashUploader {

    private static final String PREFS = "zentania_crashes";
    private static final String QUEUE = "queue";

    private static CrashUploader instance;

    private final SharedPreferences prefs;

    private CrashUploader(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized CrashUploader getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so an activity passed in is not held. The
            // first caller's context is the one used.
            instance = new CrashUploader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stores a report and returns its id.
     */
    String store(String stackTrace, boolean internal) {
        String crashId = UUID.randomUUID().toString();
        // The prefix i| marks internal reports and e| the others. commit writes synchronously, so
        // the report is on disk before returning even if the process dies next.
        prefs.edit().putString(crashId, (internal ? "i|" : "e|") + stackTrace).commit();
        return crashId;
    }

    /**
     * Queues a stored report for upload.
     */
    void queueForUpload(String crashId, boolean internal) {
        // Copied because the set returned by getStringSet must not be modified. Adding an id that
        // is already queued changes nothing.
        Set<String> queue = new HashSet<String>(prefs.getStringSet(QUEUE, new HashSet<String>()));
        queue.add(crashId);
        prefs.edit().putStringSet(QUEUE, queue).commit();
    }
}
