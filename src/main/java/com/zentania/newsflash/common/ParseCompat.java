package com.zentania.newsflash.common;

import android.content.Context;

/**
 * Calls have no effect, and the class holds no state.
 */
public class ParseCompat {
	// No-op: push channel subscription is disabled
	public static void subscribeChannel(Context context, String channel) {
	}
}
