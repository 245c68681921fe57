/*
 * A RecyclerView that drops its adapter once it leaves the window; the three constructors only
 * pass their arguments on, so it can be built from code or inflated from XML.
 */
package com.renrilin.bestguitarsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Clears its adapter when detached from the window.
 */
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
        // Passing null detaches the current adapter; true tells RecyclerView to remove and recycle
        // the views it still holds.
        swapAdapter(null, true);
    }
}
