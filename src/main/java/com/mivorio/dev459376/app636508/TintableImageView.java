/*
 * An ImageView that colors its drawable from a ColorStateList, applied as a color filter in SRC_IN
 * mode. The list comes from the imageTint attribute or from setTint, and drawableStateChanged
 * picks the color again for the current state whenever the list is stateful.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	/**
	 * This constructor reads no attributes, so the view stays untinted until setTint is called.
	 */
	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
	}

	private ColorStateList tint;
	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its color.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	private void updateTint() {
		if(tint != null) {
			// Transparent is used when the list has no color for the current state.
			setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if(context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
                        attrs, R.styleable.TintableImageView, defStyle, 0);

                int tintId = a.getResourceId(R.styleable.TintableImageView_imageTint, 0);
                // A resource id is resolved through AppCompatResources; otherwise the attribute is
                // read as an inline color or color list.
                if(tintId != 0) {
                    tint = AppCompatResources.getColorStateList(context, tintId);
                }
                else {
                    tint = a.getColorStateList(R.styleable.TintableImageView_imageTint);
                }
                a.recycle();
				updateTint();
            }
        }
        catch (Resources.NotFoundException e) {
            // do not load tint when not available
        }
	}

	/**
	 * Replaces the image and tint together. An image of 0 clears the drawable, and a null tint
	 * removes any color filter.
	 */
	public static void setTint(TintableImageView view, int image, ColorStateList tint) {
		if(view == null) {
			throw new IllegalArgumentException("target tintableImageView is null");
		}
		// set the image resource, or clear the image when none is given
		if(image != 0) {
			view.setImageResource(image);
		} else {
			view.setImageDrawable(null);
		}
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
		view.tint = tint;
		view.tintMode = mode;
		if(tint != null) {
			view.setColorFilter(tint.getColorForState(view.getDrawableState(), Color.TRANSPARENT), mode);
			view.invalidate();
		} else {
			view.clearColorFilter();
		}
	}

	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists can change color with state, so others skip the recomputation.
		if(tint != null && tint.isStateful()) {
			updateTint();
		}
	}
}
