package com.zentania.sdk;

/**
 * The SDK's view helpers, for apps.
 */
public class WUtils extends Utils2 {
}
