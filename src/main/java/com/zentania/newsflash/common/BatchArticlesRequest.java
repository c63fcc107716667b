/*
 * Runs a set of queued provider requests with at most six in flight and gathers all returned
 * articles into one list. The list is reported once through the OnActionListener, when the queue
 * is empty and no request is still active. Subclasses supply runSingleRequest, which must call the
 * given listener as each request finishes. execute may be called only once.
 */
package com.zentania.newsflash.common;

import com.zentania.newsflash.common.asynctasks.OnActionListener;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public abstract class BatchArticlesRequest<T extends Article> {
	public interface OnRequestCompleteListener {
		void onRequestComplete(List<? extends Article> array, ProviderData request);
	}

	/**
	 * Count of requests started and not yet finished; the <= 5 checks let it reach 6.
	 */
	int activeRequests;
	private ArrayList<ProviderData> queuedRequests = new ArrayList<ProviderData>();
	private ArrayList<Article> results;
	boolean executed = false;
	/**
	 * Marks each request false once it finishes; created by execute.
	 */
	Hashtable<ProviderData, Boolean> pendingRequests;

	public BatchArticlesRequest(ApplicationContext context) { }

	public void addRequest(ProviderData request) {
		queuedRequests.add(request);
	}

	public abstract void runSingleRequest(ProviderData request, OnRequestCompleteListener onComplete);

	public void execute(final OnActionListener<List<? extends Article>> listener) {
		if (executed) {
			throw new RuntimeException("Batch already executed");
		}
		executed = true;
		pendingRequests = new Hashtable<ProviderData, Boolean>();
		results = new ArrayList<Article>();

		final OnRequestCompleteListener onRequestComplete = new OnRequestCompleteListener() {
			@Override
			public void onRequestComplete(List<? extends Article> array, ProviderData request) {
				BatchArticlesRequest.this.onRequestComplete(array, request);
				// Each completion frees a slot, which is refilled from the queue before checking
				// whether the whole batch is done.
				activeRequests--;
				while (activeRequests <= 5 && !queuedRequests.isEmpty()) {
					ProviderData first = queuedRequests.remove(0);
					runSingleRequest(first, this);
					activeRequests++;
				}
				if (activeRequests == 0 && queuedRequests.isEmpty() && listener != null) {
					listener.onComplete(results);
				}
			}
		};
		// Requests start in random order.
		Collections.shuffle(queuedRequests);
		// With an empty queue nothing runs, so the listener is called at once.
		while (activeRequests <= 5 && !queuedRequests.isEmpty()) {
			ProviderData request = queuedRequests.remove(0);
			runSingleRequest(request, onRequestComplete);
			activeRequests++;
		}
		if (activeRequests == 0 && listener != null) {
			listener.onComplete(results);
		}
	}

	/**
	 * Counts only requests not yet started.
	 */
	public int size() {
		return queuedRequests.size();
	}

	/**
	 * A null article list is ignored; results and pendingRequests stay null until execute runs.
	 */
	public void onRequestComplete(List<? extends Article> array, ProviderData request) {
		if (results != null && array != null) {
			results.addAll(array);
		}
		if (pendingRequests != null) {
			pendingRequests.put(request, false);
		}
	}
}
