/*
 * Measures an ImageView so that its content keeps the drawable's aspect ratio, and can first
 * shrink the room it may use to a fraction of a chosen ancestor's size. The constructor reads the
 * styled attributes once into final fields. Each onMeasure pass then narrows the available width
 * and height to the ancestor cap and picks one of three scaling modes from two bits. It passes
 * EXACTLY specs to ImageView's own measuring. Any case it cannot scale falls back to the incoming
 * specs.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

    private final boolean widthDriven, heightDriven;
    private final int parentViewId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context ctx, AttributeSet attrs)
    {
        this(ctx, attrs, 0);
    }

    public AspectRatioImageView(Context ctx, AttributeSet attrs, int defaultStyle)
    {
        super(ctx, attrs, defaultStyle);
        // The TypedArray must be recycled once the values are read, as happens right after the
        // ratios.
        TypedArray array = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // aspectAdjust is a bit set: 1 scales height from width, 2 scales width from height, 3
        // fits both, and 0 leaves plain ImageView measuring.
        widthDriven = ((array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1);
        heightDriven = ((array.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2);
        // View.NO_ID means no ancestor cap, and the ratios are then ignored.
        parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        // Both ratios default to 1, and when both are 1 the ancestor search below is skipped even
        // if an id is set.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthinfo, int heightinfo)
    {
        final int PADH = getPaddingLeft() + getPaddingRight(),
                  PADV = getPaddingTop() + getPaddingBottom();
        // ow and oh are the content sizes from the specs, whatever their mode, and turn negative
        // when padding exceeds the spec size.
        double ow = MeasureSpec.getSize(widthinfo) - PADH,
               oh = MeasureSpec.getSize(heightinfo) - PADV, pw, ph;

        // Limit the available size to a fraction of the ancestor with the configured id
        if((parentViewId != View.NO_ID) && (widthRatio != 1 || heightRatio != 1))
        {
            View view = getParent() instanceof View ? (View)getParent() : null;
            while(view != null)
            {
                if(view.getId() == parentViewId)
                {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if(layoutParams != null)
                    {
                        // A fixed layout size wins over the measured one; match_parent and
                        // wrap_content are negative, so the measured size is used. Example:
                        // ancestor 1000 px wide, widthRatio 0.5, padding 20 gives pw = 480.
                        pw = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * widthRatio - PADH;
                        ph = (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight()) * heightRatio - PADV;
                        // The cap can only shrink the available size, and a cap of zero or less is
                        // ignored.
                        if(ph > 0 && oh > ph) oh = ph;
                        if(pw > 0 && ow > pw) ow = pw;
                    }
                    // The search stops at the first ancestor with the id, even if it has no layout
                    // params.
                    break;
                }
                // The window's root view has a parent that is not a View; the search ends there.
                view = view.getParent() instanceof View ? (View)view.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        double dwidth, dheight;

        if(drawable != null)
        {
            if(widthDriven && heightDriven)
            {
                dwidth = drawable.getIntrinsicWidth();
                dheight = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so they fall back to normal
                // measuring.
                if(dwidth <= 0 || dheight <= 0)
                {
                    super.onMeasure(widthinfo, heightinfo);
                    return;
                }
                // The smaller scale fits both limits. Example: drawable 200x100, ow 400, oh 300
                // gives scales 2 and 3, so the content is 400x200, plus padding.
                double scale = Math.min(Math.abs(ow / dwidth), Math.abs(oh / dheight));
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dwidth * scale + 0.5) + PADH, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int)(dheight * scale + 0.5) + PADV, MeasureSpec.EXACTLY));
            } else if(widthDriven)
            {
                dwidth = drawable.getIntrinsicWidth();
                dheight = drawable.getIntrinsicHeight();
                if(dwidth <= 0)
                {
                    super.onMeasure(widthinfo, heightinfo);
                    return;
                }
                // The width spec is kept and the height follows it; adding 0.5 before the int cast
                // rounds. Example: ow 300, drawable 200x100 gives 150 + PADV.
                super.onMeasure(widthinfo, MeasureSpec.makeMeasureSpec((int)(ow * dheight / dwidth + 0.5) + PADV, MeasureSpec.EXACTLY));
            } else if(heightDriven)
            {
                dwidth = drawable.getIntrinsicWidth();
                dheight = drawable.getIntrinsicHeight();
                if(dheight <= 0)
                {
                    super.onMeasure(widthinfo, heightinfo);
                    return;
                }
                // The mirror of the width-driven case: oh 150 with a 200x100 drawable gives a
                // width of 300 + PADH.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(oh * dwidth / dheight + 0.5) + PADH, MeasureSpec.EXACTLY), heightinfo);
            } else
                super.onMeasure(widthinfo, heightinfo);
        } else
            super.onMeasure(widthinfo, heightinfo);
    }
}
