package com.zentania.sdk;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The context filter of a mini app: the foreground packages or URLs (glob patterns) it shows over
 * (mode MODE_ALLOW) or, in any other mode, never shows over. labels names the kinds of context, such as
 * "Browser Application".
 */
class OpenFilterList {

    static final int MODE_ALLOW = 0;

    int mode = MODE_ALLOW;
    Collection<String> patterns = new ArrayList<String>();
    Collection<String> labels = new ArrayList<String>();

    OpenFilterList() {
    }

    boolean matches(String packageName, String url) {
        boolean found = false;
        for (String pattern : patterns) {
            String regex = Utils2.globToRegex(pattern);
            // Each glob is tried against both the package name and the URL, skipping a null one.
            // String.matches needs the whole string to match.
            if ((packageName != null && packageName.matches(regex)) || (url != null && url.matches(regex))) {
                found = true;
                break;
            }
        }
        // Any mode other than MODE_ALLOW inverts the result. An empty pattern list then matches
        // nothing under MODE_ALLOW and everything otherwise.
        return mode == MODE_ALLOW ? found : !found;
    }
}
