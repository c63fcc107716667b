/*
 * Wraps an AlertDialog that is built on demand. The constructors record the activity, application
 * context, a themed context and the current orientation. The layout constructor also inflates a
 * content view into a FrameLayout whose window callbacks drive cleanup, orientation and focus
 * hooks. Subclasses extend buildDialog, and showDlg runs createDialog, which reads back the title
 * recorded by the nested Builder, before showing. cancel, dismiss, isShowing and getDialog work on
 * the AlertDialog, so showDlg must run first.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.sdk.ZentaniaActivities;

public abstract class BaseAlertDialog implements DialogInterface {
	
	private ApplicationContext appContext;
	private Activity activity;
	private ContextThemeWrapper themeWrapper;
	private AlertDialog alertDialog;
	private FrameLayout dialogView;
	private boolean windowFocused;
	private int orientation;
	private boolean shouldRtlEverything;
	
	/**
	 * Without a layout, dialogView stays null, so findViewById throws and buildDialog sets a null
	 * view.
	 */
	public BaseAlertDialog(Activity parentActivity) {
		init(parentActivity);
		shouldRtlEverything = false;
	}

	public BaseAlertDialog(Activity parentActivity, int layoutRes) {
		init(parentActivity);
		this.dialogView = new FrameLayout(themeWrapper) {
            @Override
            protected void onDetachedFromWindow() {
                // Detaching clears the activity, context and theme wrapper through destroy, so
                // later getActivity and getContext calls return null.
                super.onDetachedFromWindow();
                //Detect dialog destroy
                destroy();
                BaseAlertDialog.this.d("onDetachedFromWindow");
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Guards against running after destroy has cleared the activity.
                if (getActivity() == null || getActivity().getResources() == null || getActivity().getResources().getConfiguration() == null)
                    return;
                int newOrientation = getActivity().getResources().getConfiguration().orientation;
                // The starting value comes from init, so only a real change from that orientation
                // fires onOrientationChange. A resize in the same orientation does nothing.
                if(orientation != newOrientation){
                    orientation = newOrientation;
                    onOrientationChange(orientation);
                }
            }
            
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus){
            	super.onWindowFocusChanged(hasWindowFocus);
            	try{
            		// Focus is stored before the hook runs, so hasFocus reflects it inside the
            		// hook. Exceptions from the hook are logged rather than passed up to the view.
            		windowFocused = hasWindowFocus;
                	BaseAlertDialog.this.onWindowFocusChanged(hasWindowFocus);
            	}catch(Exception e){
            		ExceptionHandler.logException(e);
            	}
            }
        };
        View.inflate(themeWrapper, layoutRes, dialogView);
	}
	
	private void init(Activity parentActivity) {
		this.appContext = ApplicationContext.get(parentActivity);
		this.activity = parentActivity;
		this.themeWrapper = new ContextThemeWrapper(activity, R.style.AppTheme);
    	this.orientation = parentActivity.getResources().getConfiguration().orientation;
	}

	public ContextThemeWrapper getContextThemeWrapper() {
        return this.themeWrapper;
    }

    public ApplicationContext getContext() {
        return this.appContext;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public FrameLayout getDialogView() {
        return this.dialogView;
    }

    public AlertDialog getDialog() {
        return this.alertDialog;
    }

    public View findViewById(int id) {
        return this.dialogView.findViewById(id);
    }

    protected AlertDialog.Builder buildDialog() {
        // Subclasses must start from this builder, since createDialog casts the result to the
        // nested Builder.
        return new Builder(getActivity()).setView(dialogView).setInverseBackgroundForced(true);
    }
    
	protected void setShouldRtlEverything(boolean shouldRtl) {
		this.shouldRtlEverything = shouldRtl;
	}

    protected AlertDialog createDialog() {
        AlertDialog.Builder builder = buildDialog();
        // A title set through either setTitle overload is recorded by Builder. With none set, the
        // dialog keeps no title.
        String title = ((Builder) builder).getTitle();
        if(title != null)
        	builder.setTitle(Utils.capitalizeEveryWord(title));
        alertDialog = builder.create();
        return alertDialog;
    }
    
    protected void onShowDialogCalled() {}

    /**
     * Order: create, show, apply Zentania compatibility if the activity supports it, then run the
     * subclass hook.
     */
    public final AlertDialog showDlg() {
		    createDialog(); //builds and creates the real dialog instance
        	// Every call builds a new AlertDialog and replaces the stored reference, so cancel and
        	// dismiss act on the latest one.
        	alertDialog.show();
		if (this.activity instanceof ZentaniaActivities.AppCompatActivity)
			((ZentaniaActivities.AppCompatActivity) activity).makeDialogZentaniaCompatible(alertDialog);
        onShowDialogCalled();
        return this.alertDialog;
    }
    
    protected void onOrientationChange(int newOrientation) {}
    
    protected void onWindowFocusChanged(boolean hasFocus) {}
    
    protected boolean hasFocus() {
    	return windowFocused;
    }
    
    public boolean isShowing(){
    	return alertDialog.isShowing();
    }

    protected void onDestroy() {}
    
    /**
     * Runs the subclass hook while the references are still set, then drops them.
     */
    void destroy() {
        onDestroy();
        this.activity = null;
        this.appContext = null;
        this.themeWrapper = null;
    }
    
    // Should never be called before dialog creation
	@Override
	public void cancel() {
		this.alertDialog.cancel();
	}
	
	// Should never be called before dialog creation
	@Override
	public void dismiss() {
		this.alertDialog.dismiss();
	}

    protected void d(String logMessage) {
    	// Tags the message with the runtime subclass name, so each dialog logs under its own
    	// class.
    	Utils.d(logMessage, getClass().getSimpleName());
    }

    static class Builder extends AlertDialog.Builder {
    	
    	private String title;

		public Builder(Context context) {
			super(context);
		}
		
		@Override
		public AlertDialog.Builder setTitle(CharSequence title) {
			// A null title throws here, so callers must pass one.
			this.title = title.toString();
			return super.setTitle(title);
		}
		
		@Override
		public AlertDialog.Builder setTitle(int titleId) {
			// Resolves the resource so getTitle returns text for both overloads.
			this.title = getContext().getString(titleId);
			return super.setTitle(titleId);
		}
		
		public String getTitle() {
			return this.title;
		}
    	
    }

}
