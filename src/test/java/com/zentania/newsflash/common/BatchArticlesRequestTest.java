package com.zentania.newsflash.common;

import static org.junit.Assert.assertEquals;

import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ProviderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatchArticlesRequestTest {

	@Test
	public void completesOnceAfterTheLastReply() {
		final List<OnRequestComplete> pending = new ArrayList<>();
		// Overriding runSingleRequest keeps each reply pending in the list, so the test decides
		// when and in what order the requests finish.
		BatchArticlesRequest<Article> batch = new BatchArticlesRequest<Article>(ApplicationContext.get(RuntimeEnvironment.getApplication())) {
			@Override
			public void runSingleRequest(ProviderData request, OnRequestCompleteListener onComplete) {
				pending.add(new OnRequestComplete(request, onComplete));
			}
		};
		batch.addRequest(new ProviderData());
		batch.addRequest(new ProviderData());
		final List<List<? extends Article>> completions = new ArrayList<>();
		batch.execute(completions::add);

		pending.get(0).reply();
		// One reply out of two must not complete the batch.
		assertEquals(0, completions.size());
		pending.get(1).reply();
		assertEquals(1, completions.size());
		// The single completion merges both replies, one article each, so two in all.
		assertEquals(2, completions.get(0).size());
	}

	private static class OnRequestComplete {
		final ProviderData request;
		final BatchArticlesRequest.OnRequestCompleteListener listener;

		OnRequestComplete(ProviderData request, BatchArticlesRequest.OnRequestCompleteListener listener) {
			this.request = request;
			this.listener = listener;
		}

		void reply() {
			listener.onRequestComplete(Collections.singletonList(new Article()), request);
		}
	}
}
