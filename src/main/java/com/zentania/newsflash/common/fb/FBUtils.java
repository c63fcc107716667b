/*
 * Wraps the Facebook Android SDK in a singleton that logs the user in, sends Graph API requests
 * for liked pages, profile details, page, group and user search, and posts, and parses the JSON
 * replies into SearchResult and FbArticle objects. Posts requests can be sent one at a time or
 * gathered into a BatchPostsRequest, which shuffles them, sends them in batches of at most 50 and,
 * once every batch has called back, sorts, trims and reverses the collected articles. The
 * singleton holds shared state: the picture size set by initialize, the Api used to remove or
 * rename providers when certain errors come back, the CallbackManager that onActivityResult must
 * feed for login callbacks to fire, and the loggingIn flag. The public request methods throw a
 * RuntimeException unless a valid access token is present, and every reply first passes through
 * handleResponseErrors before it is parsed.
 */
package com.zentania.newsflash.common.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.floaters.b4f.R;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.TaskRunner;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.SearchResult;
import com.zentania.newsflash.common.dialogs.SocialConnectDialog;
import com.zentania.newsflash.common.dialogs.SocialConnectFailedDialog;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBUtils {

	/**
	 * Inner class, so each batch can reach the enclosing instance's helpers. It collects
	 * GraphRequests and sends them in chunks. The base onBatchComplete ignores the results and
	 * reports null, so T only types the listener.
	 */
	public class BatchRequest<T> {
		private ArrayList<GraphRequest> requests = new ArrayList<GraphRequest>(); 
		ApplicationContext context;
		/**
		 * Stored by execute so that subclasses can trim their results in onBatchComplete.
		 */
		int limit = 0;
		
		BatchRequest(ApplicationContext context) {
			this.context = context;
		}
		
		final void addRequest(GraphRequest request) {
			requests.add(request);
		}
		
		/**
		 * Throws when not logged in. It posts one Runnable per batch to the main looper. Each
		 * batch callback marks its own slot done, and whichever batch finishes last calls
		 * onBatchComplete. With a null listener the batches are still sent but nothing is
		 * reported.
		 */
		public void execute(final OnActionListener<List<T>> listener, final int limit) {
			if (!isLoggedIn()) {
				throw new RuntimeException("Not logged in to facebook");
			}
			
			this.limit = limit;
			
			// Shuffles in place, so which requests share a batch changes from one call to the
			// next.
			Collections.shuffle(requests);
						
			// Number of batches is size / 50 rounded up, so 120 requests give 3 batches covering
			// [0,50), [50,100) and [100,120), and exactly 100 requests give 2.
			final int batchCount = (requests.size() + FACEBOOK_MAX_BATCH - 1) / FACEBOOK_MAX_BATCH;
			// With no requests there is no batch to wait for.
			if (batchCount == 0 && listener != null) {
				onBatchComplete(listener);
			}
			
			// The batches are built and sent on the main thread even when execute is called from
			// elsewhere, and they run only after the posting code returns control to the looper.
			Handler handler = new Handler(Looper.getMainLooper());
			// Keyed by the 1-based batch number. True means the batch is still waiting for its
			// callback.
			final Hashtable<Integer, Boolean> completed = new Hashtable<Integer, Boolean>();
			
			for (int i = 1; i <= batchCount; i++) {
				completed.put(i, true);
				
				final int batchIndex = i;
				
				handler.post(new Runnable() { @Override public void run() {
					logDebug("Sending " + batchIndex + " batch request");
					
					// Copies the slice for this batch. With 120 requests, batch 3 takes [100,
					// 120). The min() stops the last batch from running past the end.
					List<GraphRequest> batchRequests = new ArrayList<GraphRequest>(requests.subList((batchIndex - 1) * FACEBOOK_MAX_BATCH, Math.min(requests.size(), batchIndex * FACEBOOK_MAX_BATCH)));
					
					if (!batchRequests.isEmpty()) {
						GraphRequestBatch graphRequestBatch = new GraphRequestBatch(batchRequests);					
						
						if (listener != null) {
							graphRequestBatch.addCallback(new GraphRequestBatch.Callback() {
								@Override
								public void onBatchCompleted(GraphRequestBatch batch) {
									// The key is kept and only set to false, so
									// containsValue(true) turns false only after every batch has
									// answered, in whatever order they answer.
									completed.put(batchIndex, false);
									
									if (!completed.containsValue(true)) {
										onBatchComplete(listener);
									}
								}
							});
						}
						
							// send the batch
						
						graphRequestBatch.executeAsync();
					}
				}});
			}
		}
		
		public int size() {
			return requests.size();
		}
		
		/**
		 * Subclasses override this to deliver the results they gathered. The base version always
		 * passes null.
		 */
		protected void onBatchComplete(OnActionListener<List<T>> listener) {
			listener.onComplete(null);
		}
	}
	
	/**
	 * Gathers posts from several pages, groups or users into one list, so that they can be sorted
	 * and limited together.
	 */
	public class BatchPostsRequest extends BatchRequest<FbArticle> {
		/**
		 * Filled only by the default listener created in addGetPostsRequest.
		 */
		private ArrayList<FbArticle> articles = new ArrayList<FbArticle>();
		
		BatchPostsRequest(ApplicationContext context) {
			super(context);
		}
		
		/**
		 * When the caller passes no listener, a default one appends the parsed posts to articles.
		 * A request given its own listener sends its posts there instead, and those posts never
		 * reach the final list. The limit here applies to each request, apart from the overall
		 * limit given to execute. Returns this for chaining.
		 */
		public BatchPostsRequest addGetPostsRequest(String connectToken, String providerName, long minDate, OnActionListener<List<FbArticle>> listener, int limit, int profileType) {
			if (listener == null) {
				listener = new OnActionListener<List<FbArticle>>() {
					@Override
					public void onComplete(List<FbArticle> results) {
						// parsePosts always returns a list, so addAll never gets null from it.
						articles.addAll(results);
					}
				};
			}
			
			addRequest(getInstance().getPostsRequest(context, connectToken, providerName, minDate, listener, limit, profileType));
			
			return this;
		}
		
		@Override
		public void execute(OnActionListener<List<FbArticle>> listener, int limit) {
			super.execute(listener, limit);
		}
		
		@Override
		protected void onBatchComplete(OnActionListener<List<FbArticle>> listener) {
				// sort the articles
			
			Common.sortArticles(2, articles);
			
				// cut off all that is over the limit
			
			if (limit > 0) {
				// After sorting, only the first limit entries are kept. For example, 80 articles
				// with a limit of 30 keep the first 30. A limit of zero or less keeps them all.
				articles = new ArrayList<FbArticle>(articles.subList(0, Math.min(limit, articles.size())));
			}
			
			// The order is reversed after trimming, so the entries the limit kept from the front
			// of the sorted list end up at the back.
			Collections.reverse(articles);
			
			listener.onComplete(articles);
		}
	}
	
	/**
	 * Largest number of requests placed in one GraphRequestBatch by BatchRequest.execute.
	 */
	private static final int FACEBOOK_MAX_BATCH = 50;
	/**
	 * Guards the lazy creation in getInstance.
	 */
	private static final Object lock = new Object();	
	private static FBUtils instance = null;
	/**
	 * Default picture size in pixels. initialize replaces it, and it feeds the
	 * picture.width/height parts of every fields string.
	 */
	private int pictureHeight = 200;
	private int pictureWidth = 200;
	/**
	 * Set to true when login starts the SDK flow, and cleared by each of its three callbacks.
	 */
	private boolean loggingIn = false;
	/**
	 * Read by each later login call, and changed through setLoginBehaviour.
	 */
	private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
	
	/**
	 * Parses Graph created_time values that carry a numeric zone offset such as +0000. Shared by
	 * parseLikedPages and parsePosts.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);	
	private Api api = null;
	/**
	 * login registers its result callback here, and onActivityResult forwards activity results
	 * into it.
	 */
	private CallbackManager callbackManager = CallbackManager.Factory.create();
	
	private FBUtils() {}
	
	/**
	 * Lazily creates the single instance under lock. The private constructor means every caller
	 * gets the same object.
	 */
	public static FBUtils getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new FBUtils();
			}
		}
		
		return instance;
	}	
		
	/**
	 * Does nothing when Facebook is unsupported. In that case api stays null and the picture size
	 * stays at 200x200.
	 */
	public void initialize(Context context) {
        if (Common.isFbSupported()) {
    		FacebookSdk.sdkInitialize(context);
    		
    		try {
    			// On Honeycomb and later, the picture size follows the notification large-icon
    			// dimensions. Any exception here leaves the 200-pixel defaults in place.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    				pictureHeight = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_height);
    				pictureWidth = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_width);
    			}
    		} catch (Exception e) {			
    		}    		
    		
    		api = Api.getInstance(ApplicationContext.get(context));
        }
	}
	
	public void showLoginDialog(Activity context, String connectMessage) {
		showLoginDialog(context, connectMessage, null);
	}
	
	/**
	 * When Facebook is supported and no valid token exists, runs three TaskRunner tasks: an
	 * explanation dialog, the login itself, and a failure dialog offering retry. When it is
	 * unsupported, listener.onError is called. When the user is already logged in, onLogin(null)
	 * is called. With a null listener, the last two cases do nothing.
	 */
	public void showLoginDialog(final Activity activity, final String message, final OnLoginListener listener) {
        if (Common.isFbSupported() && !isLoggedIn()) {
        	TaskRunner tr = new TaskRunner();
        	
        	tr.addTask(new TaskRunner.Task() {
				@Override
				public void run() {
					SocialConnectDialog dialog = new SocialConnectDialog(activity, message, 2);
					dialog.setOnSelectionListener(new SocialConnectDialog.ActionSelection() {
						@Override
						public void onConfirm() {
							// The runner goes on to the login task only once the user confirms
							// this dialog.
							onFinish();
						}			          
					});
					dialog.showDlg();	
				}
			});
        	
        	tr.addTask(new TaskRunner.Task() {
				@Override
				public void run() {
					// "task" keeps the login task so Retry in the failure dialog can run it again.
					// "success", "message" and "canRetry" carry the outcome, message text and the
					// dialog's flag between tasks.
					putData("task", getTask());
					
					// Asks for the same two permissions that getLikedPages checks for.
					login(activity, Arrays.asList("public_profile", "user_likes"), new OnLoginListener() {
						@Override
						public void onLogin(Set<String> permissions) {
							// success is stored before onFinish, so the failure task sees it. The
							// caller's listener is told only after the runner has moved on.
							putData("success", true);
							onFinish();
							
							if (listener != null) {
								listener.onLogin(permissions);
							}
						}
						
						@Override
						public void onError() {
							// No message is stored on success, so the failure task reads one only
							// from this branch or from onCancel.
							putData("success", false);
							
							// canRetry is set to false only when Facebook is unsupported. It defaults
							// to true when read.
							if (Common.isFbSupported()) {
								putData("message", activity.getString(R.string.fb_connect_error));
							} else {
								putData("message", activity.getString(R.string.fb_connect_not_supported));
								putData("canRetry", false);
							}
							
							onFinish();
						}
						
						@Override
						public void onCancel() {
							super.onCancel();
							
							putData("success", false);
							
							// Uses the caller's message inside the connect request text when one
							// was given, and the general request text otherwise.
							String connectMessage = 
								!TextUtils.isEmpty(message) ? activity.getString(R.string.facebook_connect_request, message) : activity.getString(R.string.facebook_general_connect_request); 
							
							putData("message", connectMessage);							
							
							onFinish();
						}
					});
				}
			});
        	
        	tr.addTask(new TaskRunner.Task() {
				@Override
				public void run() {
					// success defaults to false, so the failure dialog appears unless the login
					// task stored true.
					if (!getData("success", false)) {
						SocialConnectFailedDialog dialog = new SocialConnectFailedDialog(activity, getData("message", ""), getData("canRetry", true));
						dialog.setOnSelectionListener(new SocialConnectFailedDialog.ActionSelection() {
							@Override
							public void onRetry() {
								onFinish(getData("task"));
							}
							
							@Override
							public void onCancel() {
								onFinish();
								
								// On failure, the caller's listener hears nothing until the user
								// cancels this dialog, and then it gets onCancel rather than
								// onError.
								if (listener != null) {
									listener.onCancel();
								}
							}
						});
						dialog.showDlg();	
					}
				}
			});
        	
        	tr.run();            
        } else if (listener != null && !Common.isFbSupported()) {
			listener.onError();
		} else if (listener != null) {
			listener.onLogin(null);
		}
	}
	
	public boolean isLoggingIn() {
		return loggingIn;
	}
	
	public void setLoginBehaviour(LoginBehavior loginBehavior) {
		this.loginBehavior = loginBehavior;
	}
	
	/**
	 * listener must not be null, because every path calls it. It reports a missing Facebook, a
	 * missing network, or an already valid token with the needed permissions at once. Otherwise it
	 * starts the SDK login, and the result arrives through callbackManager once onActivityResult
	 * is forwarded.
	 */
	public void login(final Activity activity, List<String> permissions, final OnLoginListener listener) {
		if (Common.isFbSupported()) {
			// Checks the requested permissions too, so a token that lacks one of them starts a new
			// login.
			if (!isLoggedIn(permissions)) {
				if (Utils.isNetworkAvailable(activity)) {
					loggingIn = true;
					
						// enable webview
					
					if (loginBehavior == LoginBehavior.WEB_ONLY || !Utils.isPackageInstalled("com.facebook.katana", activity)) {
						// WebView.resumeTimers acts on every WebView in the process, so this
						// throwaway instance restarts timers that may have been paused elsewhere
						// before the web login is used. The instance is destroyed straight away.
						WebView webView = new WebView(activity);
						webView.resumeTimers();
						webView.destroy();
					}	
					
					LoginManager.getInstance().setLoginBehavior(loginBehavior);					
					LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
					// Registering after the login has started still works, because the result only
					// comes back later through onActivityResult.
					LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							logDebug("login onSuccess");
							
							loggingIn = false;
							
							// Passes only the permissions refused in this login. The
							// already-logged-in path below passes the token's declined set
							// instead.
							listener.onLogin(loginResult.getRecentlyDeniedPermissions());
							
							Answers.getInstance().logLogin(new LoginEvent()
								.putMethod("facebook")
								.putSuccess(true));
						}
						
						@Override		
						public void onCancel() {
							logDebug("login onCancel");
							
							loggingIn = false;
							
							listener.onCancel();
							
							Answers.getInstance().logLogin(new LoginEvent()
								.putMethod("facebook")
								.putSuccess(false)
								.putCustomAttribute("reason", "cancel"));
						}
						
						@Override
						public void onError(FacebookException exception) {
							logDebug("login onError");
							
							loggingIn = false;
							
							ExceptionHandler.logException(exception);
							exception.printStackTrace();
							
							listener.onError();
							
							Answers.getInstance().logLogin(new LoginEvent()
								.putMethod("facebook")
								.putSuccess(false)
								.putCustomAttribute("reason", "error"));
						}
					});
				} else {
					// loggingIn is left unchanged here, because no SDK flow was started.
					logDebug("Network not available");
					
					listener.onError();
					
					Answers.getInstance().logLogin(new LoginEvent()
						.putMethod("facebook")
						.putSuccess(false)
						.putCustomAttribute("reason", "no network"));
				}
			} else {
				logDebug("already logged in");
				
				// Reached only when isLoggedIn(permissions) was true, so a current token exists.
				listener.onLogin(AccessToken.getCurrentAccessToken().getDeclinedPermissions());
			}
		} else {
			logDebug("Facebook not supported");
			
			listener.onError();
		}
	}

	/**
	 * A null list accepts any token. The token must also be unexpired. It is always false when
	 * Facebook is unsupported.
	 */
	public boolean isLoggedIn(List<String> permissions) {
		if (Common.isFbSupported()) {
			AccessToken token = AccessToken.getCurrentAccessToken();
			
			return token != null && (permissions == null || token.getPermissions().containsAll(permissions)) && !token.isExpired();
		}
		
		return false;
	}
	
	public boolean isLoggedIn() {
		return isLoggedIn(null);
	}	
	
	public GraphRequestAsyncTask getLikedPages(final OnActionListener<List<SearchResult>> listener) {
		return getLikedPages(listener, 50);
	}
	
	/**
	 * Requires both login permissions. The fields ask for the likes edge in a single request. With
	 * limit 50 and the default size, the value reads
	 * likes.limit(50){id,name,created_time,picture.width(200).height(200){url}}.
	 */
	public GraphRequestAsyncTask getLikedPages(final OnActionListener<List<SearchResult>> listener, int limit) {
		if (!isLoggedIn(Arrays.asList("public_profile", "user_likes"))) {
			throw new RuntimeException("Not logged in to facebook");
		}
		
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(
              JSONObject jsonObject,
              GraphResponse response) {
            	logDebug("got like list results");
            	
            	// Errors are only logged, and the listener is still called. A null JSON object
            	// makes the parser return an empty list.
            	handleResponseErrors(response);
            	
              listener.onComplete(parseLikedPages(jsonObject));
            }
        });
		
		Bundle parameters = new Bundle();
		
		parameters.putString("fields", "likes.limit(" + limit + "){id,name,created_time,picture.width(" + pictureWidth + ").height(" + pictureHeight + "){url}}");
		
        request.setParameters(parameters);
        
		return request.executeAsync();
	}
	
	/**
	 * Skips entries that lack an id or a name. Any exception, such as a bad created_time, stops
	 * the loop, and the entries parsed so far are returned.
	 */
	private List<SearchResult> parseLikedPages(JSONObject jsonObject) {
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		
		try {
			if (jsonObject != null) {
				if (jsonObject.has("likes") && jsonObject.getJSONObject("likes").has("data")) {
					JSONArray dataArray = jsonObject.getJSONObject("likes").getJSONArray("data");
					
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject dataObj = dataArray.getJSONObject(i);
						
						if (dataObj.has("id") && dataObj.has("name")) {
							SearchResult result = new SearchResult();
							
							// The url field holds the page id, not a web address.
							result.url = dataObj.getString("id");
							result.title = dataObj.getString("name");
							// The same value that searchPages passes as profileType.
							result.subType = 1;
							
							if (dataObj.has("created_time")) {
								result.time = dateFormat.parse(dataObj.getString("created_time")).getTime();
							}
							
							if (dataObj.has("picture") && dataObj.getJSONObject("picture").has("data")) {
								JSONObject picture = dataObj.getJSONObject("picture").getJSONObject("data");
								
								if (picture.has("url")) {
									result.imageUrl = picture.getString("url");
								}
							}
							
							results.add(result);
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}

		return results;
	}
	
	/**
	 * Passes the raw JSON object to the listener. It may be null when the request failed, and the
	 * error is only logged.
	 */
	public GraphRequestAsyncTask getMeDetails(final OnActionListener<JSONObject> listener) {
		if (!isLoggedIn()) {
			throw new RuntimeException("Not logged in to facebook");
		}
		
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), 
	      new GraphRequest.GraphJSONObjectCallback() {	        	
	        @Override
	        public void onCompleted(JSONObject jsonObject, GraphResponse response) {
	        	logDebug("got me results");
	        	
	        	handleResponseErrors(response);
	        	
	        	listener.onComplete(jsonObject);
	        }
	      });
		
		Bundle parameters = new Bundle();
		
		parameters.putString("fields", "id,gender,age_range,email");
		
        request.setParameters(parameters);
        
		return request.executeAsync();
	}
	
	public GraphRequestAsyncTask searchPages(ApplicationContext context, String term, final OnActionListener<List<SearchResult>> listener, int limit) {
		return searchProfiles(context, term, listener, 1, limit);
	}
	
	public GraphRequestAsyncTask searchGroups(ApplicationContext context, String term, final OnActionListener<List<SearchResult>> listener, int limit) {
		return searchProfiles(context, term, listener, 2, limit);
	}
	
	/**
	 * Maps profileType 1, 2 and 3 to page, group and user. Any other value sends an empty type. A
	 * limit of zero or less leaves the limit parameter out. term must not be null, since it is
	 * trimmed.
	 */
	public GraphRequestAsyncTask searchProfiles(ApplicationContext context, String term, final OnActionListener<List<SearchResult>> listener, final int profileType, int limit) {
		if (!isLoggedIn()) {
			throw new RuntimeException("Not logged in to facebook");
		}
		
		GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/search", 
		      new GraphRequest.Callback() {	        	
		        @Override
		        public void onCompleted(GraphResponse response) {
		        	// Reads the search term back from the request's own parameters for the log
		        	// line.
		        	logDebug("got search results for " + response.getRequest().getParameters().getString("q"));
		        	
		        	handleResponseErrors(response);
		        	
		        	listener.onComplete(parseSearchResults(response.getJSONObject(), profileType, context));
		        }
		      });
		
		String fbType = "";
		
		switch (profileType) {
			case 2:
				fbType = "group";
				
				break;
				
			case 1:
				fbType = "page";
				
				break;
				
			case 3:
				fbType = "user";
				
				break;
		}
				
		Bundle parameters = new Bundle();
		
        parameters.putString("q", term.trim());
        parameters.putString("type", fbType);        
        parameters.putString("fields", "id,name,privacy,picture.width(" + pictureWidth + ").height(" + pictureHeight + "){url}");
        
        if (limit > 0) {
        	parameters.putString("limit", String.valueOf(limit));
        }
        
        request.setParameters(parameters);
        
		return request.executeAsync();
	}

	/**
	 * Every entry is given socialType as its subType. Only groups have their privacy read. OPEN
	 * and CLOSED groups get a subtitle, and CLOSED groups are then dropped. For pages and users
	 * fbPrivacy stays null, so they are always kept.
	 */
	private List<SearchResult> parseSearchResults(JSONObject jsonObject, int socialType, ApplicationContext context) {
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		
		try {
			if (jsonObject != null) {
				if (jsonObject.has("data")) {
					JSONArray dataArray = jsonObject.getJSONArray("data");
					
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject dataObj = dataArray.getJSONObject(i);
						
						if (dataObj.has("id") && dataObj.has("name")) {
							SearchResult result = new SearchResult();
							String fbPrivacy = null;
							
							result.subType = socialType;
							result.url = dataObj.getString("id");
							result.title = dataObj.getString("name");
							
							if (socialType == 2 && dataObj.has("privacy")) {
								fbPrivacy = dataObj.getString("privacy");
								
								if (TextUtils.equals(fbPrivacy, "OPEN")) {
									result.subtitle = context.getString(R.string.open_group);
								} else if (TextUtils.equals(fbPrivacy, "CLOSED")) {
									result.subtitle = context.getString(R.string.closed_group);
								}
							}
							
							if (dataObj.has("picture") && dataObj.getJSONObject("picture").has("data")) {
								JSONObject picture = dataObj.getJSONObject("picture").getJSONObject("data");
								
								if (picture.has("url")) {
									result.imageUrl = picture.getString("url");
								}
							}
							
							// For example, a group with privacy OPEN is added with the open
							// subtitle, a CLOSED one is skipped, and a group with any other
							// privacy value is added without a subtitle.
							if (!TextUtils.equals(fbPrivacy, "CLOSED")) {
								results.add(result);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}

		return results;
	}	
 	
	/**
	 * Builds the request without sending it and without checking login, so BatchPostsRequest can
	 * send it inside a batch. connectionToken is used directly as the Graph path. A limit of zero
	 * or less becomes 30. Pages (1) and users (3) read the posts edge, and every other type reads
	 * feed.
	 */
	GraphRequest getPostsRequest(final ApplicationContext context, final String connectionToken, final String pageName, final long minDate, final OnActionListener<List<FbArticle>> listener, int limit, int profileType) {
		logDebug("Fetching posts for " + connectionToken + ": " + pageName + " | since " + minDate + " | profileType " + profileType);
				
		if (limit <= 0) {
			limit = 30;
		}
		
		GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), connectionToken, 
			      new GraphRequest.Callback() {	        	
			        @Override
			        public void onCompleted(GraphResponse response) {
			        	logDebug("got posts for " + connectionToken + ": " + pageName);
			        	
			        	handleResponseErrors(response);
			        	
			        	// When this error message appears, the provider is removed through Api,
			        	// using the same id that parsed posts carry as providerId.
			        	if (response != null && response.getError() != null && response.getError().getErrorMessage().contains("does not exist, cannot be loaded due to missing permissions")) {
			        		logDebug("Removing provider " + connectionToken);
			        		
			        		api.removeCustomProvider(getProviderId(connectionToken, profileType));
			        	}
			
			        	JSONObject json = null;
			        	
			        	if (response != null) {
			        		json = response.getJSONObject();
			        	}
			        	
			        	if (listener != null) {
			        		// With no listener, the reply is only checked for errors.
			        		listener.onComplete(parsePosts(json, connectionToken, pageName, profileType));
			        	}
			        }
			      });
		
		String subConnection = "";
		
		switch (profileType) {
			case 1:
			case 3:
				subConnection = "posts";
				
				break;
				
			default:
				subConnection = "feed";
		}
						
		int displayWidth = Utils.getDeviceWidth(context);
		Bundle parameters = new Bundle();
		
        // since() takes seconds, so minDate in milliseconds is divided by 1000. For example, 90500
        // ms becomes 90. Attachment images are asked for as a square at the device width.
        parameters.putString("fields",
        	subConnection + ".limit(" + limit + ").since(" + minDate / 1000 + "){" +
        	"message,story,type,created_time,id,link,caption,description," +
        	"from{name,picture.width(" + pictureWidth + ").height(" + pictureHeight + "){url}}," +
        	"attachments{title,media{image.width(" + displayWidth + ").height(" + displayWidth + "){src,width,height}},subattachments{media{image.width(" + displayWidth + ").height(" + displayWidth + "){src,width,height}}}}}");
        
        parameters.putString("locale", getFBLocale());
        
        request.setParameters(parameters);
        
        return request;
	}

	/**
	 * Returns only the language part of the default locale, such as en, with no region.
	 */
	private String getFBLocale() {
		String language = Locale.getDefault().getLanguage();
		
		if (TextUtils.equals(language, "iw")) { // legacy Hebrew language code
			language = "he";
		}
		
		return language;
	}
	
	public BatchPostsRequest prepareBatchPostsRequest(ApplicationContext context) {
		return new BatchPostsRequest(context);
	}
	
	/**
	 * Checks login, then sends at once. Its default limit of 50 is applied before getPostsRequest,
	 * so that method's own default of 30 only applies to batched requests.
	 */
	public GraphRequestAsyncTask getPosts(ApplicationContext context, final String connectionToken, final String pageName, final long minDate, final OnActionListener<List<FbArticle>> listener, int limit, int profileType) {
		if (!isLoggedIn()) {
			throw new RuntimeException("Not logged in to facebook");
		}
		
		if (limit <= 0) {
			limit = 50;
		}
		
		return getPostsRequest(context, connectionToken, pageName, minDate, listener, limit, profileType).executeAsync();
	}
					
	/**
	 * Must choose the same edge as getPostsRequest, or the data is never found. created_time,
	 * type, from.picture.data.url and, when there is no story, from.name are required. If one is
	 * missing, the JSONException ends the loop: that post is dropped and the posts already added
	 * are returned.
	 */
	private List<FbArticle> parsePosts(JSONObject jsonObject, String connectionToken, String pageName, int profileType) {
		ArrayList<FbArticle> articles = new ArrayList<FbArticle>();
		String subConnection = "";
		
		switch (profileType) {
			case 1:
			case 3:
				subConnection = "posts";
				
				break;
				
			default:
				subConnection = "feed";
		}
		
		try {
			if (jsonObject != null) {
				if (jsonObject.has(subConnection) && jsonObject.getJSONObject(subConnection).has("data")) {
					JSONArray dataArray = jsonObject.getJSONObject(subConnection).getJSONArray("data");
					
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject dataObj = dataArray.getJSONObject(i);
						
						if (dataObj.has("id")) {
							FbArticle post = new FbArticle();
							
							// Built the same way getPostsRequest builds the id it passes to
							// removeCustomProvider, so the two match for one source.
							post.providerId = getProviderId(connectionToken, profileType);
							post.channel = post.providerId;
							post.arrivalDate = System.currentTimeMillis();
							post.providerName = pageName;
							post.publishDate = dateFormat.parse(dataObj.getString("created_time")).getTime();
							post.postType = dataObj.getString("type");
							post.articleId = dataObj.getString("id");
							// Set before the link branch below, which copies it for photos and
							// some videos.
							post.postLink = post.getPostLink();
							post.profileType = profileType;
							
							if (dataObj.has("story")) {
								post.title = dataObj.getString("story");
							} else {
								post.title = dataObj.getJSONObject("from").getString("name");
							}
							
							if (dataObj.has("message")) {
								post.content = dataObj.getString("message");
							}
							
							if (dataObj.has("link")) {
								if (TextUtils.equals(post.postType, "photo") || (TextUtils.equals(post.postType, "video") && dataObj.getString("link").contains("www.facebook.com"))) {
									post.link = post.postLink;
								} else {
									post.link = dataObj.getString("link");
								}
							}
							
							if (dataObj.has("caption")) {
								post.attachmentSourceName = dataObj.getString("caption");
							}
							
							if (dataObj.has("description")) {
								post.attachmentText = dataObj.getString("description");
							}						
							
							if (dataObj.has("attachments")) {
								// Only the first attachment is read.
								JSONObject attachment = dataObj.getJSONObject("attachments").getJSONArray("data").getJSONObject(0);
								
								if (attachment.has("title") && !TextUtils.equals(post.postType, "photo")) {
									post.attachmentTitle = attachment.getString("title");
								}
								
								// there is always a main attachment but not necessarily a sub attachment
								
								if (attachment.has("subattachments")) {
									// Only the first subattachment is read.
									extractAttachment(post, attachment.getJSONObject("subattachments").getJSONArray("data").getJSONObject(0));
								}							
								
								// if no image came from a sub attachment, try to get it from the main attachment
								
								if (TextUtils.isEmpty(post.imageUrl)) {
									extractAttachment(post, attachment);
								}
							}
							
							post.profilePicUrl = dataObj.getJSONObject("from").getJSONObject("picture").getJSONObject("data").getString("url");
							
							articles.add(post);
						}
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.logException(e);
		}

		return articles;
	}
	
	/**
	 * The width and height are copied when both are present. The URL is taken only when both are
	 * positive and at least one is over 100. For example, 120x80 is accepted and 90x90 is
	 * rejected. When the sizes are missing, the values already held by post decide.
	 */
	private void extractAttachment(FbArticle post, JSONObject attachment) throws JSONException {
		if (attachment.has("media") && attachment.getJSONObject("media").has("image")) {
			JSONObject picture = attachment.getJSONObject("media").getJSONObject("image");
			
			if (picture.has("width") && picture.has("height")) {
				post.imageWidth = picture.getInt("width");
				post.imageHeight = picture.getInt("height");
			}
			
			if ((post.imageHeight > 100 || post.imageWidth > 100) && post.imageHeight > 0 && post.imageWidth > 0 && picture.has("src")) {
				post.imageUrl = picture.getString("src");
			}
		}
	}

	/**
	 * Unknown profile types get an empty prefix.
	 */
	private String getProviderIdPrefix(int profileType) {
		String prefix = "";
		
		switch (profileType) {
			case 3:
				prefix = "fbu_";
				
				break;
				
			case 1:
				prefix = "fbp_";
				
				break;
				
			case 2:
				prefix = "fbg_";
				
				break;
		}
		
		return prefix;
	}
	
	/**
	 * The result is the prefix followed by the token's String hashCode, which may be negative. For
	 * type 1 it is fbp_ followed by that number, such as fbp_-12.
	 */
	public String getProviderId(String connectionToken, int profileType) {
		return getProviderIdPrefix(profileType) + connectionToken.hashCode();
	}
	
	public void logout() {
		LoginManager.getInstance().logOut();    	
	}
	
	/**
	 * Only logs and reacts; it never throws, so callers go on to parse whatever the response
	 * holds. A null response is reported as an empty response.
	 */
	private void handleResponseErrors(GraphResponse response) {
		if (response == null) {
			ExceptionHandler.logException(new RuntimeException("Got empty response from facebook"));
		} else if (response.getError() != null) {								
			Exception exception = new RuntimeException(response.getError().getErrorMessage());						
			
			// Prefers the SDK's underlying exception to the message-only one built above, so the
			// message checks below read its text.
			if (response.getError().getException() != null) {
				exception = response.getError().getException();
			}
			
			logDebug("Got exception from facebook: " + response.getError());
			
				// check if we should record the error
			
			if (response.getError().getRequestStatusCode() == -1 || 
				exception.getMessage().contains("Unsupported get request. Please read the Graph API documentation") ||
				exception.getMessage().contains("could not construct request body") ||
				exception.getMessage().contains("No address associated with hostname") ||
				exception.getMessage().contains("error during system call, Connection reset by peer") ||
				exception.getMessage().contains("error during system call, Broken pipe") ||
				exception.getMessage().contains("SocketTimeoutException: failed to connect to graph.facebook.com")) { 
				logDebug(response.getRequest().toString());				
				logError(exception);
			} else if (exception.getMessage().contains("The session has been invalidated because the user has changed the password") ||
				exception.getMessage().contains("Session does not match current stored session") || 
				exception.getMessage().contains("The user has not authorized application")) {
				// Clears the SDK login, so isLoggedIn returns false and later request methods
				// throw until the user logs in again.
				logout();
				logDebug(response.getRequest().toString());
				logError(exception);
			} else if (exception.getMessage().contains("Please update your API calls to the new ID")) {
				String oldId = null;
				String newId = null;
								
				// For example, the text Page ID 111 was migrated to page ID 222 gives old id 111
				// and new id 222. Nothing is replaced when the pattern does not match or api is
				// null.
				Matcher matcher = Pattern.compile("Page ID (\\d+) was migrated to page ID (\\d+)").matcher(exception.getMessage());
				
				if (matcher.find()) {
					oldId = matcher.group(1);
					newId = matcher.group(2);
				}
				
				if (oldId != null && newId != null && api != null) {
					logDebug("replacing id from " + oldId + " to " + newId);
					
					api.replaceFbProviderId(oldId, newId);
				}
				
				logDebug(response.getRequest().toString());		
				logError(exception);
			} else {				
				// Every other error goes to ExceptionHandler with the request text attached.
				ExceptionHandler.logException(exception, "FB_Request", response.getRequest().toString());
			}
		}
	}
	
	/**
	 * Must be called from the activity's onActivityResult, or the callbacks registered in login
	 * never run. Any exception is logged and not rethrown.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Common.isFbSupported()) {
			try {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				ExceptionHandler.logException(e);
			}
		}
	}
	
	public boolean isFacebookUrl(String url) {
		try {
			String host = new URI(url).getHost();
			
			if (host != null && host.startsWith("www.facebook.com")) {
				return true;
			} else {
				return false;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return false;
	}	
	
	private void logDebug(String text) {
		Utils.logDebug(text, "FBUtils");
	}
	
	private void logError(Exception exception) {
		Utils.logErrorWithStackTrace(exception, "FBUtils");
	}	
}
