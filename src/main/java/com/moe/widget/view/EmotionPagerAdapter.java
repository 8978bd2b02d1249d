/*
 * Serves pre-built GridViews as pages. Each page object is the grid itself, so an identity
 * comparison in isViewFromObject is enough.
 */
package com.moe.widget.view;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/** Pages of a ViewPager, one given GridView each. */
public class EmotionPagerAdapter extends PagerAdapter {
    private final List<GridView> views;

    public EmotionPagerAdapter(List<GridView> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        GridView view = views.get(position);
        // addView fails for a view that already has a parent, so this relies on destroyItem
        // removing the same grid before the pager asks for that position again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
