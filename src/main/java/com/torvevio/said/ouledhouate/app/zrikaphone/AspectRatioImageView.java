/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio inside the space it is given. The
 * constructor reads the layout attributes once into final fields, and onMeasure then derives upper
 * limits for the content area from the measure specs, optionally narrows them using a named
 * ancestor's size scaled by the ratios, and scales the drawable's intrinsic size to fit. The
 * derived size is passed to ImageView.onMeasure as EXACTLY specs.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * A referenceViewId of -1 means no reference view; both ratios default to 1.0.
	 */
	private final int referenceViewId;
	private final boolean adjustWidth, adjustHeight;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Flag 1 of adjust adjusts the width, flag 2 the height:
	    adjustWidth  = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1)==1;
	    // The adjust attribute is a bit mask, so a value of 3 sets both adjustWidth and
	    // adjustHeight, and 0 (the default) sets neither.
	    adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2)==2;
	    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	    // The TypedArray must be recycled once all values are read; the fields keep copies of
	    // them.
	    a.recycle();
	}
	
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    
	    // Padding is taken off the limits so the ratio applies to the content area, then added
	    // back into the final specs.
	    int paddingW = this.getPaddingLeft() + this.getPaddingRight();
	    int paddingH = this.getPaddingTop() + this.getPaddingBottom();
	    
	    // An unspecified side, as in a list row or a scroll container, sets no limit.
	    double maxW = (widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(widthMeasureSpec) - paddingW);
	    // For EXACTLY and AT_MOST the spec size is an upper bound for the content.
	    double maxH = (heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : MeasureSpec.getSize(heightMeasureSpec) - paddingH);
	    
	    // The ancestor is consulted only when a ratio differs from 1.0, so with both ratios at 1.0
	    // the reference view has no effect.
	    if (referenceViewId != (-1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
		    View refView = null;
		    ViewParent parent = this.getParent();
		    // Walks up the parents until one is a View with the wanted id; on reaching a parent
		    // that is not a View, such as the view root, refView ends as null and nothing is
		    // narrowed.
		    while (null != (refView = (parent instanceof View ? (View)parent : null)) &&
		    		refView.getId() != referenceViewId) 
		    	parent = refView.getParent();
		    // Use this view for the reference size:
		    if (null != refView) {
		    	double refViewWidth = 0.0;
		    	double refViewHeight = 0.0;
		    	ViewGroup.LayoutParams lp = refView.getLayoutParams();
		    	if (lp != null) {
		    		// First try actual values; only if these cannot be obtained use current size:
		    		if (lp.width > 0) {
		    			refViewWidth = lp.width;
		    		} else {
		    			refViewWidth = refView.getMeasuredWidth();
		    		}
		    		// Example: an ancestor width of 400 with widthRatio 0.5 and 20 of horizontal
		    		// padding gives 400 * 0.5 - 20 = 180.
		    		refViewWidth *= widthRatio;
		    		refViewWidth -= paddingW;
		    		if (lp.height > 0) {
		    			refViewHeight = lp.height;
		    		} else {
		    			refViewHeight = refView.getMeasuredHeight();
		    		}
		    		refViewHeight *= heightRatio;
		    		refViewHeight -= paddingH;
		    	}
		    	// Use the reference view's size if it's defined and less than the ImageView's size:
		    	if (refViewWidth > 0.0 && maxW > refViewWidth) {
		    		maxW = refViewWidth;
		    	}
		    	if (refViewHeight > 0.0 && maxH > refViewHeight) {
		    		maxH = refViewHeight;
		    	}
		    }
	    }
	    
	    Drawable d = this.getDrawable();
	    if (null != d) {
	    	if (this.adjustWidth && this.adjustHeight) {
		    	double w = d.getIntrinsicWidth();
		    	double h = d.getIntrinsicHeight();
		    	// Both sides need positive intrinsic sizes and finite limits, so an UNSPECIFIED
		    	// side with no reference limit falls through to the default measure.
		    	if (w > 0.0 && h > 0.0 && !Double.isInfinite(Math.min(maxW, maxH))) {
		    		double wr = Math.abs(maxW / w);
		    		double hr = Math.abs(maxH / h);
		    		// The smaller scale fits both limits: a 200x100 drawable with maxW 300 and
		    		// maxH 90 gives wr 1.5 and hr 0.9, so 0.9 is used and the content becomes
		    		// 180x90, with 0.5 added so the int cast rounds.
		    		double ratio = (wr < hr ? wr : hr);
		    		super.onMeasure(MeasureSpec.makeMeasureSpec(((int)((w * ratio) + 0.5)) + paddingW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int)((h * ratio) + 0.5)) + paddingH, MeasureSpec.EXACTLY));
		    		return;
		    	}
	    	} else if (this.adjustWidth) {
		    	double w = d.getIntrinsicWidth();
		    	if (w > 0.0 && !Double.isInfinite(maxW)) {
		    		double h = d.getIntrinsicHeight();
		    		// The width spec passes through unchanged and the height follows it: with maxW
		    		// 300 and a 200x100 drawable the content height is 300 * 100 / 200 = 150, plus
		    		// vertical padding.
		    		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)(0.5 + maxW * h / w)) + paddingH, MeasureSpec.EXACTLY));
		    		return;
		    	}
	    	} else if (this.adjustHeight) {
		    	double h = d.getIntrinsicHeight();
		    	if (h > 0.0 && !Double.isInfinite(maxH)) {
		    		double w = d.getIntrinsicWidth();
		    		// Mirrors the width case: with maxH 90 and a 200x100 drawable the content
		    		// width is 90 * 200 / 100 = 180, plus horizontal padding.
		    		super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(0.5 + maxH * w / h)) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
		    		return;
		    	}
	    	}
	    }
		// Reached with no drawable, no adjust flag, a non-positive intrinsic size, or no limit to
		// derive the size from.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
