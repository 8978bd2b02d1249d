/*
 * A vertical strip that draws 27 labels in equal-height cells and maps the touch y to a cell.
 * touchedIndex holds the cell last reported in the current gesture and resets to -1 on up or
 * cancel, so a new gesture reports even the same letter again. The listener hears onTouched(true),
 * then each letter change, then onTouched(false).
 */
package com.moe.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.moe.www.R;

/**
 * The A–Z (and #) side bar of the contacts list. Touching or sliding over a letter reports it
 * once each time the letter under the finger changes.
 */
public class LetterIndexBar extends View {

    public interface OnIndexLetterChangedListener {
        void onLetterChanged(CharSequence letter, int position, float y);

        void onTouched(boolean down);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnIndexLetterChangedListener listener;
    /**
     * -1 means no letter has been reported yet in this gesture; it never matches a real index.
     */
    private int touchedIndex = -1;

    public LetterIndexBar(Context context) {
        this(context, null);
    }

    public LetterIndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.widget_text_gray));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnIndexLetterChangedListener(OnIndexLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getHeight() / LETTERS.length;
        float x = getWidth() / 2f;
        // Baseline that centres the text in its cell.
        float offset = cell / 2f - (paint.ascent() + paint.descent()) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], x, i * cell + offset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onTouched(true);
                }
                report(event.getY());
                // Returning true on down is what makes the view receive the move and up events of
                // the same gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                report(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                if (listener != null) {
                    listener.onTouched(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void report(float y) {
        if (getHeight() <= 0) {
            return;
        }
        // The cell comes from y as a fraction of the height: with height 540, y 45 gives 45/540*27
        // = 2.25, so index 2, "C".
        int index = (int) (y / getHeight() * LETTERS.length);
        // A finger slid above or below the bar gives out-of-range values, which are clamped to A
        // or #.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        if (index != touchedIndex) {
            touchedIndex = index;
            if (listener != null) {
                listener.onLetterChanged(LETTERS[index], index, y);
            }
        }
    }
}
