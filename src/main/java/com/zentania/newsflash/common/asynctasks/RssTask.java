/*
 * Downloads one RSS feed on a background thread and turns it into a list of Article objects for a
 * listener. doInBackground builds the request from the feed URL plus per-provider settings in
 * Providers.providersByKey: an optional time parameter, extra headers and a text encoding. It then
 * streams the body through a SAX XMLReader whose content handler, an RssHandler, collects the
 * articles. The collected list is reversed and handed to the listener on the main thread by
 * onPostExecute. When the HTTP step fails, the handler's list is still returned without parsing,
 * while parser setup or parse errors return null.
 */
package com.zentania.newsflash.common.asynctasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.PersistentData;
import com.zentania.newsflash.common.RssHandler;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.datasets.Article;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssTask extends AsyncTask<String, Void, List<Article>> {
    /**
     * Cloned so that the 30-second timeouts set below change only this copy.
     */
    private OkHttpClient httpClient = Utils.getOkHttpClient().clone();
    private String providerName;
    private String feedTitle;
    private String providerId;
    PersistentData generalPrefs, articlePrefs, deletedArticlePrefs;
    IOnPostExecute listener;



    @Override
    protected void onPreExecute() {

                Log.e("ASYNC", "PRE EXECUTE");
    }

    public interface IOnPostExecute {
        void onPostExecute(List<Article> result);
    }

    public RssTask(Activity activity, String providerId, String feedTitle, String providerName, IOnPostExecute listener) {
        this.providerId = providerId;
        this.feedTitle = feedTitle;
        this.providerName = providerName;
        this.listener = listener;

        articlePrefs = new PersistentData("prf2", activity);
        deletedArticlePrefs = new PersistentData("prf4", activity);
        generalPrefs = new PersistentData("prf1", activity);
    }

    @Override
    protected void onPostExecute(List<Article> result) {
        Log.e("ASYNC", "POST EXECUTE");
        // The result may be null as well as a list, so the listener has to handle both.
        if (this.listener != null) {
            this.listener.onPostExecute(result);
        }
    }

    @Override
    protected List<Article> doInBackground(String... params) {
        this.logDebug("Fetching rss for " + this.feedTitle);

        // Only the first parameter is used; run passes the feed link as that parameter.
        String rssUrl = params[0];

        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            SAXParser parser = parserFactory.newSAXParser();
            XMLReader xr = parser.getXMLReader();

            // Do not resolve external entities from remote feeds
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // feature not supported by this parser
            }

            // Settings come from Providers.providersByKey; an unknown provider has none.
            if (Providers.providersByKey.containsKey(this.providerId) && Providers.providersByKey.get(this.providerId).useCb) {
                String param = "cbstrtlp="+ System.currentTimeMillis();

                if (rssUrl.contains("?")) {
                    rssUrl = rssUrl + "&"+param;
                } else {
                    rssUrl = rssUrl + "?"+param;
                }
            }

            // A new handler per run, keyed with this feed's provider id, title and provider name;
            // it is where the articles accumulate during parse.
            RssHandler rssHandler = new RssHandler(this.providerId, this.feedTitle, this.providerName);
            xr.setContentHandler(rssHandler);

            Request.Builder builder = new Request.Builder().url(rssUrl);

            if (Providers.providersByKey.containsKey(this.providerId) && Providers.providersByKey.get(this.providerId).headers != null) {
                // Headers from the provider's map are added in its iteration order; a provider
                // without a map sends none.
                for (Map.Entry<String, String> entry : Providers.providersByKey.get(this.providerId).headers.entrySet()) {
                    builder = builder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            Request request = builder.build();

            // Connect, read and write each get up to 30 seconds.
            this.httpClient.setConnectTimeout(30000l, TimeUnit.MILLISECONDS);
            this.httpClient.setReadTimeout(30000l, TimeUnit.MILLISECONDS);
            this.httpClient.setWriteTimeout(30000l, TimeUnit.MILLISECONDS);

            // Stays null when the status is not successful or the call throws, and a null source
            // skips parsing below.
            InputSource inputSource = null;

            try {
                Response response = this.httpClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    // A Reader is given, so text is decoded with the provider's configured
                    // encoding (UTF-8 when it has none) and any encoding in the XML declaration is
                    // ignored. An unknown charset name throws an IOException, caught just below.
                    inputSource = new InputSource(new InputStreamReader(response.body().byteStream(), Providers.providersByKey.containsKey(this.providerId) && Providers.providersByKey.get(this.providerId).encoding != null ? Providers.providersByKey.get(this.providerId).encoding : "UTF-8"));
                } else {
                    // The parser closes the body it reads; an unread one is closed here.
                    inputSource = null;
                    response.body().close();
                }

                this.logDebug("Finished reading "+rssUrl);

            } catch (IOException e) {
                // Network errors are logged and not rethrown, so execution continues and returns
                // the handler's unparsed list rather than null.
                this.logError(e.getMessage() + " >> " + e.toString() + " >> " + this.providerName);
                e.printStackTrace();
            } catch (Exception e) {
                this.logError("Error reading json stream " + rssUrl);
                ExceptionHandler.logException(e, "provider", this.providerName);
                e.printStackTrace();
            }

            if (inputSource != null) {
                // parse reads the stream to its end and fires the RssHandler callbacks on this
                // thread; a malformed document throws SAXException, caught below, and the task
                // returns null.
                xr.parse(inputSource);
            }


            Log.e("ASYNC", "PARSING FINISHED");

            // The reversal is in place, so the last item in the document comes first.
            List<Article> itemList = rssHandler.getArticleList();
            Collections.reverse(itemList);
            return itemList;

        } catch (IOException e) {
            this.logError(e.getMessage() + " >> " + e.toString() + " >> " + this.feedTitle);
            e.printStackTrace();
        } catch (SAXException e) {
            this.logError(e.toString() + " >> " + this.feedTitle);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            this.logError(e.toString() + " >> " + this.feedTitle);
        } catch (Exception e) {
            // Any other failure is reported through ExceptionHandler with the provider id, and the
            // method falls through to return null.
            ExceptionHandler.logException(e, "Provider", this.providerId);
        }

        return null;
    }

    @SuppressLint("NewApi")
    public void run(String link) {
        // On API 11 and later feeds download in parallel on the shared pool rather than one at a
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link);
        } else {
            this.execute(link);
        }
    }

    private void logDebug(String message){
        Utils.logDebug(message, RssTask.class.getSimpleName());
    }

    private void logError(String message){
        Utils.logError(message, RssTask.class.getSimpleName());
    }

}
