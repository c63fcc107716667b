/*
 * Holds a single public flag that is set to true.
 */
package com.zentania.sdk;

public final class FeatureFlags {
  public static final boolean enabled = true;
}
