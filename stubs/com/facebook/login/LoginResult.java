// Stand-in for the Facebook SDK's LoginResult: the permissions a sign-in was denied.
package com.facebook.login;

import java.util.Set;

public class LoginResult {
    private final Set<String> recentlyDeniedPermissions;

    public LoginResult(Set<String> recentlyDeniedPermissions) {
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return recentlyDeniedPermissions;
    }
}
