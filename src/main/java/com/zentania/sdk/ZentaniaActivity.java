/*
 * Runs an AppCompat activity through a MiniAppHost delegate. Lifecycle callbacks are forwarded to
 * the delegate, while back presses, moveTaskToBack and activity launches are handed to it in place
 * of the base class. The delegate receives SuperCalls to reach the base implementations these
 * overrides replace, and ResultCallback to feed results back into onActivityResult.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/**
 * Base activity that hands its lifecycle to the Zentania mini app host.
 */
public abstract class ZentaniaActivity extends AppCompatActivity implements ZentaniaHost
{
    /**
     * Assigned in onCreate before anything else runs. Every override and property below
     * dereferences it, so any call that reaches them earlier throws a NullPointerException.
     */
    private MiniAppHost delegate;

    /**
     * Gives access to the superclass implementations.
     */
    class SuperCalls implements ActivityBaseCalls
    {
        private SuperCalls()
        {
        }

        /**
         * Calling through ZentaniaActivity.super skips this class's overrides. Without that, a
         * delegate asking for default back or launch behaviour would land back in itself.
         */
        @Override
        public boolean superOnCreateOptionsMenu(Menu menu)
        {
            return ZentaniaActivity.super.onCreateOptionsMenu(menu);
        }
        
        @Override
        public void superOnBackPressed()
        {
            ZentaniaActivity.super.onBackPressed();
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void superStartActivityForResult(Intent intent, int requestCode, Bundle options)
        {
            ZentaniaActivity.super.startActivityForResult(intent, requestCode, options);
        }

        @Override
        public void superStartActivityForResult(Intent intent, int requestCode)
        {
            ZentaniaActivity.super.startActivityForResult(intent, requestCode);
        }

        @Override
        public boolean superMoveTaskToBack(boolean nonRoot)
        {
            return ZentaniaActivity.super.moveTaskToBack(nonRoot);
        }
    }

    /**
     * Forwards results to onActivityResult.
     */
    class ResultCallback implements ActivityResultListener
    {
        private ResultCallback()
        {
        }

        @Override
        public void onResult(int requestCode, int resultCode, Intent data)
        {
            // Calls the activity's own onActivityResult, so a subclass override receives the
            // results the delegate collects.
            ZentaniaActivity.this.onActivityResult(requestCode, resultCode, data);
        }
    }

    
    /**
     * Package-private, so only classes in com.zentania.sdk can extend this activity directly.
     */
    ZentaniaActivity()
    {
    }


    // activity lifecycle
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // pass init to delegate object
        delegate = new MiniAppHost(this, new SuperCalls(), new ResultCallback());

        // init before superclass is called
        super.onCreate(savedInstanceState);
        // continue init
        delegate.onCreate(savedInstanceState);
    }


    @Override
    public void onStart()
    {
        // Call order differs by callback. Start, pause, stop, resume and new-intent call the base
        // class first and the delegate second, while destroy and restart call the delegate first.
        super.onStart();
        delegate.onStart();
    }

    @Override
    public void onBackPressed()
    {
        // Back presses go only to the delegate. Default handling is reachable only through
        // SuperCalls.superOnBackPressed.
        delegate.onBack();
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot)
    {
        // The delegate decides. The base implementation is reachable through
        // SuperCalls.superMoveTaskToBack.
        return delegate.moveTaskToBack(nonRoot);
    }


    @Override
    protected void onDestroy()
    {
        delegate.onDestroy();

        super.onDestroy();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        delegate.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        delegate.onStop();
    }

    
    @Override
    protected void onResume()
    {
        super.onResume();        
        delegate.onResume();
    }

    
    @Override
    protected void onRestart()
    {
        delegate.onRestart();
        super.onRestart();
    }
    

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        delegate.onNewIntent(intent);
    }    

      
    // properties
    //---------------------------------------------------------------------------

    @Override
    public long getZentaniaAppId()
    {
        // Both properties are read from the delegate, so they return values only after onCreate
        // has run.
        return delegate.getAppId();
    }

    @Override
    public boolean isStartedByZentania()
    {
        return delegate.isMiniApp();
    }
    
    
    // sdk
    // -------------------------------------------------------------------------------------------------------------


    @Override
    public void makeDialogZentaniaCompatible(Dialog dialog)
    {
        delegate.makeDialogCompatible(dialog);
    }


    
    // activity launches go through the delegate
    //---------------------------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options)
    {
        // The options bundle passes through unchanged. The two-argument form below passes null in
        // its place.
        delegate.launchActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        delegate.launchActivityForResult(intent, requestCode, null);
    }
}
