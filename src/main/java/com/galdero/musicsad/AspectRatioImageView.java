/*
 * Measures an image view so its size follows the drawable's intrinsic aspect ratio. The
 * constructor reads a scale bit mask, an optional ancestor id and width and height ratios from XML
 * attributes. onMeasure first caps the available width and height by a fraction of that ancestor's
 * size. Depending on the bits, it then fits the drawable inside both limits or derives one side
 * from the other, and passes exact specs to ImageView. With no drawable, no bits or a non-positive
 * intrinsic size, it measures with the incoming specs.
 */
package com.galdero.musicsad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean widthFromHeight;
	private final boolean heightFromWidth;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyleAttr, 0);

		// The scale attribute is a bit mask: bit 1 sets widthFromHeight, bit 2 sets heightFromWidth, and
		// both together mean fit inside the spec.
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;

		// -1 means no ratio ancestor; both ratios default to 1, and when both are 1 onMeasure
		// skips the ancestor lookup.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final double paddingWidth = getPaddingLeft() + getPaddingRight();
		final double paddingHeight = getPaddingTop() + getPaddingBottom();

		// Available content size is the spec size minus padding; the padding is added back when
		// the exact specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Scale by max ancestor
		if(ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewGroup.LayoutParams lp;
			// Walks up to the first ancestor whose id matches and stops there; if none matches,
			// the limits stay unchanged. Example: widthRatio 0.5, ancestor layout width 600 and
			// padding 20 give a width cap of 600*0.5-20 = 280.
			View parent = (View)getParent();
			while(parent != null) {
				if(parent.getId() == ratioParentId) {
					lp = parent.getLayoutParams();
					if(lp != null) {
						// Get max width
						final double parentMaxWidth;
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						if(lp.width > 0) {
							parentMaxWidth = lp.width * widthRatio - paddingWidth;
						}
						else {
							parentMaxWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
						}

						// Get max height
						final double parentMaxHeight;
						if(lp.height > 0) {
							parentMaxHeight = lp.height * heightRatio - paddingHeight;
						}
						else {
							parentMaxHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
						}

						// Don't resize if not needed
						if(parentMaxHeight > 0.0) {
							// A cap only ever lowers a limit, and a non-positive cap, as from an
							// ancestor measured at zero, is ignored.
							if(maxHeight > parentMaxHeight) {
								maxHeight = parentMaxHeight;
							}
						}

						if(parentMaxWidth > 0.0) {
							if(maxWidth > parentMaxWidth) {
								maxWidth = parentMaxWidth;
							}
						}
					}
					break;
				}
				parent = (View)parent.getParent();
			}
		}

		final Drawable d = getDrawable();
		if(d != null) {
			if(widthFromHeight && heightFromWidth) { // Force Drawable to dimensions fit into given specs
				final double drawableWidth = d.getIntrinsicWidth();
				final double drawableHeight = d.getIntrinsicHeight();
				// Math.abs keeps the factor non-negative even when padding exceeds the spec size.
				// Example: a 200x100 drawable in 300x300 gives factor min(1.5, 3) = 1.5 and an
				// exact 300x150 plus padding.
				if(drawableWidth > 0.0 && drawableHeight > 0.0) {
					// Find scale factor that fits drawable into given specs
					double factor = Math.min(Math.abs(maxWidth / drawableWidth),
							Math.abs(maxHeight / drawableHeight));

					// Scale to specs given
					final int w = MeasureSpec.makeMeasureSpec((int)(drawableWidth * factor + 0.5) + (int)paddingWidth, MeasureSpec.EXACTLY);
					final int h = MeasureSpec.makeMeasureSpec((int)(drawableHeight * factor + 0.5) + (int)paddingHeight, MeasureSpec.EXACTLY);

					super.onMeasure(w, h);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(widthFromHeight) { // Scale drawable height by width spec
				// Set the height
				final double drawableWidth = d.getIntrinsicWidth();
				if(drawableWidth > 0.0) {
					// Height follows the available width at the drawable's ratio, rounded by
					// adding 0.5: a 200x100 drawable with 300 width gives 150 plus vertical
					// padding. The width spec passes through unchanged.
					final int h = (int)(maxWidth*d.getIntrinsicHeight()/drawableWidth + 0.5) + (int)paddingHeight;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(heightFromWidth) {
				// Set the width
				final double drawableHeight = d.getIntrinsicHeight();
				if(drawableHeight > 0.0) {
					// The mirror case: width follows the available height, so a 200x100 drawable
					// with 50 height gives 100 plus horizontal padding.
					final int w = (int)(maxHeight*d.getIntrinsicWidth()/drawableHeight + 0.5) + (int)paddingWidth;

					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// No specific scaling factors were given, just use the specs given
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
