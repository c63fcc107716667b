package com.zentania.sdk;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stable view ids by name, for layouts built in code.
 */
final class ViewIds {

    static final Map<String, Integer> ids = new HashMap<String, Integer>();

    private ViewIds() {
    }

    /**
     * Synchronized, so two callers with one new name get the same id. Ids last only for the
     * process.
     */
    static synchronized int idFor(String name) {
        Integer id = ids.get(name);
        if (id == null) {
            id = View.generateViewId();
            ids.put(name, id);
        }
        return id;
    }
}
