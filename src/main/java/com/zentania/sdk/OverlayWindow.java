/*
 * Hosts overlay elements in one window added to the WindowManager. The window starts at 1x1
 * pixels, grows to full width and the last resized height while any element is visible, and
 * shrinks back after a delay once none is. Every loop over the elements walks the m_elementArray
 * snapshot while holding the m_elements lock, and addElement rebuilds that snapshot. attachView
 * creates the layout params, so it must run before any method that reads or changes them.
 */
package com.zentania.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.ArrayList;

/**
 * Base of the overlay window that hosts and draws the OverlayElement's.
 */
abstract class OverlayWindow
{
	/**
	 * Callback interface for monitoring UI visibility changes.
	 */
	interface VisibilityCallback
	{
		public void onStateChanged(boolean p_isVisible);
	}

	/**
	 * Delay before the window is collapsed once no element is showing.
	 */
	static final int HIDE_DELAY_MS = 1000;

	/**
	 * Pixel width and height of the collapsed window; isExpanded treats either dimension at this
	 * value as collapsed.
	 */
	static final int COLLAPSED_SIZE = 1;

	private int m_fullHeight;
	DelayedHandler m_messageHandler;
	OverlayElement[] m_elementArray;
	protected Context m_context;
	private View m_rootView;
	private WindowManager.LayoutParams m_layoutParams;
	private WindowManager m_windowManager;

	/**
	 * Collection of elements to be managed and displayed by the UIView.
	 */
	final ArrayList<OverlayElement> m_elements = new ArrayList<OverlayElement>();

	/**
	 * Callback for visibility changes.
	 */
	VisibilityCallback m_visibilityCallback;

	/**
	 * Constructor.
	 * 
	 * @param p_context context
	 * @param p_windowManager the WindowManager the view is added to
	 * @param p_visibilityCallback the callback for visibility changes
	 */
	OverlayWindow(Context p_context, WindowManager p_windowManager, VisibilityCallback p_visibilityCallback)
	{
		m_context = p_context;
		m_windowManager = p_windowManager;
		m_messageHandler = DelayedHandler.getInstance();
		m_visibilityCallback = p_visibilityCallback;
		// The list is still empty, so this is a zero-length array and every loop does nothing
		// until addElement runs.
		m_elementArray = m_elements.toArray(new OverlayElement[m_elements.size()]);
	}

