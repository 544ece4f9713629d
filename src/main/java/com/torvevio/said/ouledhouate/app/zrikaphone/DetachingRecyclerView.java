/*
 * A RecyclerView that lets go of its adapter whenever it is detached from its window.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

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
        // With true, the current item views are removed and recycled along with the adapter, so
        // nothing stays bound after detach.
        swapAdapter(null, true);
    }

}
