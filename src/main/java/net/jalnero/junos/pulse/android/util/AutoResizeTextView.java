package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

	private static final String ELLIPSIS = "...";
	/**
	 * Interface for resize notifications.
	 */
	private ActionCallback resizeListener;

	/** Whether we're waiting on a measure pass before resizing the text. */
	private boolean needsResize = false;

	/** Whether the text is being set internally while resizing. */
	private boolean settingText = false;

	/** Text size that is set from code. This acts as a starting point for resizing. */
	private float maxTextSize;

	/** Temporary upper bounds on the starting text size. */
	private float sizeLimit = 0;

	/** Lower bounds for text size. */
	private float minTextSize = DEFAULT_MIN_TEXT_SIZE;

	/** Text view line spacing multiplier. */
	private float spacingMultiplier = 1.0f;

	/** Text view additional line spacing. */
	private float spacingAdd = 0.0f;
	private boolean ellipsizeEnabled   = false;

	/** Default lower text size limit. */
	public static final float DEFAULT_MIN_TEXT_SIZE = 15.0f;

	// Constructors --------------------------------------------------------------------------------

	/**
	 * AutoResizeTextView default constructor.
	 * @param context
	 */
	public AutoResizeTextView(Context context) {
		this(context, null);
		init();
	}

	/**
	 * AutoResizeTextView default constructor.
	 * @param context
	 * @param attrs
	 */
	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	/**
	 * AutoResizeTextView default constructor.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Convenience method for converting pixel size to scaled pixel size.
	 *
	 * @param size Pixel size to be converted to scaled pixel size.
	 * @return Scaled pixel equivalent of specified pixel size.
	 */
	private float pxToSp(float size) {
		return size / getContext().getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Measures the width of the view's text at the specified text size.
	 *
	 * @param text        Text to be laid out.
	 * @param textPaint   {@link android.text.TextPaint} object containing attributes for the
	 *                    text.
	 * @param targetWidth Available width in pixels.
	 * @param textSize    Text size in scaled pixels.
	 * @return Width of the view's current text in pixels.
	 */
	private int measureLineWidth(CharSequence text, TextPaint textPaint, int targetWidth, float textSize) {
		float textScaleFactor = getContext().getResources().getDisplayMetrics().scaledDensity;
		textPaint.setTextSize(textScaleFactor * textSize);

		final StaticLayout staticLayout = new StaticLayout(text, textPaint,
				targetWidth, Layout.Alignment.ALIGN_NORMAL,
				spacingMultiplier, spacingAdd, true);

		return (int) staticLayout.getPaint().measureText(getText().toString());
	}

	// Plumbing below this point -------------------------------------------------------------------

	private void init() {
		if(getEllipsize() != null) {
			ellipsizeEnabled = true;
		}

		setEllipsize(null);
		maxTextSize = computeMaxTextSize();

	}

	/**
	 * Resize text after measuring
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		if (changed || needsResize) {
			int widthLimit = (right - left) - getCompoundPaddingLeft()
					- getCompoundPaddingRight();
			resizeText(widthLimit);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Resize the text to fit the specified width.
	 * @param width Available width in pixels.
	 */
	private void resizeText(int width) {
		CharSequence text = getText();
		// Do not resize if the view does not have dimensions or there is no text
		if (text == null || text.length() == 0 || width <= 0
				|| maxTextSize == 0 || !needsResize) {
			return;
		}

		// Get the text view's paint object
		TextPaint textPaint = getPaint();

		// Current text size in scaled pixels
		float textSizeInSp = pxToSp(textPaint.getTextSize());

		// If there is a max text size set, use the lesser of that and the default text size
		float targetTextSize = sizeLimit > 0? Math.min(maxTextSize, sizeLimit) : maxTextSize;

		// Get the required text width
		int textWidth = (int) getPaint().measureText(getText().toString());

		// Until we either fit within our text view or we had reached our min text size, incrementally try smaller sizes
		while (textWidth > width && targetTextSize > minTextSize) {
			targetTextSize = (float) Math.floor(Math.max(targetTextSize - 1f, minTextSize));
			textPaint.setTextSize(getContext().getResources().getDisplayMetrics().scaledDensity
					* targetTextSize);

			StaticLayout staticLayout = new StaticLayout(text, textPaint,
					width, Layout.Alignment.ALIGN_NORMAL,
					spacingMultiplier, spacingAdd, true);
			textWidth = (int) staticLayout.getPaint().measureText(getText().toString());
		}

		if(ellipsizeEnabled && targetTextSize <= minTextSize && textWidth > width) {
			StaticLayout staticLayout = new StaticLayout(text, textPaint,
					width, Layout.Alignment.ALIGN_NORMAL,
					spacingMultiplier, spacingAdd, false);
			if(staticLayout.getLineCount() > 0) {
				int lastDisplayedLineStart = staticLayout.getLineStart(0);
				int lastDisplayedLineEnd = staticLayout.getLineEnd(0);
				float lastDisplayedLineWidth = staticLayout.getLineWidth(0);
				float ellipsisWidth = textPaint.measureText(ELLIPSIS);
				while(width < (lastDisplayedLineWidth + ellipsisWidth)) {
					// Trim off the end of the text, one character per iteration.
					lastDisplayedLineWidth = textPaint.measureText(text.subSequence(lastDisplayedLineStart, --lastDisplayedLineEnd + 1).toString());
				}

				settingText = true;
				setText(text.subSequence(0, lastDisplayedLineEnd) + ELLIPSIS);
				settingText = false;
			}

		}

		// Set the final size
		super.setTextSize(TypedValue.COMPLEX_UNIT_SP, targetTextSize);
		setLineSpacing(spacingAdd, spacingMultiplier);

		if (resizeListener != null) {
			ActionCallback listener = resizeListener;
		}

		needsResize = false;
	}

	/**
	 * Register a listener for resize notifications.
	 *
	 * @param resizeListener Listener to receive resize notifications.
	 */
	private void setResizeListener(ActionCallback resizeListener) {
		this.resizeListener = resizeListener;
	}

	/**
	 * Enable or disable ellipsize of single-line text.
	 *
	 * @param enableEllipsize Boolean indicating ellipsize is enabled (true) or disabled (false).
	 */
	private void setEllipsizeEnabled(boolean enableEllipsize) {
		ellipsizeEnabled = enableEllipsize;
	}

	/**
	 * Compute maximum text size from the current text size.
	 * @return Current text size in scaled pixels, rounded down.
	 */
	private float computeMaxTextSize() {
		return (float) Math.floor(pxToSp(getTextSize()));
	}

	/**
	 * Convenience method for converting scaled pixel size to pixel size.
	 *
	 * @param size Scaled pixel size to be converted to pixel size.
	 * @return Pixel equivalent of specified scaled pixel size.
	 */
	private float spToPx(float size) {
		return getContext().getResources().getDisplayMetrics().scaledDensity * size;
	}

	/**
	 * Returns the upper text size limit.
	 *
	 * @return Current text size upper limit in scaled pixels.
	 */
	private float getSizeLimit() {
		return sizeLimit;
	}

	/**
	 * Set an upper text size limit for this view. This value will be used as a starting size
	 * when resizing text.
	 *
	 * @param sizeLimit Text size upper limit to set for this view in scaled pixels.
	 */
	private void setSizeLimit(float sizeLimit) {
		this.sizeLimit = sizeLimit;
		requestLayout();
		invalidate();
	}

	/**
	 * Returns the minimum text size for this view.
	 *
	 * @return Lower bounds for the text size to be used in resize calculations.
	 */
	private float getMinTextSize() {
		return minTextSize;
	}

	/**
	 * Set lower text size limit and invalidate the view.
	 *
	 * @param minTextSize Lower bounds for the text size to be used in resize calculations.
	 */
	private void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
		invalidate();
	}

	/**
	 * Returns flag indicating if this view is ellipsized on a single line of text.
	 *
	 * @return {@code true} if enabled, {@code false} otherwise.
	 */
	private boolean isEllipsizeEnabled() {
		return ellipsizeEnabled;
	}

	/**
	 * Restores the stored maximum text size unless the text is being set while resizing.
	 */
	private void restoreMaxTextSize() {
		//restore text to avoid case that it can't show in one line
		if (!settingText && maxTextSize > 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize);
			sizeLimit = maxTextSize;
		}
	}

	private void resizeToView() {

		int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();

		resizeText(widthLimit);
	}

	private int measureTextWidth() {
		// Get the required text width
		return (int) getPaint().measureText(getText().toString());
	}

	/**
	 * Flag a resize when the view dimensions change.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		needsResize = true;
		//restore text to avoid case that it can't show in one line
		if (!settingText && maxTextSize > 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxTextSize);
			sizeLimit = maxTextSize;
		}

		if (needsResize) {
			resizeToView();
		}
	}

	/**
	 * Override the set line spacing to update our internal reference values.
	 */
	@Override
	public void setLineSpacing(final float add, final float mult) {
		super.setLineSpacing(add, mult);
		spacingMultiplier = mult;
		spacingAdd = add;
	}

	/**
	 * Override the set text size to update our internal reference values.
	 */
	@Override
	public void setTextSize(final float size) {
		super.setTextSize(size);
		maxTextSize = computeMaxTextSize();
	}

	/**
	 * Override the set text size to update our internal reference values.
	 */
	@Override
	public void setTextSize(final int unit, final float size) {
		super.setTextSize(unit, size);
		maxTextSize = computeMaxTextSize();
	}
}
