package com.moe.widget.smart_refresh_util.api;

/** What a refresh or load-more listener gets: the layout, to finish its work on. */
public interface RefreshLayout {
    void setEnableLoadMore(boolean enabled);

    void finishRefresh();

    void finishLoadMore();
}
