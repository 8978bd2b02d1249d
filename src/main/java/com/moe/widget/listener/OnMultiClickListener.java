/*
 * Subclasses put their handler in onMultiClick; onClick times taps with elapsedRealtime, so
 * changes to the wall clock have no effect.
 */
package com.moe.widget.listener;

import android.os.SystemClock;
import android.view.View;

import com.moe.core.utils.Constant;

/**
 * A click listener that lets through one click per Constant.CLICK_DELAY ms.
 */
public abstract class OnMultiClickListener implements View.OnClickListener {
    /**
     * Starting at minus the delay lets the very first click through, since now minus this value is
     * always at least the delay.
     */
    private long lastClickTime = -Constant.CLICK_DELAY;

    public abstract void onMultiClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= Constant.CLICK_DELAY) {
            lastClickTime = now;
            onMultiClick(v);
        }
    }
}
