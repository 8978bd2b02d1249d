/*
 * Draws count circles of 3dp radius, 8dp apart, and fills the one at index current with the
 * selected colour. initIndicator sets count and resets current, then asks for layout because the
 * measured width depends on count. playByStartPointToNext only moves current and redraws.
 */
package com.moe.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.moe.www.R;

/**
 * A row of page dots, centred; the current page's dot is darker.
 */
public class ViewPagerIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;
    private final int normalColor;
    private final int selectedColor;
    private int count;
    private int current;

    public ViewPagerIndicatorView(Context context) {
        this(context, null);
    }

    public ViewPagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 3 * density;
        gap = 8 * density;
        normalColor = ContextCompat.getColor(context, R.color.widget_dot_normal);
        selectedColor = ContextCompat.getColor(context, R.color.widget_dot_selected);
    }

    /** Shows `count` dots (0 shows none) with the first one current. */
    public void initIndicator(int count) {
        this.count = count;
        this.current = 0;
        requestLayout();
        invalidate();
    }

    /** Moves the current dot from page `from` to page `to`. */
    public void playByStartPointToNext(int from, int to) {
        // from is not used; a to outside 0..count-1 leaves every dot in the normal colour.
        current = to;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the dots plus the gaps between them: at density 2 with count 3 that is 3*12
        // + 2*16 = 68 px plus padding. With count 0 it is just the padding, because max stops a
        // negative gap.
        int w = (int) (count * radius * 2 + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int h = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = count * radius * 2 + Math.max(0, count - 1) * gap;
        // Centres the row in the full width, then adds the radius to get the first circle's
        // centre: width 100 and total 68 give 16 + 6 = 22.
        float x = (getWidth() - total) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? selectedColor : normalColor);
            canvas.drawCircle(x, y, radius, paint);
            x += radius * 2 + gap;
        }
    }
}
