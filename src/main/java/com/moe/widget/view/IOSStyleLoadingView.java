/*
 * Draws a spinner whose spokes fade with their distance behind the current step. A self-reposting
 * Runnable advances the step every 80 ms. Attach and visibility changes restart or stop that chain
 * through updateSpinning, and detaching removes it, so the loop stops when the view is hidden or
 * detached. Each tick bumps step and invalidates, and onDraw turns step into twelve rotated lines,
 * each with its own alpha.
 */
package com.moe.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinner of 12 spokes whose bright spoke steps round while the view is shown.
 */
public class IOSStyleLoadingView extends View {
    private static final int SPOKES = 12;
    private static final long STEP_MS = 80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step = (step + 1) % SPOKES;
            invalidate();
            postDelayed(this, STEP_MS);
        }
    };

    public IOSStyleLoadingView(Context context) {
        this(context, null);
    }

    public IOSStyleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(size / 12f);
        for (int i = 0; i < SPOKES; i++) {
            // The spoke at `step` is darkest; the ones behind it fade out.
            int age = (step - i + SPOKES) % SPOKES;
            // Alpha falls by 200/12 per step of age, in integer math: age 0 gives 255, age 6 gives
            // 155 and age 11 gives 72.
            paint.setColor(Color.argb(255 - age * 200 / SPOKES, 120, 120, 120));
            canvas.save();
            canvas.rotate(i * 360f / SPOKES, cx, cy);
            // Each spoke runs from 5/12 to 1/4 of size above the centre: with size 120 the stroke
            // is 10 wide and runs from 50 px to 30 px above.
            canvas.drawLine(cx, cy - size / 2f + size / 12f, cx, cy - size / 4f, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateSpinning();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateSpinning();
    }

    private void updateSpinning() {
        // Called from View's constructor too, before tick is set.
        if (tick == null) {
            return;
        }
        // Removing first keeps at most one pending tick, so repeated attach or visibility calls
        // never speed up the spin.
        removeCallbacks(tick);
        if (isShown()) {
            postDelayed(tick, STEP_MS);
        }
    }
}
