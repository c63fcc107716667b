/*
 * Runs one feed search against a configured search provider off the main thread and hands the
 * parsed results to a listener. run starts the task, and doInBackground URL-encodes the query,
 * appends it to the provider's searchUrl and fetches it with a private copy of the shared OkHttp
 * client. getResults passes the body to a provider-specific parser, and onPostExecute delivers the
 * list on the main thread. The request carries requestTag so that onCancelled can abort this
 * task's call. The listener gets null when the request throws or returns a non-success status, and
 * otherwise a list that may be empty.
 */
package com.zentania.newsflash.common.asynctasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import com.fasterxml.jackson.jr.ob.JSON;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.consts.SearchProviders;
import com.zentania.newsflash.common.datasets.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RssSearchTask extends AsyncTask<String, Void, List<SearchResult>> {
    /**
     * A fresh object per task, so cancelling by this tag matches only this task's request.
     */
    private Object requestTag = new Object();
    /**
     * Cloned so that the timeouts set in doInBackground change this copy and not the client
     * returned by Utils.getOkHttpClient.
     */
    private OkHttpClient httpClient = Utils.getOkHttpClient().clone();

    public interface IOnPostExecute {
        void onPostExecute(List<SearchResult> results);
    }

    private int providerIndex;
    private String providerName;

    private IOnPostExecute listener;

    public RssSearchTask(int providerIndex, IOnPostExecute listener) {
        this.providerIndex = providerIndex;
        // Looked up once here for log messages; an index outside SearchProviders.providers throws
        // from the constructor.
        this.providerName = SearchProviders.providers.get(this.providerIndex).name;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<SearchResult> result) {
        // A cancelled search reports nothing, even if its result has already arrived.
        if (this.listener != null && !this.isCancelled()) {
            this.listener.onPostExecute(result);
        }
    }

    @Override
    protected List<SearchResult> doInBackground(String... params) {
        // Only the first parameter is used, and run passes exactly one query.
        String query = params[0].trim();

        this.logDebug("Searching for "+query);

        try {
            // Form encoding turns spaces into plus signs: " world news " is trimmed to "world
            // news", encoded to "world+news" and then appended to searchUrl unchanged.
            query =  URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = SearchProviders.providers.get(this.providerIndex).searchUrl + query;

        this.logDebug("Fetching rss list for "+url);

        Request request = new Request.Builder()
                .url(url)
                .tag(this.requestTag)
                .build();

        // Each phase (connect, read and write) gets up to 30 seconds.
        this.httpClient.setConnectTimeout(30000l, TimeUnit.MILLISECONDS);
        this.httpClient.setReadTimeout(30000l, TimeUnit.MILLISECONDS);
        this.httpClient.setWriteTimeout(30000l, TimeUnit.MILLISECONDS);

        List<SearchResult> searchResults = null;

        try {
            Response response = this.httpClient.newCall(request).execute();

            // A non-success status leaves searchResults null, which the listener cannot tell apart
            // from a network failure. A successful response with an unparseable body yields an
            // empty list instead.
            if (response.isSuccessful()) {
                searchResults = getResults(response.body().byteStream());
            } else {
                searchResults = null;
            }

            this.logDebug("Finished reading "+url);

        } catch (IOException e) {
            this.logError(e.getMessage() + " >> " + e.toString() + " >> " + this.providerName);
            e.printStackTrace();
        } catch (Exception e) {
            this.logError("Error reading json stream " + url);
            ExceptionHandler.logException(e, "provider", this.providerName);
            e.printStackTrace();
        }

        return searchResults;
    }

    /**
     * Returns an empty list rather than null when the stream is null or the provider index has no
     * parser; only index 0 has one.
     */
    private List<SearchResult> getResults(InputStream stream) {
        List<SearchResult> results = new ArrayList<>();

        if (stream != null) {
            switch (this.providerIndex) {
                case 0:
                    results = this.getFeedlyResults(stream);
                    break;
            }
        } else {
            this.logDebug("No results found");
        }

        return results;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<SearchResult> getFeedlyResults(InputStream stream) {
        List<SearchResult> list = new ArrayList<>();

        try {
            // Reads the whole body as one JSON object; a malformed body falls to the outer catch
            // and yields the empty list.
            Map<String,Object> data = JSON.std.mapFrom(stream);

            if (data.containsKey("results")) {
                List<Map> itemList = (List) data.get("results");

                // Each item is parsed on its own, so an item with a missing or non-string field is
                // logged and skipped while the rest are kept.
                for (Map item : itemList) {
                    SearchResult searchResult = new SearchResult();
                    try {
                        // Drops the first five characters of feedId; a null or shorter id throws,
                        // and that item is skipped.
                        searchResult.url = ((String)item.get("feedId")).substring(5);
                        // fromHtml decodes entities and strips tags, then line breaks become
                        // spaces, e.g. "A &amp; B\nNews" becomes "A & B News".
                        searchResult.title = Html.fromHtml((String) item.get("title")).toString().trim().replaceAll("\n", " ");
                        searchResult.providerIndex = this.providerIndex;

                        // visualUrl takes precedence over iconUrl; with neither, imageUrl keeps
                        // its default.
                        if (item.containsKey("visualUrl")) {
                            searchResult.imageUrl = (String) item.get("visualUrl");
                        } else if (item.containsKey("iconUrl")) {
                            searchResult.imageUrl = (String) item.get("iconUrl");
                        }

                        list.add(searchResult);
                    } catch (Exception e) {
                        this.logError("Error parsing search result");
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            this.logError("Error parsing json stream");
            e.printStackTrace();
        }

        return list;
    }


    @SuppressLint("NewApi")
    public void run(String query) {
        // On API 11 and later the task runs on the shared thread pool, so several searches can run
        // at once instead of queueing on the serial default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        } else {
            this.execute(query);
        }
    }

    @Override
    protected void onCancelled() {
        if (this.httpClient != null) {
            try {
                // Aborts the in-flight call, if there is one. Exceptions are swallowed so that
                // cancelling never throws back into AsyncTask.
                this.httpClient.cancel(this.requestTag);
                this.logDebug("request canceled");
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void logDebug(String message){
        Utils.logDebug(message, RssSearchTask.class.getSimpleName());
    }

    private void logError(String message){
        Utils.logError(message, RssSearchTask.class.getSimpleName());
    }

}
