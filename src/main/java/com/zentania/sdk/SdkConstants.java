/*
 * Groups shared constants: limits, an intent action, a bookmarks content URI, process name
 * suffixes, preference keys, broadcast actions and command strings, intent extra and bundle
 * payload keys, special entry ids and state codes. Nested holder classes give each set its own
 * namespace, and most have private constructors. Senders and receivers read the same constants,
 * such as EventBridge putting appIdKey into a message, so a value round-trips only while both
 * sides use the same string.
 */
package com.zentania.sdk;

import android.net.Uri;

final class SdkConstants {

  static final int RETRY_COUNT = 10;
  static final int BATCH_SIZE = 50;
  static final int PAGE_SIZE = 25;

  /**
   * Zero defaults; the special entry ids below are negative, so they never equal DEFAULT_ID.
   */
  static final int DEFAULT_ID = 0;
  static final int DEFAULT_FLAGS = 0;

  static final String ACTION_NAME = "com.zentania.sdk.ZENTANIA_ACTION";
  /**
   * Parsed once, when the class is initialized.
   */
  static final Uri BOOKMARKS_URI = Uri.parse("content://com.android.chrome.browser/bookmarks");

  final class ContextServiceProcess {
    /**
     * Android appends a colon-prefixed process name to the package name, so these suffixes
     * identify the two service processes.
     */
    static final String processSuffix = ":ContextService";

    private ContextServiceProcess() {
    }
  }

  final class UiServiceProcess {
    static final String processSuffix = ":UIService";

    private UiServiceProcess() {
    }
  }

  final class SharedPrefKeys {
    /**
     * Renaming any of these keys leaves values already stored under the old key unread.
     */
    static final String enabledKey = "sprf1";
    static final String sharedPrefKey2 = "sprf2";
    static final String sharedPrefKey3 = "sprf3";

    private SharedPrefKeys() {
    }
  }

  final class UiPrefKeys {
    /**
     * A separate prefix keeps these keys apart from SharedPrefKeys even in the same store.
     */
    static final String uiPrefKey1 = "uiprf1";
    static final String uiPrefKey2 = "uiprf2";
    static final String serviceEnabledKey = "uiprf3";
    static final String uiPrefKey4 = "uiprf4";
    static final String uiPrefKey5 = "uiprf5";

    private UiPrefKeys() {
    }
  }

  final class ActionNames {

    static final String uiServiceStartedAction = "com.zentania.sdk.aab1";
    static final String uiServiceStoppedAction = "com.zentania.sdk.aab2";
    static final String uiServiceCrashedAction = "com.zentania.sdk.aab3";

    /**
     * Signature permission that senders and receivers of the three actions above hold.
     */
    static final String aabPermission = "com.zentania.sdk.permission.AAB";

    static final String userRemovedAction = "com.zentania.sdk.USER_REMOVED_MINI_APP";

    /**
     * Unlike the other actions, these two carry no package prefix.
     */
    static final String bindUiAction = "BIND_UI_SERVICE";

    static final String showAction = "ZENTANIA_SHOW";

    /**
     * The trb commands toggle, restart, request a performance report and update preferences; the
     * tcc commands carry context entered, context left and session flush.
     */
    static final String toggleUiCommand = "com.zentania.sdk.trb1";
    static final String restartCommand = "com.zentania.sdk.trb2";
    static final String performanceReportCommand = "com.zentania.sdk.trb3";
    static final String preferenceUpdateCommand = "com.zentania.sdk.trb4";

    static final String contextEnteredCommand = "com.zentania.sdk.tcc1";
    static final String contextLeftCommand = "com.zentania.sdk.tcc2";
    static final String flushSessionsCommand = "com.zentania.sdk.tcc3";

    private ActionNames() {
    }
  }

  final class AppIdExtra {
    static final String appIdExtra = "com.zentania.sdk.APP_ID";

    private AppIdExtra() {
    }
  }

  final class SettingsEntry {
    static final String title = "Settings";
    /**
     * Both ids are -100 * 10 - 1 = -1001, distinct from SearchEntry's -1.
     */
    static final long primaryId = -100 * 10 - 1;
    static final long secondaryId = -100 * 10 - 1;
  }

  final class SearchEntry {
    static final String title = "Search";
    static final long primaryId = -1;
    static final long secondaryId = -1;
  }

