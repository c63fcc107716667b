/*
 * Builds a white ad card view tree entirely in code and gives each child an id from ViewIds.idFor,
 * so callers can fetch its parts later with findViewByName. The root is a horizontal LinearLayout
 * holding a hidden 50dp icon and a vertical column. The column stacks an image above a padded text
 * block with a title, body text and a bottom row. The bottom row pairs a sponsored label group
 * with a round button that wraps a call-to-action label. Sizes are given in dp and turned into
 * pixels through dp(). At the end, the root's params are rebuilt as the LayoutParams type of the
 * given parent, so the card can be added to that parent as it is.
 */
package com.zentania.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * No orientation is set on the root, so it keeps LinearLayout's default horizontal orientation and
 * places the icon beside the column.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
class AdItemLayout 
  extends 
    LinearLayout 
  { 

  /**
   * rootViewGroup may be null, and then the root keeps plain MarginLayoutParams. Otherwise the
   * parent's class decides the params type, and the constructor throws a RuntimeException when
   * that type cannot be built.
   */
  public AdItemLayout(Context context, ViewGroup rootViewGroup) 
    { 
    super(context); 

    // Every view below follows the same pattern: its params start as MATCH_PARENT, are set on the
    // view, and are then edited in place. The later edits take effect because View.setLayoutParams
    // keeps this same object.
    ViewGroup.MarginLayoutParams rootViewGroupLayoutParams = new ViewGroup.MarginLayoutParams(
                      ViewGroup.LayoutParams.MATCH_PARENT, 
                      ViewGroup.LayoutParams.MATCH_PARENT); 
    this.setLayoutParams(rootViewGroupLayoutParams); 
    this.setBackgroundColor(Color.WHITE); 

    // layout-all-matched-views 
    rootViewGroupLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
    // Together with the height line above, this makes the root wrap its content in both
    // directions. This is the size later copied into the parent's params type.
    rootViewGroupLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT; 

    // Set id to the root view. 
    this.setId(ViewIds.idFor("ad_item")); 

    ImageView icon = new ImageView(context); 
    {
      LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      icon.setLayoutParams(iconLayoutParams); 
      icon.setBackgroundDrawable(null); 

      // layout-all-matched-views 
      iconLayoutParams.height = dp(50); 
      iconLayoutParams.setMargins(dp(10), dp(10), dp(10), dp(10)); 
      iconLayoutParams.width = dp(50); 


      // GONE means the icon takes no room in the row until something makes it visible. Once shown,
      // its 50dp box plus 10dp margins on each side would take 70dp of the row's width.
      icon.setVisibility(View.GONE); 

      icon.setId(ViewIds.idFor("icon")); 


      } 
    this.addView(icon); 

    LinearLayout column = new LinearLayout(context); 
    {
      LinearLayout.LayoutParams columnLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      column.setLayoutParams(columnLayoutParams); 

      // layout-all-matched-views 
      columnLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
      // MATCH_PARENT width lets the column fill whatever the root row has left beside the icon.
      columnLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT; 


      column.setOrientation(LinearLayout.VERTICAL); 

      column.setId(ViewIds.idFor("elm19")); 


      } 
    this.addView(column); 

    ScaledImageView image = new ScaledImageView(context); 
    {
      LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      image.setLayoutParams(imageLayoutParams); 

      // With adjustViewBounds, the image view's height follows the drawable's aspect ratio across
      // the full column width.
      image.setAdjustViewBounds(true); 
      image.setBackgroundDrawable(null); 

      // layout-all-matched-views 
      imageLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
      // Weight 1 hands any spare vertical space in the column to the image rather than to the text
      // block.
      imageLayoutParams.weight = 1.0f; 
      imageLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT; 




      image.setId(ViewIds.idFor("image")); 


      } 
    column.addView(image); 

    LinearLayout textBlock = new LinearLayout(context); 
    {
      LinearLayout.LayoutParams textBlockLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      textBlock.setLayoutParams(textBlockLayoutParams); 

      // layout-all-matched-views 
      textBlockLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT; 
      textBlockLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT; 


      textBlock.setOrientation(LinearLayout.VERTICAL); 
      // Each of these four calls changes one side and reads the other three back, so their order
      // does not matter. The result is 10dp padding on the left and right and 7dp on the top and
      // bottom.
      textBlock.setPadding(textBlock.getPaddingLeft(), textBlock.getPaddingTop(), textBlock.getPaddingRight(), dp(7)); 
      textBlock.setPadding(dp(10), textBlock.getPaddingTop(), textBlock.getPaddingRight(), textBlock.getPaddingBottom()); 
      textBlock.setPadding(textBlock.getPaddingLeft(), textBlock.getPaddingTop(), dp(10), textBlock.getPaddingBottom()); 
      textBlock.setPadding(textBlock.getPaddingLeft(), dp(7), textBlock.getPaddingRight(), textBlock.getPaddingBottom()); 

      textBlock.setId(ViewIds.idFor("elm39")); 


      } 
    column.addView(textBlock); 

    TextView title = new TextView(context); 
    {
      LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      title.setLayoutParams(titleLayoutParams); 
      // setGravity places the text inside the TextView, while the params gravity below places the
      // TextView inside textBlock.
      title.setGravity(Gravity.START); 

      // layout-all-matched-views 
      titleLayoutParams.gravity = Gravity.TOP|Gravity.START; 
      titleLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
      titleLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT; 

      // These strings are what the card shows until the text is replaced, for example through
      // findViewByName("title").
      title.setText("Clash of the Clans"); 
      title.setTextColor(Color.BLACK); 
      // The size is given in sp, so it follows the user's font scale as well as screen density.
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17); 
      title.setTypeface(null, Typeface.BOLD); 



      title.setId(ViewIds.idFor("title")); 


      } 
    textBlock.addView(title); 

    TextView content = new TextView(context); 
    {
      LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      content.setLayoutParams(contentLayoutParams); 
      content.setGravity(Gravity.START); 

      // layout-all-matched-views 
      contentLayoutParams.gravity = Gravity.TOP|Gravity.START; 
      contentLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
      // These 5dp margins above and below the text add to the bottom row's own 5dp top margin.
      // LinearLayout does not merge margins, so the text and the bottom row end up 10dp apart.
      contentLayoutParams.bottomMargin = dp(5); 
      contentLayoutParams.topMargin = dp(5); 
      contentLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT; 

      content.setText("one two three five six seven eight nine ten eleven"); 
      content.setTextColor(Color.BLACK); 

      content.setId(ViewIds.idFor("content")); 


      } 
    textBlock.addView(content); 

    LinearLayout bottomRow = new LinearLayout(context); 
    {
      LinearLayout.LayoutParams bottomRowLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      bottomRow.setLayoutParams(bottomRowLayoutParams); 

      // layout-all-matched-views 
      bottomRowLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
      bottomRowLayoutParams.topMargin = dp(5); 
      bottomRowLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT; 


      bottomRow.setOrientation(LinearLayout.HORIZONTAL); 



      bottomRow.setId(ViewIds.idFor("elm81")); 


      } 
    textBlock.addView(bottomRow); 

    LinearLayout sponsoredGroup = new LinearLayout(context); 
    {
      LinearLayout.LayoutParams sponsoredGroupLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      sponsoredGroup.setLayoutParams(sponsoredGroupLayoutParams); 

      // layout-all-matched-views 
      sponsoredGroupLayoutParams.gravity = Gravity.BOTTOM|Gravity.START; 
      sponsoredGroupLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
      sponsoredGroupLayoutParams.bottomMargin = dp(3); 
      // Width 0 with weight 1 gives this group all the row width the button does not need, which
      // pushes the button to the row's end.
      sponsoredGroupLayoutParams.weight = 1.0f; 
      sponsoredGroupLayoutParams.width = dp(0); 


      sponsoredGroup.setOrientation(LinearLayout.HORIZONTAL); 



      sponsoredGroup.setId(ViewIds.idFor("elm90")); 


      } 
    bottomRow.addView(sponsoredGroup); 

    ImageView privacyIcon = new ImageView(context); 
    {
      LinearLayout.LayoutParams privacyIconLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      privacyIcon.setLayoutParams(privacyIconLayoutParams); 
      privacyIcon.setBackgroundDrawable(null); 

      // layout-all-matched-views 
      privacyIconLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.START; 
      // The 20dp privacy icon, the 5dp spacer and the label sit side by side. The spacer is only
      // 1dp high, so it adds a horizontal gap without adding height.
      privacyIconLayoutParams.height = dp(20); 
      privacyIconLayoutParams.width = dp(20); 






      privacyIcon.setId(ViewIds.idFor("native_ad_privacy_information_icon_image")); 


      } 
    sponsoredGroup.addView(privacyIcon); 

    View sponsoredSpacer = new View(context); 
    {
      LinearLayout.LayoutParams sponsoredSpacerLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      sponsoredSpacer.setLayoutParams(sponsoredSpacerLayoutParams); 

      // layout-all-matched-views 
      sponsoredSpacerLayoutParams.height = dp(1); 
      sponsoredSpacerLayoutParams.width = dp(5); 



      sponsoredSpacer.setId(ViewIds.idFor("sponsored_image_spacer")); 


      } 
    sponsoredGroup.addView(sponsoredSpacer); 

    TextView sponsored = new TextView(context); 
    {
      LinearLayout.LayoutParams sponsoredLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      sponsored.setLayoutParams(sponsoredLayoutParams); 
      sponsored.setGravity(Gravity.START); 

      // layout-all-matched-views 
      sponsoredLayoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.START; 
      sponsoredLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
      sponsoredLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT; 

      sponsored.setText("Sponsored"); 
      // The colour is an ARGB int: fully opaque grey with each colour channel at 0x95.
      sponsored.setTextColor(0xff959595); 
      sponsored.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); 



      sponsored.setId(ViewIds.idFor("sponsored")); 


      } 
    sponsoredGroup.addView(sponsored); 

    RoundButtonView button = new RoundButtonView(context); 
    {
      LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      button.setLayoutParams(buttonLayoutParams); 

      // layout-all-matched-views 
      buttonLayoutParams.gravity = Gravity.BOTTOM|Gravity.END; 
      buttonLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
      buttonLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT; 

      // As in textBlock, four one-side calls give the button 20dp padding on the left and right
      // and 10dp on the top and bottom.
      button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), button.getPaddingRight(), dp(10)); 
      button.setPadding(dp(20), button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom()); 
      button.setPadding(button.getPaddingLeft(), button.getPaddingTop(), dp(20), button.getPaddingBottom()); 
      button.setPadding(button.getPaddingLeft(), dp(10), button.getPaddingRight(), button.getPaddingBottom()); 

      // The radius is passed already converted to pixels by dp(). At density 1.5, dp(3) gives 4.
      button.setCornerRadius(dp(3)); 
      button.setId(ViewIds.idFor("button")); 


      } 
    bottomRow.addView(button); 

    TextView cta = new TextView(context); 
    {
      // Only plain ViewGroup.LayoutParams are used, so the label carries no margins, weight or
      // gravity of its own inside the button.
      ViewGroup.LayoutParams ctaLayoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT); 
      cta.setLayoutParams(ctaLayoutParams); 

      // Not clickable, so a tap on the label is not claimed by the label and reaches the button
      // around it.
      cta.setClickable(false); 
      // layout-all-matched-views 
      ctaLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT; 
      ctaLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT; 

      cta.setText(""); 
      cta.setTextColor(Color.WHITE); 



      cta.setId(ViewIds.idFor("cta")); 


      } 
    button.addView(cta); 

    // Set the root layout params to the one of rootViewGroup's params. 
    // So the views will behave like being wrapped in the actual type of 
    // _provided rootViewGroup_ 
    if (rootViewGroup != null) { 
      // Walks from the parent's class up through its superclasses, looking for a nested class
      // named LayoutParams. For a FrameLayout parent, the name tried first is
      // android.widget.FrameLayout$LayoutParams.
      Class<?> viewGroupClass = rootViewGroup.getClass(); 
      // Go through all view's ancestors until we find a LayoutParams class. 
      while (true) { 
        Class<?> layoutParamsClass; 
        try { 
          // When a lookup fails, the walk moves on to the superclass. This covers a subclass
          // without its own LayoutParams, an anonymous class whose canonical name is null, and a
          // nested class whose dotted canonical name does not resolve. A plain subclass of
          // LinearLayout therefore ends at LinearLayout$LayoutParams.
          layoutParamsClass = viewGroupClass != null 
            ? Class.forName(viewGroupClass.getCanonicalName() + "$LayoutParams") 
            : null; 
          } 
        catch (Exception e) { 
          // No LayoutParams class here, try the super class 
          viewGroupClass = viewGroupClass.getSuperclass(); 
          continue; 
          } 
        try { 
          // The found class is built through its constructor that takes a ViewGroup.LayoutParams,
          // copying the root's current WRAP_CONTENT size, and return then ends the constructor.
          // Any failure here becomes a RuntimeException naming the parent, including a missing
          // constructor or a null class after running out of superclasses.
          this.setLayoutParams((ViewGroup.LayoutParams) layoutParamsClass 
            .getDeclaredConstructor(ViewGroup.LayoutParams.class) 
            .newInstance(this.getLayoutParams())); 
          return; 
          } 
        catch (Exception e) { 
          throw new RuntimeException("failed to create layout params for root " + rootViewGroup); 
          } 
        } 
      } 
    } 

  /**
   * Converts density-independent pixels to whole pixels, truncating the result. At density 1.5,
   * dp(10) is 15, and dp(3) gives 4.5, which is cut to 4.
   */
  public int dp(int value) { 
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, this.getContext().getResources().getDisplayMetrics()); 
    } 

  /**
   * Does the same conversion for scaled pixels, which also apply the user's font scale. For
   * example, 14 at density 2 and font scale 1.0 gives 28.
   */
  public int sp(int value) { 
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, this.getContext().getResources().getDisplayMetrics()); 
    } 

  /**
   * Looks the name up in ViewIds.ids, then searches this card's tree for that id. Returns null
   * when the name is not in the map or no view here carries the id.
   */
  public View findViewByName(String name) { 
    Integer id = ViewIds.ids.get(name); 
    return id != null ? this.findViewById(id) : null; 
    } 

  }
