/*
 * Pull-to-refresh callback; the handler gets the layout so it can call finishRefresh afterward.
 */
package com.moe.widget.smart_refresh_util.listener;

import android.support.annotation.NonNull;

import com.moe.widget.smart_refresh_util.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(@NonNull RefreshLayout refreshLayout);
}
