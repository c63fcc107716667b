package com.zentania.newsflash.common.datasets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonRoundTripTest {

	@Test
	public void articlesSurviveJson() {
		FbArticle post = new FbArticle();
		fill(post);
		post.attachmentText = "About";
		post.profilePicUrl = "http://img.example/p.png";
		post.imageWidth = 640;
		// fromJson must restore the subclass from the JSON alone, or the cast fails.
		FbArticle fb = (FbArticle) Article.fromJson(post.toString());
		// This assertSame is the local helper comparing shared Article fields, not JUnit's
		// identity check.
		assertSame(post, fb);
		assertEquals("About", fb.attachmentText);
		assertEquals("http://img.example/p.png", fb.profilePicUrl);
		assertEquals(640, fb.imageWidth);

		TwitterArticle tweet = new TwitterArticle();
		fill(tweet);
		tweet.twitterId = "99";
		tweet.screenName = "user";
		TwitterArticle tw = (TwitterArticle) Article.fromJson(tweet.toString());
		assertSame(tweet, tw);
		assertEquals("99", tw.twitterId);
		assertEquals("user", tw.screenName);

		Article article = new Article();
		fill(article);
		assertSame(article, Article.fromJson(article.toString()));

		// An FbArticle's link carries type 1 through its JSON.
		ArticleLink link = ArticleLink.fromJson(post.generateArticleLink().toString());
		assertEquals(post.articleId, link.articleId);
		assertEquals(post.link, link.link);
		assertEquals(1, link.type);
		assertEquals(post.providerId, link.providerId);
	}

	@Test
	public void providersSurviveJson() {
		ProviderData provider = new ProviderData();
		provider.providerId = "fbp_1";
		provider.channelId = "fbp_1";
		provider.rssUrl = "1";
		provider.type = 2;
		provider.subType = 1;
		provider.isCustom = true;
		provider.useCb = true;
		provider.setProviderName("Page");
		// A plain ProviderData keeps type, subType and both flags.
		ProviderData read = ProviderData.fromJson(provider.toString());
		assertEquals("fbp_1", read.providerId);
		assertEquals("1", read.rssUrl);
		assertEquals("Page", read.getProviderName());
		assertEquals(2, read.type);
		assertEquals(1, read.subType);
		assertTrue(read.isCustom && read.useCb);

		TwitterProviderData twitter = new TwitterProviderData();
		twitter.providerId = "tw_5";
		twitter.rssUrl = "5";
		twitter.type = 3;
		twitter.screenName = "user";
		// fromJson must restore TwitterProviderData, not plain ProviderData, or the cast fails.
		TwitterProviderData tw = (TwitterProviderData) ProviderData.fromJson(twitter.toString());
		assertEquals("tw_5", tw.providerId);
		assertEquals("5", tw.rssUrl);
		assertEquals("user", tw.screenName);
	}

	/**
	 * Sets every shared field to a non-default value, so a field lost in JSON shows up.
	 */
	private static void fill(Article article) {
		article.articleId = "p_1";
		article.publishDate = 1797069600000L;
		article.arrivalDate = 1797069700000L;
		article.title = "Title";
		article.content = "Text";
		article.link = "http://news.example/1";
		article.imageUrl = "http://img.example/1.jpg";
		article.channel = "chan";
		article.providerId = "p";
		article.providerName = "Provider";
		article.isRead = true;
	}

	/**
	 * Compares the class and every common field, type included, in one array so a failure shows
	 * all values at once.
	 */
	private static void assertSame(Article expected, Article actual) {
		assertEquals(expected.getClass(), actual.getClass());
		assertArrayEquals(new Object[]{expected.articleId, expected.publishDate, expected.arrivalDate, expected.title, expected.content,
						expected.link, expected.imageUrl, expected.channel, expected.providerId, expected.providerName, expected.isRead, expected.type},
				new Object[]{actual.articleId, actual.publishDate, actual.arrivalDate, actual.title, actual.content,
						actual.link, actual.imageUrl, actual.channel, actual.providerId, actual.providerName, actual.isRead, actual.type});
	}
}
