/*
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by a fraction
 * of an ancestor's size. Attributes read once in the constructor choose whether width, height or
 * both follow the drawable, and which ancestor and ratios apply. onMeasure starts from the
 * parent's spec sizes minus padding and shrinks them against the ancestor. It then hands EXACTLY
 * specs for the matched sides to the normal ImageView measurement.
 */
package com.jaldevio.drill;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchHeight;
	private final boolean matchWidth;
	/**
	 * Fractions of the ancestor's size that cap the content box. When both are 1.0, the defaults,
	 * the ancestor lookup is skipped even if relativeTo is set.
	 */
	private final double heightRatio, widthRatio;
	private final int relativeToId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableResources.Styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 matches width, bit 2 height; 3 sets both.
		int matchOptions = attributes.getInt(R.styleable.AspectRatioImageView_matchOptions, 0);
		matchWidth = (matchOptions & 1) == 1;
		matchHeight = (matchOptions & 2) == 2;
		// NO_ID means no ancestor to size against.
		relativeToId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled once read; every value is already copied into final
		// fields.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/* get measure specs */
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);

		/* get padding */
		double targetWidth, targetHeight, extraSpaceWidth, extraSpaceHeight;
		int width, height, paddingWidth = getPaddingLeft() + getPaddingRight(), paddingHeight = getPaddingTop() + getPaddingBottom();

		/* base width and height target */
		targetWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		// Targets are the content box: spec size minus padding, whatever the spec mode.
		targetHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		/* if the ratio and relative view are given, then use them */
		if (relativeToId != View.NO_ID && !(widthRatio == 1.0 && heightRatio == 1.0)) {
			/* find relative view */
			View relativeTo = null, current = getParent() instanceof View ? (View) getParent() : null;
			while (current != null) {
				if (current.getId() == relativeToId) {
					relativeTo = current;
					break;
				} else {
					current = current.getParent() instanceof View ? (View) current.getParent() : null;
				}
			}

			/* compute target size for relative to view */
			if (relativeTo != null) {
				ViewGroup.LayoutParams params = relativeTo.getLayoutParams();
				if (params != null) {
					/* compute relative width */
					if (params.width > 0) {
						width = params.width;
					} else {
						width = relativeTo.getMeasuredWidth();
					}
					// Example: widthRatio 0.5, ancestor 800 wide, padding 20 gives 380. A target
					// of 980 is capped to 380. The cap only shrinks the target, and a non-positive
					// cap is ignored.
					extraSpaceWidth = widthRatio * (double) width - paddingWidth;
					if (extraSpaceWidth > 0.0 && targetWidth > extraSpaceWidth) {
						targetWidth = extraSpaceWidth;
					}

					/* compute relative height */
					if (params.height > 0) {
						height = params.height;
					} else {
						height = relativeTo.getMeasuredHeight();
					}
					extraSpaceHeight = heightRatio * (double) height - paddingHeight;
					if (extraSpaceHeight > 0.0 && targetHeight > extraSpaceHeight) {
						targetHeight = extraSpaceHeight;
					}
				}
			}
		}

		/* get drawable */
		Drawable d = getDrawable();

		/* compute target size for view */
		if (d != null) {
			/* get drawable dimensions */
			double drawableWidth = d.getIntrinsicWidth();
			double drawableHeight = d.getIntrinsicHeight();

			/* update view size */
			if (matchHeight && matchWidth) {
				if (drawableWidth > 0.0 && drawableHeight > 0.0) {
					// One scale fits both sides. With a target of 400x300 and a drawable of
					// 200x100, the scales are 2 and 3, so the min of 2 gives 400x200 before
					// padding; adding 0.5 rounds to nearest.
					int newWidth = (int) (0.5 + Math.min(Math.abs(targetWidth / drawableWidth), Math.abs(targetHeight / drawableHeight)) * drawableWidth) + paddingWidth;
					int newHeight = (int) (0.5 + Math.min(Math.abs(targetWidth / drawableWidth), Math.abs(targetHeight / drawableHeight)) * drawableHeight) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					// A drawable with no intrinsic size (reported as -1) falls back to plain
					// measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				if (drawableWidth > 0.0) {
					// Height follows width. A target width of 300 with a 600x400 drawable gives
					// 200 plus padding, and the width spec passes through unchanged.
					int newHeight = (int) (0.5 + targetWidth * drawableHeight / drawableWidth) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				if (drawableHeight > 0.0) {
					int newWidth = (int) (0.5 + targetHeight * drawableWidth / drawableHeight) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
