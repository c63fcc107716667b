/*
 * Lets the user adjust the floating bubble's size and transparency and previews each change on an
 * icon. Both sliders start from the values stored in Api. The size slider's progress is stored as
 * the bubble size itself. The transparency slider holds a percent that is converted to and from a
 * 0–255 alpha. Nothing is saved until Save is pressed, and the bubble is re-shown only if a value
 * changed.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.floaters.b4f.R;
import com.zentania.newsflash.common.Analytics;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.Utils;
import com.zentania.sdk.WZentaniaHandler;

public class BubblePropertiesDialog extends BaseAlertDialog	{
	private SeekBar sizeSeekBar; 
	private TextView sizeSliderText;
	private SeekBar transparencySeekBar;
	private TextView transparencySliderText;
	private WZentaniaHandler resizeHandler;
	private ApplicationContext appContext;
	private Api api;
	private ImageView appIcon;
	
	public BubblePropertiesDialog(Activity hostActivity) {
		super(hostActivity, R.layout.bubble_properties_dlg);

		this.appContext = getContext();
		this.api = Api.getInstance(this.appContext); 
		// Resizes of the preview icon go through this handler instead of being applied inline.
		this.resizeHandler = new WZentaniaHandler();		
		
		this.sizeSeekBar = (SeekBar) findViewById(R.id.sizeSeekBar); 
		this.sizeSliderText = (TextView) findViewById(R.id.sizeSliderText);
		this.transparencySeekBar = (SeekBar) findViewById(R.id.transparencySeekBar);
		this.transparencySliderText = (TextView) findViewById(R.id.transparencySliderText);
		this.appIcon = (ImageView) findViewById(R.id.imgAppIcon);
		
		// initialize the size bar.
		this.sizeSliderText.setText(this.appContext.getString(R.string.bubble_size) + ": " + this.percentToSeekBar(this.api.getBubbleSize()) + "%");
		this.sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				BubblePropertiesDialog.this.sizeSliderText.setText(BubblePropertiesDialog.this.appContext.getString(R.string.bubble_size) + ": " + BubblePropertiesDialog.this.percentToSeekBar(progress) + "%");
				setIconSize(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// initialize the transparency bar.
		this.transparencySliderText.setText(this.appContext.getString(R.string.bubble_transparency) + ": " + this.alphaToPercent(this.api.getIconOpacity()) + "%");
		this.transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				BubblePropertiesDialog.this.transparencySliderText.setText(BubblePropertiesDialog.this.appContext.getString(R.string.bubble_transparency) + ": " + progress + "%");
				setIconAlpha(percentToAlpha(progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Listeners are attached first, so a change made by setProgress here also updates the
		// labels and the preview.
		refreshBubbleTransparency();
		refreshBubbleSize();
	}
	
	private void refreshBubbleTransparency() {
		this.transparencySeekBar.setProgress(alphaToPercent(this.api.getIconOpacity()));
		this.setIconAlpha(this.api.getIconOpacity());
	}

	/**
	 * setImageAlpha exists from API 16; older versions use ImageView.setAlpha(int).
	 */
	private void setIconAlpha(int alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.appIcon.setImageAlpha(alpha);
		} else {
			this.appIcon.setAlpha(alpha);
		}
	}

	/**
	 * Inverts alpha into transparency: 255 gives 0%, 0 gives 100%, and 191 gives 100 − round(74.9)
	 * = 25.
	 */
	private int alphaToPercent(int alpha) {
		return 100 - Math.round((((float) alpha / 255) * 100f));
	}

	/**
	 * Inverse of alphaToPercent: 25% gives round(0.75 × 255) = 191, so the value survives a round
	 * trip.
	 */
	private int percentToAlpha(int percent) {
		return Math.round(((100 - percent) / 100f) * 255);
	}	
	
	private void refreshBubbleSize() {
		this.sizeSeekBar.setProgress(this.api.getBubbleSize());
		this.setIconSize(this.api.getBubbleSize());
	}	
	
	/**
	 * clearAndPost is given a delay of 30; the icon is drawn square with a side of twice the
	 * mapped dp, so progress 50 gives 30 dp × 2 = 60 dp.
	 */
	private void setIconSize(final int progress) {
		this.resizeHandler.clearAndPost(new Runnable() {

			@Override
			public void run() {
				 appIcon.getLayoutParams().height = (int) Utils.convertDpToPx(percentToDp(progress) * 2.0f, BubblePropertiesDialog.this.appContext);
				 appIcon.getLayoutParams().width = (int) Utils.convertDpToPx(percentToDp(progress) * 2.0f, BubblePropertiesDialog.this.appContext);
				 appIcon.requestLayout();
			}

		}, 30);
	}
	
	// maps 0..100 percent to 10..50 dp
	private float percentToDp(int percent) {
		return (((float) percent / 100f) * 40) + 10;
	}
	
	/**
	 * Expresses the size relative to 30 dp: progress 50 gives 30 dp and shows 100%, 0 gives 10 dp
	 * and shows 33%, and 100 gives 50 dp and shows 167%.
	 */
	private int percentToSeekBar(int percent) {
		return Math.round(percentToDp(percent) * 10f / 3f);
	}	
	
	/**
	 * Compares size in slider units and opacity in alpha units; the size analytics event sends the
	 * dp value, truncated to an int.
	 */
	private void onConfirm() {
		boolean isChanged = false;
		if (this.api.getBubbleSize() != this.sizeSeekBar.getProgress()) {
			this.api.setBubbleSize(this.sizeSeekBar.getProgress());
			Analytics.getInstance(this.appContext).sendEvent("User", "Change Bubble Size", String.valueOf((int) percentToDp(this.sizeSeekBar.getProgress())));
			isChanged = true;
		}

		if (this.api.getIconOpacity() != this.percentToAlpha(this.transparencySeekBar.getProgress())) {
			this.api.setIconOpacity(this.percentToAlpha(this.transparencySeekBar.getProgress()));
			Analytics.getInstance(this.appContext).sendEvent("User", "Change Bubble Opacity", String.valueOf(this.percentToAlpha(this.transparencySeekBar.getProgress())));
			isChanged = true;
		}

		if (isChanged) {
			Common.showZentaniaBubble(null, true, this.api, this.appContext, 0);
		}
	}
	
    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
        		.setTitle(R.string.bubble_size_and_transparency)
                .setPositiveButton(this.appContext.getString(R.string.save).toUpperCase(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm();
                    }
                })
                .setNegativeButton(this.appContext.getString(R.string.cancel).toUpperCase(), null);
    }
	
}
