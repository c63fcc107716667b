/*
 * Build identifiers and boolean switches held as static constants, in a class whose private
 * constructor prevents instances.
 */
package com.zentania.sdk;

class SdkInfo {
  /**
   * The version ends with the same number as buildNumber, 647.
   */
  static final String version = "0.9.8.647";
  static final String commitHash = "18c11b84675e9e6e3e4a3b1e84625331efdbf56d";
  static final String buildNumber = "647";
  static final String analyticsId = "YOUR_ANALYTICS_ID";
  static final String buildTag = "99a7b6a8";
  static final boolean verboseLogging = false;
  static final boolean analyticsEnabled = true;
  static final boolean crashReporting = true;
  static final boolean testMode = false;
  static final boolean sandboxed = true;
  static final boolean strictMode = false;
  static final boolean profiling = false;
  static final boolean mockServer = false;
  static final boolean skipUpdates = false;
  static final boolean experimental = false;

  private SdkInfo() {
  }
}
