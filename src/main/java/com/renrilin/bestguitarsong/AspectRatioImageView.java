/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio inside the space it
 * is offered. The constructor reads which sides to adjust from a two-bit adjustSides value, plus
 * an optional ancestor id with width and height ratios. onMeasure first narrows the available
 * content extents to that ancestor's size times the ratios. It then scales the drawable's
 * intrinsic size into those extents and hands exact specs to ImageView. With no drawable, no side
 * to adjust, or a non-positive intrinsic size, ImageView measures from the original specs.
 */
package com.renrilin.bestguitarsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean adjustWidth;
  private final boolean adjustHeight;

  private final int ratioParentId;
  private final double widthRatio;
  private final double heightRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    final TypedArray attributes =
        context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    final int adjustProps = attributes.getInt(R.styleable.AspectRatioImageView_adjustSides, 0);
    // Bit 1 of adjustSides enables width adjustment and bit 2 enables height adjustment, so a
    // value of 3 adjusts both.
    adjustWidth = (adjustProps & 1) == 1;
    adjustHeight = (adjustProps & 2) == 2;
    // View.NO_ID means no ancestor is used, and the ratios are then ignored.
    ratioParentId =
        attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
    // Both ratios default to 1, and when both are exactly 1 onMeasure skips the ancestor search
    // entirely.
    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
    attributes.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    
    // Get padding so we can correctly add and subtract before/after
    final int paddingHorz = getPaddingLeft() + getPaddingRight();
    final int paddingVert = getPaddingTop() + getPaddingBottom();

    // The spec sizes are taken whatever their mode, minus padding, so these are content-area
    // limits; an UNSPECIFIED spec may report 0 here.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorz;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
    
    if (ratioParentId != View.NO_ID && (widthRatio != 1.f || heightRatio != 1.f)) {
      ViewParent parent = this.getParent();
      // Scan upward through the parent hierarchy for the view marked as the measure scaler
      while (parent instanceof View) {
        final View parentView = (View)parent;
        // Only the nearest ancestor with a matching id counts, and the search stops there even
        // when that ancestor has no layout params.
        if (parentView.getId() == ratioParentId) {
          final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
          if (lp != null) {
            // A positive fixed layout size is preferred; MATCH_PARENT or WRAP_CONTENT are not
            // positive, so the ancestor's last measured size is used instead, which can still be 0
            // before its first measure.
            final double parentWidth = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
            final double parentHeight = lp.height > 0 ? lp.height : parentView.getMeasuredHeight();
            // Use target values as max extents for computation below
            double pw = parentWidth * widthRatio - paddingHorz;
            double ph = parentHeight * heightRatio - paddingVert;
            // The ancestor can only tighten the limits: a 400 px wide ancestor with widthRatio 0.5
            // and 20 px horizontal padding gives pw 180, which lowers a maxWidth of 300 to 180.
            if (pw > 0 && maxWidth > pw)
              maxWidth = pw;
            if (ph > 0 && maxHeight > ph)
              maxHeight = ph;
          }
          break;
        }
        parent = parentView.getParent();
      }
    }
    
    final Drawable d = getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();
        if (w > 0 && h > 0) {
          double sw = Math.abs(maxWidth / w);
          double sh = Math.abs(maxHeight / h);
          // Taking the smaller scale makes both sides fit: a 200x100 drawable in 180x180 gives sw
          // 0.9 and sh 1.8, so scale 0.9 yields 180x90, rounded by adding .5 before truncating,
          // then padding is added back.
          final double scale = Math.min(sw, sh);
          w *= scale;
          h *= scale;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(w + .5f) + paddingHorz, MeasureSpec.EXACTLY), 
              MeasureSpec.makeMeasureSpec((int)(h + .5f) + paddingVert, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        
      } else if (adjustWidth) {
        // Use aspect ratio of intrinsic dimensions
        final double w = d.getIntrinsicWidth();
        if (w > 0) {
          // The width spec passes through and the height follows from maxWidth, so a 200x100
          // drawable with maxWidth 300 gets a height of 150 plus padding.
          final double scale = maxWidth / w;
          double h = d.getIntrinsicHeight();
          h *= scale;
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec((int)(h + .5f) + paddingVert, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        
      } else if (adjustHeight) {
        // Use aspect ratio of intrinsic dimensions
        final double h = d.getIntrinsicHeight();
        if (h > 0) {
          // The height spec passes through and the width follows from maxHeight, so a 200x100
          // drawable with maxHeight 50 gets a width of 100 plus padding.
          final double scale = maxHeight / h;
          double w = d.getIntrinsicWidth();
          w *= scale;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(w + .5f) + paddingHorz, MeasureSpec.EXACTLY), 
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
