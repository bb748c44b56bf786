/*
 * Keeps an ImageView sized to its drawable's aspect ratio. The constructor reads fit flags, an
 * optional ancestor id and two ratios from XML attributes. onMeasure first trims the available
 * content size to a fraction of that ancestor's size. It then turns the drawable's intrinsic
 * proportions into one or two EXACTLY specs for ImageView.onMeasure. It falls back to the incoming
 * specs when there is no drawable, no fit flag, or a non-positive intrinsic dimension.
 */
package com.selsavia.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	 private final boolean matchWidth;
	 private final boolean matchHeight;
	 private final int referenceViewId;
	 private final double widthRatio;
	 private final double heightRatio;
	
	 /**
	  * Used when the view is inflated from XML; passes a default style of 0 to the three-argument
	  * constructor.
	  */
	 public AspectRatioImageView(Context context, AttributeSet attrs)
	 {
	     this(context, attrs, 0);
	 }
	
	 public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle)
	 {
	     super(context, attrs, defaultStyle);

	     // Values are read once here and kept in final fields, so later changes to the attributes
	     // have no effect; the array must be recycled after reading, as below.
	     TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
	
	     // fit is a bit set: 0x1 fits the width, 0x2 fits the height, and both bits fit the image
	     // inside both bounds.
	     this.matchWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 0x1;
	     this.matchHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 0x2;
	     // NO_ID means there is no reference view, which skips the ancestor cap in onMeasure.
	     this.referenceViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
	     // Both ratios default to 1.0, and with both at 1.0 the ancestor cap in onMeasure is
	     // skipped even when a reference view is set.
	     this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	     this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	
	     styledAttrs.recycle();
	 }
	
	 @Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	 {
	     // Padding is removed so w and h are content sizes, and it is added back onto each
	     // measured value before it becomes a spec.
	     int horizontalPadding = (this.getPaddingLeft() + this.getPaddingRight());
	     int verticalPadding = (this.getPaddingTop() + this.getPaddingBottom());
	
	     // The size is read regardless of the spec's mode, and after subtracting padding w or h
	     // may be zero or negative.
	     double w = (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
	     double h = (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
	
	     // Limit the available size by the ratio of the referenced ancestor's size
	     if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
	     {
	         // Walks up the ancestors and stops at the first one whose id matches; no cap applies
	         // if none matches.
	         View parent = (View) getParent();
	
	         while (parent != null)
	         {
	             if (parent.getId() == this.referenceViewId)
	             {
	                 ViewGroup.LayoutParams p = parent.getLayoutParams();
	
	                 if (p != null)
	                 {
	                     // A positive layout width is a fixed pixel size; MATCH_PARENT and
	                     // WRAP_CONTENT are negative, so the ancestor's last measured width is
	                     // used instead. Example: measured width 1000, widthRatio 0.5, padding 20
	                     // gives w2 = 480, so a w of 600 is cut to 480.
	                     double w2 = p.width > 0 ? (p.width * widthRatio) - horizontalPadding : (parent.getMeasuredWidth() * widthRatio) - horizontalPadding;
	                     double h2 = p.height > 0 ? (p.height * heightRatio) - verticalPadding : (parent.getMeasuredHeight() * heightRatio) - verticalPadding;
	
	                     // The cap only shrinks the size, and a non-positive result is ignored.
	                     if (w2 > 0 && w > w2)
	                         w = w2;
	
	                     if (h2 > 0 && h > h2)
	                         h = h2;
	                 }
	
	                 break;
	             }
	             else
	             {
	                 parent = (View) parent.getParent();
	             }
	         }
	     }
	
	     Drawable d = getDrawable();
	
	     if (d != null)
	     {
	         if (this.matchWidth && this.matchHeight)
	         {
	             double di_w = d.getIntrinsicWidth();
	             double di_h = d.getIntrinsicHeight();
	
	             if (di_w > 0 && di_h > 0)
	             {
	                 // The smaller scale keeps the image inside both bounds. Example: w 400, h
	                 // 300, drawable 200x100 gives scales 2 and 3, so 2 is used, giving 400x200
	                 // plus padding; the +0.5 rounds to the nearest pixel.
	                 double scale = Math.min(Math.abs(w / di_w), Math.abs(h / di_h));
	                 int measuredWidth = (int) (di_w * scale + 0.5) + horizontalPadding;
	                 int measuredHeight = (int) (di_h * scale + 0.5) + verticalPadding;
	                 super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
	                     MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	             }
	             else
	             {
	                 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	             }
	         }
	         else if (this.matchWidth)
	         {
	             double di_w = d.getIntrinsicWidth();
	
	             if (di_w > 0)
	             {
	                 // Height follows from the width. Example: w 300 with a 200x100 drawable gives
	                 // 150 plus vertical padding, and the width spec is passed on unchanged.
	                 int measuredHeight = (int) ((w * d.getIntrinsicHeight()) / di_w + 0.5) + verticalPadding;
	                 super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	             }
	             else
	             {
	                 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	             }
	         }
	         else if (this.matchHeight)
	         {
	             double di_h = d.getIntrinsicHeight();
	
	             if (di_h > 0)
	             {
	                 // Width follows from the height in the same way, and the height spec is
	                 // passed on unchanged.
	                 int measuredWidth = (int) ((h * d.getIntrinsicWidth()) / di_h + 0.5) + horizontalPadding;
	                 super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	             }
	             else
	             {
	                 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	             }
	         }
	         else
	         {
	             super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	         }
	     }
	     else
	     {
	         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	     }
	 }
}
