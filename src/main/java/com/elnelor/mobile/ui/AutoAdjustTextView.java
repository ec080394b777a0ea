package com.elnelor.mobile.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView which changes its text size so that its text fits into the view.
 * <br><br>
 * If its text does not fit the width of the view, it automatically reduces
 * its text size step by step, starting from the largest size, until the text
 * fits the width of this view inside its padding.
 * <br><br>
 * The text is fitted when the text is changed, when the text size is changed
 * via {@link #setTextSize setTextSize} or when the width of the view changes.
 */
public class AutoAdjustTextView extends AppCompatTextView
{
	/** The largest size that the text of this text view can possibly have */
	private float largestTextSize;

	/**
	 * Constructs this TextView for the given Context.
	 * @param context  the context that is needed by the
	 *                 {@link android.widget.TextView#TextView(Context)} constructor.
	 */
	public AutoAdjustTextView(Context context)
	{
		super(context);
		// Whatever size the XML or theme set becomes the upper limit for fitting.
		largestTextSize = getTextSize();
	}

	/**
	 * Constructs this TextView for a given AttributeSet.
	 * @param context  the context that is needed by the
	 *                 {@link android.widget.TextView#TextView(Context, AttributeSet)}.
	 * @param attrs    the AttributeSet that is needed by the
	 *                 {@link android.widget.TextView#TextView(Context, AttributeSet)}.
	 */
	public AutoAdjustTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		largestTextSize = getTextSize();
	}

	/**
	 * Constructs this TextView for the given Context and Attributes and style
	 * resource id.
	 * @param context  the context that is needed to initialize this TextView.
	 * @param attrs    the AttributeSet that is needed by the
	 *                 {@link android.widget.TextView#TextView(Context, AttributeSet,
	 *                 int)}.
	 * @param defStyle the style resource id that is needed by the
	 *                 {@link android.widget.TextView#TextView(Context, AttributeSet,
	 *                 int)}.
	 */
	public AutoAdjustTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		largestTextSize = getTextSize();
	}

	/**
	 * Method that is invoked to set the size of the text of this view.
	 * @param      unit       the type used for the size.
	 * @param      size       the size of the text.
	 * @see        android.widget.TextView#setTextSize(int, float)
	 */
	@Override
	public void setTextSize(int unit, float size)
	{
		float newTextSize = TypedValue.applyDimension(
				unit, size, getContext().getResources().getDisplayMetrics());
		// The requested size is converted to pixels before comparing, so setting the same size in
		// another unit does not reset and refit the text.
		if (newTextSize != largestTextSize)
		{
			// set the new size as the largest possible size.
			super.setTextSize(unit, size);
			// Read back in pixels so that later comparisons and the reset in resizeToFit use the
			// same unit no matter which unit the caller passed.
			largestTextSize = getTextSize();
			resizeToFit(getWidth(), getHeight());
		}
	}

	/**
	 * Method that is invoked every time when this TextView's size changes, for
	 * example if it has been laid out.
	 * @param	w      the new width.
	 * @param	h      the new height.
	 * @param	oldw   the old width.
	 * @param	oldh   the old height.
	 * @see
	 * android.widget.TextView#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (w != oldw)
		{
			// Refit when the view was not measured before, when it shrank
			// or when the current text size is not the largest size.
			if (oldw == 0 || oldh == 0 || w <= oldw ||
				getTextSize() != largestTextSize)
			{
				resizeToFit(w, h);
			}
		}
	}

	/**
	 * Overrides the onTextChanged method of the TextView that is invoked
	 * every time the text of the TextView changes.
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
								 int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Each text change refits from the largest size, so shorter text can grow again.
		resizeToFit(getWidth(), getHeight());
	}

	/**
	 * Resets this view's text size to the largest size and shrinks it until
	 * the text fits the given width less the horizontal padding.
	 * @param	width  the width of this view.
	 * @param	height the height of this view.
	 */
	private void resizeToFit(int width, int height)
	{
		// Before layout the width and height are 0, and measuring against a width of 0 would
		// shrink the text on every step.
		if (width != 0 && height != 0)
		{
			TextPaint textPaint = getPaint();
			CharSequence textToBeDisplayed = getText();
			// Empty text has nothing to fit, so the current size is kept.
			if (textToBeDisplayed.length() == 0)
			{
				return;
			}
			float textWidth = 0;

			// Starting again from the largest size lets the text grow back after it gets shorter
			// or the view gets wider; without this reset the size could only ever shrink.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, largestTextSize);

			textWidth = textPaint.measureText(textToBeDisplayed,
											  0, textToBeDisplayed.length());

			// Decrease the text size until the text fits inside the padding, or until the next
			// step would take the size to 0 or below, where the paint shows nothing or ignores it.
			while (textWidth > width - getPaddingLeft() - getPaddingRight() && super.getTextSize() > 2.0f)
			{
				// Steps down 2 px at a time from the largest size; e.g. 40 px text measuring 300
				// px in a 250 px view is tried at 38, 36 and so on until it measures 250 or less.
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, super.getTextSize() - 2.0f);
				textWidth = textPaint.measureText(textToBeDisplayed,
												  0, textToBeDisplayed.length());
			}
		}
	}
}
