/*
 * Login callback whose methods do nothing by default, so callers override only what they need.
 */
package com.zentania.newsflash.common.twitter;

public abstract class OnLoginListener {

    public void onSuccess() {
    }

    public void onFailure() {
    }
}
