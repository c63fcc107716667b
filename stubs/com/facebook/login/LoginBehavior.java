// Stand-in for the Facebook SDK's LoginBehavior: the two values the app picks from.
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    WEB_ONLY
}
