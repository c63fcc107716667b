/*
 * Full-screen element that paints the canvas black at its current alpha; fading means animating
 * m_alpha, either at once or after a delay.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;

/**
 * FadeOverlay is a full screen element that fades in and fades out.
 */
class FadeOverlay extends OverlayElement
{
	FadeOverlay(Context p_context, DelayedHandler p_messageHandler)
	{
		super(p_context, p_messageHandler);
	}

	@Override
	void onDraw(Canvas l_canvas)
	{
		// Shifting the alpha into the top byte leaves the color channels zero, so alpha 128 gives
		// 0x80000000, half-transparent black.
		l_canvas.drawColor(m_alpha << 24);
	}

	@Override
	void log(String p_message)
	{
		Utils2.logTagged("<23>", p_message);
	}

	public void fadeIn(int p_destination, AnimationCallback callback)
	{
		// source is zero
		animateAlpha(0, 5 * 24, p_destination, callback);
		setAlphaInstant(0);
	}

	public void animateAlphaTo(final int l_finalAlpha, final int l_fadeOutInterval,
			final AnimationCallback l_callback)
	{
		// m_alpha is read when the delay ends, so the animation starts from whatever alpha the
		// overlay has at that moment.
		getAnimator().runAfter(l_fadeOutInterval, new AnimationCallback(m_messageHandler)
		{
			@Override
			void onComplete(boolean p_isOk)
			{
				// then animate the overlay
				FadeOverlay.this.animateAlpha(FadeOverlay.this.m_alpha, 0, l_finalAlpha, l_callback);
			}
		});
	}
}
