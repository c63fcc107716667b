/*
 * Draws a dark, rounded text bubble with a triangular arrow next to a center point, faded by the
 * element's alpha. onSizeChanged sets the maximum width to 60% of the shorter screen side and runs
 * layoutText, which wraps the text into at most three lines and sizes the bubble. Until that width
 * is known, setText only stores the text. layoutElement builds the bubble and arrow paths on the
 * side given by m_direction, which position and offset changes set against the screen midpoint,
 * and shifts the bubble to stay inside the screen margins. onDraw draws the shape and then the
 * text at the offsets layoutElement computed.
 */
package com.zentania.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;

class SpeechBubble extends OverlayElement
{
	/**
	 * Scales the layer alpha, so the shape is drawn at three quarters of the element alpha while
	 * the text uses the full alpha.
	 */
	private static final float ALPHA_FACTOR = 0.75f;

	private static final int DEFAULT_ARROW_HEIGHT = 12;
	private static final int DEFAULT_ARROW_WIDTH = 6;
	private static final int DEFAULT_CORNER_RADIUS = 5;
	private static final int DEFAULT_EDGE_MARGIN = 5;
	private static final int DEFAULT_LINE_SPACING = 2;
	private static final int DEFAULT_PADDING = 8;
	private static final int DEFAULT_SHADOW_RADIUS = 3;
	private static final int DEFAULT_STROKE_WIDTH = 4;
	private static final int DEFAULT_TEXT_SIZE = 14;
	/**
	 * The direction also serves as a sign: m_direction * -m_anchorOffset adds the anchor offset
	 * for LEFT and subtracts it for RIGHT.
	 */
	private static final int DIRECTION_LEFT = -1;
	private static final int DIRECTION_RIGHT = 1;
	/**
	 * The first two lines are word-wrapped and the third is ellipsized; text beyond
	 * MAX_TEXT_LENGTH characters is dropped before wrapping.
	 */
	private static final int MAX_LINES = 3;
	private static final int MAX_TEXT_LENGTH = 100;

	/**
	 * Horizontal offset to align the left part of the SpeechBubble with the specified anchor position.
	 */
	private int m_anchorOffset = 0;

	private int m_arrowHeight = DEFAULT_ARROW_HEIGHT;
	private Path m_arrowPath;
	private int m_arrowWidth = DEFAULT_ARROW_WIDTH;

	/**
	 * Vertical shift that keeps the bubble within the screen edges.
	 */
	int m_arrowOffset;
	/**
	 * Rounded rectangle plus arrow, in element coordinates before the stroke translate; each
	 * layoutElement call rebuilds it.
	 */
	private Path m_bubblePath;
	private RectF m_bubbleRect;

	/**
	 * The width and the height of the bubble.
	 */
	private int m_bubbleWidth, m_bubbleHeight;
	private int m_cornerRadius = DEFAULT_CORNER_RADIUS;
	/**
	 * LEFT when the element sits in the left half of the screen: the arrow tip then points left
	 * and the bubble lies to the right of the center point.
	 */
	private int m_direction = DIRECTION_RIGHT;
	private int m_edgeMargin = DEFAULT_EDGE_MARGIN;
	/**
	 * Set when the text contains RTL characters; the text is then right-aligned against the
	 * bubble's inner right edge.
	 */
	private boolean m_isAlignedRight;
	private Paint m_layerPaint;
	private ArrayList<String> m_lines;
	/**
	 * Distance between two consecutive text lines.
	 */
	private int m_lineSpacing = DEFAULT_LINE_SPACING;

	/**
	 * Maximum bubble width.
	 */
	private int m_maxWidth;

	/**
	 * Left offset at which the bubble is drawn.
	 */
	private int m_offsetX;

	/**
	 * Top offset at which the element is drawn; it already includes m_arrowOffset.
	 */
	private int m_offsetY;

	/**
	 * Distance between the bubble bounds and the text.
	 */
	private int m_padding = DEFAULT_PADDING;
	private Paint m_shadowPaint;
	private int m_shadowRadius = DEFAULT_SHADOW_RADIUS;
	private int m_strokeWidth = DEFAULT_STROKE_WIDTH;
	private TextPaint m_textPaint;
	private int m_textSize = DEFAULT_TEXT_SIZE;

	/**
	 * Width used for text span.
	 */
	private int m_textWidth;

	/**
	 * Bubble text.
	 */
	private String m_text;

