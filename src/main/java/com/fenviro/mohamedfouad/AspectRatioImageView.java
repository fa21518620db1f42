/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the parent
 * offers, less padding. The constructor reads the fit mode, an ancestor id and two ratios once
 * from XML attributes. onMeasure may shrink the available box to that ancestor's size times the
 * ratios, then hands exact specs derived from the drawable's proportions to ImageView's own
 * measuring. Without a drawable, a usable intrinsic size or a fit flag, measuring is left to
 * ImageView.
 */
package com.fenviro.mohamedfouad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * Id of an ancestor whose size, scaled by the two ratios, can cap the box; NO_ID turns the cap
	 * off.
	 */
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// fit mode flags: 1 = width, 2 = height
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.AspectRatioImageView,
			defStyle, 0);
		// aspectFit is read as bit flags: 1 fits width, 2 fits height, 3 sets both, 0 sets
		// neither.
		fitWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
		fitHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
		relativeToId = typedArray.getResourceId(R.styleable.AspectRatioImageView_relativeTo, NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		final int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		final int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);

		final int specifiedWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specifiedHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();

		// Content box left after padding; e.g. a 500 px width spec with 10 px padding on each side
		// gives 480.
		double maxWidth = specifiedWidth - paddingHorizontal;
		double maxHeight = specifiedHeight - paddingVertical;

		// With both ratios at their default of 1 the ancestor is ignored, even when an id is
		// given.
		if (relativeToId != NO_ID && (widthRatio != 1 || heightRatio != 1)) {

			// The root's parent is the window's, not a View: the walk ends there.
			View traverser = getParent() instanceof View ? (View) getParent() : null;

			while (traverser != null) {

				if (traverser.getId() == relativeToId) {

					final ViewGroup.LayoutParams traverserLayoutParams = traverser.getLayoutParams();

					if (traverserLayoutParams != null) {

						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured width is used instead. E.g. 800 px times
						// 0.5, less 20 px padding, gives w = 380.
						double w = traverserLayoutParams.width > 0 ? traverserLayoutParams.width : traverser.getMeasuredWidth();
						w *= widthRatio;
						w -= paddingHorizontal;

						double h;

						if (traverserLayoutParams.height > 0) {
							h = traverserLayoutParams.height;
							h *= heightRatio;
						} else {
							h = traverser.getMeasuredHeight();
							h *= heightRatio;
						}
						h -= paddingVertical;

						// The cap only shrinks the box: with maxWidth 480 and w 380 the box
						// becomes 380, and a non-positive result is ignored.
						if (w > 0 && maxWidth > w) maxWidth = w;
						if (h > 0 && maxHeight > h) maxHeight = h;
					}
					// Only the nearest ancestor with the id is used, even if it has no layout
					// params.
					break;
				}
				traverser = traverser.getParent() instanceof View ? (View) traverser.getParent() : null;
			}
		}

		final Drawable imageDrawable = getDrawable();

		if (imageDrawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {

			// Scaling by the smaller ratio keeps the image inside both limits: a 380x600 box and a
			// 200x100 image give ratios 1.9 and 6, so the view becomes 380x190 plus padding.
			if (fitWidth && fitHeight) {

				final double imageWidth = imageDrawable.getIntrinsicWidth();
				final double imageHeight = imageDrawable.getIntrinsicHeight();

				if (imageWidth > 0 && imageHeight > 0) {
					double ratio = maxWidth / imageWidth;
					final double rh = maxHeight / imageHeight;
					ratio = Math.min(Math.abs(ratio), Math.abs(rh));

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
						MeasureSpec
							.makeMeasureSpec((int) ((imageWidth * ratio) + 0.5d) + paddingHorizontal, MeasureSpec.EXACTLY),
						MeasureSpec
							.makeMeasureSpec((int) ((imageHeight * ratio) + 0.5d) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (fitWidth) {

				final double imageWidth = imageDrawable.getIntrinsicWidth();
				final double imageHeight = imageDrawable.getIntrinsicHeight();

				// Keeps the incoming width mode at the capped width and forces the height to match;
				// a drawable without intrinsic width falls back to default measuring.
				if (imageWidth > 0) {
					// Height follows the width: a 200x100 image at maxWidth 380 gives 190, plus
					// vertical padding.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (maxWidth + 0.5d) + paddingHorizontal, measureModeWidth),
						MeasureSpec
							.makeMeasureSpec(
								(int) (((imageHeight * maxWidth / imageWidth)) + 0.5d) + paddingVertical,
								MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {

				final double imageWidth = imageDrawable.getIntrinsicWidth();
				final double imageHeight = imageDrawable.getIntrinsicHeight();

				if (imageHeight > 0) {
					// Mirror of the width case: the width is derived from maxHeight, while the
					// height keeps the incoming mode.
					super.onMeasure(
						MeasureSpec
							.makeMeasureSpec((int) (((imageWidth * maxHeight / imageHeight)) + 0.5d) + paddingHorizontal,
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (maxHeight + 0.5d) + paddingVertical, measureModeHeight));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
