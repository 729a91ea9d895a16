package com.mivorio.app400450.sixty.radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet set) {
        super(context, set);
    }

    public DetachingRecyclerView(Context context, AttributeSet set, int i) {
        super(context, set, i);
    }

    /**
     * Drops the adapter once the RecyclerView is detached from the window, so that its view holders
     * are released as well.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // True also removes and recycles the current item views; after reattaching, the list stays
        // empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
