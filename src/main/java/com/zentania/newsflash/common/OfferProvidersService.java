/*
 * A started service that runs only when the network is up and offering is enabled. It then looks
 * at the newest Facebook liked page and the newest followed Twitter user. A new entry that is not
 * already a custom provider is stored as the recommended provider, and a channel notification is
 * posted with its image. Each check is a named task, "fbp" or "twu", tracked in taskStates:
 * onStart marks it running and onFinish marks it done, and once nothing is running the state is
 * reset and the service stops itself. Only the Facebook check has a 30-second timeout.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.TextUtils;

import com.facebook.GraphRequestAsyncTask;
import com.floaters.b4f.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.datasets.TwitterProviderData;
import com.zentania.newsflash.common.datasets.TwitterSearchResult;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;
import com.zentania.sdk.WZentaniaHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OfferProvidersService extends Service{
	
	Api api;
	/**
	 * Maps task name to running flag. It is null between runs, created by onStart and set back to
	 * null by onFinish when no task is still running.
	 */
	private HashMap<String, Boolean> taskStates;
	private WZentaniaHandler handler;
	// Picasso holds its targets weakly: these keep the image loads of a run alive.
	private Target fbPageImage, twitterUserImage;
	/**
	 * Set when the Facebook check offers a provider. Both checks and their callbacks offer nothing
	 * while it is true, and it is cleared when the run ends.
	 */
	boolean recommendationSent = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// taskStates is non-null only while a run's tasks are still open, so a start command
		// arriving then is logged as unexpected; the checks still run.
		if (taskStates != null) {
			// should never happen, debug
			ExceptionHandler.logException(new RuntimeException("Invalid start command"));
		}
		
		api = Api.getInstance(ApplicationContext.get(this));
		
		// Offline or with offering switched off, the service stops at once without starting any
		// task.
		if (!Utils.isNetworkAvailable(this) || !api.getShouldOfferProviders()) {
			stopSelf();
		} else {					
			// The handler is kept across start commands, so timeouts from every start share one
			// queue.
			if (handler == null) {
				handler = new WZentaniaHandler();
			}
			
			checkForNewFBPages();
			checkForNewTwitterUsers();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void checkForNewFBPages() {
		try {
			
			// Without both permissions the check only logs and never calls onStart, so it adds no
			// task to the run.
			if (!recommendationSent && FBUtils.getInstance().isLoggedIn(Arrays.asList("public_profile", "user_likes"))) {
				
				// The task is registered before the request so that onFinish from the callback
				// finds it in taskStates.
				onStart("fbp");
				
				final GraphRequestAsyncTask likedPagesTask = FBUtils.getInstance().getLikedPages(new OnActionListener<List<SearchResult>>(){		
					@Override
					public void onComplete(List<SearchResult> likePages) {
						
						// Only the first page in the result is considered.
						if (recommendationSent || likePages.isEmpty()) {
							onFinish("fbp");							
						} else {		
							SearchResult fbPage = likePages.get(0);
							logMessage("last like " + fbPage.url + " " + fbPage.title);												                			
							
							String providerId = FBUtils.getInstance().getProviderId(fbPage.url, fbPage.subType);
							
							// A page counts as new only when its time is after the stored
							// last-like time. A stored 0 means nothing was recorded yet, so that
							// run just saves the time. For example, stored 0 and page time 500
							// offers nothing and saves 500.
							if (api.getLastFacebookLikeTime() < fbPage.time) {

								if (api.getLastFacebookLikeTime() != 0 &&
										!api.getCustomProviders().containsKey(providerId)) {
									final ProviderData providerData = new ProviderData();
									providerData.providerId = providerId;
									providerData.channelId = providerId;
									providerData.isCustom = true;
									providerData.imageUrl =  fbPage.imageUrl;
									providerData.rssUrl = fbPage.url;
									providerData.setProviderName(fbPage.title);
									providerData.type = 2;
									providerData.setCategory(R.string.social);
									providerData.subType = fbPage.subType;			                				
			                				
									// Set before the image load starts, so a Twitter callback
									// arriving meanwhile offers nothing else.
									recommendationSent = true;
			                			
									logMessage("Found recommended provider - type: " + providerData.type + " | id: " + providerData.rssUrl + " | name: " + providerData.getProviderName());
			                				
									Analytics.getInstance(ApplicationContext.get(OfferProvidersService.this)).sendEventInfo("Stats", "Offer Provider", "Facebook", providerData.rssUrl);
									api.setRecommendedProvider(providerData);
									
									// The notification is posted from either image callback, with
									// the bitmap on success and without it on failure, and the
									// task is finished only there.
									Picasso.with(OfferProvidersService.this).load(providerData.imageUrl).into(fbPageImage = new Target() {
										@Override
										public void onBitmapFailed(Drawable errorDrawable) {
											logMessage("Bitmap failed");
											
											Common.addChannelNotification(ApplicationContext.get(OfferProvidersService.this), providerData.getProviderName(), "com.zentania.newsflash.common.evt6");
											
											onFinish("fbp");
										}
										
										@Override
										public void onPrepareLoad(Drawable placeHolderDrawable) {}
										
										@Override
										public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
											logMessage("Bitmap loaded");
																							                				
											Common.addChannelNotification(ApplicationContext.get(OfferProvidersService.this), providerData.getProviderName(), "com.zentania.newsflash.common.evt6", bitmap);
											
											onFinish("fbp");
									    }			                				
									});
								} else {
									onFinish("fbp");									
								}
								
								// The time is saved whether or not a provider was offered, so the
								// same like is not considered again.
								api.setLastFacebookLikeTime(fbPage.time);
								
							} else {
						   		logMessage("No new providers for type 2");
						   		onFinish("fbp");
						    }							
							    				
						}
			        }
				}, 1);
				
				// If the request is still open after 30 000 ms it is cancelled and the task
				// closed. A normal onFinish removes this post from the queue first.
				setTimeout("fbp", new Runnable() {									
					@Override
					public void run() {
						logMessage("Timeout Triggered for task fbp");
						if (likedPagesTask != null && !likedPagesTask.isCancelled()) {
							likedPagesTask.cancel(true);
							onFinish("fbp");
						}
					}
				});
				
			} else {
				logMessage("Not connected to Facebook");
			}
			
		} catch (Exception e) {
			ExceptionHandler.logException(e);
			onFinish("fbp");
		}
	}
	
	private void checkForNewTwitterUsers() {
		try {
			if (!recommendationSent && TwitterUtils.getInstance().isLoggedIn()) {
				onStart("twu");
		    		    	
				TwitterUtils.getInstance().getFollowedUsers(new OnActionListener<List<TwitterSearchResult>>(){
					@Override
					public void onComplete(List<TwitterSearchResult> twitterUsers) {
						if (recommendationSent || twitterUsers.isEmpty()) {
							onFinish("twu");
						} else {
				            final TwitterSearchResult twitterUser = twitterUsers.get(0);
				            
				            String providerId = TwitterUtils.getInstance().getProviderId(twitterUser.url);
				            
				            // A user is offered only if it is missing from the saved list, the
				            // saved list is not empty (the first run just saves it), and no custom
				            // provider has that id.
				            if (!api.getLastTwitterUsersFollowed().contains(twitterUser.url) && 
				            		!api.getLastTwitterUsersFollowed().isEmpty() &&
				            		!api.getCustomProviders().containsKey(providerId)) {
				            	
				            	final TwitterProviderData providerData = new TwitterProviderData();
				            	providerData.providerId = providerId;
				            	providerData.channelId = providerId;
				                providerData.isCustom = true;
				                providerData.imageUrl = twitterUser.imageUrl;
				                providerData.rssUrl = twitterUser.url;
				                providerData.setProviderName(twitterUser.title);
				                providerData.type = 3;
				                providerData.setCategory(R.string.social);
				                providerData.subType = twitterUser.subType;
				                
				                String imageUrl = providerData.imageUrl;
				                if (!TextUtils.isEmpty(imageUrl)) {
				                	// Drops Twitter's "_bigger" size suffix, so the profile image
				                	// is loaded at its full size.
				                	providerData.imageUrl = imageUrl.replace("_bigger", "");
				                }			                
				                
				                logMessage("Found recommended provider - type: " + providerData.type + " | id: " + providerData.rssUrl + " | name: " + providerData.getProviderName());
				                
				                Analytics.getInstance(ApplicationContext.get(OfferProvidersService.this)).sendEventInfo("Stats", "Offer Provider", "Twitter", providerData.rssUrl);
				                
				                api.setRecommendedProvider(providerData);
			                   	
			                	Picasso.with(OfferProvidersService.this).load(providerData.imageUrl).into(twitterUserImage = new Target() {
			                		@Override
			                		public void onBitmapFailed(Drawable errorDrawable) {
			                			logMessage("Bitmap failed");
			                			Common.addChannelNotification(ApplicationContext.get(OfferProvidersService.this), providerData.getProviderName(), "com.zentania.newsflash.common.evt6");
			                			onFinish("twu");
			                		}
			                			
			                		@Override
			                		public void onPrepareLoad(Drawable placeHolderDrawable) {}
			                			
			                		@Override
			                		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			                			logMessage("Bitmap loaded");
			                			Common.addChannelNotification(ApplicationContext.get(OfferProvidersService.this), providerData.getProviderName(), "com.zentania.newsflash.common.evt6", bitmap);
			                			onFinish("twu");
			                		}			                			
		   				});
				       	
			        	} else {
			        		logMessage("No new providers for type 3");
			        		onFinish("twu");
						}
			        
				        // The whole fetched list is saved after each non-empty result, whether or
				        // not a user was offered, and the next run compares against it.
				        ArrayList<String> listToSave = new ArrayList<String>();
				        
				        for (TwitterSearchResult t: twitterUsers) {
				        	listToSave.add(t.url);
				        }
				        				             
				        api.setLastTwitterUsersFollowed(listToSave);
						}			        
				    }
				}, 10);
				
		    } else {
		    	logMessage("Not connected to Twitter");
		    	// This finishes a task that was never started; onFinish only marks it done if a
		    	// run is already open.
		    	onFinish("twu");
		    }
		} catch (Exception e) {
			ExceptionHandler.logException(e);
			onFinish("twu");
		}
	}
	
	/**
	 * Creates the map lazily on the first task of a run.
	 */
	private void onStart(String taskName) {
		logMessage("onStart " + taskName);
		if (taskStates == null) {
			taskStates = new HashMap<String, Boolean>();
		}
		taskStates.put(taskName, true);
	}
	
	/**
	 * Does nothing when no run is open. Otherwise it marks the task done and drops its timeout.
	 * When no task is left running, it clears every queued post, resets the run and stops the
	 * service. Example: with fbp and twu started, finishing twu leaves fbp true and the service
	 * running, and finishing fbp then stops it.
	 */
	private void onFinish(String taskName) {
		logMessage("onFinish " + taskName);
		if (taskStates != null) {	
			taskStates.put(taskName, false);
			handler.removeAllPostsFromQueue(taskName);
			if (!taskStates.containsValue(true)) {
				taskStates = null;	
				recommendationSent = false;
				handler.removeAllPostsFromQueue();
				this.stopSelf();
			}
		}
	}
	
	private void setTimeout(String taskName, Runnable r) {
		// Posts r after 30 000 ms, tagged with the task name so onFinish can remove it by that
		// name.
		handler.clearAndPost(r, 30*1000, taskName);
	}
	
	@Override
	public void onDestroy() {
		logMessage("onDestroy");
		super.onDestroy();
	}
	
	private static void logMessage(String message) {		
		Utils.logDebug(message, OfferProvidersService.class.getSimpleName());		
	}
}