	/**
	 * Constructor.
	 * 
	 * @param l_context context
	 */
	SpeechBubble(Context l_context, DelayedHandler p_scheduler)
	{
		super(l_context, p_scheduler);

		// convert units

		m_arrowWidth = (int) Utils2.convertDpToPx(m_arrowWidth, m_context);
		m_arrowHeight = (int) Utils2.convertDpToPx(m_arrowHeight, m_context);
		m_strokeWidth = (int) Utils2.convertDpToPx(m_strokeWidth, m_context);
		m_shadowRadius = (int) Utils2.convertDpToPx(m_shadowRadius, m_context);
		m_cornerRadius = (int) Utils2.convertDpToPx(m_cornerRadius, m_context);
		m_textSize = (int) Utils2.convertDpToPx(m_textSize, m_context);
		m_padding = (int) Utils2.convertDpToPx(m_padding, m_context);
		m_lineSpacing = (int) Utils2.convertDpToPx(m_lineSpacing, m_context);
		m_edgeMargin = (int) Utils2.convertDpToPx(m_edgeMargin, m_context);

		// paints
		m_layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		m_shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_shadowPaint.setColor(Color.WHITE);
		m_shadowPaint.setStrokeWidth(m_strokeWidth);
		m_shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// White fill and stroke with a soft dark shadow; onDraw fills the same path in black over
		// it, so only the outer half of the stroke stays white as a border.
		m_shadowPaint.setShadowLayer(m_shadowRadius, 0, 0, 0x88000000);

		m_textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		m_textPaint.setColor(Color.WHITE);
		m_textPaint.setTextAlign(Paint.Align.LEFT);
		m_textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		m_textPaint.setTextSize(m_textSize);
		m_textPaint.setSubpixelText(true);

		// paths
		m_arrowPath = new Path();
		m_bubblePath = new Path();

		// rects
		m_bubbleRect = new RectF();

		m_lines = new ArrayList<String>(MAX_LINES);

		// initialise text
		setText("");
	}

	/**
	 * Sets the anchor of the control.
	 * 
	 * @param l_anchorOffset horizontal offset
	 */
	synchronized void setAnchorOffset(int l_anchorOffset)
	{
		m_anchorOffset = l_anchorOffset;
		refresh(0);
	}

	synchronized void setText(String l_text)
	{
		// Newlines become spaces, so wrapping in layoutText only breaks at spaces it finds itself.
		final String l_parsedText = l_text.replaceAll("\n", " ");

		if (m_text == null || !m_text.equals(l_parsedText))
		{
			m_text = l_parsedText;

			// m_maxWidth is 0 before the first onSizeChanged; that method lays out the stored text
			// when it sets a new width.
			if (m_maxWidth > 0)
				layoutText();
		}
	}

	/**
	 * Re-calculate the layout of text to fit in the bubble.
	 */
	private void layoutText()
	{
		// Only the first 100 characters are used, and RTL detection also looks only at this cut
		// text.
		final String l_text = m_text.substring(0, Math.min(m_text.length(), MAX_TEXT_LENGTH));

		m_isAlignedRight = Utils2.containsRtlCharacters(l_text);

		// parse the string in multiple lines

		String l_line;
		String l_remainingText = l_text;

		int l_lineWidth;

		m_lines.clear();
		m_bubbleWidth = m_bubbleHeight = 0;

		// The loop ends after MAX_LINES lines even when breakText makes no progress, for example
		// when it returns 0 because m_textWidth is narrower than one character.
		do
		{
			if (m_lines.size() < MAX_LINES - 1)
			{
				l_lineWidth = m_textPaint.breakText(l_remainingText, 0, l_remainingText.length(), true, m_textWidth,
						null);

				l_line = l_remainingText.substring(0, l_lineWidth);

				// Example: if only "hello wo" of "hello world" fits, breakText returns 8 and the
				// character at index 8 is 'r', so the line is cut back to "hello"; a line without
				// any space stays split mid-word.
				if (l_lineWidth != l_remainingText.length() && l_remainingText.charAt(l_lineWidth) != ' ')
				{
					// avoid cropping an entire word

					final int l_index = l_line.lastIndexOf(" ");

					if (l_index != -1)
						l_line = l_line.substring(0, l_index);
				}
			}
			else
			{
				// Simple ellipsis

				l_line = TextUtils.ellipsize(l_remainingText, m_textPaint, m_textWidth, TextUtils.TruncateAt.END)
						.toString();
			}

			m_lines.add(l_line.substring(0, l_line.length()));

			m_bubbleWidth = (int) Math.max(m_bubbleWidth, m_textPaint.measureText(l_line));
			// Drops the characters this line used; Math.min keeps the index within the string.
			l_remainingText = l_remainingText.substring(Math.min(l_remainingText.length(), l_line.length()));

			if (l_remainingText.startsWith(" "))
				l_remainingText = l_remainingText.substring(1);
		}
		while (l_remainingText.length() != 0 && m_lines.size() != MAX_LINES);

		// Widest line plus padding on both sides, capped at m_maxWidth: a 200 px line with 8 px
		// padding gives 216.
		m_bubbleWidth = Math.min(m_maxWidth, m_bubbleWidth + m_padding * 2);
		// The do loop always adds at least one line, so measureHeight never sees a count of 0.
		m_bubbleHeight = measureHeight(m_lines.size());
	}

