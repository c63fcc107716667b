// Stand-in for the Twitter SDK's Session: the base type of a signed-in session.
package com.twitter.sdk.android.core;

public class Session {
}
