// Stand-in for the Facebook SDK's LoginManager. There is no Facebook sign-in here: a login grants the
// permissions asked for, makes that the current AccessToken and, on the main thread, tells the callback
// registered last with onSuccess. logOut clears the token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final String TAG = "FacebookLoginStandIn";
    private static LoginManager instance;

    /**
     * Only logged here; in the SDK it chooses between the native app and a web dialog.
     */
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Set<String> granted = permissions == null ? new HashSet<String>() : new HashSet<String>(permissions);
        Log.d(TAG, "login (" + loginBehavior + ") with " + granted);
        // Posted, so a callback registered right after this call gets the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = new AccessToken("stand-in", granted, Collections.<String>emptySet());
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(Collections.<String>emptySet()));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
