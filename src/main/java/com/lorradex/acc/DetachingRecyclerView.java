/*
 * A RecyclerView that lets go of its adapter each time it is removed from its window, so its views
 * get recycled; the three constructors only pass their arguments to the base class.
 */
package com.lorradex.acc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter and recycle its existing views
        swapAdapter(null, true);
    }
}
