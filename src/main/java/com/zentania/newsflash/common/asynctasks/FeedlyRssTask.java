/*
 * Fetches up to 30 entries of one feed stream over HTTP on a background thread, turns each JSON
 * item into a FeedlyArticle and hands the list to a listener on the main thread. The constructor
 * fixes the lower time bound and the provider's converters and filter; run() starts the task,
 * doInBackground builds the request URL and reads the body, getResults parses the JSON, and
 * onPostExecute delivers the result. Each item's title, link and image go through the provider's
 * converters after the built-in extraction, and the link filter can drop the item. A failure at
 * any stage gives the listener an empty list, never null.
 */
package com.zentania.newsflash.common.asynctasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.fasterxml.jackson.jr.ob.JSON;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.RssUtils;
import com.zentania.newsflash.common.Utils;
import com.zentania.newsflash.common.converters.ConverterFactory;
import com.zentania.newsflash.common.converters.ITextConverter;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.filters.FilterFactory;
import com.zentania.newsflash.common.filters.ITextFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedlyRssTask extends AsyncTask<String, Void, List<FeedlyArticle>> {

	private OkHttpClient httpClient;
	String continuationToken;
	ApplicationContext appContext;
	IOnPostExecute listener;
	private long newerThanTime;
	ProviderData providerData;
	private ITextFilter linkFilter;
	private ITextConverter imageConverter, titleConverter, linkConverter;
	boolean showRead;
	private boolean forceFetchAll;

	public FeedlyRssTask(ProviderData providerData, String continuationToken, ApplicationContext appContext,
						 boolean showRead, IOnPostExecute listener){
		// Cloned so the timeouts set in doInBackground apply to this task only, not to the shared
		// client returned by Utils.
		httpClient = Utils.getOkHttpClient().clone();
        this.providerData = providerData;
		this.continuationToken = continuationToken;
		this.appContext = appContext;
		this.listener = listener;
		this.showRead = showRead;
		// One millisecond past the latest crawled time stored for this provider, so the newerThan
		// bound lies past what is already stored; forceFetchAll leaves it out of the request.
		newerThanTime = Api.getInstance(appContext).getLatestProviderCrawledTime(providerData.providerId) + 1;

		// Any of these converters and the filter may be null; getResults then keeps its own
		// extracted value and skips that step.
		imageConverter = ConverterFactory.getImageConverter(appContext, providerData);
		titleConverter = ConverterFactory.getTitleConverter(appContext, providerData);
		linkConverter = ConverterFactory.getLinkConverter(appContext, providerData);

		linkFilter = FilterFactory.getLinkFilter(appContext, providerData);
	}

	/**
	 * Must be set before run(), since doInBackground reads it when it builds the URL.
	 */
	public void setForceFetchAll(boolean forceFetchAll) {
		this.forceFetchAll = forceFetchAll;
	}

	@Override
	protected void onPostExecute(List<FeedlyArticle> result) {
		// A null result from doInBackground (network, HTTP or parse failure) becomes an empty
		// list, so the listener always gets a list.
		if (result == null) result = new ArrayList<>();

		logDebug("found " + result.size() + " articles for " + providerData.rssUrl);
		if (listener != null) listener.onPostExecute(result);
	}

	@Override
	protected List<FeedlyArticle> doInBackground(String... params) {
		// Only the first parameter is used, as the feed identifier; run passes a URL here.
		String feedId = params[0];

        try {
            // Encoded because the whole feed id, including its own query string, sits inside the
            // streamId parameter; if encoding fails the raw id is used.
            feedId = URLEncoder.encode(feedId, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

		if(continuationToken != null){
			String ctParam = "cbstrtlp=" + continuationToken;
			if(feedId.contains("%3F")){
				feedId += "%26" + ctParam;
			}else {
				feedId += "%3f" + ctParam;
			}
		}

		// Page size is fixed at 30 items per request.
		String url = forceFetchAll ?
				"http://cloud.feedly.com/v3/streams/contents?count=30" :
				"http://cloud.feedly.com/v3/streams/contents?count=30&newerThan=" + newerThanTime;

		url += ("&streamId=feed/" + feedId);

		logDebug("Fetching rss list for " + url);
		Request request = new Request.Builder()
				.url(url)
				.build();

		// 30-second connect, read and write timeouts, set on this task's cloned client only.
		httpClient.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
		httpClient.setReadTimeout(30000, TimeUnit.MILLISECONDS);
		httpClient.setWriteTimeout(30000, TimeUnit.MILLISECONDS);

		try {
			Response response = httpClient.newCall(request).execute();
			// A response that is not successful falls through to the final return null.
			if(response.isSuccessful()){
				return getResults(response.body().byteStream());
			}
		} catch (IOException e) {
			logError(e.getMessage() + " >> " + e.toString() + " >> " + providerData.providerId);
			e.printStackTrace();
            return null;
		} catch (Exception e) {
			logError("Error reading json stream " + feedId);
			ExceptionHandler.logException(e, "provider", feedId);
			e.printStackTrace();
            return null;
        }

		return null;
	}

	/**
	 * A failure on one item skips only that item, and a failure to parse the stream keeps the
	 * items already added, so the returned list is never null.
	 */
	private List<FeedlyArticle> getResults(InputStream inputStream) {
		List<FeedlyArticle> results = new ArrayList<>();

		try {
			Map<String, Object> parsedJson = JSON.std.mapFrom(inputStream);

			if(parsedJson.containsKey("items")){
				int count = 0;

				for(Object item : (ArrayList) parsedJson.get("items")){
					Map<String, Object> jsonItem = (Map) item;

					// count only counts items that were added, and it is checked before each item,
					// so at most 101 are kept.
					if (count > 100) break;

					try {
						// An item with neither a title nor summary.content is skipped, since
						// nothing could supply its title.
						if (!jsonItem.containsKey("title")){
							if (!jsonItem.containsKey("summary") ||
									!((Map) jsonItem.get("summary")).containsKey("content")){
								continue;
							}
						}

						FeedlyArticle rssItem = new FeedlyArticle();

						rssItem.providerId = providerData.providerId;

						if(jsonItem.containsKey("title")){
							rssItem.title = Utils.fromHtml((String) jsonItem.get("title"));
						}else {
							rssItem.title = Utils.fromHtml((String) ((Map) jsonItem.get("summary")).get("content"));
						}

						if(titleConverter != null){
							rssItem.title = titleConverter.convert(rssItem.title, jsonItem);
						}

						// Takes the first alternate link that is a URL with type text/html. If the
						// item has an alternate list but none of its entries match, link stays
						// null and originId is not tried.
						if(jsonItem.containsKey("alternate")){
							for(Object alternateLink : (ArrayList) jsonItem.get("alternate")){
								Map linksMap = (Map) alternateLink;
								if(linksMap.containsKey("href")){
									if(Utils.isUrl((String) linksMap.get("href"))){
										if(linksMap.containsKey("type") && TextUtils.equals((String) linksMap.get("type"), "text/html")){
											rssItem.link = (String) linksMap.get("href");
											break;
										}
									}
								}
							}
						}else {
							if (jsonItem.containsKey("originId") && Utils.isUrl((String) jsonItem.get("originId"))){
								rssItem.link = (String) jsonItem.get("originId");
							}
						}

						// The video flag depends only on the link's host or path pattern.
						if(!TextUtils.isEmpty(rssItem.link)){
							if(rssItem.link.contains("https://www.youtube.com") ||
									rssItem.link.startsWith("https://vine.co/v/") ||
                                        rssItem.link.contains("amp.twimg.com/v/")) {
                                rssItem.isVideo = true;
                            }
						}

						// Only a value parsed as Long is taken as the publish date; a missing
						// value or one of any other type falls back to the current time.
						if(jsonItem.containsKey("published") && jsonItem.get("published") instanceof Long){
							try {
								rssItem.publishDate = (Long) jsonItem.get("published");
							} catch (ClassCastException ex){
								logDebug("Error converting published date. Value is " + jsonItem.get("published"));
								rssItem.publishDate = System.currentTimeMillis();
								ExceptionHandler.logException(ex);
							}
						}else {
							rssItem.publishDate = System.currentTimeMillis();
						}

						// Times more than two hours in the future are replaced by the current time.
						if(rssItem.publishDate > System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 2){
							rssItem.publishDate = System.currentTimeMillis();
						}

						// Image sources are tried in order until one sets imageUrl: visual.url, an
						// image found in the summary HTML, then in the content HTML, an enclosure
						// typed as image or with an image URL, then a thumbnail. An exception here
						// leaves the article with whatever image and crawled time it had so far,
						// and the article is still added.
						try {
							if(jsonItem.containsKey("visual")){
								Map linksMap = (Map) jsonItem.get("visual");
								if(linksMap.containsKey("url") && Utils.isUrl((String) linksMap.get("url"))){
									rssItem.imageUrl = (String) linksMap.get("url");
								}
							}

							if(rssItem.imageUrl == null && jsonItem.containsKey("summary")){
								Map linksMap = (Map) jsonItem.get("summary");
								if(linksMap.containsKey("content")){
									rssItem.imageUrl = RssUtils.extractImageFromDescription((String) linksMap.get("content"), true, false);
								}
							}

							if(rssItem.imageUrl == null && jsonItem.containsKey("content")){
								Map linksMap = (Map) jsonItem.get("content");
								if(linksMap.containsKey("content")){
									rssItem.imageUrl = RssUtils.extractImageFromDescription((String) linksMap.get("content"), true, false);
								}
							}

							if(rssItem.imageUrl == null && jsonItem.containsKey("enclosure")){
								for(Map enclosureMap : (List<Map>) jsonItem.get("enclosure")){
									if(enclosureMap.containsKey("href") && Utils.isUrl((String) enclosureMap.get("href"))){
										String url = (String) enclosureMap.get("href");
										if((enclosureMap.containsKey("type") && ((String) enclosureMap.get("type")).contains("image"))
												|| Utils.isImageUrl(url)){
											rssItem.imageUrl = url;
											break;
										}
									}
								}
							}

							// A thumbnail counts if either dimension exceeds 100, or if it gives
							// neither; one whose stated sizes are all 100 or less is passed over.
							if(rssItem.imageUrl == null && jsonItem.containsKey("thumbnail")){
								for(Map thumbnailMap : (List<Map>) jsonItem.get("thumbnail")){
									if(thumbnailMap.containsKey("url") && Utils.isUrl((String) thumbnailMap.get("url"))){
										if((thumbnailMap.containsKey("height") && (Integer) thumbnailMap.get("height") > 100) || (thumbnailMap.containsKey("width") && (Integer) thumbnailMap.get("width") > 100)){
											rssItem.imageUrl = (String) thumbnailMap.get("url");
											break;
										}else if(!thumbnailMap.containsKey("height") && !thumbnailMap.containsKey("width")){
											rssItem.imageUrl = (String) thumbnailMap.get("url");
											break;
										}
									}
								}
							}

							// The converter runs even when imageUrl is still null, and it may
							// supply or replace the URL.
							if(imageConverter != null){
								rssItem.imageUrl = imageConverter.convert(rssItem.imageUrl, jsonItem);
							}

							if(rssItem.imageUrl == null && jsonItem.containsKey("content")){
								Map linksMap = (Map) jsonItem.get("content");
								if(linksMap.containsKey("content")){
									String data = (String) linksMap.get("content");

									if(data.indexOf("www.youtube.com") > 0 || data.indexOf("www.youtube-nocookie.com") > 0){
										Pattern youtubePattern = Pattern.compile("www\\.youtube(\\-nocookie)?\\.com\\/embed\\/(.+?)\\?");
										Matcher matcher = youtubePattern.matcher(data);
										if (matcher.find()){
											String youtubeId = matcher.group(2);
											if (youtubeId != null) rssItem.imageUrl = "http://img.youtube.com/vi/" + youtubeId + "/maxresdefault.jpg";
										}
									}
								}
							}

							// Cast to Long, so a crawled value parsed as another type throws and
							// is caught below.
							if(jsonItem.containsKey("crawled")){
								rssItem.crawledTime = (Long) jsonItem.get("crawled");
							}
						} catch (Exception ex){
							logError("invalid image");
							ex.printStackTrace();
							ExceptionHandler.logException(ex, "rss", providerData.rssUrl);
						}

						rssItem.providerId = providerData.providerId;
						rssItem.channel = providerData.channelId;
						// hideRead is the inverse of the showRead passed to the constructor.
						rssItem.hideRead = !showRead;
						rssItem.providerName = providerData.getProviderName();

						// When the filter returns false the item is dropped before it is counted.
						if(linkFilter != null){
							if(!linkFilter.filter(rssItem.link, jsonItem)) continue;
						}

						if(linkConverter != null){
							rssItem.link = linkConverter.convert(rssItem.link, jsonItem);
						}

						// The id joins the provider id with the MD5 of the final, converted link,
						// so the same link from the same provider always maps to the same id.
						rssItem.articleId = rssItem.providerId + "_" + Utils.md5(rssItem.link);
						results.add(rssItem);

						count++;
					} catch (Exception ex){
						logError("invalid result");
						ex.printStackTrace();
						ExceptionHandler.logException(ex, "rss", providerData.rssUrl);
					}
				}
			}
		} catch (Exception ex){
			logError("Error parsing json stream");
			ex.printStackTrace();
		}

		if(results.size() > 0){
			//give the articles increasing sort times from the last one to the first,
			//so the DB can sort them in the feed's order
			long time = System.currentTimeMillis();
			// With three articles at time T, index 2 gets T, index 1 gets T+1 and index 0 gets
			// T+2, so the first article in the feed has the largest sort time.
			for(int i=results.size()-1; i>=0; i--){
				results.get(i).sortTime = time++;
			}
		}

		return results;
	}

	@SuppressLint("NewApi")
	public void run(String url){
        try {
            // From Honeycomb on, tasks run in parallel on the thread pool. If the pool rejects the
            // task, the rejection is logged and the listener gets an empty list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                execute(url);
            }
        } catch (RejectedExecutionException e){
            ExceptionHandler.logException(e);
            if (listener != null) listener.onPostExecute(new ArrayList<FeedlyArticle>());
        }
	}

	private void logDebug(String text){
		Utils.d(text, FeedlyRssTask.class.getSimpleName());
	}

	private void logError(String text){
		Utils.e(text, FeedlyRssTask.class.getSimpleName());
	}

	/**
	 * Called on the main thread with a list that is never null but may be empty.
	 */
	public interface IOnPostExecute {
		void onPostExecute(List<FeedlyArticle> items);
	}
}
