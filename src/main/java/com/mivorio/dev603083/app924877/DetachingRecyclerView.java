/*
 * A RecyclerView that gives up its adapter each time it is detached from a window, so the adapter
 * is not kept by a view that has left the screen; otherwise it behaves as the base class.
 */
package com.mivorio.dev603083.app924877;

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

    /**
     * Passing true to swapAdapter removes and recycles the item views already laid out.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