	@Override
	synchronized void onOffsetChanged(int l_offset)
	{
		super.onOffsetChanged(l_offset);

		// On a 1080 px wide screen, an offset of 300 is below 540, so the arrow points left.
		m_direction = l_offset < m_screenWidth / 2 ? DIRECTION_LEFT : DIRECTION_RIGHT;
	}

	@Override
	synchronized void onPositionChanged(int l_x, int l_y)
	{
		super.onPositionChanged(l_x, l_y);

		m_direction = l_x < m_screenWidth / 2 ? DIRECTION_LEFT : DIRECTION_RIGHT;
	}

	@Override
	synchronized void onSizeChanged(int l_width, int l_height)
	{
		super.onSizeChanged(l_width, l_height);

		// recalculate bubble size

		int l_newWidth = (int) (Math.min(m_screenWidth, m_screenHeight) * 0.6);

		// A 1080x1920 screen gives 1080 * 0.6 = 648 as the max width, and with 8 px padding the
		// text width is 632; layout runs again only when this value changes.
		if (m_maxWidth != l_newWidth)
		{
			m_maxWidth = l_newWidth;
			m_textWidth = m_maxWidth - m_padding * 2;
			layoutText();
		}
	}

	synchronized int measureHeight(int l_numLines)
	{
		// Line heights, two strokes, two paddings and the gaps between lines, plus -2*(ascent +
		// textSize): 2 lines at textSize 14, stroke 4, padding 8, spacing 2 and an ascent of -13
		// give 28 + 8 + 16 + 2 - 2 = 52.
		return l_numLines * m_textSize + 2 * m_strokeWidth + 2 * m_padding + (l_numLines - 1) * m_lineSpacing
				+ (int) (-2 * (m_textPaint.ascent() + m_textSize));
	}

	/**
	 * @return the left offset of the bubble path inside the view
	 */
	public synchronized int getOffsetX()
	{
		return m_offsetX;
	}

	/**
	 * @return the top offset of the bubble path inside the view
	 */
	public synchronized int getOffsetY()
	{
		return m_offsetY;
	}

