/*
 * Shortens a long URL through Google's URL shortener API while a progress dialog is shown. run
 * shows the dialog, schedules a timer that cancels the request after two seconds, and calls
 * getShortUrl, which posts the URL as JSON with OkHttp's asynchronous enqueue. With no network, a
 * failed or cancelled call, a non-success status or a reply without an id, onPostExecute receives
 * the original URL; only a successful reply with an id yields the short one. onPostExecute closes
 * the dialog, stops the timer and its thread, then calls the listener.
 */
package com.zentania.newsflash.common.asynctasks;

import android.app.Activity;

import com.fasterxml.jackson.jr.ob.JSON;
import com.floaters.b4f.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.dialogs.ProgressDialog;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UrlShortenerTask {
    public interface IOnPostExecute{
        void onPostExecute(String shortUrl);
    }

    IOnPostExecute listener;
    ProgressDialog progressDialog;
    /**
     * Cloned so that the 2-second timeouts set below do not change the shared client.
     */
    OkHttpClient httpClient = Utils.getOkHttpClient().clone();
    ApplicationContext appContext;

    /**
     * A one-thread scheduler owned by this task. onPostExecute shuts it down, so an instance can
     * run only once, because a second schedule call would be rejected.
     */
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> cancelFuture;
    /**
     * Tags the shortening call so that the timer cancels exactly that request.
     */
    private final Object requestTag = new Object();


    public UrlShortenerTask(Activity activity, IOnPostExecute listener) {
        this.listener = listener;
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setMessage(activity.getString(R.string.prepare_link_msg));
        this.appContext = ApplicationContext.get(activity);
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    private void getShortUrl(final String longUrl) {
        // When offline, no request is made and the long URL is returned straight away on the
        // calling thread.
        if (Utils.isNetworkAvailable(this.appContext)) {
            String urlShorteningServiceUrl = "https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY";
            // Escape the url so it stays a single JSON string value
            String escapedUrl = longUrl == null ? null : longUrl.replace("\\", "\\\\").replace("\"", "\\\"");
            String requestData = "{\"longUrl\": \""+escapedUrl+"\"}";

            Request request = new Request.Builder()
                    .url(urlShorteningServiceUrl)
                    .tag(this.requestTag)
                    .post(RequestBody.create(MediaType.parse("application/json"), requestData))
                    .build();

            // Two seconds for each phase, matching the two-second cancel timer in run.
            this.httpClient.setConnectTimeout(2000l, TimeUnit.MILLISECONDS);
            this.httpClient.setReadTimeout(2000l, TimeUnit.MILLISECONDS);
            this.httpClient.setWriteTimeout(2000l, TimeUnit.MILLISECONDS);

            // enqueue returns at once; the callbacks, and with them onPostExecute and the
            // listener, run on an OkHttp background thread.
            this.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    logDebug("Error shortening url: "+e.getMessage());
                    // A timeout or the timer's cancel ends up here, so the caller still gets the
                    // unshortened URL.
                    onPostExecute(longUrl);
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onResponse(Response response) throws IOException {
                    Map<String, Object> jsonMap = null;

                    if (response.isSuccessful()) {
                        jsonMap = JSON.std.mapFrom(response.body().string());
                    } else {
                        // The error body is read only for the log; jsonMap stays null, so the long
                        // URL is returned.
                        logDebug("Error shortening url: "+response.body().string());
                    }

                    String url = longUrl;

                    if (jsonMap != null && jsonMap.containsKey("id")) {
                        try {
                            // A non-string id throws ClassCastException, which is ignored and
                            // leaves the long URL in place.
                            url = (String) jsonMap.get("id");
                        } catch (Exception e) {
                            // nothing
                        }
                    }

                    onPostExecute(url);
                }
            });
        } else {
            this.onPostExecute(longUrl);
        }
    }

    /**
     * Stops the pending cancel timer once a result exists, so it cannot fire after completion, and
     * ends the timer's thread.
     */
    protected void onPostExecute(String shortUrl) {
        // Dismissal and timer shutdown are wrapped so that a failure there cannot stop the
        // listener from being called.
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            if (this.cancelFuture != null) {
                this.cancelFuture.cancel(true);
            }
            this.scheduler.shutdown();
        } catch (Exception e) {
            // nothing
        }

        if (this.listener != null) {
            this.listener.onPostExecute(shortUrl);
        }
    }

    public void run(String longUrl) {
        if (this.progressDialog != null) {
            this.progressDialog.showDlg();
        }

        // Scheduled before getShortUrl, so that even the immediate offline result finds a future
        // to cancel. If no result has arrived after two seconds, it cancels the request tagged
        // with requestTag.
        this.cancelFuture = this.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                logDebug("Canceling Request");
                try {
                    httpClient.cancel(requestTag);
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
            }
        }, 2L, TimeUnit.SECONDS);

        this.getShortUrl(longUrl);
    }

    private void logDebug(String message){
        Utils.logDebug(message, UrlShortenerTask.class.getSimpleName());
    }
}
