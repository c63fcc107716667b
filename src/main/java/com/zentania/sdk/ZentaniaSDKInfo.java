/*
 * Holds the SDK version string as a constant; the private constructor prevents instances.
 */
package com.zentania.sdk;

public final class ZentaniaSDKInfo {
    public static final String ZENTANIA_SDK_VERSION = "0.9.8.647";

    private ZentaniaSDKInfo() {
    }
}
