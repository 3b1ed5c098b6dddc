package com.dalmerix.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the image from its drawable's aspect ratio, optionally capped by a scaled ancestor size.
 * The mode attribute holds flags: bit 1 derives height from width, and bit 2 derives width from
 * height.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean useWidth;	// true if w-h ratio depends on width
	private final boolean useHeight;	// true if w-h ratio depends on height
	private final int parentId;	// if not NO_ID, look for ancestor with this id
	private final double widthRatio;	// image width / parent width
	private final double heightRatio;	// image height / parent height

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
        		R.styleable.AspectRatioImageView, defStyle, 0);

        // Both flags set fits the drawable inside the available box. Neither flag set falls back
        // to plain ImageView measuring.
        useWidth = (a.getInt(R.styleable.AspectRatioImageView_mode, 0) & 1) == 1;
        useHeight = (a.getInt(R.styleable.AspectRatioImageView_mode, 0) & 2) == 2;
        // NO_ID turns the ancestor lookup off. Both ratios default to 1.0, and with both at 1.0 the
        // lookup is skipped too.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestor, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // The TypedArray must be recycled after the last read and not used afterwards.
        a.recycle();
    }
    
    @Override protected void onMeasure(
    		int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int pw = getPaddingLeft() + getPaddingRight();
        int ph = getPaddingTop() + getPaddingBottom();
        // Available content size without padding. Padding is added back when the EXACTLY specs are
        // built.
        double max_w = MeasureSpec.getSize(widthMeasureSpec) - pw;
        double max_h = MeasureSpec.getSize(heightMeasureSpec) - ph;
        
        // If the ancestor with parentId has a size, scale it by the ratios
        // and use it to cap the maximum dimensions.
        if (parentId != View.NO_ID &&
        		(widthRatio != 1.0 || heightRatio != 1.0)) {
        	ViewParent p = getParent();
        	// The root's parent is no view.
        	while (p instanceof View) {
        		View pv = (View) p;
        		if (pv == null) {
        			break;
        		}
        		// Stops at the nearest ancestor with parentId, even if it has no layout params.
        		if (pv.getId() == parentId) {
        			ViewGroup.LayoutParams pvlp = pv.getLayoutParams();
        			if (pvlp != null) {
        				// A fixed layout width in pixels wins. Otherwise the measured width is
        				// used, which is 0 before the ancestor's first measure and then fails the
        				// > 0 test below. Example: width 400, widthRatio 0.5 and padding 20 give a
        				// cap of 180.
        				double max_w2 = (
        						pvlp.width > 0 ? pvlp.width :
        						pv.getMeasuredWidth()) * widthRatio - pw;
        				double max_h2 = (pvlp.height > 0) ?
        						pvlp.height * heightRatio - ph :
        						pv.getMeasuredHeight() * heightRatio - ph;
        				// The cap can only shrink the limits taken from the specs, never grow
        				// them.
        				if (max_w2 > 0 && max_w > max_w2) {
        					max_w = max_w2;
        				}
        				if (max_h2 > 0 && max_h > max_h2) {
        					max_h = max_h2;
        				}
        			}
        			break;
        		}
        		p = pv.getParent();
        	}
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
        	if (useWidth && useHeight) {
	            double w = d.getIntrinsicWidth();
	            double h = d.getIntrinsicHeight();
	            // A drawable with no intrinsic size reports -1 and gets normal measuring.
	            if (w > 0 && h > 0) {
		            // One uniform scale that fits both limits. Example: a 200x100 drawable with
		            // 300x100 available gives s = min(1.5, 1.0) = 1.0, so 200x100 plus padding.
		            double s = Math.min(
		            		Math.abs(max_w / w),
		            		Math.abs(max_h / h));
		            
		            super.onMeasure(
		            		MeasureSpec.makeMeasureSpec(
		            				(int) (w * s + 0.5) + pw,
		            				MeasureSpec.EXACTLY),
		            		        MeasureSpec.makeMeasureSpec(
		            				(int) (h * s + 0.5) + ph,
		            				MeasureSpec.EXACTLY));
	            } else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
        	} else if (useWidth) {
	            double w = d.getIntrinsicWidth();
	            if (w > 0) { 
		            double h = d.getIntrinsicHeight();
		            // Height follows the available width, and the width spec passes through
		            // unchanged. Example: a 200x100 drawable 300 wide gives 150 high; + .5 rounds
		            // to nearest.
		            double h2 = max_w * h / w;
		            
		            super.onMeasure(widthMeasureSpec,
		            		MeasureSpec.makeMeasureSpec(
		            				(int) (h2 + .5) + ph,
		            				MeasureSpec.EXACTLY));
	            } else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
        	} else if (useHeight) {
	            double h = d.getIntrinsicHeight();
	            if (h > 0) { 
		            double w = d.getIntrinsicWidth();
		            // Mirror of the width case: width follows the available height, and the height
		            // spec passes through unchanged.
		            double w2 = max_h * w / h;
		            
		            super.onMeasure(MeasureSpec.makeMeasureSpec(
		            		(int) (w2 + .5) + pw,
		            		MeasureSpec.EXACTLY),
		            		heightMeasureSpec);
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
