package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

/**
 * An element drawn by an OverlayWindow: it has a centre, a size, an alpha that can be animated and
 * a dirty flag that asks for a redraw.
 */
abstract class OverlayElement
{
	Context m_context;
	DelayedHandler m_messageHandler;

	/**
	 * Current alpha, 0 (hidden) to 255.
	 */
	int m_alpha = 0;
	int m_screenWidth, m_screenHeight;
	int m_elementWidth, m_elementHeight;
	int m_centerX, m_centerY;

	private boolean m_isDirty = true;

	// alpha animation
	private int m_alphaFrom, m_alphaTo;
	private long m_animStart, m_animDuration;

	OverlayElement(Context p_context, DelayedHandler p_messageHandler)
	{
		m_context = p_context;
		m_messageHandler = p_messageHandler;
	}

	abstract void onDraw(Canvas p_canvas);

	void log(String p_message)
	{
		Utils2.logTagged("OverlayElement", p_message);
	}

	void onOffsetChanged(int p_offset)
	{
		// Only the horizontal centre follows the offset; the vertical centre keeps its value.
		m_centerX = p_offset;
		refresh(0);
	}

	void onPositionChanged(int p_x, int p_y)
	{
		m_centerX = p_x;
		m_centerY = p_y;
		refresh(0);
	}

	void onSizeChanged(int p_width, int p_height)
	{
		m_screenWidth = p_width;
		m_screenHeight = p_height;
		layoutElement();
		// Only marks the element dirty; the next update reports it.
		m_isDirty = true;
	}

	/**
	 * Recomputes the element's layout; subclasses with a layout override it.
	 */
	protected void layoutElement()
	{
	}

	/**
	 * Relayouts and marks the element for redraw, now or after p_delayMs.
	 */
	void refresh(int p_delayMs)
	{
		// A zero or negative delay relays out at once on the caller's thread.
		if (p_delayMs <= 0)
		{
			layoutElement();
			m_isDirty = true;
			return;
		}
		// Posted without a token, so removeAllPostsFromQueue(this) in destroy leaves it pending.
		m_messageHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				refresh(0);
			}
		}, p_delayMs);
	}

	void setElementSize(int p_width, int p_height)
	{
		m_elementWidth = p_width;
		m_elementHeight = p_height;
	}

	/**
	 * Animates the alpha from p_from to p_to over p_durationMs, then calls p_callback (may be null).
	 */
	void animateAlpha(int p_from, int p_durationMs, final int p_to, final AnimationCallback p_callback)
	{
		// The alpha jumps to p_from at once, even if an earlier animation was midway.
		m_alpha = m_alphaFrom = p_from;
		m_alphaTo = p_to;
		m_animStart = SystemClock.uptimeMillis();
		m_animDuration = Math.max(0, p_durationMs);
		m_isDirty = true;
		// Posting under this element's token drops the completion of any earlier animation on it,
		// so that callback never runs. The delay equals the duration, so the final value is set
		// when time is up.
		m_messageHandler.clearAndPost(new Runnable()
		{
			@Override
			public void run()
			{
				// A zero duration stops update from interpolating any further.
				m_animDuration = 0;
				m_alpha = p_to;
				m_isDirty = true;
				if (p_callback != null)
				{
					p_callback.onComplete(true);
				}
			}
		}, m_animDuration, this);
	}

	void setAlphaInstant(int p_alpha)
	{
		m_alpha = p_alpha;
		m_isDirty = true;
	}

	/**
	 * The element's animator: its runAfter calls a callback after a delay.
	 */
	OverlayElement getAnimator()
	{
		return this;
	}

	void runAfter(int p_delayMs, final AnimationCallback p_callback)
	{
		// Posted on the callback's own handler, so destroy on this element does not remove it.
		p_callback.m_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				p_callback.onComplete(true);
			}
		}, p_delayMs);
	}

	/**
	 * Advances the animation; true when the element needs a redraw.
	 */
	boolean update(boolean p_isVisible)
	{
		if (m_animDuration > 0)
		{
			long l_elapsed = SystemClock.uptimeMillis() - m_animStart;
			// Clamped to 1 so late frames never overshoot. Example: 0 to 255 over 200 ms, at 100
			// ms elapsed, gives 127.
			float l_fraction = Math.min(1f, l_elapsed / (float) m_animDuration);
			m_alpha = (int) (m_alphaFrom + (m_alphaTo - m_alphaFrom) * l_fraction);
			m_isDirty = true;
		}
		return m_isDirty;
	}

	boolean prepareFrame(boolean p_isVisible)
	{
		return update(p_isVisible);
	}

	void draw(Canvas p_canvas)
	{
		if (getVisibility() == View.VISIBLE)
		{
			// save and restore keep a subclass's transforms and clips from reaching elements drawn
			// later.
			p_canvas.save();
			onDraw(p_canvas);
			p_canvas.restore();
		}
		// Cleared even when nothing was drawn, so a hidden element stops reporting itself dirty.
		m_isDirty = false;
	}

	void drawTo(Canvas p_canvas)
	{
		draw(p_canvas);
	}

	/**
	 * Sets the dirty flag (true: needs a redraw).
	 */
	void setDirty(boolean p_isDirty)
	{
		m_isDirty = p_isDirty;
	}

	void setPending(boolean p_isDirty)
	{
		setDirty(p_isDirty);
	}

	int getVisibility()
	{
		// Only alpha 0 counts as invisible; any positive alpha is drawn.
		return m_alpha > 0 ? View.VISIBLE : View.INVISIBLE;
	}

	void destroy()
	{
		// Removes only posts tagged with this element, which here is the alpha completion.
		m_messageHandler.removeAllPostsFromQueue(this);
	}
}
