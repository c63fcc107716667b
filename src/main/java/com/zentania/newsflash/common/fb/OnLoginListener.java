package com.zentania.newsflash.common.fb;

import java.util.Set;

/**
 * Outcome of a Facebook sign-in. All callbacks default to no-ops, so callers override only the
 * ones they need.
 */
public abstract class OnLoginListener {

	/**
	 * deniedPermissions holds the permissions the user declined; it is null when no sign-in was
	 * asked for.
	 */
	public void onLogin(Set<String> deniedPermissions) {
	}

	/**
	 * Sign-in failed; no cause is passed on.
	 */
	public void onError() {
	}

	/**
	 * The user backed out of sign-in.
	 */
	public void onCancel() {
	}
}
