/*
 * Decides what happens to a thread's uncaught throwable based on whether one of three internal
 * screens reports itself shown. When any screen is shown, the throwable goes to the handler given
 * at construction. Otherwise it is logged, sent as a crash report and the process exits with
 * status 0, after first reopening any link requested in the last 20 seconds.
 */
package com.zentania.newsflash.common;

import com.zentania.sdk.WReporting;

public class NewsflashExceptionHandler implements Thread.UncaughtExceptionHandler {

	private ApplicationContext appContext;
	
	Thread.UncaughtExceptionHandler defaultHandler;
	
	public NewsflashExceptionHandler(ApplicationContext appContext, Thread.UncaughtExceptionHandler defaultHandler) {
		this.appContext = appContext;
		this.defaultHandler = defaultHandler;		
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		
		logMessage("Exception Received");
		// An Error such as OutOfMemoryError is no Exception: the reports get it wrapped.
		Exception ex = e instanceof Exception ? (Exception) e : new RuntimeException(e);
		
		
		// Reached only while no screen is shown, so it ends the same way as the last branch, with
		// its own log line.
		if ((Utils.isExceptionContains(e, "createWindowSurface failed EGL_BAD_ALLOC") ||
			 Utils.isExceptionContains(e, "java.lang.OutOfMemoryError"))
			&& !(	InternalMainScreen.isShown() ||
					InternalSettings.isShown() ||
					InternalReaderActivity.isShown())) {
			
			logMessage("EGL_BAD_ALLOC / OutOfMemoryError exception");
			
			ExceptionHandler.logException(ex);
			WReporting.sendZentaniaCrash(appContext, ex);
			System.exit(0);
			
		} else if (InternalMainScreen.isShown() ||
				InternalSettings.isShown() ||
				InternalReaderActivity.isShown()) {
			
			logMessage("Regular exception");
			
			// Receives the original throwable, not the wrapped one.
			defaultHandler.uncaughtException(t, e);
			
		//Openlink fix
		} else if (Api.pendingArticleLink != null &&
				System.currentTimeMillis() - Api.pendingLinkTime < 20*1000) {
			
			logMessage("Exception during open link");
			
			// Reopening the pending link still opens the requested article. Clearing it keeps a
			// later crash from opening it again.
			Api api = Api.getInstance(appContext);
			api.openLink(appContext, Api.pendingArticleLink, api.getShouldUseInternalBrowser());
			Api.pendingArticleLink = null;
			
			ExceptionHandler.logException(ex);
			WReporting.sendZentaniaCrash(appContext, ex);
			System.exit(0);

		} else {			
			logMessage("Out of app exception");
			
			ExceptionHandler.logException(ex);
			WReporting.sendZentaniaCrash(appContext, ex);
			System.exit(0);
		}
	}
	
	private void logMessage(String message) {
		Utils.logDebug(message, NewsflashExceptionHandler.class.getSimpleName());
	}

}
