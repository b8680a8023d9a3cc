/*
 * Sizes an ImageView from its drawable's intrinsic proportions. Two flag bits choose whether the
 * width, the height or both are derived. An optional ancestor view, found by id, can cap the
 * available space to a fraction of that ancestor's size. onMeasure first lowers its size limits by
 * that cap, then passes EXACTLY specs to the superclass. With no drawable or no usable intrinsic
 * size it falls back to the default measurement.
 */
package com.lorradex.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that maintains the drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Fractions of the reference view's width and height, used only in the capping step; both
     * default to 1, and when both are 1 the capping is skipped.
     */
    private final double   widthRatio;
    private final double   heightRatio;
    private final int      referenceViewId;
    /**
     * Bit 0x01 of the flags attribute sets useWidthRatio and bit 0x02 sets useHeightRatio; a flags
     * value of 3 turns on both and fits the drawable inside both limits.
     */
    private final boolean  useWidthRatio;
    private final boolean  useHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.useWidthRatio   = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x01) == 0x01;
        this.useHeightRatio  = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x02) == 0x02;
        // Without a reference view the capping step in onMeasure is skipped.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
        this.widthRatio      = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio     = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int padWd = getPaddingLeft() + getPaddingRight();
        final int padHt = getPaddingTop()  + getPaddingBottom();

        double maxWd = (double) MeasureSpec.getSize(widthMeasureSpec) - padWd;
        double maxHt = (double) MeasureSpec.getSize(heightMeasureSpec) - padHt;

        if (referenceViewId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d)) {
            // cap our width/height size to be within the reference view
            // adjusted according to our width/height ratios
            View v = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the parent chain until a view with referenceViewId is found; if none
            // matches, v ends null and no cap applies.
            while (v != null) {
                if (v.getId() == referenceViewId) break;
                else v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            if (v != null) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp != null) {
                    // A positive layout width is a fixed pixel size and is used directly;
                    // MATCH_PARENT and WRAP_CONTENT are negative, so the last measured width is
                    // used instead. Example: measured width 1000, widthRatio 0.5 and padding 20
                    // give wd 480.
                    double wd = ((lp.width > 0) ? lp.width : v.getMeasuredWidth()) * widthRatio - padWd;
                    double ht;
                    if (lp.height > 0) ht = lp.height * heightRatio - padHt;
                    else               ht = v.getMeasuredHeight() * heightRatio - padHt;
                    // The cap only ever lowers a limit and is ignored when zero or negative; with
                    // maxWd 700 and wd 480, maxWd becomes 480.
                    if (wd > 0d && maxWd > wd) maxWd = wd;
                    if (ht > 0d && maxHt > ht) maxHt = ht;
                }
            }
        }

        // if we have a valid drawable, override the onMeasure's calculation
        // logic with calculations of our own
        Drawable d = getDrawable();
        if (d != null) {

            // if both width and height ratios are being used, scale the
            // drawable to fit within both limits while keeping its ratio
            if (useWidthRatio && useHeightRatio)
            {
                final double dWd = d.getIntrinsicWidth();
                final double dHt = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so this guard falls through to
                // the default measurement.
                if (dWd > 0d && dHt > 0d) {
                    double ratioWd  = Math.abs(maxWd / dWd);
                    double ratioHt  = Math.abs(maxHt / dHt);
                    // The smaller factor keeps both sides inside their limits: a 400x300 drawable
                    // with maxWd 480 and maxHt 600 gives factors 1.2 and 2.0, so the result is
                    // 480x360 plus padding, with 0.5 added to round.
                    double ratioAdj = Math.min(ratioWd, ratioHt);
                    int    newWd = (int) (dWd * ratioAdj + 0.5d);
                    int    newHt = (int) (dHt * ratioAdj + 0.5d);

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(newWd + padWd, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(newHt + padHt, MeasureSpec.EXACTLY)
                   );
                    return;
                }
            }
            else if (useWidthRatio)
            {
                final double dWd = d.getIntrinsicWidth();
                final double dHt = d.getIntrinsicHeight();

                if (dWd > 0d) {
                    // Only the height is forced; the incoming width spec passes through unchanged,
                    // so a maxWd of 480 on a 400x300 drawable gives a height of 360 plus vertical
                    // padding.
                    double newWd = maxWd;
                    double newHt = newWd * dHt / dWd;
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (newHt + 0.5d) + padHt, MeasureSpec.EXACTLY)
                    );
                    return;
                }
            }
            else if (useHeightRatio)
            {
                final double dWd = d.getIntrinsicWidth();
                final double dHt = d.getIntrinsicHeight();

                if (dHt > 0d) {
                    double newHt = maxHt;
                    double newWd = newHt * dWd / dHt;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (newWd + 0.5d) + padWd, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                    return;
                }
            }

            // no usable ratio or drawable size... just let parent use our defaults
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // no drawable, use parent's default behavior
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
