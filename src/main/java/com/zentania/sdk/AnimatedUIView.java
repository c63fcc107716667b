package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import org.jetbrains.annotations.NotNull;

/**
 * Overlay window that redraws its OverlayElement's on every animation frame.
 */
class AnimatedUIView extends OverlayWindow
{
	// view the elements are drawn on
	private View m_bufferedView;
	// used to redraw elements
	private FrameTicker m_drawHelper = new FrameTicker();
	// indicates update requirement
	private boolean m_needsDraw;
	// set once the view has a real size; keeps the frame loop running
	private boolean m_isLayoutReady;

	/**
	 * Constructor.
	 * 
	 * @param p_context context
	 * @param p_windowManager the WindowManager the view is added to
	 * @param p_visibilityCallback the callback for visibility changes
	 */
	AnimatedUIView(final Context p_context, WindowManager p_windowManager,
			VisibilityCallback p_visibilityCallback)
	{
		super(p_context, p_windowManager, p_visibilityCallback);

		m_bufferedView = new View(p_context)
		{
			@Override
			public void invalidate(int l, int t, int r, int b)
			{
				invalidateElements();
				super.invalidate(l, t, r, b);
			}

			@Override
			public void invalidate()
			{
				invalidateElements();
				super.invalidate();
			}

			@Override
			public void invalidate(@NotNull Rect dirty)
			{
				invalidateElements();
				super.invalidate(dirty);
			}

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				super.onSizeChanged(w, h, oldw, oldh);

				logMessage("<418>" + w + "<38>" + h + "<2>");

				if (w > COLLAPSED_SIZE)
				{
					dispatchSize(w, h);
					m_isLayoutReady = true;
					scheduleFrame();
				}
				else
				{
					m_isLayoutReady = false;
				}
			}

			@Override
			public void draw(@NotNull Canvas canvas)
			{
				if (m_needsDraw)
				{
					drawElements(canvas);
					m_needsDraw = false;
				}
			}
		};

		attachView(m_bufferedView);

		m_bufferedView.setWillNotDraw(false);

		logMessage("");
	}

	@Override
	void invalidateElements()
	{
		super.invalidateElements();
		m_needsDraw = true;
	}

	void scheduleFrame()
	{
		// run the draw helper on the next animation frame

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			m_bufferedView.postOnAnimation(m_drawHelper);
		else
			m_bufferedView.post(m_drawHelper);
	}

	@Override
	void destroy()
	{
		if (m_bufferedView != null)
		{
			// stop any pending post events to this view

			if (m_drawHelper != null)
			{
				m_bufferedView.removeCallbacks(m_drawHelper);
			}

			m_bufferedView = null;
		}

		// destroys overlay elements
		super.destroy();
	}

	@Override
	public String toString()
	{
		return "AnimatedUIView";
	}

	@Override
	void logMessage(String p_message)
	{
		Utils2.logTagged("<420>", p_message);
	}

	/**
	 * Logs an error message.
	 * 
	 * @param p_error error message
	 */
	static void logError(String p_error)
	{
		Utils2.logWithPrefix("<420>", p_error);
	}

	/**
	 * Helper runnable class that handles animation draw events.
	 */
	class FrameTicker implements Runnable
	{
		@Override
		public void run()
		{
			m_needsDraw |= refreshElements();

			if (m_needsDraw)
			{
				m_bufferedView.invalidate();
			}

			if (m_isLayoutReady)
			{
				scheduleFrame();
			}
		}
	}
}
