/*
 * Binds a list of Article objects to list rows of four kinds: plain text, one large image, a
 * Facebook post and a Twitter post, chosen per position by getItemViewType. getView reuses a
 * recycled row when it can. It uses the Article and orientation stored as view tags to decide
 * whether the row must be rebound, cancels any Picasso loads still aimed at its images, and passes
 * the row to update. update fills the type-specific parts, then the shared date, provider, arrow
 * and unread marker. Image views record the loaded URL in url_tag, so a rebind of the same image
 * can skip reloading.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.floaters.b4f.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zentania.newsflash.common.consts.Colors;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.FbArticle;
import com.zentania.newsflash.common.datasets.TwitterArticle;
import com.zentania.newsflash.common.views.ExtendedImageView;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArticleListAdapter extends ArrayAdapter<Article> {
	private List<Article> articles;
	private EventListener listener;
	private Context context;
	/**
	 * Shared by all instances; each constructor overwrites it with 600dp converted to pixels for
	 * its context.
	 */
	private static int maxImageHeight;

	private int orientation;
	/**
	 * Caches the drawable id found for each channel name; -1 marks a channel with no matching
	 * drawable.
	 */
	private HashMap<String, Integer> placeholderIds;
	/**
	 * When false, non-social articles use the text layout and social posts hide their image.
	 */
	private boolean shouldShowImages;

	public interface EventListener {
		void onItemVisible(int position, Article article);
	}

	public ArticleListAdapter(List<Article> articles, EventListener listener, Context context, int orientation) {
		super(context, R.layout.article_list_item, articles);
		this.articles = articles;
		this.listener = listener;
		this.context = context;
		this.placeholderIds = new HashMap<String, Integer>();
		maxImageHeight = (int) Utils.convertDpToPx(600, ApplicationContext.get(context));
		setOrientation(orientation);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Article article = articles.get(position);
		View articleView = convertView;
		boolean newlyInflated = false;
		if (articleView == null) {
			articleView = generateArticleItemView(position);
			newlyInflated = true;
		}

		// A freshly inflated row is always bound, and the short-circuit keeps shouldUpdateView
		// from reading an orientation tag that a new row does not have yet.
		if (newlyInflated || shouldUpdateView(articleView, article)) {
			// A recycled row may still have Picasso loads running for the article it showed
			// before; cancelling them stops a late result from landing on this one. Type 0 rows
			// have no images to cancel.
			if( !newlyInflated ) {
				if( getItemViewType(position) == 1) {
					ImageView image = (ImageView) articleView.findViewById(R.id.image);
					Picasso.with(articleView.getContext()).cancelRequest(image);
				}
				else if( getItemViewType(position) == 2 || getItemViewType(position) == 3) {
					ImageView image = (ImageView) articleView.findViewById(R.id.image);
					Picasso.with(articleView.getContext()).cancelRequest(image);
					
					ImageView profile = (ImageView) articleView.findViewById(R.id.profile_pic);
					Picasso.with(articleView.getContext()).cancelRequest(profile);
				}
			}
			// forceUpdate is true when the row last showed a different article, so the image
			// fillers reload even if the URL tag matches. The cast needs the root of every
			// inflated layout to be an ArticleCardViewItem.
			update(article, (ArticleCardViewItem) articleView, position, shouldForceUpdate(articleView,article));
		}
		// Fires on every call, including when the row already showed this article unchanged.
		if( listener != null ) {
			listener.onItemVisible(position, article);
		}

		return articleView;
	}

	/**
	 * Compares only article ids; a null tag means the row was never bound.
	 */
	private boolean shouldForceUpdate(View articleView, Article article) {
		Article tag = (Article) articleView.getTag();
		return (tag == null || !TextUtils.equals(tag.articleId, article.articleId));
	}

	/**
	 * Asks for a rebind when the row has no Article tag or showed another article. It also asks
	 * when the marker is out of step with the read state: the marker means unread, so a shown
	 * marker on a read article is stale. A row bound under another orientation is rebound too.
	 */
	private boolean shouldUpdateView(View articleView, Article article) {
		Article articleTag = (Article) articleView.getTag();
		boolean markerDisplay = ((ArticleCardViewItem) articleView).isMarkerShown(); 
		boolean unreadStatus = articleTag != null && markerDisplay == article.isRead;
		boolean showNewStatus = (articleTag != null && !TextUtils.equals(articleTag.articleId, article.articleId));
		return (articleTag == null || unreadStatus || showNewStatus
				|| ((Integer)articleView.getTag(R.id.orientation_tag)).intValue() != orientation);
	}

	/**
	 * A reload is needed when there is no bound article, no recorded URL (never loaded, or the
	 * last load failed), a different image URL, or a different orientation, since the image size
	 * depends on the row width.
	 */
	private boolean shouldUpdateImage(ArticleCardViewItem articleView, ImageView image, Article article) {
		Article articleTag = (Article) articleView.getTag();
		String urlTag = (String)image.getTag(R.id.url_tag);
		boolean showNewImage =  ((articleTag == null) || urlTag == null ||  !TextUtils.equals(urlTag, article.imageUrl));
		return (showNewImage || ((Integer)articleView.getTag(R.id.orientation_tag)).intValue() != orientation);
	}

	/**
	 * Runs the type-specific filler first, then the parts every layout shares; the two tags
	 * written last are what the should* checks read on the next getView.
	 */
	public void update(final Article article, final ArticleCardViewItem articleView, int position, boolean forceUpdate) {
		switch (getItemViewType(position)) {
		case 0:
			updateTextArticle(article, articleView);
			break;
		case 1:
			updateImageArticle(article, articleView, forceUpdate);
			break;
		case 2:
			updateFBArticle(article, articleView, forceUpdate);
			break;
		case 3:
			updateTwitterArticle(article, articleView, forceUpdate);
			break;
		}

		// A publishDate of 0 or less shows no date.
		if (article.publishDate > 0) {
			Date date = new Date(article.publishDate);
			SharedAppUtils appUtils = SharedAppUtils.get();
			DateFormat dateFormat = appUtils.getDateInstance();
			DateFormat timeFormat = appUtils.getTimeInstance();
			TextView articleDate = ((TextView) articleView.findViewById(R.id.date));
			// The time is wrapped in bold markup, so the string goes through Html.fromHtml before
			// being shown.
			String dateString = dateFormat.format(date) + " | <b>" + timeFormat.format(date) + "</b>";
			articleDate.setText(Html.fromHtml(dateString));
		} else {
			((TextView) articleView.findViewById(R.id.date)).setText("");
		}
		
		TextView provider = (TextView) articleView.findViewById(R.id.provider);
		// Not every layout has a provider view, so a missing one is skipped.
		if(provider != null) {
			if (article.providerName != null && article.providerName.length() > 0) {
				provider.setText(article.providerName);
				provider.setVisibility(View.VISIBLE);
			} else {
				provider.setVisibility(View.GONE);
			}
		}
		
		if (!TextUtils.isEmpty(article.link)) {
			articleView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		} else {
			articleView.findViewById(R.id.arrow).setVisibility(View.GONE);
		}

		// The marker flags unread articles; shouldUpdateView relies on this pairing.
		articleView.showMarker(!article.isRead);
		articleView.setTag(article);
		articleView.setTag(R.id.orientation_tag, orientation);
	}

	private void updateTextArticle(final Article article, ArticleCardViewItem articleView) {
		TextView title = ((TextView) articleView.findViewById((R.id.title)));
		title.setText(article.title);
	}

	/**
	 * Loads a scaled version of the image link, but records the unscaled imageUrl as url_tag on
	 * success, because shouldUpdateImage compares against imageUrl.
	 */
	private void updateImageArticle(final Article article, final ArticleCardViewItem item, boolean forceUpdate) {
		((TextView) item.findViewById(R.id.title)).setText(article.title);
		// The provider text and both shadows stay off until the image arrives; the success
		// callback turns them on and hides the banner.
		item.findViewById(R.id.provider).setVisibility(View.GONE);
		RequestCreator creator = Picasso.with(item.getContext()).load(Common.scaleImageLink(context, article.imageUrl)).tag("picasso").fit().centerCrop();
		final ExtendedImageView imageView = (ExtendedImageView) item.findViewById(R.id.image);
		imageView.enableTopShadow(false);
		imageView.enableBottomShadow(false);
			
		final TextView banner = (TextView) item.findViewById(R.id.provider_banner);

		View button = item.findViewById(R.id.mainImageActionBtn);
		if (article.isVideo) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}

		Picasso.with(item.getContext()).cancelRequest(imageView);

		// The placeholder and banner are prepared only when a load is actually started.
		if( forceUpdate || shouldUpdateImage(item,imageView, article )) {
			prepareImagePlaceholder(article, creator, banner, imageView);
			creator.into(imageView, new Callback() {
				@Override
				public void onSuccess() {
					item.findViewById(R.id.provider).setVisibility(View.VISIBLE);
					imageView.setTag(R.id.url_tag, article.imageUrl);
					imageView.enableTopShadow(true);
					imageView.enableBottomShadow(true);
					banner.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
					// Clearing the tag makes shouldUpdateImage ask for a retry on the next bind.
					imageView.setTag(R.id.url_tag, null);
				}
			});
		}
	}

	/**
	 * Fills a Facebook card; the article must be an FbArticle or the cast throws
	 * ClassCastException.
	 */
	private void updateFBArticle(final Article article, final ArticleCardViewItem articleView, boolean forceUpdate) {
		final FbArticle fbArticle = (FbArticle) article;
		//fill the item
		boolean shouldShowText = false;
		TextView storyTxt = (TextView) articleView.findViewById(R.id.story);
		// The story line falls back to the provider name when there is no title.
		if (!TextUtils.isEmpty(article.title)) {
			storyTxt.setText(article.title);
		} else {
			storyTxt.setText(article.providerName);
		}
		TextView title = (TextView) articleView.findViewById(R.id.sub_title);
		// The sub-title shows the provider name only for profileType 2, and only when the story
		// line is not already showing that name.
		if(fbArticle.profileType == 2 && !TextUtils.equals(fbArticle.providerName, storyTxt.getText())) {
			title.setText(fbArticle.providerName);
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}
		TextView message = (TextView) articleView.findViewById(R.id.message);
		if(!TextUtils.isEmpty(fbArticle.content)) {
			message.setText(fbArticle.content);
			message.setVisibility(View.VISIBLE);
		} else {
			message.setVisibility(View.GONE);
		}
		ImageView profile = (ImageView) articleView.findViewById(R.id.profile_pic);
		// The profile picture is cancelled and reloaded on every bind, unlike the main image.
		Picasso.with(articleView.getContext()).cancelRequest(profile);
		Picasso.with(articleView.getContext()).load(fbArticle.profilePicUrl).tag("picasso").fit().centerCrop().into(profile);
		
		View image_container = articleView.findViewById(R.id.image_container);
		final ExtendedImageView image = (ExtendedImageView) articleView.findViewById(R.id.image);
		// Clearing url_tag while the image is hidden forces a reload if images are turned back on
		// later.
		if (TextUtils.isEmpty(article.imageUrl) || !shouldShowImages) {
			image.setTag(R.id.url_tag, null);
			image_container.setVisibility(View.GONE);
		} else { 
			if(forceUpdate || shouldUpdateImage(articleView, image, article)) {
				// The old listener is dropped first so a recycled view does not resize itself for
				// the article it showed before.
				image.setOnSizeChangedListener(null);
				image_container.setVisibility(View.VISIBLE);
				// Source dimensions are needed to work out the image height. The view is sized now
				// if it already has a width. Otherwise the row is hidden (INVISIBLE keeps its
				// space) until the size listener reports a width, then sized and shown.
				if (fbArticle.imageHeight != 0 && fbArticle.imageWidth != 0) {
					if(image.getWidth() != 0) {
						updateFBImageView(image.getWidth(), fbArticle, image, articleView);
					} else {
						articleView.setVisibility(View.INVISIBLE);
					}
					image.setOnSizeChangedListener(new ExtendedImageView.OnSizeChangedListener() {
						@Override
						public void onSizeChanged(int w, int h, int oldw, int oldh) {
							if (w > 0) {
								updateFBImageView(w, fbArticle, image, articleView);
							} else {
								// A new width of 0 falls back to the previous width.
								updateFBImageView(oldw, fbArticle, image, articleView);
							}
							articleView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}

		ImageView social = (ImageView) articleView.findViewById(R.id.social_logo);
		social.setImageResource(com.zentania.newsflash.R.drawable.ic_facebook);
		
		// shouldShowText becomes true when the attachment has a title or text; the source name is
		// shown only alongside them.
		TextView atitle = (TextView) articleView.findViewById(R.id.title);
		if (!TextUtils.isEmpty(fbArticle.attachmentTitle)) {
			atitle.setText(fbArticle.attachmentTitle);
			atitle.setVisibility(View.VISIBLE);
			shouldShowText = true;
		} else  {
			atitle.setVisibility(View.GONE);			
		}

		TextView atext = (TextView) articleView.findViewById(R.id.description);
		if (!TextUtils.isEmpty(fbArticle.attachmentText)) {
			atext.setText(fbArticle.attachmentText);
			atext.setVisibility(View.VISIBLE);
			shouldShowText = true;
		} else {
			atext.setVisibility(View.GONE);
		}

		TextView sourceName = (TextView) articleView.findViewById(R.id.attachmentSourceName);
		if (shouldShowText && fbArticle.attachmentSourceName != null) {
			sourceName.setText(fbArticle.attachmentSourceName);
			sourceName.setVisibility(View.VISIBLE);
			shouldShowText = true;
		} else {
			sourceName.setVisibility(View.GONE);
		}
		
		View btn = articleView.findViewById(R.id.mainImageActionBtn);
		// The play button needs both a visible image and a post type of video.
		if (image_container.getVisibility() == View.VISIBLE && TextUtils.equals(fbArticle.postType, "video")) {
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
		
		if(shouldShowText) {
			articleView.findViewById(R.id.img_txt_container).setVisibility(View.VISIBLE);
			articleView.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
			articleView.findViewById(R.id.img_bottom_border).setVisibility(View.VISIBLE);
		} else {
			articleView.findViewById(R.id.img_txt_container).setVisibility(View.GONE);
			articleView.findViewById(R.id.triangle).setVisibility(View.GONE);
			articleView.findViewById(R.id.img_bottom_border).setVisibility(View.GONE);
		}
		
		articleView.findViewById(R.id.img_txt_container).setVisibility(shouldShowText?View.VISIBLE:View.GONE);
		// The attachment block stays visible while it has either text or an image.
		articleView.findViewById(R.id.attachmentContainer).setVisibility(shouldShowText || image_container.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fills a Twitter card in the same social layout as Facebook; the article must be a
	 * TwitterArticle. The layout's title view is always hidden, and the handle goes into the
	 * sub-title with an @ prefix.
	 */
	private void updateTwitterArticle(final Article article, final ArticleCardViewItem articleView, boolean forceUpdate) {
		final TwitterArticle tArticle = (TwitterArticle) article;
		//fill the item
		TextView storyTxt = (TextView) articleView.findViewById(R.id.story);
		if (!TextUtils.isEmpty(article.title)) {
			storyTxt.setText(article.title);
		} else {
			storyTxt.setText(article.providerName);
		}
		TextView title = (TextView) articleView.findViewById(R.id.title);
		title.setVisibility(View.GONE);
		
		title = (TextView) articleView.findViewById(R.id.sub_title);
		
		if (!TextUtils.isEmpty(tArticle.screenName)) {
			title.setText("@" + tArticle.screenName);
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}

		TextView message = (TextView) articleView.findViewById(R.id.message);
		if (!TextUtils.isEmpty(tArticle.content)) {
			message.setText(tArticle.content);
			message.setVisibility(View.VISIBLE);
		} else {
			message.setVisibility(View.GONE);
		}

		ImageView profile = (ImageView) articleView.findViewById(R.id.profile_pic);
		Picasso.with(articleView.getContext()).cancelRequest(profile);
		Picasso.with(articleView.getContext()).load(tArticle.profilePic).tag("picasso").fit().centerCrop().into(profile);
		
		View image_container = articleView.findViewById(R.id.image_container);
		final ExtendedImageView image = (ExtendedImageView) articleView.findViewById(R.id.image);
		if (TextUtils.isEmpty(article.imageUrl) || !shouldShowImages) {
			image.setTag(R.id.url_tag, null);
			image_container.setVisibility(View.GONE);
		} else { 
			if(forceUpdate || shouldUpdateImage(articleView, image, article)) {
				image.setOnSizeChangedListener(null);
				image_container.setVisibility(View.VISIBLE);
				// Same sizing flow as the Facebook card: size now if a width is known, otherwise
				// keep the row INVISIBLE until the size listener fires.
				if (tArticle.imageHeight != 0 && tArticle.imageWidth != 0) {
					if(image.getWidth() != 0) {
						updateTwitterImageView(image.getWidth(), tArticle, image, articleView);
					} else {
						articleView.setVisibility(View.INVISIBLE);
					}
					image.setOnSizeChangedListener(new ExtendedImageView.OnSizeChangedListener() {
						@Override
						public void onSizeChanged(int w, int h, int oldw, int oldh) {
							// Uses the new width, or the old one when the new width is 0.
							updateTwitterImageView(w > 0 ? w : oldw, tArticle, image, articleView);
							articleView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}

		ImageView social = (ImageView) articleView.findViewById(R.id.social_logo);
		social.setImageResource(com.zentania.newsflash.R.drawable.ic_twitter);
		
		TextView atext = (TextView) articleView.findViewById(R.id.description);
		boolean shouldShowText = false;
		// Only the summary counts as attachment text here.
		if (!TextUtils.isEmpty(tArticle.summary)) {
			atext.setText(tArticle.summary);
			atext.setVisibility(View.VISIBLE);
			shouldShowText = true;
		} else {
			atext.setVisibility(View.GONE);
		}

		TextView sourceName = (TextView) articleView.findViewById(R.id.attachmentSourceName);
		if (shouldShowText && tArticle.attachmentLink != null) {
			// attachmentLink is shown with an @ prefix and only next to a summary.
			sourceName.setText("@" + tArticle.attachmentLink);
			sourceName.setVisibility(View.VISIBLE);
		} else {
			sourceName.setVisibility(View.GONE);
		}
		
		View button = articleView.findViewById(R.id.mainImageActionBtn);
		// Both video and animated_gif tweets get the play button.
		if (image_container.getVisibility() == View.VISIBLE && (TextUtils.equals(tArticle.tweetType, "video") || TextUtils.equals(tArticle.tweetType, "animated_gif"))) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
		
		if(shouldShowText) {
			articleView.findViewById(R.id.img_txt_container).setVisibility(View.VISIBLE);
			articleView.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
			articleView.findViewById(R.id.img_bottom_border).setVisibility(View.VISIBLE);
		} else {
			articleView.findViewById(R.id.img_txt_container).setVisibility(View.GONE);
			articleView.findViewById(R.id.triangle).setVisibility(View.GONE);
			articleView.findViewById(R.id.img_bottom_border).setVisibility(View.GONE);
		}

		articleView.findViewById(R.id.img_txt_container).setVisibility(shouldShowText?View.VISIBLE:View.GONE);
		articleView.findViewById(R.id.attachmentContainer).setVisibility(shouldShowText || image_container.getVisibility() != View.GONE ? View.VISIBLE : View.GONE);
	}

	/**
	 * Inflates the layout for the row's type. Types 2 and 3 share the social layout and differ
	 * only in what update fills in. Any other type gets a bare ArticleCardViewItem.
	 */
	public View generateArticleItemView(int position) {
		int type = getItemViewType(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup holder;
		switch(type) {
		case 0:
			holder = (ViewGroup) inflater.inflate(R.layout.article_list_item, null);
			break;
		case 1:
			holder = (ViewGroup) inflater.inflate(R.layout.image_article_list_item, null);
			break;
		case 2:
		case 3:
			holder = (ViewGroup) inflater.inflate(R.layout.social_article_list_item, null);
			break;
		default:
			return new ArticleCardViewItem(context);
		}
		// Inflating with a null parent leaves the root without list layout params, so they are set
		// here.
		holder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		return holder;
	}

	/**
	 * The height is width * min(imageHeight, maxImageHeight) / imageWidth. Example: an 800x400
	 * source with a cap of 1200 at width 1000 gives a ratio of 2.0 and a height of 500. A
	 * 1000x2000 source is capped to 1200, giving a height of 1200. Picasso then resizes to exactly
	 * that box.
	 */
	private void updateFBImageView(int width, FbArticle fbArticle, ImageView image, ViewGroup holder) {
		int maxH = (fbArticle.imageHeight < maxImageHeight ? fbArticle.imageHeight : maxImageHeight);
		float ratio = fbArticle.imageWidth / (float) maxH;
		image.getLayoutParams().height = (int) (width / ratio);
		image.requestLayout();
		// Loads the raw imageUrl resized to exactly the computed box; cancelling first keeps an
		// older request from finishing over this one.
		RequestCreator creator = Picasso.with(holder.getContext()).load(fbArticle.imageUrl).tag("picasso").centerCrop();
		creator.resize(width, image.getLayoutParams().height);
		
		Picasso.with(holder.getContext()).cancelRequest(image);
		creator.into(image, new Callback() {
			@Override
			public void onSuccess() {
				image.setTag(R.id.url_tag, fbArticle.imageUrl);
			}

			@Override
			public void onError() {
				image.setTag(R.id.url_tag, null);
			}
		});
	}

	/**
	 * Same sizing as updateFBImageView; with a cap of 1200, a 1200x900 source at width 800 gives a
	 * ratio of 1.333 and a height of 600.
	 */
	private void updateTwitterImageView(int width, TwitterArticle tArticle, ImageView image, ViewGroup holder) {
		int maxH = (tArticle.imageHeight < maxImageHeight ? tArticle.imageHeight : maxImageHeight);
		float ratio = tArticle.imageWidth / (float) maxH;
		image.getLayoutParams().height = (int) (width / ratio);
		image.requestLayout();
		RequestCreator creator;
		// With usePlaceholder the article's placeholder is loaded instead of the image, yet
		// success still records imageUrl, so the next bind treats the image as loaded.
		if (tArticle.usePlaceholder) {
			creator = Picasso.with(holder.getContext()).load(tArticle.getPlaceholder()).tag("picasso").centerCrop();
		} else {
			creator = Picasso.with(holder.getContext()).load(tArticle.imageUrl).tag("picasso").centerCrop();
		}
		creator.resize(width, image.getLayoutParams().height);
		Picasso.with(holder.getContext()).cancelRequest(image);
		creator.into(image, new Callback() {
			@Override
			public void onSuccess() {
				image.setTag(R.id.url_tag, tArticle.imageUrl);
			}

			@Override
			public void onError() {
				image.setTag(R.id.url_tag, null);
			}
		});
	}

	private void prepareImagePlaceholder(final Article article, RequestCreator creator, TextView banner, ImageView image) {
		int placeholderId = getPlaceholderId(article);
		// A positive id is a drawable resource shown while the image loads.
		if( placeholderId > 0) {
			creator.placeholder(placeholderId);
		}
		
		// -1 means no drawable was found. The provider's colour fills the image background, and
		// the banner shows the provider name in the body text colour the Palette swatch picks for
		// that colour. The success callback hides the banner again.
		if( placeholderId == -1) {
			int color = Colors.INSTANCE.getColor(article.providerName);
			banner.setText(article.providerName);
			Palette.Swatch swatch = new Palette.Swatch(color, 10);
			banner.setTextColor(swatch.getBodyTextColor());
			banner.setVisibility(View.VISIBLE);
			image.setBackgroundColor(color);
		} else {
			banner.setVisibility(View.GONE);
		}
	}
	
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Only stores the orientation; each row rebinds on its next getView because its orientation
	 * tag no longer matches.
	 */
	public void onScreenRotate(int orientation) {
		setOrientation(orientation);
	}

	/**
	 * Looks up a static field of R.drawable by reflection and caches the result per channel, so
	 * each channel is resolved once. The name is the custom provider's coverImageId when that is
	 * non-empty, else the channel. Any failure, such as no field of that name, leaves -1, which is
	 * cached too. Since the key is the channel, the first article seen for a channel decides its
	 * entry.
	 */
	private int getPlaceholderId(final Article article) {
		int id = 0;
		if (placeholderIds.containsKey(article.channel)) {
			id = placeholderIds.get(article.channel);
		}
		if (id == 0) {
			Api api = Api.getInstance(ApplicationContext.get(context));
			String image = null;
			if( api.getCustomProvider(article.providerId) != null) {
				image = api.getCustomProvider(article.providerId).coverImageId;
			}
			
			if( TextUtils.isEmpty(image) ) {
				image = article.channel;
			}
			
			id = -1;
			try {
				Field field = com.zentania.newsflash.R.drawable.class.getField(image);
				id = field.getInt(null);
			} catch (Exception e) {}
			placeholderIds.put(article.channel, id);
		}
		return id;
	}

	List<Article> getArticles() {
		return articles;
	}

	@Override
	public int getItemViewType(int position) {
		Article article = articles.get(position);
		// Social posts (article types 1 and 2) map to view types 2 and 3 whatever shouldShowImages
		// is. Other articles get view type 1 only when they have an image URL and images are
		// enabled.
		if(article.type == 1)
			return 2;
		else if(article.type == 2)
			return 3;
		if(article.imageUrl == null || !shouldShowImages) {
			return 0;
		} else if( article.imageUrl != null ) {
			return 1;
		} 
		else {
			return -1;
		}
	}

	@Override
	public int getViewTypeCount() {
	  // ListView recycling relies on this matching the number of view types getItemViewType
	  // returns.
	  return 4;
	}
	
	 @Override
    public long getItemId(int position) {
		 if( position < 0 || position >= articles.size() || articles.size() <= 0) {
			 return (long)(Math.random()*Long.MAX_VALUE);
		 }
		 Article article = articles.get(position);
		 // An in-range id is the hash of the article id.
		 return article.articleId.hashCode();
	 }

	 @Override
	public boolean hasStableIds() {
		 return false;
	}

	/**
	 * Read by getItemViewType and the social fillers, so it takes effect for a row only when that
	 * row is next bound.
	 */
	public void setShouldShowImages(boolean shouldShowImages) {
		 this.shouldShowImages = shouldShowImages;
	 }
	 
	 public boolean getShouldShowImages() {
		 return shouldShowImages;
	}
}
