/*
 * RecyclerView that drops its adapter as soon as it is detached from the window, so the adapter
 * and its item views are no longer held by this view.
 */
package com.mivorio.dev641680.app1045015;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// RecyclerView that releases its adapter once it is detached from the window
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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views while the adapter is replaced
        // with null.
        swapAdapter(null, true);
    }
}