	@SuppressLint("RtlHardcoded")
	void attachView(View p_rootView)
	{
		m_rootView = p_rootView;
		m_rootView.setFocusableInTouchMode(false);
		m_rootView.setFocusable(false);
		// hardware acceleration
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			m_rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		// The window starts collapsed and ignores touches and focus; setTouchable and the focus
		// methods change these flags later.
		m_layoutParams = new WindowManager.LayoutParams(COLLAPSED_SIZE, COLLAPSED_SIZE,
				Utils2.getWindowType(m_context),
				LayoutParams.FLAG_HARDWARE_ACCELERATED | LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		m_layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		m_layoutParams.softInputMode = LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| LayoutParams.SOFT_INPUT_ADJUST_NOTHING;

		// FLAG_ALT_FOCUSABLE_IM is added only on Jelly Bean MR1 or later with the keyguard
		// unlocked; enableFocus and disableFocus toggle it afterwards.
		if (Utils2.isJellyBeanMr1OrLater() && !Utils2.isKeyguardLocked(m_context))
		{
			m_layoutParams.flags |= LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		}

		m_rootView.setLayoutParams(m_layoutParams);

		// adding to window manager (real attach)
		m_windowManager.addView(m_rootView, m_layoutParams);
	}

	void invalidateElements()
	{
		// mark all elements for redraw
		if (m_elements != null)
		{
			synchronized (m_elements)
			{
				for (OverlayElement l_element : m_elementArray)
				{
					l_element.setDirty(true);
				}
			}
		}
	}

	void addElement(OverlayElement p_newElement)
	{
		synchronized (m_elements)
		{
			m_elements.add(p_newElement);
			// The snapshot is rebuilt under the same lock, so no loop sees the array change during
			// its pass.
			m_elementArray = m_elements.toArray(new OverlayElement[m_elements.size()]);
		}
	}

	void resize(int p_width, int p_height)
	{
		m_fullHeight = p_height;
		dispatchSize(p_width, p_height);

		// A collapsed window keeps its 1x1 size; the new height is only stored and is applied by
		// the next expand.
		if (isExpanded())
		{
			m_layoutParams.height = m_fullHeight;
			updateLayout();
		}
	}

	void dispatchSize(int p_width, int p_height)
	{
		synchronized (m_elements)
		{
			for (OverlayElement l_element : m_elementArray)
			{
				l_element.onSizeChanged(p_width, p_height);
			}
		}
	}

	boolean anyElementVisible()
	{
		// use bitwise operation instead of logical operation, to ensure all elements are called
		boolean l_isAnyVisible = false;

		synchronized (m_elements)
		{
			for (OverlayElement l_element : m_elementArray)
			{
				l_isAnyVisible |= l_element.getVisibility() == View.VISIBLE;
			}
		}

		return l_isAnyVisible;
	}

	boolean refreshElements()
	{
		boolean l_needsRedraw = false;

		synchronized (m_elements)
		{
			for (OverlayElement l_element : m_elementArray)
			{
				// |= rather than || makes update(true) run on every element even after one has
				// asked for a redraw.
				l_needsRedraw |= l_element.update(true);
			}
		}

		return l_needsRedraw;
	}

	void drawElements(Canvas l_canvas)
	{
		// draw

		synchronized (m_elements)
		{
			for (OverlayElement l_element : m_elementArray)
			{
				l_element.draw(l_canvas);
			}
		}
	}

	void destroy()
	{
		if (m_messageHandler != null)
			m_messageHandler.finish();

		// destroy elements

		synchronized (m_elements)
		{
			for (OverlayElement l_element : m_elementArray)
				l_element.destroy();

			m_elements.clear();
		}

		if (m_rootView.getParent() != null)
			m_windowManager.removeViewImmediate(m_rootView);

		m_windowManager = null;

		// unassign callbacks

		m_visibilityCallback = null;
	}

	View getView()
	{
		return m_rootView;
	}

	boolean isExpanded()
	{
		// expand sets the width to MATCH_PARENT (-1) and the height to m_fullHeight, so the window
		// counts as expanded only if neither value is 1.
		return m_layoutParams.width != COLLAPSED_SIZE && m_layoutParams.height != COLLAPSED_SIZE;
	}

	void cancelPending()
	{
		// cancel pending delayed tasks
		m_messageHandler.removeAllPostsFromQueue("");
	}

	void expand()
	{
		// reset delayed hide tasks
		cancelPending();

		// if not expanded then expand
		if (!isExpanded())
		{
			logMessage("<414>");

			// Unlike updateLayout, this applies the new size straight away instead of posting it.
			m_layoutParams.height = m_fullHeight;
			m_layoutParams.width = LayoutParams.MATCH_PARENT;

			m_windowManager.updateViewLayout(m_rootView, m_layoutParams);
		}
	}

	private void collapse()
	{
		logMessage("<415>");

		m_layoutParams.width = COLLAPSED_SIZE;
		m_layoutParams.height = COLLAPSED_SIZE;

		updateLayout();
	}

	private void scheduleCollapse()
	{
		// The collapse runs HIDE_DELAY_MS later and checks visibility again then, so an element
		// shown in the meantime keeps the window open; it uses the same token that cancelPending
		// clears.
		logMessage("<416>");

		// collapse after delay
		m_messageHandler.postOnce(new Runnable()
		{
			@Override
			public void run()
			{
				// don't hide if any element is showing
				if (!anyElementVisible())
				{
					collapse();
				}
			}
		}, HIDE_DELAY_MS, "");
	}

	void refreshExpansion()
	{
		// Any visible element expands the window at once, and expand also cancels a pending
		// collapse; with none visible the collapse is only scheduled.
		if (anyElementVisible())
		{
			expand();
		}
		else
		{
			scheduleCollapse();
		}
	}

	private void updateLayout()
	{
		// the layout params object is used as the queue token
		m_messageHandler.postOnce(new Runnable()
		{
			@Override
			public void run()
			{
				// Guards a run that arrives after destroy has set m_windowManager to null.
				if (m_windowManager != null && m_layoutParams != null)
				{
					m_windowManager.updateViewLayout(getView(), m_layoutParams);
				}
			}
		}, m_layoutParams);
	}

	void setTouchable(boolean p_isTouchable)
	{
		// Clearing FLAG_NOT_TOUCHABLE lets the window receive touches; setting it lets them pass
		// through.
		if (p_isTouchable)
			m_layoutParams.flags &= ~LayoutParams.FLAG_NOT_TOUCHABLE;
		else
			m_layoutParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;

		updateLayout();
	}

	void enableFocus()
	{
		if (m_layoutParams != null)
		{
			// Unlike setTouchable, both focus methods call updateViewLayout directly rather than
			// going through updateLayout.
			m_layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			m_windowManager.updateViewLayout(m_rootView, m_layoutParams);
		}
	}

	void disableFocus()
	{
		if (m_layoutParams != null)
		{
			m_layoutParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			m_windowManager.updateViewLayout(m_rootView, m_layoutParams);
		}
	}

	void logMessage(String p_message)
	{
		Utils2.logTagged("<417>", p_message);
	}
}