  final class StateCodes {
    /**
     * Codes run from 1 to 5 with no zero, so an int left at its default of 0 matches none of them.
     */
    static final int state1 = 1;
    static final int state2 = 2;
    static final int state3 = 3;
    static final int state4 = 4;
    static final int state5 = 5;
  }

  final class FlagCodes {
    static final int code = 1;
  }

  final class ProxyKeys {
    /**
     * Keys with the pp prefix, kept apart from the p-numbered PayloadKeys.
     */
    static final String appIdKey = "com.zentania.sdk.pp1";
    static final String proxyModeKey = "com.zentania.sdk.pp2";
    static final String intentUriKey = "com.zentania.sdk.pp3";
    static final String optionsKey = "com.zentania.sdk.pp4";
    static final String requestCodeKey = "com.zentania.sdk.pp5";
    static final String extrasKey = "com.zentania.sdk.pp6";
  }

  final class PayloadKeys {
    static final String contextPackageKey = "com.zentania.sdk.contextPackage";
    static final String contextUrlKey = "com.zentania.sdk.contextUrl";

    /**
     * Keys are compared as whole strings, so p1 and p10 are distinct despite the shared start.
     */
    static final String appIdKey = "com.zentania.sdk.p1";
    static final String portraitLayoutKey = "com.zentania.sdk.p2";
    static final String landscapeLayoutKey = "com.zentania.sdk.p3";
    static final String senderPackageKey = "com.zentania.sdk.p4";
    static final String iconKey = "com.zentania.sdk.p5";
    static final String bubbleBackgroundColorKey = "com.zentania.sdk.p6";
    static final String iconOpacityKey = "com.zentania.sdk.p7";
    static final String bubbleSizeKey = "com.zentania.sdk.p8";
    static final String contentTitleKey = "com.zentania.sdk.p9";
    static final String contentTextKey = "com.zentania.sdk.p10";
    static final String notificationTextKey = "com.zentania.sdk.p11";
    static final String badgeNumberKey = "com.zentania.sdk.p12";
    static final String whenKey = "com.zentania.sdk.p13";
    static final String lockScreenAvailabilityKey = "com.zentania.sdk.p14";
    static final String dismissibleKey = "com.zentania.sdk.p15";
    static final String snoozeDurationKey = "com.zentania.sdk.p16";
    static final String contentIntentUriKey = "com.zentania.sdk.p17";
    static final String classNameKey = "com.zentania.sdk.p18";
    static final String contentXKey = "com.zentania.sdk.p19";
    static final String contentYKey = "com.zentania.sdk.p20";
    static final String appPackageKey = "com.zentania.sdk.p21";
    static final String bottomMarginKey = "com.zentania.sdk.p22";
    static final String widthRatioKey = "com.zentania.sdk.p23";
    static final String gravityKey = "com.zentania.sdk.p24";
    static final String activeKey = "com.zentania.sdk.p25";
    static final String requestIdKey = "com.zentania.sdk.p26";
    static final String sdkVersionKey = "com.zentania.sdk.p27";
    static final String commandKey = "com.zentania.sdk.p28";
    static final String uiEnabledKey = "com.zentania.sdk.p29";
    static final String payloadKey30 = "com.zentania.sdk.p30";
    static final String payloadKey31 = "com.zentania.sdk.p31";
    static final String typeKey = "com.zentania.sdk.p32";
    static final String appIdsKey = "com.zentania.sdk.p33";
    static final String filterModeKey = "com.zentania.sdk.p34";
    static final String filterPatternsKey = "com.zentania.sdk.p35";
    static final String launchedAsMiniAppKey = "com.zentania.sdk.p36";
    static final String preferenceNameKey = "com.zentania.sdk.p37";
    static final String preferenceValueKey = "com.zentania.sdk.p38";
    static final String preferenceTypeKey = "com.zentania.sdk.p39";
    static final String preferencesIdKey = "com.zentania.sdk.p40";
    static final String noTransitionKey = "com.zentania.sdk.p41";
    static final String filterLabelsKey = "com.zentania.sdk.p42";
    static final String startedKey = "com.zentania.sdk.p43";
    static final String lastUsedKey = "com.zentania.sdk.p44";
    static final String launchingKey = "com.zentania.sdk.p45";
    static final String alertModeKey = "com.zentania.sdk.p46";

    private PayloadKeys() {
    }
  }

  private SdkConstants() {
    // Do not instantiate
  }
}
