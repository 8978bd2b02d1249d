package com.moe.widget.view;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;

/** Smooth-scrolls a RecyclerView until the target item sits at the top (or start). */
public class ScrollToTopSmoothScroller extends LinearSmoothScroller {

    public ScrollToTopSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    protected int getHorizontalSnapPreference() {
        return SNAP_TO_START;
    }
}