	@Override
	protected synchronized void layoutElement()
	{
		// adjust view bounds

		m_elementWidth = m_bubbleWidth + m_arrowWidth + 2 * m_strokeWidth;
		// The width includes the arrow and both sides of the stroke; the height includes the
		// stroke top and bottom.
		m_elementHeight = m_bubbleHeight + 2 * m_strokeWidth;

		setElementSize(m_bubbleWidth + m_arrowWidth + 2 * m_strokeWidth, m_bubbleHeight + 2 * m_strokeWidth);

		// calculate arrow position (to avoid being off screen)

		m_arrowOffset = 0;
		// Example: centerY 10, element height 60 and margin 5 would put the top at 10 - 30 = -20,
		// so m_arrowOffset = 5 - (-20) = 25; the bubble moves down 25 px and the arrow moves up 25
		// px inside it.
		if (m_centerY - m_elementHeight / 2 < m_edgeMargin)
			m_arrowOffset = m_edgeMargin - (m_centerY - m_elementHeight / 2);
		else if (m_centerY + m_elementHeight / 2 > m_screenHeight - m_edgeMargin)
			m_arrowOffset = m_screenHeight - m_edgeMargin - (m_centerY + m_elementHeight / 2);

		// reset paths

		m_bubblePath.reset();
		m_arrowPath.reset();

		// build path (arrow + bubble)

		int l_arrowXOffset = 0;
		int l_arrowYOffset = 0;
		int l_bubbleXOffset = 0;

		l_arrowXOffset = m_arrowWidth;
		// The arrow is centered on the bubble, then raised by m_arrowOffset so it still points at
		// centerY after the bubble shifts.
		l_arrowYOffset = (int) (m_bubbleHeight / 2 - m_arrowHeight / 2.0f) - m_arrowOffset;

		if (m_direction == DIRECTION_RIGHT)
		{
			// The triangle runs from (0,0) to the tip at (±arrowWidth, arrowHeight/2) and back to
			// (0, arrowHeight); for RIGHT it moves to x = bubbleWidth - 1, so its base overlaps
			// the bubble edge by one pixel.
			m_arrowPath.lineTo(m_arrowWidth, m_arrowHeight / 2.0f);
			l_arrowXOffset = m_bubbleWidth - 1;
		}
		else
		{
			// For LEFT, l_arrowXOffset stays at arrowWidth, so the tip lands at x = 0 and the
			// bubble is shifted right by the same amount.
			m_arrowPath.lineTo(-m_arrowWidth, m_arrowHeight / 2.0f);
		}

		m_arrowPath.lineTo(0, m_arrowHeight);
		m_arrowPath.lineTo(0, 0);
		m_arrowPath.close();

		// keep the arrow clear of the rounded corners

		if (l_arrowYOffset < m_cornerRadius + m_arrowHeight / 2)
		{
			// Keeps the arrow on the straight side, clear of the corners; if the bubble is too
			// short for both limits, the lower limit wins because it is checked first.
			l_arrowYOffset = m_cornerRadius + m_arrowHeight / 2;
		}
		else if (l_arrowYOffset > m_bubbleHeight - m_cornerRadius - m_arrowHeight * 1.5f)
		{
			l_arrowYOffset = (int) (m_bubbleHeight - m_cornerRadius - m_arrowHeight * 1.5f);
		}

		m_arrowPath.offset(l_arrowXOffset, l_arrowYOffset);

		// position the bubble path to the right of the arrow

		if (m_direction == DIRECTION_LEFT)
			l_bubbleXOffset = m_arrowWidth;

		m_bubbleRect.set(0, 0, m_bubbleWidth, m_bubbleHeight);
		m_bubbleRect.offset(l_bubbleXOffset, 0);

		m_bubblePath.addRoundRect(m_bubbleRect, m_cornerRadius, m_cornerRadius, Path.Direction.CW);
		m_bubblePath.addPath(m_arrowPath);

		if (m_direction == DIRECTION_RIGHT)
		{
			// For RIGHT the element's right edge sits at centerX minus the anchor offset; for LEFT
			// the element starts at centerX plus the anchor offset.
			m_offsetX = m_direction * -m_anchorOffset + m_centerX - m_elementWidth;
			m_offsetY = m_centerY - m_elementHeight / 2 + m_arrowOffset;
		}
		else
		{
			m_offsetX = m_direction * -m_anchorOffset + m_centerX;
			m_offsetY = m_centerY - m_elementHeight / 2 + m_arrowOffset;
		}
	}

	@Override
	synchronized void onDraw(Canvas l_canvas)
	{
		// An element alpha of 200 gives a layer alpha of 150, and everything drawn inside the
		// layer is composited at that value.
		m_layerPaint.setAlpha((int) (m_alpha * ALPHA_FACTOR));

		// draw the actual speech bubble

		l_canvas.translate(m_offsetX, m_offsetY);

		l_canvas.saveLayer(0, 0, m_elementWidth, m_elementHeight, m_layerPaint, Canvas.ALL_SAVE_FLAG);
		{
			// outlined shadowed shape first, then the black fill on top

			m_layerPaint.setAlpha(0xFF);
			m_layerPaint.setColor(Color.BLACK);
			l_canvas.translate(m_strokeWidth, m_strokeWidth);

			l_canvas.drawPath(m_bubblePath, m_shadowPaint);
			l_canvas.drawPath(m_bubblePath, m_layerPaint);
		}
		// restore undoes only the layer and the stroke translate inside it; the translate by
		// m_offsetX and m_offsetY stays in place for the text.
		l_canvas.restore();

		// draw text

		if (m_isAlignedRight)
		{
			// RTL text is anchored at the inner right edge with right alignment; in both branches
			// the first baseline sits stroke + padding + the ascent height below the top.
			l_canvas.translate(m_elementWidth - m_padding - m_shadowRadius / 2 - 2 * m_strokeWidth
					+ (m_direction == DIRECTION_LEFT ? m_arrowWidth : 0),
					m_strokeWidth + -m_textPaint.ascent() + m_padding);
		}
		else
		{
			l_canvas.translate(m_strokeWidth + m_padding + (m_direction == DIRECTION_LEFT ? m_arrowWidth : 0),
					m_strokeWidth + -m_textPaint.ascent() + m_padding);
		}

		m_textPaint.setAlpha(m_alpha);
		m_textPaint.setTextAlign(m_isAlignedRight ? Paint.Align.RIGHT : Paint.Align.LEFT);

		int l_yOffset = 0;

		for (String l_line : m_lines)
		{
			l_canvas.drawText(l_line, 0, l_yOffset, m_textPaint);
			// Each following baseline lies textSize + lineSpacing lower.
			l_yOffset += m_textSize + m_lineSpacing;
		}
	}

	@Override
	void log(String p_message)
	{
		Utils2.logTagged("<22>", p_message);
	}
}
