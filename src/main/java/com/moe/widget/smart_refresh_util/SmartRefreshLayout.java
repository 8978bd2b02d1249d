/*
 * Touch handling picks a pull direction, turns finger travel into the layout's own scrollY, and on
 * release starts a refresh or load-more or scrolls back to 0. A negative scrollY exposes the
 * header, which is laid out above y 0, and a positive one exposes the footer below the height. The
 * intercept and touch handlers share downY and pull, and both reset them on ACTION_DOWN. The
 * header text switches between the pull and refreshing strings.
 */
package com.moe.widget.smart_refresh_util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moe.widget.smart_refresh_util.api.RefreshLayout;
import com.moe.widget.smart_refresh_util.footer.ClassicsFooter;
import com.moe.widget.smart_refresh_util.listener.OnLoadMoreListener;
import com.moe.widget.smart_refresh_util.listener.OnRefreshListener;
import com.moe.www.R;

/**
 * Wraps one content view (e.g. a RecyclerView). Pulling down while the content is at its top
 * shows a header and, released far enough, calls onRefresh; pulling up while it is at its bottom
 * (load-more enabled) shows the footer and calls onLoadMore. The header or footer stays until
 * finishRefresh / finishLoadMore. The layout scrolls itself to show them: the header sits just
 * above its top edge, the footer just below its bottom edge.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    /**
     * Gesture states stored in pull; one is chosen per gesture and cleared on release.
     */
    private static final int NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private final TextView header;
    private View footer;
    /**
     * 50dp in pixels (150 at density 3). It is the bar height, the release threshold and a third
     * of the largest pull.
     */
    private final int barHeight;
    /**
     * The finger must travel more than this many pixels before a move counts as a pull.
     */
    private final int touchSlop;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true;
    private float downY;
    private int pull = NONE;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextColor(ContextCompat.getColor(context, R.color.widget_text_gray));
        header.setText(R.string.widget_refresh_pull);
        // The header and footer are children too, so getContent has to skip them to find the
        // wrapped view.
        addView(header);
        setRefreshFooter(new ClassicsFooter(context));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * The old footer is removed first, so only one footer child remains, and footer is never null
     * after the constructor, as onMeasure and onLayout need.
     */
    public void setRefreshFooter(ClassicsFooter newFooter) {
        if (footer != null) {
            removeView(footer);
        }
        footer = newFooter;
        addView(footer);
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        // Only pullFor reads this, so turning it off blocks new pulls up but does not hide a
        // footer already shown.
        enableLoadMore = enabled;
    }

    /** Shows the header and calls onRefresh at once. */
    public void autoRefresh() {
        startRefresh();
    }

    @Override
    public void finishRefresh() {
        header.setText(R.string.widget_refresh_pull);
        // Resetting scroll to 0 hides whichever bar is showing; finishLoadMore does the same and
        // only differs in leaving the header text alone.
        scrollTo(0, 0);
    }

    @Override
    public void finishLoadMore() {
        scrollTo(0, 0);
    }

    private void startRefresh() {
        header.setText(R.string.widget_refreshing);
        // A scrollY of -barHeight shows exactly the header, which is laid out from -barHeight to
        // 0.
        scrollTo(0, -barHeight);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        scrollTo(0, barHeight);
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        }
    }

    /**
     * Returns the first child that is neither header nor footer; any later children are ignored,
     * and null means there is no content.
     */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getContent();
        int w = 0;
        int h = 0;
        if (content != null) {
            // The first pass lets the content's own size decide this layout's size through
            // resolveSize when the specs are AT_MOST or UNSPECIFIED.
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            w = content.getMeasuredWidth();
            h = content.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        if (content != null) {
            // The second pass forces the content to exactly the resolved size, so it fills the
            // layout.
            content.measure(widthSpec, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        int barSpec = MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY);
        header.measure(widthSpec, barSpec);
        footer.measure(widthSpec, barSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        View content = getContent();
        if (content != null) {
            content.layout(0, 0, w, h);
        }
        // The header sits at a negative top outside the bounds, so it shows only while the layout
        // is scrolled up.
        header.layout(0, -barHeight, w, 0);
        footer.layout(0, h, w, h + barHeight);
    }

    /** Which pull a vertical move of dy starts, if any. */
    private int pullFor(float dy) {
        View content = getContent();
        // A positive dy means the finger moved down, and canScrollVertically(-1) being false means
        // the content is at its top. With touchSlop 24, dy 30 at the top gives PULL_DOWN, while dy
        // 30 mid-list gives NONE so the list scrolls itself.
        if (dy > touchSlop && (content == null || !content.canScrollVertically(-1))) {
            return PULL_DOWN;
        }
        // Missing content counts as being at both edges.
        if (dy < -touchSlop && enableLoadMore && (content == null || !content.canScrollVertically(1))) {
            return PULL_UP;
        }
        return NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                pull = pullFor(ev.getY() - downY);
                break;
            default:
                break;
        }
        // Once a pull is found, returning true takes over the gesture: the content gets
        // ACTION_CANCEL and later events go to onTouchEvent.
        return pull != NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = NONE;
                // Returning true on ACTION_DOWN keeps the gesture here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                // A pull the intercept already chose is kept; otherwise one is chosen here, at
                // most once per gesture.
                if (pull == NONE) {
                    pull = pullFor(dy);
                }
                // The bar follows the finger at half speed, up to three bar heights.
                if (pull == PULL_DOWN) {
                    // With barHeight 150, dy 400 gives scrollY -200 and dy 1000 is capped at -450;
                    // moving back above the start clamps to 0.
                    scrollTo(0, -(int) Math.min(Math.max(dy / 2, 0), barHeight * 3));
                } else if (pull == PULL_UP) {
                    scrollTo(0, (int) Math.min(Math.max(-dy / 2, 0), barHeight * 3));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int offset = Math.abs(getScrollY());
                // Only ACTION_UP at least one bar height out starts work, and ACTION_CANCEL always
                // springs back. With barHeight 150, scrollY -160 refreshes, while -100 returns to
                // 0.
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= barHeight;
                if (pull == PULL_DOWN && released) {
                    startRefresh();
                } else if (pull == PULL_UP && released) {
                    startLoadMore();
                } else if (pull != NONE) {
                    scrollTo(0, 0);
                }
                pull = NONE;
                return true;
            }
            default:
                // Other actions, such as a second pointer, fall back to the default View handling.
                return super.onTouchEvent(ev);
        }
    }
}
